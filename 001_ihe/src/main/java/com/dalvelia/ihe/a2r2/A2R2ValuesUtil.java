package com.dalvelia.ihe.a2r2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

public class A2R2ValuesUtil {

	/** UTC timestamp as in the datetime metadata item, e.g. 2023-09-22T17:40:39.740Z */
	public static final DateFormat DateFormatTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		DateFormatTimestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** A new unique message id. */
	public static String createMsgId() {
		return UUID.randomUUID().toString();
	}
}
