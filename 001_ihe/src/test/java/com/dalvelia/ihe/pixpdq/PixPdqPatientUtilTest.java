/*
 * Checks the PID lines built as source patient info. Ids come first, one PID-3 line each, followed
 * by the name as PID-5, the birth date as PID-7 and the gender as PID-8. The tests also show how
 * null or blank input shortens the output.
 */
package com.dalvelia.ihe.pixpdq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;

import java.util.List;

import org.junit.jupiter.api.Test;

class PixPdqPatientUtilTest {

	@Test
	void sourcePatientInfoListsIdsThenNameBirthDateGender() {
		PixPatientDemographics demo = new PixPatientDemographics();
		demo.setFamilyName("Gans");
		demo.setGivenName("Gustav");
		demo.setBirthDate("19900120");
		demo.setGender("M");
		// Each id becomes its own PID-3 line in array order, with its domain written as an
		// ISO-typed authority after three carets.
		PixPatientId[] ids = { new PixPatientId("P0", PixDomain.AUSTRIAN_SVNR), new PixPatientId("P1", PixDomain.NOEMED_XDS) };
		assertArrayEquals(new String[] { "PID-3|P0^^^&1.2.40.0.10.1.4.3.1&ISO", "PID-3|P1^^^&1.2.40.0.10.1.6.1.0.1.990.1.1.7.1&ISO", "PID-5|Gans^Gustav", "PID-7|19900120", "PID-8|M" },
				PixPdqPatientUtil.createSourcePatientInfoAsArray(new PixPdqPatient(ids, demo)));
	}

	@Test
	void blankValuesAreLeftOut() {
		PixPatientDemographics demo = new PixPatientDemographics();
		demo.setFamilyName("Gans");
		demo.setGender(" ");
		// only the family name: no caret after it, no PID-7/PID-8 lines
		assertEquals(List.of("PID-5|Gans"), PixPdqPatientUtil.createSourcePatientInfo((PixPatientId) null, demo));
		// With no name set, PID-5 is still written, empty after the bar, while PID-7 and PID-8 are
		// left out.
		assertEquals(List.of("PID-5|"), PixPdqPatientUtil.createSourcePatientInfo(new PixPatientDemographics()));
		// Null ids together with null demographics give null, not an empty list.
		assertNull(PixPdqPatientUtil.createSourcePatientInfo((PixPatientId[]) null, null));
		// Null components stay empty between carets, while the trailing null after NameCode adds
		// no caret, so eight arguments give seven fields.
		assertEquals("Gans^^Middle^^^^NameCode", PixPdqPatientUtil.createSourcePatientInfoEntryPID5("Gans", null, "Middle", null, null, null, "NameCode", null));
	}
}
