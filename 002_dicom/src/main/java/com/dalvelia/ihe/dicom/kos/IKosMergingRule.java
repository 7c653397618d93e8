/*
 * Contract for merging KOS references per study and series, each merge step returning an Operation
 * and flagging changes through a mutable Mod holder.
 */
package com.dalvelia.ihe.dicom.kos;

import java.util.Map;

import org.dcm4che3.data.Attributes;

public interface IKosMergingRule {
	public enum Operation {
		Noop, Add, Remove, Replace
	}

	public class Mod {
		public boolean modified;
	}

	public Operation mergeDst(Map<String, Map<String, Attributes>> srcRefs, String studyUid, String seriesUid,
			Attributes currRef, Mod dstMod);

	public Operation mergeSrc(String studyUid, String seriesUid, Attributes currRef, Attributes srcRef, Mod srcMod);
}
