/*
 * Serializable holder that pairs a RetryObject with a delay, a retry count and whether to delete
 * after the final retry; its fields are public and final, and getters expose the same values.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import com.dalvelia.ihe.service.dicomproxy.config.common.RetryObject;

import java.io.Serializable;

public class Retry implements Serializable {

	/**
	 * These defaults are not applied by the constructor, so callers must pass them in themselves.
	 */
	public static final int DefaultDelay = 60;
	public static final int DefaultRetries = 60;
	public final RetryObject retryObject;
	public final int delay;
	public final int numberOfRetries;

	public final boolean deleteAfterFinalRetry;

	public Retry(RetryObject retryObject, int delay, int numberOfRetries, boolean deleteAfterFinalRetry) {
		this.retryObject = retryObject;
		this.delay = delay;
		this.numberOfRetries = numberOfRetries;
		this.deleteAfterFinalRetry = deleteAfterFinalRetry;
	}

	public RetryObject getRetryObject() {
		return retryObject;
	}

	public int getDelay() {
		return delay;
	}

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public boolean isDeleteAfterFinalRetry() {
		return deleteAfterFinalRetry;
	}
}
