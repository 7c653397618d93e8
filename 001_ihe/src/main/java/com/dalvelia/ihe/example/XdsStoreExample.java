/*
 * Sends three document store requests to an XDS repository for one destination patient and prints
 * each reply. Setup builds the store client from a server config and reads two local files into
 * the static byte arrays. Each request is then built the same way: a request for the destination
 * patient, a submission set, one or more documents with data and metadata. Each request is handed
 * to run. The first request stores the PDF, the second the DICOM file, and the third puts both
 * into one submission set. Each request has its own try block, so a failure while building one
 * still lets the next one run.
 */
package com.dalvelia.ihe.example;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.store.XdsStoreSoapRsp;

import java.io.File;
import java.nio.file.Files;

public class XdsStoreExample
{
	/**
	 * Set only in the first try block; if setup fails the process exits, so the later blocks never
	 * read these as null.
	 */
	private static XdsStore s_xdsStore;
	private static byte[]	s_pdfData1;
	private static byte[]	s_kosData1;

	public static void main(String[] args)
	{
		try
		{
			IConfig inspectCfg = new IheServerConfig("http://xds-repository.example:8081/SpiritXDSRepository/rep", null, null);
			XdsStoreServer store = new XdsStoreServer(inspectCfg);
			s_xdsStore = new XdsStore(store);
			// Both paths are fixed absolute Windows paths; a missing or unreadable file makes
			// readAllBytes throw, which ends the program with status 1 before any request is sent.
			s_pdfData1 = Files.readAllBytes(new File("C:\\tmp\\Test DPF 1.pdf").toPath());
			s_kosData1 = Files.readAllBytes(new File("C:\\tmp\\Test KOS 1.dcm").toPath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}

		// The destination id is what each request is created for, while the source id is attached
		// to every document through setSourcePatientId.
		PixPatientId s_srcPatientId = new PixPatientId("010.15862375745514", PixDomain.get("1.2.40.0.10.1.6.1.1.1.382.1.1.3.1"));
		PixPatientId s_dstPatientId = new PixPatientId("XDS.15862382345465", PixDomain.get("1.2.40.0.10.1.6.1.0.1.990.1.1.7.1"));

		try
		{
			XdsStoreSoapReq soap = new XdsStoreSoapReq(s_dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument doc = submissionSet.addDocument();
			doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(s_pdfData1));
			doc.setSourcePatientId(s_srcPatientId);
			doc.setMimeType(MimeType.PDF);
			doc.setLanguageCode("de-AT");
			doc.setTitle("Test PDF");
			doc.setDescription("This is a test PDF");
			doc.setStudyInstanceUid("THE_STUDY_INSTANCE_UID");
			// The nanoTime suffix gives each document a different id from one call to the next,
			// including the two documents of the third request.
			doc.setDocumentId("ACME_STORED_THIS_" + System.nanoTime());
			doc.addAuthor("^ACME^Jane^^^").addInstitution("ACME");

			// This first request and the PDF of the third are the only documents that get these
			// five coded values, each given as three strings; the second request and the DICOM
			// document leave them unset.
			doc.setDocumentClass("NOEMED Document Class Codes", "Arztbrief", "Arztbrief");
			doc.setDocumentType("NOEMED Document Type Codes", "17", "Arztbrief");
			doc.setDocumentFunction("LKF Funktionscodes 2005", "311212", "Abwasserdesinfektion");
			doc.setDocumentConfidentiality("EHI Confidentiality Codes", "U", "Standard");
			doc.setDocumentFacility("NOEMED Healthcare Facility Types Codes", "0", "NOEMED Patientenindex");

			run(s_xdsStore, soap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Same build steps as above, but with the DICOM bytes and the KOS MIME type, and
			// without the coded class, type, function, confidentiality and facility values.
			XdsStoreSoapReq soap = new XdsStoreSoapReq(s_dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument doc = submissionSet.addDocument();
			doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(s_kosData1));
			doc.setSourcePatientId(s_srcPatientId);
			doc.setMimeType(MimeType.KOS);
			doc.setLanguageCode("de-AT");
			doc.setTitle("Test KOS");
			doc.setDescription("This is a test KOS");
			doc.setStudyInstanceUid("THE_STUDY_INSTANCE_UID");
			doc.setDocumentId("ACME_STORED_THIS_" + System.nanoTime());
			doc.addAuthor("^ACME^Jane^^^").addInstitution("ACME");

			run(s_xdsStore, soap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			XdsStoreSoapReq soap = new XdsStoreSoapReq(s_dstPatientId);
			XdsStoreSoapReq.XdsStoreSubmissionSet submissionSet = soap.addSubmissionSet();
			XdsStoreSoapReq.XdsStoreDocument doc = submissionSet.addDocument();
			doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(s_pdfData1));
			doc.setSourcePatientId(s_srcPatientId);
			doc.setMimeType(MimeType.PDF);
			doc.setLanguageCode("de-AT");
			doc.setTitle("MultiStore Test PDF");
			doc.setDescription("This is a test MultiStore PDF");
			doc.setStudyInstanceUid("THE_STUDY_INSTANCE_UID");
			doc.setDocumentId("ACME_STORED_THIS_" + System.nanoTime());
			doc.addAuthor("^ACME^Jane^^^").addInstitution("ACME");

			doc.setDocumentClass("NOEMED Document Class Codes", "Arztbrief", "Arztbrief");
			doc.setDocumentType("NOEMED Document Type Codes", "17", "Arztbrief");
			doc.setDocumentFunction("LKF Funktionscodes 2005", "311212", "Abwasserdesinfektion");
			doc.setDocumentConfidentiality("EHI Confidentiality Codes", "U", "Standard");
			doc.setDocumentFacility("NOEMED Healthcare Facility Types Codes", "0", "NOEMED Patientenindex");

			// A second document in the same submission set, so this one store call carries both
			// files together.
			XdsStoreSoapReq.XdsStoreDocument doc1 = submissionSet.addDocument();
			doc1.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(s_kosData1));
			doc1.setSourcePatientId(s_srcPatientId);
			doc1.setMimeType(MimeType.KOS);
			doc1.setLanguageCode("de-AT");
			doc1.setTitle("MultiStore Test KOS");
			doc1.setDescription("This is a test MultiStore KOS");
			doc1.setStudyInstanceUid("THE_STUDY_INSTANCE_UID");
			doc1.setDocumentId("ACME_STORED_THIS_" + System.nanoTime());
			doc1.addAuthor("^ACME^Jane^^^").addInstitution("ACME");

			run(s_xdsStore, soap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Prints a banner, sends the request through XdsStore.store and prints the reply through its
	 * toString. It catches every exception itself, so the callers' catch blocks only see errors
	 * raised while the request is being built. An XdsException first prints its own getStack()
	 * text and then its trace.
	 */
	private static final void run(XdsStore xdsStore, XdsStoreSoapReq soapReq)
	{
		System.out.println("========================================================================================================================");
		System.out.println("XDS STORE");
		System.out.println("========================================================================================================================");
		try
		{
			XdsStoreSoapRsp soapRsp = xdsStore.store(soapReq);
			System.out.println("RSP SOAP: " + soapRsp);
		}
		catch (XdsException e)
		{
			System.out.println(e.getStack());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
