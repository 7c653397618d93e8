/*
 * Builds a request constructed with the XDS patient id, holding one submission set and one
 * document entry, then hands the entry to XDSDocumentComposer, which fills its metadata and
 * attaches the KOS. The two variants differ only in how the entry is made: fresh with the KOS MIME
 * type, or from an existing query result that it replaces.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.util.List;

import org.dcm4che3.data.Attributes;

/**
 * Provide and register requests of one KOS document, filed under the patient's XDS id: a new
 * entry, or one that replaces an existing entry and takes over its metadata.
 */
public class XDSStoreComposer {

	public static XdsStoreSoapReq createStoreReq(PixPatientId xdsPid, XDSDeviceExtension xdsDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		XdsStoreSoapReq soap = new XdsStoreSoapReq(xdsPid);
		XdsStoreSoapReq.XdsStoreDocument doc = addSubmissionSet(soap, rule).addDocument();
		// Only the new entry gets a MIME type here; the replace variant sets none itself.
		doc.setMimeType(MimeType.KOS);
		XDSDocumentComposer.updateExistingKos(doc, xdsDE, rule, oriPid, demographics, sty, kos, sers, appcContainer);
		return soap;
	}

	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult existing, PixPatientId xdsPid, XDSDeviceExtension xdsDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		XdsStoreSoapReq soap = new XdsStoreSoapReq(xdsPid);
		XdsStoreSoapReq.XdsStoreDocument doc = addSubmissionSet(soap, rule).addDocument(existing);
		XDSDocumentComposer.updateExistingKos(doc, xdsDE, rule, oriPid, demographics, sty, kos, sers, appcContainer);
		return soap;
	}

	protected static XdsStoreSoapReq.XdsStoreSubmissionSet addSubmissionSet(XdsStoreSoapReq soap, IKosInfoSource rule) {
		// The rule's XDS source id when it has one, else whatever the no-argument addSubmissionSet
		// supplies.
		return (rule.getKosXDSSourceId() != null) ? soap.addSubmissionSet(rule.getKosXDSSourceId()) : soap.addSubmissionSet();
	}
}
