package com.dalvelia.utils.dbg;

/**
 * Bytes as hex text for the logs, e.g. "EF BF BD".
 */
public class ByteArrayDump {

	public static String dump(byte[] bytes) {
		return dump(bytes, 0, bytes.length);
	}

	public static String dump(byte[] bytes, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = off; i < off + len; i++) {
			if (i > off)
				sb.append(' ');
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
