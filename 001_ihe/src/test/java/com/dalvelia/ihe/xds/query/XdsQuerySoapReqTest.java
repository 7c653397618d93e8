/*
 * Builds registry query requests for a patient and a study and reads them back. The slots helper
 * parses a request's XML and maps the AdhocQuery id and each Slot name to its Value texts. Each
 * test compares the stored query chosen and the exact quoted slot values made by the create
 * methods and the chained filters.
 */
package com.dalvelia.ihe.xds.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.MimeType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XdsQuerySoapReqTest {

	static final String Rim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	/**
	 * The registry address is only needed to construct the query; the tests call toXml on the
	 * requests and send nothing.
	 */
	final XdsQuery query = new XdsQuery(new XdsQueryServer(new IheServerConfig("http://127.0.0.1:1/reg", null, null)));
	final PixPatientId pid = new PixPatientId("XDS.1", PixDomain.NOEMED_XDS);

	XdsQuerySoapReqTest() throws Exception {
	}

	/** Parses the request and returns its AdhocQuery id and slots (name -> values), in order. */
	static Map<String, List<String>> slots(XdsQuerySoapReq req) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: without it the getElementsByTagNameNS lookups below
		// match no elements.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(req.toXml().getBytes(StandardCharsets.UTF_8)));
		Map<String, List<String>> slots = new LinkedHashMap<>();
		Element q = (Element) doc.getElementsByTagNameNS(Rim, "AdhocQuery").item(0);
		// The query id goes under the key "id", which none of the slot names asserted here uses,
		// since they all start with $.
		slots.put("id", List.of(q.getAttribute("id")));
		NodeList sl = q.getElementsByTagNameNS(Rim, "Slot");
		for (int i = 0; i < sl.getLength(); i++) {
			Element s = (Element) sl.item(i);
			List<String> vals = new ArrayList<>();
			NodeList vl = s.getElementsByTagNameNS(Rim, "Value");
			for (int j = 0; j < vl.getLength(); j++) {
				vals.add(vl.item(j).getTextContent());
			}
			// LinkedHashMap keeps slots in document order; a slot name given twice would keep only
			// its last values.
			slots.put(s.getAttribute("name"), vals);
		}
		return slots;
	}

	@Test
	void findDocumentsForKosCarriesPatientStatusAndEventCode() throws Exception {
		Map<String, List<String>> s = slots(query.createSoapKos(pid, "1.2.840.99"));
		assertEquals(List.of(XdsStoredQueryIds.FIND_DOCUMENTS), s.get("id"));
		assertEquals(List.of("'XDS.1^^^&1.2.40.0.10.1.6.1.0.1.990.1.1.7.1&ISO'"), s.get("$XDSDocumentEntryPatientId"));
		assertEquals(List.of("('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')"), s.get("$XDSDocumentEntryStatus"));
		assertEquals(List.of("('1.2.840.99^^1.2.840.10008.2.6.1')"), s.get("$XDSDocumentEntryEventCodeList"));
		// The plain KOS query carries the study only as an event code, not as a reference id.
		assertFalse(s.containsKey("$XDSDocumentEntryReferenceIdList"));
	}

	@Test
	void optionalFiltersAddTheirSlots() throws Exception {
		// Each filter returns the request, so they chain; PDF added twice still gives one format
		// code, in first-added order: pdf, then the DICOM code.
		XdsQuerySoapReq req = query.createSoapKosRefIdListEntry(pid, "1.2.840.99")
				.filterByStatus(true, true).filterByMimeType(MimeType.PDF).filterByMimeType(MimeType.DCM).filterByMimeType(MimeType.PDF);
		Map<String, List<String>> s = slots(req);
		assertEquals(List.of(XdsStoredQueryIds.FIND_DOCUMENTS_BY_REFERENCE_ID), s.get("id"));
		// The two statuses become two Value elements, while the format codes and reference ids
		// below are each one Value holding a parenthesised list.
		assertEquals(List.of("('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')", "('urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')"),
				s.get("$XDSDocumentEntryStatus"));
		assertEquals(List.of("('pdf^^MimeType-FormatCode','%^^urn:oid:1.2.840.10008.2.6.1')"), s.get("$XDSDocumentEntryFormatCode"));
		// The study UID is listed under both spellings of the type suffix, studyInstanceUID and
		// studyInstanceUid.
		assertEquals(List.of("('1.2.840.99^^^^urn:ihe:iti:xds:2016:studyInstanceUID','1.2.840.99^^^^urn:ihe:iti:xds:2016:studyInstanceUid')"),
				s.get("$XDSDocumentEntryReferenceIdList"));
	}
}
