package com.dalvelia.utils.math;

public class MathUtils {

	/**
	 * The smaller of two limits where 0 means unlimited: 0 only when both are 0.
	 */
	public static int minZeroAsMax(int a, int b) {
		if (a == 0)
			return b;
		if (b == 0)
			return a;
		return Math.min(a, b);
	}
}
