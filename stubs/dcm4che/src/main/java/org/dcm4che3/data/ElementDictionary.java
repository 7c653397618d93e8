// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Keyword and VR of standard data elements, from the table in dictionary.txt (tag VR keyword). */
public abstract class ElementDictionary {

	private static final Map<Integer, VR> VRS = new HashMap<>();
	private static final Map<Integer, String> KEYWORDS = new HashMap<>();

	static {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				ElementDictionary.class.getResourceAsStream("dictionary.txt"), StandardCharsets.US_ASCII))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith("#")) continue;
				String[] f = line.split(" ");
				int tag = Integer.parseUnsignedInt(f[0], 16);
				VRS.put(tag, VR.valueOf(f[1]));
				KEYWORDS.put(tag, f[2]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The keyword of a standard tag, "" when the tag is unknown or private. */
	public static String keywordOf(int tag, String privateCreator) {
		if (privateCreator == null) {
			String keyword = KEYWORDS.get(tag);
			if (keyword != null) return keyword;
		}
		return "";
	}

	/** The VR of a tag; group lengths are UL, unknown and private tags UN. */
	public static VR vrOf(int tag, String privateCreator) {
		if ((tag & 0xFFFF) == 0) return VR.UL;
		VR vr = privateCreator == null ? VRS.get(tag) : null;
		return vr != null ? vr : VR.UN;
	}
}
