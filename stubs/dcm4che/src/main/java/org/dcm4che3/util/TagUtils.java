// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.ElementDictionary;

public class TagUtils {

	private static Map<String, Integer> tags;

	/** The tag of a keyword of the element dictionary, -1 when the keyword is unknown. */
	public static synchronized int forName(String keyword) {
		if (tags == null) {
			tags = new HashMap<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					ElementDictionary.class.getResourceAsStream("dictionary.txt"), StandardCharsets.US_ASCII))) {
				for (String line; (line = r.readLine()) != null;)
					if (!line.startsWith("#")) tags.put(line.substring(line.lastIndexOf(' ') + 1),
							Integer.parseUnsignedInt(line.substring(0, 8), 16));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		Integer tag = tags.get(keyword);
		return tag != null ? tag : -1;
	}

	/** "(gggg,eeee)" in upper case hex. */
	public static String toString(int tag) {
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}
}
