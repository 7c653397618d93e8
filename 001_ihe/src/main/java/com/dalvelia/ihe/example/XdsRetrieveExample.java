/*
 * Retrieves documents from an XDS repository and writes each returned object to a file. main
 * creates the retrieve client, exiting with status 1 if that fails, and defines one handler. It
 * then passes that handler to run() for each document and repository id pair. run() builds the
 * request and calls retrieve with the handler. Each returned object reaches the handler together
 * with its content stream, which the handler saves under C:\tmp.
 */
package com.dalvelia.ihe.example;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapRsp;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class XdsRetrieveExample {

	public static void main(String[] args) {
		XdsRetrieve	retrieve = null;

		try {
			IConfig				serverCfg = new IheServerConfig("http://ihe-core.example:8081/XDSRepository/rep",null,null);

			XdsRetrieveServer	server = new XdsRetrieveServer(serverCfg);

			retrieve = new XdsRetrieve(server);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		// The handler's file extension follows the object's MIME type by exact string match, and
		// any other type gets .bin. For example, an object with MIME type "image/jpeg" and
		// document unique id D is written to C:\tmp\xds_obj_D.jpg.
		XdsRetrieveHandler	handler = new XdsRetrieveHandler() {
			@Override
			public boolean retrieve(XdsRetrieveObject obj, InputStream in) throws IOException {
				System.out.println(obj);

				String		ext = ".bin";
				if ("application/pdf".equals(obj.getMimeType())) ext = ".pdf";
				if ("application/dicom".equals(obj.getMimeType())) ext = ".dcm";
				if ("image/jpeg".equals(obj.getMimeType())) ext = ".jpg";
				if ("text/xml".equals(obj.getMimeType())) ext = ".xml";

				// The whole stream is read into memory first, so the file write below is a single
				// call.
				byte[] 	content = FileUtils.readFile(in);

				File	file = new File("C:\\tmp\\xds_obj_" + obj.getDocumentUniqueId() + ext);

				System.out.println("writing " + file);

				// Creates C:\tmp on first use; getParentFile() can be null only for a bare file
				// name, hence the check.
				File	dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}

				// Files.write with no options creates or truncates, so retrieving the same
				// document id again overwrites the earlier file.
				Files.write(file.toPath(), content);

				return true;
			}
		};

		String			documentId = "1.2.40.0.13.1.1.10.10.50.152.20200225162327979.33035";
		String			repositoryId = "1.2.40.0.10.1.6.1.0.1.990.1.1.5.1";
		run(retrieve, handler, documentId, repositoryId);

		documentId = "THE_INVALID_DOCUMENT_ID";
		repositoryId = "1.2.40.0.10.1.6.1.0.1.990.1.1.5.1";
		run(retrieve, handler, documentId, repositoryId);
	}



	private static final void run(XdsRetrieve retrieve, XdsRetrieveHandler handler, String documentId, String repositoryId) {

		System.out.println("========================================================================================================================");
		System.out.println("XDS RETRIEVE - DOCUMENTID: " + documentId + " REPOSITORYID: " + repositoryId);
		System.out.println("========================================================================================================================");

		try {
			XdsRetrieveSoapReq	req = retrieve.createSoap(documentId, repositoryId);
			// The handler is invoked from within retrieve(); rsp is printed only if no exception
			// escaped.
			XdsRetrieveSoapRsp	rsp = retrieve.retrieve(req, handler);
			System.out.println("RSP SOAP: " + rsp);
		}
		catch (XdsException e) {
			System.out.println(e.getStack());
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println();
	}
}
