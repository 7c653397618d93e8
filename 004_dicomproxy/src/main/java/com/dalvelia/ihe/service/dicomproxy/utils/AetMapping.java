/*
 * Chooses the AE title to use when forwarding, from a forward rule's lookup table and its fixed AE
 * title.
 */
package com.dalvelia.ihe.service.dicomproxy.utils;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;

import java.util.Map;

public class AetMapping {
	public static String mapMoveAET(ForwardRule fwdRule, String moveAET) {
		return mapAET(fwdRule.getMapMoveAET(), fwdRule.getUseMoveAET(), moveAET);
		} 

	public static String mapCallingAET(ForwardRule fwdRule, String callingAET) {
		return mapAET(fwdRule.getMapCallingAET(), fwdRule.getUseCallingAET(), callingAET);
	} 

	// Mapped AET first, then the fixed AET, else the association AET
	private static String mapAET(Map<String,String> aetMapping, String useAET, String associationAET) {
		// For example, with the mapping {A=B} and fixed title X, A gives B and C gives X; with
		// neither set, C stays C.
		if (aetMapping != null) {
			String mappedAET = aetMapping.get(associationAET);

			if (mappedAET != null) return mappedAET;
		}
		if (useAET != null) return useAET;
		return associationAET;
	}
}
