/*
 * Holds two standard charsets under short constant names, so callers need no StandardCharsets
 * import.
 */
package com.dalvelia.utils.string;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets by short names.
 */
public class ChS {
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	public static final Charset Lat1 = StandardCharsets.ISO_8859_1;
}
