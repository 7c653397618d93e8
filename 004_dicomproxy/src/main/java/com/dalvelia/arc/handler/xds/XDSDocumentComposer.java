/*
 * Fills the metadata of an XDS document entry for a KOS. Both public variants run the same compose
 * step; the provide-and-register variant then also attaches the encoded KOS and its id, while the
 * update variant changes metadata only. Optional rule values that are null or malformed leave the
 * entry's existing value untouched, so an entry that replaces another keeps metadata it took over.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.util.DcmValue;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.xds.base.XdsDocumentBase;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;

import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Fills a KOS document entry from the rule, the patient and the study: source patient, title,
 * language, codes ("code^scheme^display"), creation and service start time (the study's, in UTC),
 * study instance UID, accession numbers, author, referenced ids, flags and modalities.
 */
public class XDSDocumentComposer {

	/**
	 * Also sets the KOS as the entry's document, with its SOP instance UID as the unique id.
	 */
	public static void updateExistingKos(XdsStoreSoapReq.XdsStoreDocument doc, XDSDeviceExtension xdsDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, Attributes sty, Attributes kos, List<Attributes> sers, AppcContainer appcContainer) throws Exception {
		compose(doc, rule, oriPid, demographics, sty, kos, sers);
		doc.setDocumentId(kos.getString(Tag.SOPInstanceUID));
		doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(KosCreator.convert(kos)));
	}

	public static void updateExistingKos(XdsUpdateSoapReq.XdsUpdateDocument doc, XDSDeviceExtension xdsDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		compose(doc, rule, oriPid, demographics, sty, kos, sers);
	}

	protected static void compose(XdsDocumentBase doc, IKosInfoSource rule, PixPatientId oriPid, PixPatientDemographics demographics,
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		doc.setSourcePatientId(oriPid);
		doc.setSourcePatientInfo(oriPid, demographics);
		// Set even when the rule gives null, unlike the title and description below.
		doc.setLanguageCode(rule.getKosLanguageCode());
		if (rule.getKosTitle() != null)
			doc.setTitle(rule.getKosTitle());
		if (rule.getKosDescription() != null)
			doc.setDescription(rule.getKosDescription());
		// Without a study date and time the creation and service start times stay as they are;
		// with one, both get the same value, converted from local time to UTC.
		Date styDate = DcmValue.getStudyDateTimeD(sty);
		if (styDate != null) {
			String utcDate = DateUtil.formatDateTime(DateUtil.local2utc(styDate));
			doc.setCreationTime(utcDate);
			doc.setServiceStartTime(utcDate);
		}
		String[] code;
		// Parts come back as {code, scheme, display} and are passed scheme first:
		// "18748-4^LOINC^Diagnostic imaging" gives scheme LOINC, code 18748-4 and display
		// Diagnostic imaging. A malformed value skips that code.
		if ((code = parseCode(rule.getKosDocClass())) != null)
			doc.setDocumentClass(code[1], code[0], code[2]);
		if ((code = parseCode(rule.getKosDocType())) != null)
			doc.setDocumentType(code[1], code[0], code[2]);
		if ((code = parseCode(rule.getKosDocFunction())) != null)
			doc.setDocumentFunction(code[1], code[0], code[2]);
		if ((code = parseCode(rule.getKosDocConfidentiality())) != null)
			doc.setDocumentConfidentiality(code[1], code[0], code[2]);
		if ((code = parseCode(rule.getKosDocFacility())) != null)
			doc.setDocumentFacility(code[1], code[0], code[2]);
		doc.setStudyInstanceUid(sty.getString(Tag.StudyInstanceUID));
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		// Existing authors are dropped only when the rule names its own, so otherwise a replacing
		// entry keeps the authors it took over.
		if (rule.getKosAuthor() != null) {
			doc.clearAuthors();
			XDSListComposer.appendAuthor(doc, rule);
		}
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);
		if (rule.isKosAppendAcquisitionModalities())
			XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
	}

	/**
	 * "code^scheme^display" as {code, scheme, display}; null for null or fewer parts.
	 */
	protected static String[] parseCode(String value) {
		// The limit of 3 keeps any further ^ in the display: "a^b^c^d" gives {"a", "b", "c^d"},
		// "a^b" gives two parts and so null, and "a^^" gives three parts with an empty scheme and
		// display.
		String[] code = (value != null) ? value.split("\\^", 3) : null;
		return (code != null && code.length == 3) ? code : null;
	}
}
