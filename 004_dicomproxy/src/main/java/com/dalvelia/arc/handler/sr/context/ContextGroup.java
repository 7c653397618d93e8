package com.dalvelia.arc.handler.sr.context;

import java.util.HashSet;
import java.util.Set;

/**
 * A DICOM context group: a set of coded values, each a coding scheme and a code value.
 */
public class ContextGroup {

	protected Set<String> codes = new HashSet<String>();

	public ContextGroup(String scheme, String... codeValues) {
		for (int i = 0; i < codeValues.length; i++) {
			codes.add(scheme + "^" + codeValues[i]);
		}
	}

	public boolean contains(String scheme, String code) {
		return codes.contains(scheme + "^" + code);
	}
}
