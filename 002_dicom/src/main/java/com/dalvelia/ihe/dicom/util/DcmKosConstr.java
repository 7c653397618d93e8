/*
 * Builds a DICOM Key Object Selection document as a dcm4che3 Attributes object. The constructor
 * writes the fixed header: SOP class, UIDs, modality KO, the "Of Interest" concept name and
 * template 2010. The setters copy study and patient fields from a source dataset, skipping nulls.
 * addStudy, RefStudy.addSeries and RefSeries.addInstance grow the
 * CurrentRequestedProcedureEvidenceSequence tree, and UID-keyed maps make repeated adds return the
 * existing entry. applySelection then turns every referenced instance into a sorted IMAGE content
 * item, so the evidence and ContentSequence sequences must exist before it runs.
 */
package com.dalvelia.ihe.dicom.util;

import com.dalvelia.thirdparty.dcm4che3.VaUIDUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DcmKosConstr {
	/**
	 * Orders content items by the instance UID in the first item of their ReferencedSOPSequence,
	 * so every compared item needs a non-empty sequence. The comparison is plain string order, so
	 * "1.2.10" sorts before "1.2.9".
	 */
	protected static class RefSOPComparator implements Comparator<Attributes> {
		@Override
		public int compare(Attributes o1, Attributes o2) {
			Sequence seq1 = o1.getSequence(Tag.ReferencedSOPSequence);
			Sequence seq2 = o2.getSequence(Tag.ReferencedSOPSequence);
			String ins1 = seq1.get(0).getString(Tag.ReferencedSOPInstanceUID);
			String ins2 = seq2.get(0).getString(Tag.ReferencedSOPInstanceUID);
			return ins1.compareTo(ins2);
		}
	}
	
	/**
	 * Study and patient data come from the first dataset of the first list, so neither refSers nor
	 * its first list may be empty. The KOS gets fresh series and instance UIDs, and the null
	 * passed to setRefPerfProcSteps leaves the performed-step sequence empty.
	 */
	public static Attributes create(List<List<Attributes>> refSers, String retrAET, String retrLocUID, String retrURL) {
		Attributes sty = refSers.get(0).get(0);
		DcmKosConstr constr = new DcmKosConstr(sty.getString(Tag.StudyInstanceUID));
		constr.setFileMetaInformation();
		constr.setStudyModule(sty);
		constr.setPatientModule(sty);
		constr.setRefPerfProcSteps(null);
		Attributes kos = constr.get();
		DcmConstr.putCurrReqProcEvidenceSeq(kos, refSers, retrAET, retrLocUID, retrURL);
		return kos;
	}
	
	/**
	 * The dataset being built; get() hands out this same object, so later setter calls still
	 * change what callers already hold.
	 */
	protected Attributes kos;
	/**
	 * Captured once so ContentDate and ContentTime describe the same instant.
	 */
	protected Date now;
	
	public DcmKosConstr() {
		// Without a study UID, the document is placed in a newly generated study.
		this(VaUIDUtils.createUID());
	}

	public DcmKosConstr(String styUid) {
		this(styUid, VaUIDUtils.createUID(), VaUIDUtils.createUID());
	}
	
	/**
	 * The performed-step sequence is created empty here so setRefPerfProcSteps can append to it
	 * without checking for null.
	 */
	public DcmKosConstr(String styUid, String serUid, String insUid) {
		this.kos = new Attributes();
		this.now = new Date(System.currentTimeMillis());
		kos.setString(Tag.SOPClassUID, VR.UI, UID.KeyObjectSelectionDocumentStorage);
		kos.setString(Tag.SOPInstanceUID, VR.UI, insUid);
		kos.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		kos.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
		kos.setString(Tag.Modality, VR.CS, "KO");
		kos.setString(Tag.Manufacturer, VR.LO, "Example Vendor");
		kos.setString(Tag.SeriesNumber, VR.IS, "1");
		kos.newSequence(Tag.ReferencedPerformedProcedureStepSequence, 0);
		kos.setString(Tag.InstanceNumber, VR.IS, "1");
		kos.setDate(Tag.ContentDate, VR.DA, new Date[] {now});
		kos.setDate(Tag.ContentTime, VR.TM, new Date[] {now});
		kos.setString(Tag.ValueType, VR.CS, "CONTAINER");
		Sequence cns = kos.newSequence(Tag.ConceptNameCodeSequence, 1);
		Attributes cn = DcmConstr.addObj(cns);
		cn.setString(Tag.CodeValue, VR.SH, "113000");
		cn.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
		cn.setString(Tag.CodingSchemeVersion, VR.SH, "1.0");
		cn.setString(Tag.CodeMeaning, VR.LO, "Of Interest");
		kos.setString(Tag.ContinuityOfContent, VR.CS, "SEPARATE");
		Sequence cts = kos.newSequence(Tag.ContentTemplateSequence, 1);
		Attributes ct = DcmConstr.addObj(cts);
		ct.setString(Tag.MappingResource, VR.CS, "DCMR");
		ct.setString(Tag.TemplateIdentifier, VR.CS, "2010");
	}
	
	public void setFileMetaInformation() {
		// Relies on the SOPInstanceUID written by the constructor, so the meta header and dataset
		// share one instance UID.
		DcmConstr.setFileMetaInformation(kos, UID.KeyObjectSelectionDocumentStorage, kos.getString(Tag.SOPInstanceUID), UID.ImplicitVRLittleEndian);
	}

	public void setCharacterSet(Attributes dcm) {
		// Falls back to ISO_IR 100 when the source dataset has no character set.
		String charset = dcm.getString(Tag.SpecificCharacterSet, "ISO_IR 100");
		kos.setString(Tag.SpecificCharacterSet, VR.CS, charset);
	}

	public void setStudyModule(Attributes dcm) {
		setStudyModule(dcm.getDate(Tag.StudyDate), dcm.getDate(Tag.StudyTime), dcm.getString(Tag.StudyDescription), dcm.getString(Tag.StudyID), dcm.getString(Tag.AccessionNumber), dcm.getString(Tag.ReferringPhysicianName), dcm.getString(Tag.AdmissionID), dcm.getSequence(Tag.ProcedureCodeSequence));
	}

	/**
	 * A null argument leaves any value already in the KOS untouched. The procedure code items are
	 * copied, so later edits to the source do not reach the KOS.
	 */
	public void setStudyModule(Date styDate, Date styTime, String styDescr, String styId, String accessionNr, String refPhysician, String admissionId, Sequence procCodeSeq) {
		if (styDate != null)
			kos.setDate(Tag.StudyDate, VR.DA, new Date[] {styDate});
		if (styTime != null)
			kos.setDate(Tag.StudyTime, VR.TM, new Date[] {styTime});
		if (styDescr != null)
			kos.setString(Tag.StudyDescription, VR.LO, styDescr);
		if (styId != null)
			kos.setString(Tag.StudyID, VR.SH, styId);
		if (accessionNr !=  null)
			kos.setString(Tag.AccessionNumber, VR.SH, accessionNr);
		if (refPhysician != null)
			kos.setString(Tag.ReferringPhysicianName, VR.PN, refPhysician);
		if (admissionId != null)
			kos.setString(Tag.AdmissionID, VR.LO, admissionId);
		if (procCodeSeq != null)
			copySequence(kos, Tag.ProcedureCodeSequence, procCodeSeq);
	}

	public void setPatientModule(Attributes dcm) {
		setPatientModule(dcm.getString(Tag.PatientName), dcm.getString(Tag.PatientID), dcm.getDate(Tag.PatientBirthDate), dcm.getString(Tag.PatientSex));
	}
	
	public void setPatientModule(String patName, String patId, Date patBirth, String patSex) {
		if (patName != null)
			kos.setString(Tag.PatientName, VR.PN, patName);
		if (patId != null)
			kos.setString(Tag.PatientID, VR.LO, patId);
		if (patBirth != null)
			kos.setDate(Tag.PatientBirthDate, VR.DA, new Date[] {patBirth});
		if (patSex != null)
			kos.setString(Tag.PatientSex, VR.CS, patSex);
	}

	/**
	 * The given items go into the sequence as they are, not through copySequence.
	 */
	public void setRefPerfProcSteps(List<Attributes> perfPPs) {
		if (perfPPs == null)
			return;
		Sequence seq = kos.getSequence(Tag.ReferencedPerformedProcedureStepSequence);
		for(int i=0; i<perfPPs.size(); i++)
			seq.add(perfPPs.get(i));
	}
	
	public void setConceptName(String codeMeaning, String codeValue, String designator, String version) {
		Sequence cns = kos.getSequence(Tag.ConceptNameCodeSequence);
		// Clearing drops the default "Of Interest" code, so the sequence ends with exactly one
		// item, and null arguments leave that item's fields unset.
		cns.clear();
		Attributes cn = DcmConstr.addObj(cns);
		if (codeValue != null)
			cn.setString(Tag.CodeValue, VR.SH, codeValue);
		if (designator != null)
			cn.setString(Tag.CodingSchemeDesignator, VR.SH, designator);
		if (version != null)
			cn.setString(Tag.CodingSchemeVersion, VR.SH, version);
		if (codeMeaning != null)
			cn.setString(Tag.CodeMeaning, VR.LO, codeMeaning);
	}
	
	/**
	 * Wraps one item inside the KOS tree; all setters write through to that item.
	 */
	public static class RefDcm {
		protected Attributes dcm;

		public RefDcm(Attributes dcm) {
			this.dcm = dcm;
		}

		public Attributes getAttributes() {
			return dcm;
		}
	}
	
	public static class RefSeries extends RefDcm {

		public RefSeries(Attributes ser) {
			super(ser);
		}
		
		public void setRetrieveInfo(String retrAET, String retrLocUID, String retrURL) {
			if (retrAET != null)
				dcm.setString(Tag.RetrieveAETitle, VR.AE, retrAET);
			if (retrLocUID != null)
				dcm.setString(Tag.RetrieveLocationUID, VR.UI, retrLocUID);
			if (retrURL != null)
				dcm.setString(Tag.RetrieveURL, VR.UR, retrURL);
		}

		/**
		 * With no request attributes supplied, only the other fields are written.
		 */
		public void setInfo(String modality, String serDescr, int serNr, Sequence perfProtSeq) {
			setInfo(modality, serDescr, serNr, perfProtSeq, null);
		}
		
		public void setInfo(String modality, String serDescr, int serNr, Sequence perfProtSeq, Sequence reqAttrsSeq) {
			if (modality != null)
				dcm.setString(Tag.Modality, VR.CS, modality);
			if (serDescr != null)
				dcm.setString(Tag.SeriesDescription, VR.LO, serDescr);
			// A negative series number means "not given" and writes nothing.
			if (serNr >= 0)
				dcm.setInt(Tag.SeriesNumber, VR.IS, serNr);
			if (perfProtSeq != null)
				copySequence(dcm, Tag.PerformedProtocolCodeSequence, perfProtSeq);
			if (reqAttrsSeq != null)
				copySequence(dcm, Tag.RequestAttributesSequence, reqAttrsSeq);
		}
		
		/**
		 * initialCapacity matters only on the first call, when the sequence is created. Adding the
		 * same instance UID twice yields two items.
		 */
		public void addInstance(String insUid, String clsUid, int initialCapacity) {
			Sequence refInsSeq = dcm.getSequence(Tag.ReferencedSOPSequence);
			if (refInsSeq == null)
				refInsSeq = dcm.newSequence(Tag.ReferencedSOPSequence, initialCapacity);
			Attributes ins = DcmConstr.addObj(refInsSeq);
			ins.setString(Tag.ReferencedSOPInstanceUID, VR.UI, insUid);
			ins.setString(Tag.ReferencedSOPClassUID, VR.UI, clsUid);
		}
		
		/**
		 * Gives a series without instances an empty ReferencedSOPSequence, so applySelection sees
		 * a size of zero for it.
		 */
		public void addNoInstance() {
			Sequence refInsSeq = dcm.getSequence(Tag.ReferencedSOPSequence);
			if (refInsSeq == null)
				refInsSeq = dcm.newSequence(Tag.ReferencedSOPSequence, 0);
		}
		
	}
	
	public static class RefStudy extends RefDcm {
		/**
		 * Maps series UID to its wrapper for this study only, so the same series UID can appear
		 * under two studies.
		 */
		protected Map<String, RefSeries> refSeries;

		public RefStudy(Attributes ser) {
			super(ser);
			this.refSeries = new HashMap<String, RefSeries>();
		}
		
		public void setInfo(String styDescr) {
			if (styDescr != null)
				dcm.setString(Tag.StudyDescription, VR.LO, styDescr);
		}
		
		public RefSeries addSeries(String serUid, int initialCapacity) {
			// A repeated series UID returns the earlier wrapper and adds no second sequence item.
			RefSeries refSer = refSeries.get(serUid);
			if (refSer != null)
				return refSer;
			Sequence refSerSeq = dcm.getSequence(Tag.ReferencedSeriesSequence);
			if (refSerSeq == null)
				refSerSeq = dcm.newSequence(Tag.ReferencedSeriesSequence, initialCapacity);
			Attributes ser = DcmConstr.addObj(refSerSeq);
			ser.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
			refSeries.put(serUid, refSer = new RefSeries(ser));
			return refSer;
		}
		
	}
	
	/**
	 * Tracks only studies added through addStudy; entries put into the KOS another way are not in
	 * this map.
	 */
	protected Map<String, RefStudy> refStudies = new HashMap<String, RefStudy>();
	
	public RefStudy addStudy(String styUid, int initialCapacity) {
		RefStudy refSty = refStudies.get(styUid);
		if (refSty != null)
			return refSty;
		// The evidence sequence is created on the first call only; later studies are appended to
		// it.
		Sequence refStySeq = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStySeq == null)
			refStySeq = kos.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, initialCapacity);
		Attributes sty = DcmConstr.addObj(refStySeq);
		sty.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		refStudies.put(styUid, refSty = new RefStudy(sty));
		return refSty;
	}
	
	/**
	 * Creates an empty evidence sequence so applySelection can run its loop zero times when
	 * nothing was referenced.
	 */
	public void assureStudies(int initialCapacity) {
		Sequence refStySeq = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStySeq == null)
			refStySeq = kos.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, initialCapacity);
	}
	
	/**
	 * Returns the existing ContentSequence or a new one, and must be called before applySelection.
	 */
	public Sequence addContentSeq(int initialCapacity) {
		Sequence contSeq = kos.getSequence(Tag.ContentSequence);
		if (contSeq == null)
			contSeq = kos.newSequence(Tag.ContentSequence, initialCapacity);
		return contSeq;
	}
	
	/**
	 * Static, so it works on any KOS dataset, including one filled by DcmConstr. It walks study,
	 * then series, then instance, and builds one CONTAINS/IMAGE item per referenced instance. For
	 * example, instances "1.2.9" and "1.2.10" from two series become two items, ordered "1.2.10"
	 * then "1.2.9".
	 */
	public static void applySelection(Attributes kos) {
		List<Attributes> refSOPs = new LinkedList<Attributes>();
		Sequence crpSeq = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		for(int crp=0; crp<crpSeq.size(); crp++) {
			Attributes crpObj = crpSeq.get(crp);
			Sequence serSeq = crpObj.getSequence(Tag.ReferencedSeriesSequence);
			for(int ser=0; ser<serSeq.size(); ser++) {
				Attributes serObj = serSeq.get(ser);
				Sequence sopSeq = serObj.getSequence(Tag.ReferencedSOPSequence);
				for(int sop=0; sop<sopSeq.size(); sop++) {
					Attributes sopObj = sopSeq.get(sop);
					//create new ReferencedSOPSequence object
					Attributes refImg = new Attributes();
					// Copies only the class and instance UIDs; retrieve data stays in the evidence
					// tree.
					refImg.setString(Tag.ReferencedSOPClassUID, VR.UI, sopObj.getString(Tag.ReferencedSOPClassUID));
					refImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sopObj.getString(Tag.ReferencedSOPInstanceUID));
					//create new ContentSequence object
					Attributes refSOP = new Attributes();
					refSOP.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
					refSOP.setString(Tag.ValueType, VR.CS, "IMAGE");
					Sequence refImgSeq = refSOP.newSequence(Tag.ReferencedSOPSequence, 1);
					refImgSeq.add(refImg);
					//remember new object
					refSOPs.add(refSOP);
				}
			}
		}
		//sort by referenced SOP instance UID
		Collections.sort(refSOPs, new RefSOPComparator());
		// New items are appended after any existing content, and only the new items are sorted
		// among themselves.
		Sequence cs = kos.getSequence(Tag.ContentSequence);
		// Reserves room for all new items at once before the append loop.
		cs.ensureCapacity(cs.size() + refSOPs.size());
		//write new ContentSequence object
		for(int i=0; i<refSOPs.size(); i++)
			cs.add(refSOPs.get(i));
	}
		
	private static void copySequence(Attributes dest, int tag, Sequence src) {
		// Replaces any sequence already under the tag. Each item is copied with the Attributes
		// copy constructor, so the destination does not share items with src.
		Sequence seq = dest.newSequence(tag, src.size());
		for (Attributes item : src)
			seq.add(new Attributes(item));
	}
		
	/**
	 * Returns the live dataset rather than a copy.
	 */
	public Attributes get() {
		return kos;
	}
}
