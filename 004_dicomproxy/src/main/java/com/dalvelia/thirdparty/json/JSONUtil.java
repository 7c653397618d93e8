package com.dalvelia.thirdparty.json;

import org.json.JSONArray;

public class JSONUtil {

	/**
	 * @return {@code null} for {@code null}
	 */
	public static JSONArray asJsonArray(String[] values) {
		if (values == null)
			return null;
		JSONArray arr = new JSONArray();
		for (String value : values)
			arr.put(value);
		return arr;
	}

	/**
	 * @return {@code null} for {@code null}
	 */
	public static String[] asStringArray(JSONArray arr) {
		if (arr == null)
			return null;
		String[] values = new String[arr.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = arr.optString(i, null);
		return values;
	}
}
