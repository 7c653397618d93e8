package com.dalvelia.arc.handler.config.spool;

import java.io.File;

/**
 * One automatic retry stage: failed tasks wait in folder and are retried after graceTime (ms).
 */
public class AutoRetry {
	public File folder;
	public long graceTime;

	public AutoRetry(File folder, long graceTime) {
		this.folder = folder;
		this.graceTime = graceTime;
	}

	@Override
	public String toString() {
		return folder + " (" + graceTime + " ms)";
	}
}
