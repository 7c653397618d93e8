/*
 * Checks how a registry query response becomes results: XdsQuerySoapRsp reads the SOAP envelope in
 * init, builds results in parse, and the first result gives the accession number and study UID
 * from the entry's referenceIdList slot.
 */
package com.dalvelia.ihe.xds.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XdsQueryResultTest {

	@Test
	void referenceIdListGivesAccessionNumberAndStudyUid() throws Exception {
		// Each Value is a reference id whose last component names its type; the &amp; escapes
		// become plain & once parsed, which is why the encoded form below has bare ampersands.
		String xml = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Header/><env:Body>"
				+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0'"
				+ " xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'>"
				+ "<rim:RegistryObjectList><rim:ExtrinsicObject id='urn:uuid:1' mimeType='application/dicom'>"
				+ "<rim:Slot name='urn:ihe:iti:xds:2013:referenceIdList'><rim:ValueList>"
				+ "<rim:Value>1.2.840.99^^^^urn:ihe:iti:xds:2016:studyInstanceUID</rim:Value>"
				+ "<rim:Value>1657271^^^&amp;1.2.40.9&amp;ISO^urn:ihe:iti:xds:2013:accession</rim:Value>"
				+ "</rim:ValueList></rim:Slot></rim:ExtrinsicObject></rim:RegistryObjectList>"
				+ "</query:AdhocQueryResponse></env:Body></env:Envelope>";
		XdsQuerySoapRsp rsp = new XdsQuerySoapRsp();
		rsp.init(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		rsp.parse();
		XdsQueryResult result = rsp.getResults()[0];
		// Of the two values only the one typed as accession counts, so the study UID value adds no
		// accession number.
		assertEquals(1, result.getAccessionNumberCount());
		assertEquals("1657271", result.getAccessionNumber(0).getAccessionNumber());
		// the parsed number encodes back to the reference id it came from
		assertEquals("1657271^^^&1.2.40.9&ISO^urn:ihe:iti:xds:2013:accession", result.getAccessionNumber(0).encodeAsReferenceId());
		assertEquals("1.2.840.99", result.getStudyInstanceUid());
	}
}
