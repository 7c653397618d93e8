package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.ihe.dicom.kos.IKosMergingRule;

import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * How a KOS built from the queried archive (dst) is merged with the KOS registered before (src).
 * The queried archive's series always stand as they are. A registered series the archive no longer
 * lists is kept by Router (the archive holds only what was routed there) and by Proxy only when
 * another AE retrieves it: Proxy drops the series of its own retrieve AET that the archive lost.
 */
public class KosMergingRuleFactory {

	/**
	 * @param retrieveAET the rule's KOS retrieve AET
	 * @param queriedAET the AET of the queried archive, the KOS's retrieve AET when the rule has
	 *            none (null: every series counts as the own one)
	 */
	public static IKosMergingRule createRule(KosAEExtension.MergingRule mergingRule, String retrieveAET, String queriedAET) {
		final boolean router = mergingRule == KosAEExtension.MergingRule.Router;
		final String ownAET = (retrieveAET != null) ? retrieveAET : queriedAET;
		return new IKosMergingRule() {
			@Override
			public Operation mergeDst(Map<String, Map<String, Attributes>> srcRefs, String studyUid, String seriesUid, Attributes currRef, Mod dstMod) {
				return Operation.Noop;
			}

			@Override
			public Operation mergeSrc(String studyUid, String seriesUid, Attributes currRef, Attributes srcRef, Mod srcMod) {
				if (!router && (ownAET == null || ownAET.equals(srcRef.getString(Tag.RetrieveAETitle))))
					return Operation.Noop;
				srcMod.modified = true;
				return Operation.Add;
			}
		};
	}
}
