package com.dalvelia.utils.arrays;

public class ByteArrayUtils {

	/**
	 * @return the index of the first occurrence of {@code pattern} in {@code data}, or -1
	 */
	public static int indexOf(byte[] data, byte[] pattern) {
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
