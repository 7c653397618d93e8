package com.dalvelia.thirdparty.dcm4che3;

import org.dcm4che3.util.TagUtils;

/**
 * Tag-Paths: the keywords of nested Sequences and a last Tag, separated by dots,
 * e.g. {@code RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue}.
 */
public class DcmUtils {

	/**
	 * Converts a single Tag-Path into its Tags, outermost first.
	 * @throws IllegalArgumentException if a part names no known Tag
	 */
	public static int[] parseTagPath(String tagPath) {
		String[] names = tagPath.split("\\.");
		int[] tags = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			tags[i] = TagUtils.forName(names[i].trim());
			if (tags[i] == -1)
				throw new IllegalArgumentException("Unknown Tag '" + names[i] + "' in Tag-Path '" + tagPath + "'");
		}
		return tags;
	}

	/**
	 * Converts Tag-Paths into one {@code int[]} of Tags per Tag-Path, in the given order.
	 */
	public static int[][] parseTagPath(String[] tagPaths) {
		int[][] result = new int[tagPaths.length][];
		for (int i = 0; i < tagPaths.length; i++)
			result[i] = parseTagPath(tagPaths[i]);
		return result;
	}
}
