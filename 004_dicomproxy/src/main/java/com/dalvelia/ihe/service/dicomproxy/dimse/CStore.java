package com.dalvelia.ihe.service.dicomproxy.dimse;

import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.dicomproxy.security.SecurityHandler;
import com.dalvelia.ihe.service.dicomproxy.utils.AttributeCoercionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.TransferCapability;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.AbstractDicomService;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM service forwarding the C-STOREs of any SOP class: per forward rule of the association, the
 * rule's pre-store handlers get the instance, it is stored on the rule's forward association, and
 * the handlers get the response. The sender gets the first status that is not Success, else
 * Success.
 */
public class CStore extends AbstractDicomService {

    protected static final Logger Log = LoggerFactory.getLogger(CStore.class);

    private ApplicationEntityCache aeCache;

    public CStore(ApplicationEntityCache aeCache) {
        super("*");
        this.aeCache = aeCache;
    }

    @Override
    public void onDimseRQ(Association asAccepted, PresentationContext pc,
            Dimse dimse, Attributes rq, InputStream data) throws IOException {

        if (dimse != Dimse.C_STORE_RQ)
            throw new DicomServiceException(Status.UnrecognizedOperation);

        Attributes rsp;
        try {
            DicomTraceUtils.addDimseRQ(asAccepted, dimse, rq, null);
            rsp = forward(asAccepted, pc, rq, data);
        } catch (DicomServiceException de) {
            DicomTraceUtils.setDimseFailed(asAccepted, de);
            throw de;
        } catch (Throwable t) {
            Log.error("{}: forwarding C-STORE failed", asAccepted, t);
            DicomTraceUtils.setDimseFailed(asAccepted, t);
            throw new DicomServiceException(Status.ProcessingFailure, t);
        }
        asAccepted.writeDimseRSP(pc, rsp, null);
    }

    @SuppressWarnings("unchecked")
    private Attributes forward(Association asAccepted, PresentationContext pc,
            Attributes rq, InputStream data) throws Exception {

        ProxyAEExtension proxyAEE = asAccepted.getApplicationEntity().getAEExtension(ProxyAEExtension.class);
        List<ForwardRule> rules = proxyAEE.getCurrentForwardRules(asAccepted);
        if (!SecurityHandler.getInstance().isAllowed(asAccepted, Dimse.C_STORE_RQ, rules))
            throw new DicomServiceException(Status.NotAuthorized, SecurityHandler.NotAuthorized);

        // "forward.assocs" holds one association per rule, in the order of the rules
        List<Association> forwardAssociations = (List<Association>) asAccepted.getProperty("forward.assocs");
        String cuid = rq.getString(Tag.AffectedSOPClassUID);
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        String ts = pc.getTransferSyntax();
        // read once, so the handlers of each rule get the data set from its start
        byte[] dataset = data.readAllBytes();
        // the proxy AE's attribute coercion for the sender and SOP class, if one matches: the coerced data set,
        // in the same transfer syntax, is what the handlers get and what is forwarded
        if (proxyAEE.getAttributeCoercion(asAccepted.getRemoteAET(), cuid, TransferCapability.Role.SCP, Dimse.C_STORE_RQ) != null) {
            Attributes attrs = AttributeCoercionUtils.coerceDataset(proxyAEE, asAccepted, TransferCapability.Role.SCP,
                    Dimse.C_STORE_RQ, new DicomInputStream(new ByteArrayInputStream(dataset), ts).readDataset(), rq);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (DicomOutputStream out = new DicomOutputStream(bout, ts)) {
                out.writeDataset(null, attrs);
            }
            dataset = bout.toByteArray();
        }

        int status = Status.Success;
        String comment = null;
        for (int i = 0; i < rules.size(); i++) {
            ForwardRule rule = rules.get(i);
            Association asInvoked = forwardAssociations.get(i);
            final InputStream in = PreStoreHandlers.getInstance().handleStore(aeCache, asAccepted, ts, rule,
                    rule.getArcHandlers(), new ByteArrayInputStream(dataset), rq);
            // a handler may have coerced the instance UID in rq (MIGRATION): forward the new one
            iuid = rq.getString(Tag.AffectedSOPInstanceUID);

            FutureDimseRSP fwdRsp = new FutureDimseRSP(asInvoked.nextMessageID());
            asInvoked.cstore(cuid, iuid, rq.getInt(Tag.Priority, 0), (out, tsuid) -> in.transferTo(out), ts, fwdRsp);
            fwdRsp.next();
            Attributes cmd = fwdRsp.getCommand();
            PreStoreHandlers.getInstance().handleStoreResp(aeCache, asAccepted, rule, rule.getArcHandlers(), cmd, iuid);

            int fwdStatus = cmd.getInt(Tag.Status, -1);
            if (status == Status.Success && fwdStatus != Status.Success) {
                status = fwdStatus;
                comment = cmd.getString(Tag.ErrorComment);
                DicomTraceUtils.setDimseStatus(asAccepted, status, comment);
                Log.warn("{}: C-STORE of {} forwarded to {} gave status {}", asAccepted, iuid, asInvoked,
                        Integer.toHexString(fwdStatus));
            }
        }
        Attributes rsp = Commands.mkRSP(rq, status);
        if (comment != null)
            rsp.setString(Tag.ErrorComment, VR.LO, comment);
        return rsp;
    }
}
