/*
 * Checks parsing, lookup and building of caret-separated reference id entries: id, two empty
 * fields, assigning authority, id type code and an optional sixth home community field. Lookups go
 * by type code, ignoring case but matching the whole value, and templates fill named placeholders
 * from a parsed entry.
 */
package com.dalvelia.ihe.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReferenceIdListUtilTest {

	static final String Accession = "1657271^^^&1.2.40.9&ISO^urn:ihe:iti:xds:2013:accession";
	static final String SetId = "1.2.840.7^^^^urn:elga:iti:xds:2014:ownDocument_setId^&1.2.40.8&ISO";
	/**
	 * Null and blank entries sit between real ones, so the lookups below have to pass over them.
	 */
	static final String[] List = { Accession, null, " ", SetId, "1.2.840.99^^^^urn:ihe:iti:xds:2016:studyInstanceUID" };

	@Test
	void parsesFiveAndSixFieldEntries() {
		// A five-field entry still parses into six slots, with empty fields and the missing sixth
		// given as null rather than "".
		assertArrayEquals(new String[] { "1657271", null, null, "&1.2.40.9&ISO", "urn:ihe:iti:xds:2013:accession", null },
				ReferenceIdListUtil.parseReferenceIdEntry(Accession));
		assertEquals("&1.2.40.8&ISO", ReferenceIdListUtil.parseReferenceIdEntry(SetId)[ReferenceIdListUtil.IndexHomeCommunityId]);
		// fewer than four carets is no entry
		assertNull(ReferenceIdListUtil.parseReferenceIdEntry("1^^^urn:x"));
	}

	@Test
	void looksUpByIdTypeCodeIgnoringCase() {
		assertEquals(SetId, ReferenceIdListUtil.getReferenceIdEntry(List, "URN:ELGA:ITI:XDS:2014:OWNDOCUMENT_SETID"));
		assertEquals("1.2.840.99", ReferenceIdListUtil.getReferenceIdEntryId(List, "urn:ihe:iti:xds:2016:studyInstanceUID"));
		// Contains compares only the type code of the given entry: its id "other" differs from
		// 1657271, yet it matches.
		assertTrue(ReferenceIdListUtil.containsReferenceIdEntry(List, "other^^^^urn:ihe:iti:xds:2013:accession"));
		// the type code must match as a whole
		assertNull(ReferenceIdListUtil.getReferenceIdEntryId(List, "urn:ihe:iti:xds:2013:accessi"));
		// A null list gives false, not an exception.
		assertFalse(ReferenceIdListUtil.containsIdTypeCode(null, "urn:ihe:iti:xds:2013:accession"));
	}

	@Test
	void fillsTemplateAndBuildsEntry() {
		String[] setId = ReferenceIdListUtil.getReferenceIdEntryParsed(List, "urn:elga:iti:xds:2014:ownDocument_setId");
		// {SetId} takes the parsed id, {CheckDigit} becomes empty from its null slot, and the
		// unknown {Missing} stays as written.
		assertEquals("1.2.840.7^^^x^{Missing}", ReferenceIdListUtil.fillString("{SetId}^{CheckDigit}^^x^{Missing}", setId));
		// Building from the parsed array gives back the original six-field string.
		assertEquals(SetId, ReferenceIdListUtil.createReferenceIdEntryString(setId));
		// Null, empty and blank fields are all written as empty, and a blank sixth field adds no
		// caret.
		assertEquals("1657271^^^^t", ReferenceIdListUtil.createReferenceIdEntryString("1657271", null, "", null, "t", " "));
	}
}
