package com.dalvelia.utils.arrays;

import java.util.ArrayList;
import java.util.List;

public class Arr {

	/** How a value is matched against a filter. */
	public enum MatchLogic {
		/** the value contains the filter */
		CONTAINS
	}

	/** Joins the values with delim, e.g. {"a","b"} and "," give "a,b"; null gives null. */
	public static String convertArrayToDelimitedString(String[] values, String delim) {
		if (values == null) {
			return null;
		}
		return String.join(delim, values);
	}

	/** Keeps, in order, the non-null values that match at least one filter. */
	public static String[] filterIn(String[] values, String[] filters, MatchLogic logic) {
		if (values == null) {
			return null;
		}
		List<String> kept = new ArrayList<String>(values.length);
		for (String value : values) {
			for (String filter : filters) {
				if (value != null && logic == MatchLogic.CONTAINS && value.contains(filter)) {
					kept.add(value);
					break;
				}
			}
		}
		return kept.toArray(new String[kept.size()]);
	}
}
