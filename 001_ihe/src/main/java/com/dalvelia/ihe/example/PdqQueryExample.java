/*
 * Builds a PDQ client for a local endpoint and prints the patients found for a patient ID and
 * domain. All three run overloads end in the PixDomain version: an ID alone uses AUSTRIAN_SVNR,
 * and a domain string is first resolved with PixDomain.get. A setup failure exits with status 1; a
 * failed query is printed and run returns normally.
 */
package com.dalvelia.ihe.example;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pdq.query.PdqQuery;
import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pdq.query.PdqQuerySoapReq;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;

public class PdqQueryExample {

	public static void main(String[] args) {
		// Starts as null so the compiler sees it assigned; if setup fails, the process exits
		// before any query.
		PdqQuery query = null;

		// First: init PDQ:
		{
			String urlEndpoint = "http://localhost:8000/pdqSup";
			try {
				IConfig serverCfg = new IheServerConfig(urlEndpoint, null, null);
				PdqQueryServer server = new PdqQueryServer(serverCfg);
				query = new PdqQuery(server);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		// PDQ query with SVNR:
		String patientSVNR1 = "5621140280";
		run(query, patientSVNR1);
		System.exit(0);

		// PDQ query with ID and pixDomain:
		String patientId1 = "XDS.155652398120867";
		PixDomain pixDomain1 = PixDomain.NOEMED_XDS;
		run(query, patientId1, pixDomain1);

		String patientId2 = "10020072016";
		String pixDomainString2 = "1.2.40.0.10.1.6.1.1.1.382.1.1.3.1";
		run(query, patientId2, pixDomainString2);

		String patientId3 = "10020072016";
		String pixDomainString3 = "THE_INVALID_DOMAIN_ID";
		run(query, patientId3, pixDomainString3);

		String patientId4 = "THE_INVALID_PATIENT_ID";
		PixDomain pixDomain4 = PixDomain.NOEMED_XDS;
		run(query, patientId4, pixDomain4);

		String patientId5 = "THE_INVALID_PATIENT_ID";
		String pixDomainString5 = "THE_INVALID_DOMAIN_ID";
		run(query, patientId5, pixDomainString5);

		String patientId6 = "";
		String pixDomainString6 = "THE_INVALID_DOMAIN_ID";
		run(query, patientId6, pixDomainString6);
	}

	private static final void run(PdqQuery query, String patientId) {
		run(query, patientId, PixDomain.AUSTRIAN_SVNR);
	}
	
	private static final void run(PdqQuery query, String patientId, String pixDomainId) {
		run(query, patientId, PixDomain.get(pixDomainId));
	}
	
	private static final void run(PdqQuery query, String patientId, PixDomain pixDomain) {
		System.out.println("========================================================================================================================");
		System.out.println("PDQ QUERY - PATIENTID: " + patientId + " PIXDOMAIN: " + pixDomain);
		System.out.println("========================================================================================================================");

		try {
			// The request is built from the ID and domain, then sent; query returns the matching
			// patients as an array.
			PdqQuerySoapReq req = query.createSoap(patientId, pixDomain);
			PixPdqPatient[] pats = query.query(req);
			// Each patient is printed through its toString, in array order.
			for (int i = 0; i < pats.length; i++)
				System.out.println(pats[i]);
		} catch (PixPdqQueryExceptionUnknownId e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println();
	}
}
