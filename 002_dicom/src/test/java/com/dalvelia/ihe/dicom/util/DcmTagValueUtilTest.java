/*
 * Tests Tag-Path blacklist and whitelist cleaning on a dataset with a PatientID and nested request
 * and code sequences. Paths become a tree through createDcmTagPathTree, and cleaning is applied to
 * every item of each sequence on a path.
 */
package com.dalvelia.ihe.dicom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

public class DcmTagValueUtilTest {

	/** PatientID and two RequestAttributesSequence items, each with a StudyInstanceUID and two code items. */
	static Attributes dcm() {
		Attributes dcm = new Attributes();
		dcm.setString(Tag.PatientID, VR.LO, "PID1");
		Sequence rqAttrs = dcm.newSequence(Tag.RequestAttributesSequence, 2);
		for (int i = 0; i < 2; i++) {
			Attributes rqAttr = new Attributes();
			rqAttr.setString(Tag.StudyInstanceUID, VR.UI, "1.2." + i);
			rqAttrs.add(rqAttr);
			Sequence codes = rqAttr.newSequence(Tag.RequestedProcedureCodeSequence, 2);
			for (int x = 0; x < 2; x++) {
				Attributes code = new Attributes();
				// Values encode their position: item i, code x gives C and M followed by i and x,
				// e.g. M11 for the second code of the second item.
				code.setString(Tag.CodeValue, VR.SH, "C" + i + x);
				code.setString(Tag.CodeMeaning, VR.LO, "M" + i + x);
				codes.add(code);
			}
		}
		return dcm;
	}

	@Test
	void blacklistRemovesListedPaths() {
		Attributes dcm = dcm();
		DcmTagValueUtil.cleanDcmBlacklist(dcm, DcmTagValueUtil.createDcmTagPathTree(new String[] { "PatientID",
				"RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue" }));
		assertFalse(dcm.contains(Tag.PatientID));
		for (int i = 0; i < 2; i++) {
			Attributes rqAttr = dcm.getSequence(Tag.RequestAttributesSequence).get(i);
			assertEquals("1.2." + i, rqAttr.getString(Tag.StudyInstanceUID));
			for (Attributes code : rqAttr.getSequence(Tag.RequestedProcedureCodeSequence)) {
				assertNull(code.getString(Tag.CodeValue));
				// The prefix check shows each remaining meaning still sits under its own request
				// item.
				assertEquals("M" + i, code.getString(Tag.CodeMeaning).substring(0, 2));
			}
		}
	}

	@Test
	void whitelistKeepsOnlyListedPaths() {
		Attributes dcm = dcm();
		DcmTagValueUtil.cleanDcmWhitelist(dcm, DcmTagValueUtil.createDcmTagPathTree(new String[] {
				"RequestAttributesSequence.StudyInstanceUID",
				"RequestAttributesSequence.RequestedProcedureCodeSequence.CodeMeaning" }));
		// Only RequestAttributesSequence remains at the top, as it lies on a listed path;
		// PatientID is dropped.
		assertEquals(1, dcm.size());
		Attributes rqAttr = dcm.getSequence(Tag.RequestAttributesSequence).get(1);
		assertEquals("1.2.1", rqAttr.getString(Tag.StudyInstanceUID));
		Attributes code = rqAttr.getSequence(Tag.RequestedProcedureCodeSequence).get(1);
		assertEquals("M11", code.getString(Tag.CodeMeaning));
		// The code item keeps just CodeMeaning; its CodeValue is gone.
		assertEquals(1, code.size());
	}
}
