/*
 * Builds an XDS registry query client and runs document queries for a patient id in a given
 * domain, printing each result. Set-up failures end the process with status 1. Per-query failures
 * are printed and do not stop the next call.
 */
package com.dalvelia.ihe.example;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;

public class XdsQueryExample {


	public static void main(String[] args) {
		XdsQuery	query = null;
		try {
			IConfig			serverCfg = new IheServerConfig("http://ihe-core.example:8081/XDSRegistry/reg",null,null);
			XdsQueryServer	server = new XdsQueryServer(serverCfg);
			query = new XdsQuery(server);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}


		String	patientId = "XDS.15862382345465";
		String	pixDomainId = "1.2.40.0.10.1.6.1.0.1.990.1.1.7.1";
		run(query, patientId, pixDomainId);

		patientId = "THE_INVALID_PATIENT_ID";
		pixDomainId = "1.2.40.0.10.1.6.1.0.1.990.1.1.7.1";
		run(query, patientId, pixDomainId);
	}



	private static final void run(XdsQuery query, String patientId, String pixDomainId) {

		System.out.println("========================================================================================================================");
		System.out.println("XDS QUERY - PATIENTID: " + patientId + " PIXDOMAINID: " + pixDomainId);
		System.out.println("========================================================================================================================");

		try {
			// The same fixed third argument is passed for every query; only the patient and domain
			// ids vary.
			XdsQuerySoapReq		req = query.createSoap(patientId,pixDomainId,"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
			XdsQueryResult[]	results = query.query(req);
			// A null array prints NO RESULTS, while an empty array prints nothing between the
			// banner and the blank line.
			if (results != null) {
				for (int i=0; i<results.length; i++) {
					System.out.println(results[i]);
				}
			}
			else {
				System.out.println("NO RESULTS");
			}
		}
		catch (XdsException e) {
			// XdsException carries its own getStack() text, printed before the Java stack trace.
			System.out.println(e.getStack());
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println();
	}
}
