// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static final String[] EMPTY_STRING = {};

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}");

	/** Replaces each ${name} with the system property name; unknown properties are left as they are. */
	public static String replaceSystemProperties(String s) {
		Matcher m = PROPERTY.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = System.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(sb).toString();
	}

	/** Strips trailing spaces and NUL characters (DICOM value padding). */
	public static String trimTrailing(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) end--;
		return s.substring(0, end);
	}
}
