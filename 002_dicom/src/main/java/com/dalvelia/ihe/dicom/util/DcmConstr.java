/*
 * Helpers for building DICOM datasets: file meta information, and a Current Requested Procedure
 * Evidence Sequence built from instance datasets grouped by series and study. Each sequence item
 * is created through addObj, which appends an empty item that the caller then fills.
 */
package com.dalvelia.ihe.dicom.util;

import com.dalvelia.thirdparty.dcm4che3.VaUIDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Implementation;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class DcmConstr {

	public static Attributes addObj(Sequence seq) {
		Attributes obj = new Attributes() ;
		seq.add(obj) ;
		return obj ;
	}

	/**
	 * Generates a new media storage instance UID through VaUIDUtils.createUID.
	 */
	public static void setFileMetaInformation(Attributes dcm, String sopClassUid, String transferSyntax) {
		setFileMetaInformation(dcm, sopClassUid, VaUIDUtils.createUID(), transferSyntax);
	}
	
	public static void setFileMetaInformation(Attributes dcm, String sopClassUid, String insUid, String transferSyntax) {
		// The file meta version bytes {0,1}; the implementation class UID and version name come
		// from dcm4che's Implementation.
		dcm.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 }) ;
		dcm.setString(Tag.MediaStorageSOPClassUID, VR.UI, sopClassUid) ;
		dcm.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, insUid) ;
		dcm.setString(Tag.TransferSyntaxUID, VR.UI, transferSyntax) ;
		dcm.setString(Tag.ImplementationClassUID, VR.UI, Implementation.getClassUID()) ;
		dcm.setString(Tag.ImplementationVersionName, VR.SH, Implementation.getVersionName()) ;
	}
	
	/**
	 * Each inner list of refSers is one series of instance datasets, and its first element
	 * supplies the study and series UIDs, so an empty inner list fails. Series are grouped by
	 * study UID; e.g. series of studies A, B, A yield two study items, with A holding the first
	 * and third. Studies follow HashMap order, while series keep their input order.
	 */
	public static void putCurrReqProcEvidenceSeq(Attributes dcm, List<List<Attributes>> refSers, String retrAET, String retrLocUID, String retrURL) {
		Map<String,List<List<Attributes>>> refStys = new HashMap<String, List<List<Attributes>>>() ;
		for (int i=0; i<refSers.size(); i++) {
			String styUid = refSers.get(i).get(0).getString(Tag.StudyInstanceUID) ;
			List<List<Attributes>> refSty = refStys.get(styUid) ;
			if (refSty==null) {
				// refSers.size() is an upper bound on how many series one study can get.
				refStys.put(styUid, refSty = new ArrayList<List<Attributes>>(refSers.size())) ;
			}
			refSty.add(refSers.get(i)) ;
		}
		Sequence refStySeq = dcm.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, refStys.size()) ;
		Iterator<List<List<Attributes>>> refStyItr = refStys.values().iterator() ;
		while(refStyItr.hasNext()) {
			List<List<Attributes>> refSty = refStyItr.next() ;
			Attributes sty = refSty.get(0).get(0) ;
			String refStyUid = sty.getString(Tag.StudyInstanceUID) ;
			String refStyDescr = sty.getString(Tag.StudyDescription) ;
			Attributes refStyObj = addObj(refStySeq) ;
			
			refStyObj.setString(Tag.StudyInstanceUID, VR.UI, refStyUid) ;
			refStyObj.setString(Tag.StudyDescription, VR.LO, refStyDescr);
			Sequence refSerSeq = refStyObj.newSequence(Tag.ReferencedSeriesSequence, refSty.size()) ;
			for(int i=0; i<refSty.size(); i++) {
				List<Attributes> refSer = refSty.get(i) ;
				Attributes ser = refSer.get(0) ;
				Attributes refSerObj = addObj(refSerSeq) ;
				refSerObj.setString(Tag.SeriesInstanceUID, VR.UI, ser.getString(Tag.SeriesInstanceUID)) ;
				Sequence refInsSeq = refSerObj.newSequence(Tag.ReferencedSOPSequence, refSer.size()) ;
				// The retrieve attributes are set only when given, with the same values on every
				// series.
				if (retrAET!=null) {
					refSerObj.setString(Tag.RetrieveAETitle, VR.AE, retrAET) ;
				}
				if (retrLocUID!=null) {
					refSerObj.setString(Tag.RetrieveLocationUID, VR.UI, retrLocUID) ;
				}
				if (retrURL!=null) {
					refSerObj.setString(Tag.RetrieveURL, VR.UR, retrURL) ;
				}
				for(int j=0; j<refSer.size(); j++) {
					Attributes ins = refSer.get(j) ;
					Attributes refInsObj = DcmConstr.addObj(refInsSeq) ;
					// Each instance's SOP Class and SOP Instance UIDs become the referenced UIDs
					// of its item.
					refInsObj.setString(Tag.ReferencedSOPClassUID, VR.UI, ins.getString(Tag.SOPClassUID)) ;
					refInsObj.setString(Tag.ReferencedSOPInstanceUID, VR.UI, ins.getString(Tag.SOPInstanceUID)) ;
				}
			}
		}
	}
}
