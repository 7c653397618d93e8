/*
 * Runs a PIX cross-reference query and a PDQ demographics query against a stub server that is
 * started once for the class. Each client is built from a server config that holds only the
 * endpoint URL, with its other two values null. The PIX test checks the mapped ids of a known id
 * in order, and that an unknown id gives an empty result. The PDQ test checks the demographic
 * fields and the number of ids.
 */
package com.dalvelia.ihe.pixpdq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pdq.query.PdqQuery;
import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pix.query.PixQuery;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.stubs.ihe.IheStubServer;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PIX and PDQ queries against the IHE stand-in (stubs/ihe-server) and its patients file. */
class PixPdqQueryTest {

	private static IheStubServer stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new IheStubServer();
		stub.start("127.0.0.1", 0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	@Test
	void pixGivesTheOtherIdsAndNothingForAnUnknownId() throws Exception {
		PixQuery query = new PixQuery(new PixQueryServer(new IheServerConfig("http://127.0.0.1:" + stub.getPort(0) + "/pixMan", null, null)));
		// query returns an array of patients, and [0] is the first match; its ids are compared as
		// "id domainId" strings.
		PixPatientId[] ids = query.query(query.createSoap("5621140280"))[0].getPatientIds();
		assertEquals("[XDS.15862382345465 1.2.40.0.10.1.6.1.0.1.990.1.1.7.1, 010.15862375745514 1.2.40.0.10.1.6.1.1.1.382.1.1.3.1]",
				Arrays.toString(Arrays.stream(ids).map(i -> i.getId() + " " + i.getDomain().getId()).toArray()));

		// An unknown id, sent here with an explicit domain, gives an empty array rather than null.
		assertEquals(0, query.query(query.createSoap("THE_INVALID_PATIENT_ID", PixDomain.NOEMED_XDS)).length);
	}

	@Test
	void pdqGivesTheDemographics() throws Exception {
		PdqQuery query = new PdqQuery(new PdqQueryServer(new IheServerConfig("http://127.0.0.1:" + stub.getPort(0) + "/pdqSup", null, null)));
		// The same source id serves both tests, so the stub's patient data must keep it for PIX
		// and for PDQ.
		PixPdqPatient patient = query.query(query.createSoap("5621140280"))[0];
		PixPatientDemographics d = patient.getDemographics();
		assertEquals("Huber Anna F 19800214", String.join(" ", d.getFamilyName(), d.getGivenName(), d.getGender(), d.getBirthDate()));
		// Besides demographics, the PDQ patient carries ids, and three are expected here.
		assertEquals(3, patient.getPatientIds().length);
	}
}
