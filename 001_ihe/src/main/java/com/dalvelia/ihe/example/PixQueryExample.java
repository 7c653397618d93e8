/*
 * Builds a PIX query client for a local endpoint and runs patient identifier lookups through it,
 * printing every identifier the server returns. main sets up the client once and hands it to the
 * three run overloads. The two shorter overloads only pick the domain and pass it to the
 * three-argument version with a PixDomain. That version builds the SOAP request, sends it and
 * prints each patient's identifiers.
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

public class PixQueryExample {


	public static void main(String[] args) {
		PixQuery	query = null;

		try {
			String	urlEndpoint = "http://localhost:8000/pixMan";

			IConfig	serverCfg = new IheServerConfig(urlEndpoint, null, null);

			PixQueryServer	server = new PixQueryServer(serverCfg);

			query = new PixQuery(server);
		}
		catch (Exception e) {
			e.printStackTrace();
			// Exiting here means run() is never reached with a null query.
			System.exit(1);
		}

		String			patientSVNR = "5621140280";
		// The two-argument run() treats the value as an AUSTRIAN_SVNR identifier.
		run(query, patientSVNR);

		System.exit(0);

		String			patientId = "XDS.155652398120867";
		final PixDomain	pixDomain = PixDomain.NOEMED_XDS;
		run(query, patientId, pixDomain);

		patientId = "10020072016";
		String	pixDomainId = "1.2.40.0.10.1.6.1.1.1.382.1.1.3.1";
		run(query, patientId, pixDomainId);

		patientId = "10020072016";
		pixDomainId = "THE_INVALID_DOMAIN_ID";
		run(query, patientId, pixDomainId);

		patientId = "THE_INVALID_PATIENT_ID";
		run(query, patientId, PixDomain.NOEMED_XDS);

		patientId = "THE_INVALID_PATIENT_ID";
		pixDomainId = "THE_INVALID_DOMAIN_ID";
		run(query, patientId, pixDomainId);

		patientId = "";
		pixDomainId = "THE_INVALID_DOMAIN_ID";
		run(query, patientId, pixDomainId);
	}



	/**
	 * Defaults the domain to AUSTRIAN_SVNR.
	 */
	private static final void run(PixQuery query, String patientId) {
		run(query, patientId, PixDomain.AUSTRIAN_SVNR);
	}



	/**
	 * Resolves the domain id string through PixDomain.get and prints and queries with whatever it
	 * yields.
	 */
	private static final void run(PixQuery query, String patientId, String pixDomainId) {
		run(query, patientId, PixDomain.get(pixDomainId));
	}



	/**
	 * Request creation and sending happen in one try block, so any failure in either step is
	 * printed and swallowed. The caller then goes on to the next lookup. The returned identifiers
	 * are flattened across all patients, one println per identifier.
	 */
	private static final void run(PixQuery query, String patientId, PixDomain pixDomain) {
		System.out.println("========================================================================================================================");
		System.out.println("PIX QUERY - PATIENTID: " + patientId + " PIXDOMAIN: " + pixDomain);
		System.out.println("========================================================================================================================");

		try {
			PixQuerySoapReq		req = query.createSoap(patientId, pixDomain);
			PixPdqPatient[]		pats = query.query(req);

			for (int i=0; i<pats.length; i++) {
				PixPatientId[] patIds = pats[i].getPatientIds();

				for (int x=0; x<patIds.length; x++) {
					System.out.println(patIds[x]);
				}
			}
		}
		catch (PixPdqQueryExceptionUnknownId e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println();
	}
}
