package com.dalvelia.arc.handler.ian2iocm;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an Instance Availability Notification (N-CREATE) into an IOCM key object: a KOS that
 * references the notified instances, stored by C-STORE on the forward association. The N-CREATE is
 * answered with the result of that C-STORE. The destination is offered the KOS storage SOP class in
 * place of the IAN SOP class, on the same presentation context.
 */
public class IAN2IOCMHandler implements IArcHandler {

	protected static final Logger Log = LoggerFactory.getLogger(IAN2IOCMHandler.class);

	public static final String Id = "IAN2IOCM";

	/** The ids of the presentation contexts that carry the KOS on the forward association. */
	protected static final String MappedPCIDs = "ian2iocm.pcids";

	@Override
	public AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq) {
		Set<Integer> pcids = new HashSet<Integer>();
		List<PresentationContext> pcs = rq.getPresentationContexts();
		for (int i = 0; i < pcs.size(); i++) {
			PresentationContext pc = pcs.get(i);
			if (UID.InstanceAvailabilityNotificationSOPClass.equals(pc.getAbstractSyntax())) {
				pcs.set(i, new PresentationContext(pc.getPCID(), UID.KeyObjectSelectionDocumentStorage, pc.getTransferSyntaxes()));
				pcids.add(pc.getPCID());
			}
		}
		asAccepted.setProperty(MappedPCIDs, pcids);
		return rq;
	}

	/**
	 * The sender is answered for the IAN SOP class with what the destination answered for the KOS.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac) {
		Set<Integer> pcids = (Set<Integer>) asAccepted.getProperty(MappedPCIDs);
		List<PresentationContext> pcs = ac.getPresentationContexts();
		for (int i = 0; pcids != null && i < pcs.size(); i++) {
			PresentationContext pc = pcs.get(i);
			if (pcids.contains(pc.getPCID()))
				pcs.set(i, new PresentationContext(pc.getPCID(), pc.getResult(), UID.InstanceAvailabilityNotificationSOPClass, pc.getTransferSyntaxes()));
		}
		return ac;
	}

	@Override
	public boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc,
			Attributes cmd, Association asInvoked, IArcHandlerInfoSource rule, Attributes dcmObj) throws Exception {
		Attributes kos = createKos(dcmObj);
		String kosUid = kos.getString(Tag.SOPInstanceUID);

		if (Log.isInfoEnabled())
			Log.info("{} - {}: IAN converted to IOCM KOS {}, storing to {}", rule.getCommonName(), dcmObj.getString(Tag.StudyInstanceUID), kosUid, asInvoked.getRemoteAET());

		FutureDimseRSP rsp = new FutureDimseRSP(asInvoked.nextMessageID());
		asInvoked.cstore(UID.KeyObjectSelectionDocumentStorage, kosUid, 0,
				(out, tsuid) -> {
					DicomOutputStream dOut = new DicomOutputStream(out, tsuid);
					dOut.writeDataset(null, kos);
					dOut.flush();
				}, null, rsp);
		rsp.next();
		int status = rsp.getCommand().getInt(Tag.Status, -1);

		if (status != Status.Success) {
			String comment = rsp.getCommand().getString(Tag.ErrorComment);
			Log.warn("{}: C-STORE of IOCM KOS {} returned {} \"{}\"", rule.getCommonName(), kosUid, Integer.toHexString(status), comment);
			throw new DicomServiceException(status, comment);
		}

		Attributes rspCmd = Commands.mkRSP(cmd, Status.Success);
		asAccepted.writeDimseRSP(pc, rspCmd, null);
		DicomTraceUtils.addDimseRSP(asAccepted, Dimse.N_CREATE_RSP, rspCmd, null);
		return true;
	}

	/**
	 * A KOS of the study with every instance the IAN references, by series, titled with the IOCM
	 * rejection reason "Data Retention Policy Expired".
	 */
	protected static Attributes createKos(Attributes ian) {
		String styUid = ian.getString(Tag.StudyInstanceUID);
		DcmKosConstr kc = new DcmKosConstr(styUid);
		kc.setConceptName("Data Retention Policy Expired", "113039", "DCM", null);
		DcmKosConstr.RefStudy refSty = kc.addStudy(styUid, 1);

		int cnt = 0;
		Sequence sers = ian.getSequence(Tag.ReferencedSeriesSequence);
		for (int s = 0; sers != null && s < sers.size(); s++) {
			Attributes ser = sers.get(s);
			Sequence inss = ser.getSequence(Tag.ReferencedSOPSequence);
			DcmKosConstr.RefSeries refSer = refSty.addSeries(ser.getString(Tag.SeriesInstanceUID), sers.size());
			refSer.addNoInstance();
			for (int i = 0; inss != null && i < inss.size(); i++) {
				Attributes ins = inss.get(i);
				refSer.setRetrieveInfo(ins.getString(Tag.RetrieveAETitle), null, null);
				refSer.addInstance(ins.getString(Tag.ReferencedSOPInstanceUID), ins.getString(Tag.ReferencedSOPClassUID), inss.size());
				cnt++;
			}
		}

		kc.addContentSeq(cnt);
		DcmKosConstr.applySelection(kc.get());
		return kc.get();
	}
}
