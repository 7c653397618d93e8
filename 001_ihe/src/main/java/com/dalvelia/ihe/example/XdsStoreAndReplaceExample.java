/*
 * Stores a PDF and a KOS document in an XDS repository and then submits a replacement for each.
 * main builds three clients, for PIX, the XDS registry and the XDS repository, and loads four
 * payload files into static fields. It then resolves the patient through PIX into a source-domain
 * id and an XDS-domain id. runPDF and runKOS each store a first version, find it again in the
 * registry and submit a second version built from that registry entry. The static fields must be
 * filled by main before either of them runs.
 */
package com.dalvelia.ihe.example;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pix.query.PixQuery;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.ihe.pix.query.PixQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.store.XdsStoreSoapRsp;

import java.io.File;
import java.nio.file.Files;

public class XdsStoreAndReplaceExample {


	/**
	 * Shared state, written once in main's setup block and read by every helper below.
	 */
	private static PixQuery		pixQuery;
	private static XdsQuery		xdsQuery;
	private static XdsStore		xdsStore;
	private static byte[]		pdfData1;
	private static byte[]		pdfData2;
	private static byte[]		kosData1;
	private static byte[]		kosData2;



	public static void main(String[] args) {

		try {
			 IConfig  serverCfg = new IheServerConfig("http://ihe-core.example:8081/PIX/PIXManager",null,null);

			PixQueryServer	server = new PixQueryServer(serverCfg);
			pixQuery = new PixQuery(server);

			serverCfg = new IheServerConfig("http://ihe-core.example:8081/XDSRegistry/reg",null,null);

			XdsQueryServer	xdsServer = new XdsQueryServer(serverCfg);
			xdsQuery = new XdsQuery(xdsServer);

			serverCfg = new IheServerConfig("http://ihe-core.example:8081/XDSRepository/rep",null,null);

			XdsStoreServer	xdsStoreServer = new XdsStoreServer(serverCfg);
			xdsStore = new XdsStore(xdsStoreServer);

			// A missing or unreadable file ends the process with status 1 before anything is
			// stored or queried.
			pdfData1 = Files.readAllBytes(new File("C:\\tmp\\Test DPF 1.pdf").toPath());
			pdfData2 = Files.readAllBytes(new File("C:\\tmp\\Test DPF 2.pdf").toPath());

			kosData1 = Files.readAllBytes(new File("C:\\tmp\\Test KOS 1.dcm").toPath());
			kosData2 = Files.readAllBytes(new File("C:\\tmp\\Test KOS 2.dcm").toPath());
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		// The SVNR is the lookup key; the other two domains pick which of the returned identifiers
		// are kept.
		PixPatientId	patientSVNR = new PixPatientId("1000200112",PixDomain.AUSTRIAN_SVNR);
		PixDomain		srcDomain = PixDomain.get("1.2.40.0.10.1.6.1.1.1.382.1.1.3.1");
		PixDomain		dstDomain = PixDomain.NOEMED_XDS;
		PatientIds		patientIds = getPatientIds(patientSVNR,srcDomain,dstDomain);
		// Null covers a failed PIX call, an unknown id and a response with no patient.
		if (patientIds == null) {
			System.out.println("ERROR: PIX Query failed");
			System.exit(1);
		}

		PixPatientId	srcPatientId = patientIds.srcPatientId;
		PixPatientId	dstPatientId = patientIds.dstPatientId;
		// Each field is checked because getPatientIds can return a holder with one or both fields
		// unset.
		if (srcPatientId == null) {
			System.out.println("ERROR: SRC Patient ID not found");
			System.exit(1);
		}
		if (dstPatientId == null) {
			System.out.println("ERROR: XDS Patient ID not found");
			System.exit(1);
		}

		System.out.println("\n\n");
		runPDF(srcPatientId,dstPatientId);
		System.out.println("\n\n");
		runKOS(srcPatientId,dstPatientId);
	}





	private static final void runPDF(PixPatientId srcPatientId, PixPatientId dstPatientId) {
		/** Store PDF document **/
		String 			documentId = "DEMOAPP_DOC_UID_"+System.nanoTime();
		XdsStoreSoapReq	soap;

		try {
			soap = new XdsStoreSoapReq(dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet	submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument		document = submissionSet.addDocument();
			document.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(pdfData1));
			document.setDocumentId(documentId);
			document.setMimeType(MimeType.PDF);
			document.setLanguageCode("de-AT");
			document.setSourcePatientId(srcPatientId);
			document.setTitle("TITLE: Replace Test PDF V1");
			document.setDescription("DESCR: This is a replace test PDF V1");

			// run() only prints store errors, so a failed store shows up below as the document not
			// being found.
			run(xdsStore, soap, "STORE PDF");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		/** Query original document **/
		XdsQueryResult	xdsQueryResult = getXdsPDF(dstPatientId,documentId);
		if (xdsQueryResult == null) {
			System.out.println("ERROR: XDS PDF document not found");
			System.exit(1);
		}

		/** Replace document **/
		try {
			soap = new XdsStoreSoapReq(dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet	submissionSet = soap.addSubmissionSet();
			// Unlike the first store, the document is added from the registry entry found above,
			// and title and description are not set here.
			XdsStoreSoapReq.XdsStoreDocument 		document = submissionSet.addDocument(xdsQueryResult);
			document.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(pdfData2));
			document.setDocumentId("DEMOAPP_DOC_UID_"+System.nanoTime());	/** New document ID **/
			document.setMimeType(MimeType.PDF);
			document.setLanguageCode("de-AT");
			document.setSourcePatientId(srcPatientId);

			run(xdsStore, soap, "REPLACE PDF");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}





	private static final void runKOS(PixPatientId srcPatientId, PixPatientId dstPatientId) {
		/** Store KOS document **/
		String 			studyInstanceUid = "DEMOAPP_STUDYINST_UID_"+System.nanoTime();


		XdsStoreSoapReq	soap;

		try {
			soap = new XdsStoreSoapReq(dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet	submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument		document = submissionSet.addDocument();
			document.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(kosData1));
			document.setStudyInstanceUid(studyInstanceUid);
			// This document id is built inline and not kept, since the later lookup does not use
			// it.
			document.setDocumentId("DEMOAPP_DOC_UID_"+System.nanoTime());
			document.setMimeType(MimeType.KOS);
			document.setLanguageCode("de-AT");
			document.setSourcePatientId(srcPatientId);
			document.setTitle("TITLE: Replace Test KOS V1");
			document.setDescription("DESCR: This is a replace test KOS V1");

			run(xdsStore, soap, "STORE KOS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		/** Query original document **/
		XdsQueryResult	xdsQueryResult = getXdsKOS(dstPatientId,studyInstanceUid);
		if (xdsQueryResult == null) {
			System.out.println("ERROR: XDS KOS document not found");
			System.exit(1);
		}

		/** Replace document **/
		try {
			soap = new XdsStoreSoapReq(dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet	submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument 		document = submissionSet.addDocument(xdsQueryResult);
			document.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(kosData2));
			document.setDocumentId("DEMOAPP_DOC_UID_"+System.nanoTime());	/** New document ID **/
			document.setMimeType(MimeType.KOS);
			document.setLanguageCode("de-AT");
			document.setSourcePatientId(srcPatientId);

			run(xdsStore, soap, "REPLACE KOS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}






	/**
	 * Queries PIX with the SVNR identifier and reads only the first returned patient. It scans
	 * that patient's identifiers, and each match overwrites the earlier one until both fields are
	 * set. For example, with source-domain ids at positions 0 and 2 and the XDS id at 3, the
	 * result holds position 2 and position 3. If no identifier matches a domain, that field stays
	 * null. Every failure returns null.
	 */
	private static final PatientIds getPatientIds(PixPatientId pixPatientId, PixDomain srcDomain, PixDomain dstDomain) {
		System.out.println("========================================================================================================================");
		System.out.println("PIX QUERY");
		System.out.println("========================================================================================================================");
		try {
			PixQuerySoapReq	req = pixQuery.createSoap(pixPatientId);
			PixPdqPatient[]	pats = pixQuery.query(req);

			// A null or empty patient array ends in null, as does a patient without identifiers.
			PixPatientId[]		patIds = pats!=null && pats.length>0 ? pats[0].getPatientIds() : null;
			if (patIds != null) {
				PatientIds		ret = new PatientIds();

				for (int i=0; i<patIds.length; i++) {
					if (srcDomain.equals(patIds[i].getDomain())) {
						ret.srcPatientId = patIds[i];
					}
					if (dstDomain.equals(patIds[i].getDomain())) {
						ret.dstPatientId = patIds[i];
					}
					// Stops at the first point where both domains have been seen.
					if (ret.srcPatientId!=null && ret.dstPatientId!=null) {
						return ret;
					}
				}
				return ret;
			}
			else {
				return null;
			}
		}
		catch (PixPdqQueryExceptionUnknownId e) {
			System.out.println(e.getMessage());
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * Queries all registry entries for the patient and returns the first whose document unique id
	 * equals documentId. It returns null when none match, the array is null or an error occurs.
	 */
	private static final XdsQueryResult getXdsPDF(PixPatientId xdsPatientId, String documentId) {
		System.out.println("========================================================================================================================");
		System.out.println("XDS QUERY PDF");
		System.out.println("========================================================================================================================");
		try {
			XdsQuerySoapReq		req = xdsQuery.createSoap(xdsPatientId);
			XdsQueryResult[]	results = xdsQuery.query(req);
			if (results != null) {
				for (int i=0; i<results.length; i++) {
					if (documentId.equals(results[i].getDocumentUniqueId())) {
						return results[i];
					}
				}
				return null;
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * Uses the KOS-specific request and query, both keyed by the study UID. It returns the entry
	 * only when exactly one is found. None gives null, and several throw an exception that is
	 * caught here, printed and also turned into null, so runKOS then exits.
	 */
	private static final XdsQueryResult getXdsKOS(PixPatientId xdsPatientId, String studyInstanceUid) {
		System.out.println("========================================================================================================================");
		System.out.println("XDS QUERY KOS");
		System.out.println("========================================================================================================================");
		try {
			XdsQuerySoapReq		req = xdsQuery.createSoapKos(xdsPatientId,studyInstanceUid);
			XdsQueryResult[]	results = xdsQuery.queryKos(req,studyInstanceUid);
			if ((results==null)||(results.length==0)) {
				return null;
			}
			else if (results.length != 1) {
				throw new Exception("multiple KOS found - no unique result");
			}
			else {
				System.out.println("KOS found");
				return results[0];
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}





	/**
	 * Sends one store or replace request and prints the response. Errors are printed, with
	 * XdsException also showing its getStack() text, and never rethrown.
	 */
	private static final void run(XdsStore xdsStore, XdsStoreSoapReq soap, String type) {
		System.out.println("========================================================================================================================");
		System.out.println("XDS " + type);
		System.out.println("========================================================================================================================");
		try {
			XdsStoreSoapRsp	rsp = xdsStore.store(soap);
			System.out.println("RSP SOAP: " + rsp);
		}
		catch (XdsException e) {
			System.out.println(e.getStack());
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Result holder for getPatientIds; either field may be null when that domain's identifier was
	 * not found.
	 */
	static class PatientIds {
		public PixPatientId		srcPatientId;
		public PixPatientId		dstPatientId;
	}
}
