/*
 * Tests that XdsKosHandler keeps a retrieved document as a DICOM object only when its response
 * entry has mime type application/dicom, storing it under the DocumentUniqueId where getDcmObj and
 * the iterator find it.
 */
package com.dalvelia.ihe.dicom.xds.retrieve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;

public class XdsKosHandlerTest {

	/** A DocumentResponse entry of an XDS retrieve response. */
	static XdsRetrieveObject response(String docUid, String mimeType) throws Exception {
		String xml = "<DocumentResponse xmlns=\"urn:ihe:iti:xds-b:2007\"><RepositoryUniqueId>1.2.3</RepositoryUniqueId>"
				+ "<DocumentUniqueId>" + docUid + "</DocumentUniqueId><mimeType>" + mimeType + "</mimeType></DocumentResponse>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The parser is namespace aware so the entry's elements keep the xds-b namespace URI.
		return new XdsRetrieveObject(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
	}

	@Test
	void keepsRetrievedDicomDocumentByUniqueId() throws Exception {
		// A KOS with only a study UID is enough; it is encoded to Part-10 bytes as a retrieved
		// document would arrive.
		Attributes kos = new DcmKosConstr("1.2.3.4").get();
		XdsKosHandler handler = new XdsKosHandler();
		assertTrue(handler.retrieve(response("9.8.7", "application/dicom"), new ByteArrayInputStream(KosCreator.convert(kos))));
		assertEquals(kos.getString(Tag.SOPInstanceUID), handler.getDcmObj("9.8.7").getString(Tag.SOPInstanceUID));
		assertEquals("1.2.3.4", handler.getDcmObjItr().next().getString(Tag.StudyInstanceUID));
	}

	@Test
	void otherMimeTypeIsNotKept() throws Exception {
		XdsKosHandler handler = new XdsKosHandler();
		// retrieve returns false for text/xml, and nothing is stored under the document id.
		assertFalse(handler.retrieve(response("9.8.7", "text/xml"), new ByteArrayInputStream("<a/>".getBytes())));
		assertNull(handler.getDcmObj("9.8.7"));
	}
}
