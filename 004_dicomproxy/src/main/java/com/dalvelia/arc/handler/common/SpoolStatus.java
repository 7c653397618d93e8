package com.dalvelia.arc.handler.common;

/**
 * Status of a spool task or of one of its steps, from the least to the most severe.
 */
public enum SpoolStatus {
	Success, Notice, Warning, Failed, Error, Severe;

	/**
	 * The status of a name as written to a spool file, null for null.
	 */
	public static SpoolStatus fromString(String name) {
		return (name == null) ? null : valueOf(name);
	}

	/**
	 * The more severe of both; a null status counts less than any other.
	 */
	public static SpoolStatus max(SpoolStatus a, SpoolStatus b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return (b.ordinal() > a.ordinal()) ? b : a;
	}

	/**
	 * True when other is this status or a more severe one, e.g. Failed.isEqualHigher(Error).
	 */
	public boolean isEqualHigher(SpoolStatus other) {
		return other != null && other.ordinal() >= ordinal();
	}
}
