/*
 * Exercises the XDS store, query, retrieve, update, storno and delete clients against a stub
 * server that a new instance starts and stops around each test. Helpers build each client's config
 * from the stub's port and either the repository or the registry path, store one document for the
 * fixed patient, and run FindDocuments with or without deprecated entries. Most tests store first,
 * read the entry back by query, act on that result, and then check the registry state with further
 * queries. A further test parses a hand-made multipart body through the retrieve server's read
 * method.
 */
package com.dalvelia.ihe.xds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.delete.XdsDelete;
import com.dalvelia.ihe.xds.delete.XdsDeleteServer;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapReq;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapRsp;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.storno.XdsStorno;
import com.dalvelia.ihe.xds.storno.XdsStornoServer;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdate;
import com.dalvelia.ihe.xds.update.XdsUpdateServer;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;
import com.dalvelia.stubs.ihe.IheStubServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The XDS clients against the IHE stand-in (stubs/ihe-server), started for each test. */
class XdsTransactionsTest {

	/** A patient of the stand-in's patients file without seeded documents. */
	private static final PixPatientId PATIENT = new PixPatientId("XDS.15862382300112", PixDomain.NOEMED_XDS);

	/**
	 * Replaced for each test, so each test sees only the documents it stored.
	 */
	private IheStubServer stub;

	@BeforeEach
	void startStub() throws Exception {
		stub = new IheStubServer();
		stub.start("127.0.0.1", 0);
	}

	@AfterEach
	void stopStub() {
		stub.stop();
	}

	@Test
	void storedDocumentIsFoundByQueryAndRetrievedWithItsBytes() throws Exception {
		// The bytes include CRLF and a line shaped like a MIME boundary, so the test shows
		// retrieve returns them unchanged through the multipart transfer.
		byte[] pdf = "%PDF-1.4 stored\r\n--not a boundary\r\n".getBytes(StandardCharsets.UTF_8);
		store(MimeType.PDF, pdf, "1.2.3.100", null);

		XdsQueryResult[] results = query(false);
		assertEquals(1, results.length);
		assertEquals("1.2.3.100", results[0].getDocumentUniqueId());
		// The size metadata is the byte count written as a decimal string.
		assertEquals(String.valueOf(pdf.length), results[0].getSize());

		XdsRetrieve retrieve = new XdsRetrieve(new XdsRetrieveServer(cfg("/XDSRepository/rep")));
		Map<String, byte[]> retrieved = new HashMap<>();
		// The handler gets each document's metadata and stream and keeps the bytes by unique id.
		retrieve.retrieve(retrieve.createSoap(results[0]), (obj, in) -> {
			retrieved.put(obj.getDocumentUniqueId(), in.readAllBytes());
			return true;
		});
		assertArrayEquals(pdf, retrieved.get("1.2.3.100"));
	}

	@Test
	void documentPartWithAnUnknownContentIdIsSkipped() throws Exception {
		// The anonymous subclass exposes the protected read so a hand-built body can be parsed
		// without a network call, using boundary "B" and a null first argument.
		var server = new XdsRetrieveServer(cfg("/XDSRepository/rep")) {
			XdsRetrieveSoapRsp readBody(String body, XdsRetrieveHandler handler) throws Exception {
				return read(null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "B", handler);
			}
		};
		String soap = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body>"
				+ "<xdsb:RetrieveDocumentSetResponse xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><rs:RegistryResponse xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" "
				+ "status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"/><xdsb:DocumentResponse><xdsb:RepositoryUniqueId>1.2.3</xdsb:RepositoryUniqueId>"
				+ "<xdsb:DocumentUniqueId>1.2.3.1</xdsb:DocumentUniqueId><xdsb:mimeType>text/plain</xdsb:mimeType></xdsb:DocumentResponse>"
				+ "</xdsb:RetrieveDocumentSetResponse></env:Body></env:Envelope>";
		// Parts with an unknown Content-ID come before and after the SOAP root, and only the last
		// part's id matches the DocumentUniqueId in the response.
		String body = "--B\r\nContent-Type: text/plain\r\nContent-ID: <unknown>\r\n\r\nother\r\n"
				+ "--B\r\nContent-Type: application/xop+xml; type=\"application/soap+xml\"\r\nContent-ID: <root>\r\n\r\n" + soap + "\r\n"
				+ "--B\r\nContent-Type: text/plain\r\nContent-ID: <unknown>\r\n\r\nother\r\n"
				+ "--B\r\nContent-Type: text/plain\r\nContent-ID: <1.2.3.1>\r\n\r\ndocument\r\n--B--\r\n";
		Map<String, byte[]> retrieved = new HashMap<>();
		server.readBody(body, (obj, in) -> {
			retrieved.put(obj.getDocumentUniqueId(), in.readAllBytes());
			return true;
		});
		// The matching part arrives whole, and the size check shows the unknown parts never
		// reached the handler.
		assertArrayEquals("document".getBytes(StandardCharsets.UTF_8), retrieved.get("1.2.3.1"));
		assertEquals(1, retrieved.size());
	}

	@Test
	void replacingAKosDeprecatesTheReplacedEntry() throws Exception {
		store(MimeType.KOS, new byte[] { 1, 2 }, "1.2.3.200", "1.2.3.9");
		XdsQuery query = new XdsQuery(new XdsQueryServer(cfg("/XDSRegistry/reg")));
		XdsQueryResult[] kos = query.queryKos(query.createSoapKos(PATIENT, "1.2.3.9"), "1.2.3.9");
		assertEquals(1, kos.length);

		XdsStoreSoapReq replace = new XdsStoreSoapReq(PATIENT);
		// addDocument takes the found KOS entry, and the new data and unique id then turn the
		// store into a replacement of it.
		XdsStoreSoapReq.XdsStoreDocument doc = replace.addSubmissionSet().addDocument(kos[0]);
		doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(new byte[] { 3 }));
		doc.setDocumentId("1.2.3.201");
		new XdsStore(new XdsStoreServer(cfg("/XDSRepository/rep"))).store(replace);

		// After replacement the old entry is deprecated, and the reference-id query returns only
		// the new document.
		assertTrue(find(query(true), "1.2.3.200").isDeprecated());
		XdsQueryResult[] byReferenceId = query.query(query.createSoapKosRefIdListEntry(PATIENT, "1.2.3.9"));
		assertEquals("1.2.3.201", byReferenceId[0].getDocumentUniqueId());
		assertEquals(1, byReferenceId.length);
	}

	@Test
	void updateRegistersTheNextVersionUnderTheSameLid() throws Exception {
		store(MimeType.PDF, new byte[] { 4 }, "1.2.3.300", null);
		XdsQueryResult first = query(false)[0];

		XdsUpdateSoapReq update = new XdsUpdateSoapReq(PATIENT);
		// The update starts from the queried entry and changes only its title.
		update.addSubmissionSet().addDocument(first).setTitle("second version");
		new XdsUpdate(new XdsUpdateServer(cfg("/XDSRegistry/reg"))).update(update);

		XdsQueryResult[] all = query(true);
		assertEquals(2, all.length);
		// Update keeps the logical id, registers version "2" with the new title, and deprecates
		// the first entry, found by its id.
		XdsQueryResult second = Arrays.stream(all).filter(r -> !r.isDeprecated()).findFirst().get();
		assertEquals(first.getLId(), second.getLId());
		assertEquals("2", second.getVersion());
		assertEquals("second version", second.getTitle());
		assertTrue(Arrays.stream(all).filter(r -> r.getId().equals(first.getId())).findFirst().get().isDeprecated());
	}

	@Test
	void stornoDeprecatesTheEntry() throws Exception {
		store(MimeType.PDF, new byte[] { 5 }, "1.2.3.400", null);
		XdsQueryResult entry = query(false)[0];

		// The storno request refers to the entry by its registry id, not its unique id.
		new XdsStorno(new XdsStornoServer(cfg("/XDSRegistry/reg"))).storno(new XdsStornoSoapReq(entry.getId(), PATIENT, "Storno", "1.2.3.4",
				"urn:oid:1.2.3", "storno", "Storno", "^Doe^John", new String[] { "ACME" }, "Radiologist", null, true));

		// With no approved entry left the query gives null, not an empty array.
		assertNull(query(false));
		assertTrue(query(true)[0].isDeprecated());
	}

	@Test
	void deleteRemovesTheEntry() throws Exception {
		store(MimeType.PDF, new byte[] { 6 }, "1.2.3.500", null);
		XdsDeleteSoapReq delete = new XdsDeleteSoapReq();
		delete.add(query(false)[0]);
		new XdsDelete(new XdsDeleteServer(cfg("/XDSRegistry/reg"))).delete(delete);

		// Even the query that includes deprecated entries is null, so delete removes the entry
		// rather than deprecating it.
		assertNull(query(true));
	}

	@Test
	void unknownPatientOrDocumentGivesTheRegistryError() throws Exception {
		// The unknown patient makes the store fail with XDSUnknownPatientId, and the unknown
		// unique id makes the retrieve fail with XDSDocumentUniqueIdError.
		PixPatientId unknown = new PixPatientId("XDS.UNKNOWN", PixDomain.NOEMED_XDS);
		XdsStoreSoapReq req = new XdsStoreSoapReq(unknown);
		document(req.addSubmissionSet().addDocument(), MimeType.PDF, new byte[] { 7 }, unknown);
		XdsException e = assertThrows(XdsException.class, () -> new XdsStore(new XdsStoreServer(cfg("/XDSRepository/rep"))).store(req));
		assertEquals("XDSUnknownPatientId", e.getCode());

		XdsRetrieve retrieve = new XdsRetrieve(new XdsRetrieveServer(cfg("/XDSRepository/rep")));
		e = assertThrows(XdsException.class, () -> retrieve.retrieve(retrieve.createSoap("1.2.3.999", "1.2.40.0.10.1.6.1.0.1.990.1.1.5.1"), (obj, in) -> true));
		assertEquals("XDSDocumentUniqueIdError", e.getCode());
	}

	/**
	 * Store and retrieve use the repository path /XDSRepository/rep, while query, update, storno
	 * and delete use the registry path /XDSRegistry/reg.
	 */
	private IConfig cfg(String path) {
		return new IheServerConfig("http://127.0.0.1:" + stub.getPort(0) + path, null, null);
	}

	/**
	 * Stores one document for PATIENT, adding the study instance UID only when one is given, which
	 * the KOS test needs.
	 */
	private void store(MimeType mimeType, byte[] data, String uniqueId, String studyInstanceUid) throws Exception {
		XdsStoreSoapReq req = new XdsStoreSoapReq(PATIENT);
		XdsStoreSoapReq.XdsStoreDocument doc = document(req.addSubmissionSet().addDocument(), mimeType, data, PATIENT);
		doc.setDocumentId(uniqueId);
		if (studyInstanceUid != null) {
			doc.setStudyInstanceUid(studyInstanceUid);
		}
		new XdsStore(new XdsStoreServer(cfg("/XDSRepository/rep"))).store(req);
	}

	/**
	 * Fills the metadata that each stored document here carries: data, MIME type, language, source
	 * patient and title.
	 */
	private static XdsStoreSoapReq.XdsStoreDocument document(XdsStoreSoapReq.XdsStoreDocument doc, MimeType mimeType, byte[] data, PixPatientId patient) {
		doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(data));
		doc.setMimeType(mimeType);
		doc.setLanguageCode("de-AT");
		doc.setSourcePatientId(patient);
		doc.setTitle("Test");
		return doc;
	}

	/** FindDocuments for PATIENT: approved entries, with deprecated ones if asked; null when none. */
	private XdsQueryResult[] query(boolean deprecatedToo) throws Exception {
		XdsQuery query = new XdsQuery(new XdsQueryServer(cfg("/XDSRegistry/reg")));
		return query.query(query.createSoap(PATIENT).filterByStatus(true, deprecatedToo));
	}

	/**
	 * get throws when no result has the unique id, which fails the calling test.
	 */
	private static XdsQueryResult find(XdsQueryResult[] results, String uniqueId) {
		return Arrays.stream(results).filter(r -> uniqueId.equals(r.getDocumentUniqueId())).findFirst().get();
	}
}
