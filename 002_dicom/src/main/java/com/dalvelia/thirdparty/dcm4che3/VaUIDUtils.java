package com.dalvelia.thirdparty.dcm4che3;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Creates DICOM UIDs.
 */
public class VaUIDUtils {

	/**
	 * A new UID below the root 2.25, followed by a random UUID as an unsigned decimal number
	 * (at most 44 characters).
	 */
	public static String createUID() {
		final String hex = UUID.randomUUID().toString().replace("-", "");
		return "2.25." + new BigInteger(hex, 16).toString();
	}
}
