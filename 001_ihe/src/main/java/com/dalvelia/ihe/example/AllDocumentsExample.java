/*
 * Builds PIX, XDS query and XDS retrieve clients against three fixed endpoints, then runs a PIX
 * lookup in the AUSTRIAN_SVNR domain for each listed ID. Each PIX hit in the NOEMED_XDS domain
 * goes to an XDS registry query, and every query result is fetched from the repository, where the
 * shared handler writes each retrieved object to a file. The four static fields must be set in
 * main before any do* method runs, because those methods read them without checks. A setup failure
 * ends the process with status 1; later failures are printed and processing continues.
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
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class AllDocumentsExample {
	private static PixQuery		pixQuery;
	private static XdsQuery		xdsQuery;
	private static XdsRetrieve	xdsRetrieve;
	private static XdsRetrieveHandler	xdsRetrieveHandler;
	public static void main(String[] args) {
		//init PIX:
		{
			String urlEndpoint = "http://ihe-core.example:8081/PIX/PIXManager";
			try {
				// Only the endpoint is given; ksLoc and ksPwd stay null, so getString returns null
				// for those keys.
				IConfig serverCfg = new IheServerConfig(urlEndpoint, null, null);
				PixQueryServer server = new PixQueryServer(serverCfg);
				pixQuery = new PixQuery(server);
			} catch (Exception e) {
				e.printStackTrace();
				// Exits with status 1 so that no later block or query runs with an unset client.
				System.exit(1);
			}
		}

		//init XDS Query:
		{
			String urlEndpoint = "http://ihe-core.example:8081/XDSRegistry/reg";
			try {
				IConfig serverCfg = new IheServerConfig(urlEndpoint, null, null);
				XdsQueryServer server = new XdsQueryServer(serverCfg);
				xdsQuery = new XdsQuery(server);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		//init XDS Retrieve:
		{
			String urlEndpoint = "http://ihe-core.example:8081/XDSRepository/rep";
			try {
				IConfig serverCfg = new IheServerConfig(urlEndpoint, null, null);
				XdsRetrieveServer server = new XdsRetrieveServer(serverCfg);
				xdsRetrieve = new XdsRetrieve(server);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}


		// One handler object serves every retrieve call; it is assigned before the PIX loop, so
		// doXdsRetrieve never sees it unset.
		xdsRetrieveHandler = new XdsRetrieveHandler() {
					@Override
					public boolean retrieve(XdsRetrieveObject obj, InputStream in) throws IOException {
						// write the retrieved object to a local file, extension chosen by mime type
						System.out.println(obj);
				// Fallback extension when the mime type matches none of the four checks, e.g.
				// text/plain or a null mime type keeps .bin, while image/jpeg gives .jpg.
				String ext = ".bin";
				if ("application/pdf".equals(obj.getMimeType())) {
					ext = ".pdf";
				}
				if ("application/dicom".equals(obj.getMimeType())) {
					ext = ".dcm";
				}
				if ("image/jpeg".equals(obj.getMimeType())) {
					ext = ".jpg";
				}
				if ("text/xml".equals(obj.getMimeType())) {
					ext = ".xml";
				}

				// The whole stream is read into memory before anything is written.
				byte[] content = FileUtils.readFile(in);
				// The name joins the document unique ID and the extension, so ID 1.2.3 with
				// application/pdf becomes xds_obj_1.2.3.pdf under C:\tmp.
				File file = new File("C:\\tmp\\xds_obj_" + obj.getDocumentUniqueId() + ext);
				System.out.println("writing " + file);
				// Files.write creates or truncates the target file but does not create missing
				// parent directories, so they are made first; an existing file for the same ID is
				// overwritten.
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				Files.write(file.toPath(), content);
				return true;
			}


		};


		//Call PIX with various SVNRs:
		{
			// Each ID is queried in turn; a failure for one is caught inside doPixQuery, and the
			// loop goes on.
			String[] patientSVNRs = new String[] {"111101079", "0004010302", "4455050168", "8887181530", "1638070141"};
			PixDomain pixDomain = PixDomain.AUSTRIAN_SVNR;
			for (int i = 0; i < patientSVNRs.length; i++) {
				doPixQuery(patientSVNRs[i], pixDomain);
			}
		}
	}

		private static final void doPixQuery(String patientId, PixDomain pixDomain) {
			System.out.println();
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("PIX QUERY");
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("PIX QUERY: " + patientId);
			try {
				PixQuerySoapReq soap = pixQuery.createSoap(patientId, pixDomain);
				PixPdqPatient[] pats = pixQuery.query(soap);
				// Only the first returned patient's IDs are used; a null or empty patient array is
				// reported as zero results.
				PixPatientId[] patIds = pats == null || pats.length <= 0 ? null : pats[0].getPatientIds();
				if (patIds == null) {
					System.out.println("PIX QUERY RESULTS: 0");
					return;
				}
				System.out.println("PIX QUERY RESULTS: " + patIds.length);
				for (int i = 0; i < patIds.length; i++) {
					System.out.println("PIX QUERY RESULT: " + patIds[i]);
				}
				// All IDs are printed first, then only those in the NOEMED_XDS domain start an XDS
				// query; IDs from other domains are only printed.
				for (int i = 0; i < patIds.length; i++) {
					// xds patient found - do retrieve all documents of patient:
					if (PixDomain.NOEMED_XDS.equals(patIds[i].getDomain())) {
						doXdsQuery(patIds[i]);
					}
				}
			} catch (Exception e) {
				System.out.println("XDS QUERY ERROR: " + e.getMessage());
			}
		}

		private static final void doXdsQuery(PixPatientId xdsPatientId) {
			System.out.println();
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("XDS QUERY");
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("XDS QUERY: " + xdsPatientId);
			try {
				XdsQuerySoapReq soap = xdsQuery.createSoap(xdsPatientId);
				XdsQueryResult[] xdsQueryResults = xdsQuery.query(soap);
				// A null result is reported as zero; an empty array prints 0 and skips both loops.
				if (xdsQueryResults == null) {
					System.out.println("XDS QUERY RESULTS: 0");
					return;
				}
				System.out.println("XDS QUERY RESULTS: " + xdsQueryResults.length);
				for (int i = 0; i < xdsQueryResults.length; i++) {
					System.out.println("XDS QUERY RESULT: " + xdsQueryResults[i]);
				}
				// Each result is retrieved separately; doXdsRetrieve catches its own errors, so
				// one failed retrieve does not stop the rest.
				for (int i = 0; i < xdsQueryResults.length; i++) {
					doXdsRetrieve(xdsQueryResults[i]);
				}
			}
			catch (Exception e) {
				System.out.println("XDS QUERY ERROR: " + e.getMessage());
			}
		}

		private static final void doXdsRetrieve(XdsQueryResult xdsQueryResult) {
			System.out.println();
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("XDS RETRIEVE");
			System.out.println("////////////////////////////////////////////////////////////////////////////////");
			System.out.println("XDS RETRIEVE: " + xdsQueryResult);
			try {
				XdsRetrieveSoapReq req = xdsRetrieve.createSoap(xdsQueryResult);
				// The shared handler receives each retrieved object together with its content
				// stream.
				xdsRetrieve.retrieve(req, xdsRetrieveHandler);
			}
			catch (Exception e) {
				System.out.println("XDS RETRIEVE ERROR: " + e.getMessage());
				return;
			}
		}
}
