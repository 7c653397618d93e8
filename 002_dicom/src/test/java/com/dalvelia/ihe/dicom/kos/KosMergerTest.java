/*
 * Tests KosMerger.mergeKos on KOS objects built with DcmKosConstr. The merge changes the target in
 * place, asks the rule through mergeDst about target series and through mergeSrc about source
 * series, and throws when the two KOS name different studies.
 */
package com.dalvelia.ihe.dicom.kos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.dicom.util.DcmKosConstr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;

public class KosMergerTest {

	static final String STY = "1.2.826.0.1.3680043.2.1125.9";

	/** A KOS of study STY with one series per number, each with one instance. */
	static Attributes kos(String styUid, int... serNos) {
		DcmKosConstr kc = new DcmKosConstr(styUid);
		DcmKosConstr.RefStudy refSty = kc.addStudy(styUid, 1);
		for (int n : serNos) {
			// n is both the series UID suffix and the value passed to setInfo, and the merge test
			// expects series ordered by it.
			DcmKosConstr.RefSeries refSer = refSty.addSeries(styUid + "." + n, serNos.length);
			refSer.setInfo("OT", null, n, null);
			refSer.addInstance(styUid + "." + n + ".1", "1.2.840.10008.5.1.4.1.1.7", 1);
		}
		return kc.get();
	}

	/** Keeps the target's series and adds the source's new ones. */
	static final IKosMergingRule AddNew = new IKosMergingRule() {
		public Operation mergeDst(Map<String, Map<String, Attributes>> srcRefs, String styUid, String serUid, Attributes currRef, Mod mod) {
			// Noop keeps every existing target series as it is.
			return Operation.Noop;
		}
		public Operation mergeSrc(String styUid, String serUid, Attributes currRef, Attributes srcRef, Mod mod) {
			// Setting mod.modified marks the merge as a change to the target.
			mod.modified = true;
			return Operation.Add;
		}
	};

	static List<String> seriesUids(Attributes kos) {
		List<String> uids = new ArrayList<String>();
		Sequence refSers = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence);
		for (Attributes refSer : refSers)
			uids.add(refSer.getString(Tag.SeriesInstanceUID));
		return uids;
	}

	@Test
	void mergesNewSeriesOfSecondKosInSeriesNumberOrder() throws Exception {
		Attributes dst = kos(STY, 2, 3);
		// Target series 2 and 3 plus source series 1 and 3 give 1, 2, 3: series 3 appears once and
		// series 1 is placed first.
		assertTrue(KosMerger.mergeKos(dst, kos(STY, 1, 3), AddNew, false, "rule"));
		assertEquals(List.of(STY + ".1", STY + ".2", STY + ".3"), seriesUids(dst));
		// The added series keeps the instance reference it had in the source.
		assertEquals(STY + ".1.1", KosCreator.getReference(dst, STY, STY + ".1").getSequence(Tag.ReferencedSOPSequence)
				.get(0).getString(Tag.ReferencedSOPInstanceUID));
	}

	@Test
	void studyInstanceUidMismatchThrows() {
		Exception e = assertThrows(Exception.class, () -> KosMerger.mergeKos(kos(STY, 1), kos(STY + ".0", 1), AddNew, false, "rule"));
		// The prefix is compared exactly as the exception text spells it.
		assertTrue(e.getMessage().startsWith("Study instance UID missmatch"), e.getMessage());
	}

	@Test
	void removingAdjacentSeriesSkipsNone() throws Exception {
		IKosMergingRule keepSrcOnly = new IKosMergingRule() {
			public Operation mergeDst(Map<String, Map<String, Attributes>> srcRefs, String styUid, String serUid, Attributes currRef, Mod mod) {
				// srcRefs maps study UID to series UID to reference; a target series the source
				// lacks is removed.
				mod.modified = !srcRefs.get(styUid).containsKey(serUid);
				return mod.modified ? Operation.Remove : Operation.Noop;
			}
			public Operation mergeSrc(String styUid, String serUid, Attributes currRef, Attributes srcRef, Mod mod) {
				return Operation.Noop;
			}
		};
		Attributes dst = kos(STY, 1, 2, 3);
		// Target 1, 2, 3 against source 3: series 1 and 2, adjacent in the sequence, are both
		// removed and only 3 remains.
		assertTrue(KosMerger.mergeKos(dst, kos(STY, 3), keepSrcOnly, false, "rule"));
		assertEquals(List.of(STY + ".3"), seriesUids(dst));
	}
}
