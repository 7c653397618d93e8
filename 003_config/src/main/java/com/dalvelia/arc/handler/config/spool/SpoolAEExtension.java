/*
 * Holds the spool folder settings of one network AE as strings and turns each into a File through
 * JBossFileUtils.assureFile, passing the caller's create flag straight through. assureSpool
 * returns the extension already on the AE when there is one, so separate callers share the same
 * settings. assureAbsolutePath builds on the main spool folder, so sub folders depend on
 * setSpoolDirectory having been called.
 */
package com.dalvelia.arc.handler.config.spool;

import com.dalvelia.arc.handler.config.JBossFileUtils;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

/**
 * The spool folders of a network AE. A folder that is not configured gives a null path.
 */
public class SpoolAEExtension extends AEExtension {

	/**
	 * The main spool folder, and the only one assureAbsolutePath builds its sub folders on.
	 */
	private String spoolDirectory;
	/**
	 * These four folders have setters and path getters but no plain string getters.
	 */
	private String spoolSuccessDirectory;
	private String spoolFailedDirectory;
	private String spoolCriticalDirectory;
	private String spoolRetryDirectory;

	/** The AE's spool extension, added when it has none yet. */
	public static SpoolAEExtension assureSpool(ApplicationEntity ae) {
		// Looked up by class, so once an extension is added every later call returns that same
		// instance.
		SpoolAEExtension spool = ae.getAEExtension(SpoolAEExtension.class);
		if (spool == null)
			ae.addAEExtension(spool = new SpoolAEExtension());
		return spool;
	}

	public String getSpoolDirectory() {
		return spoolDirectory;
	}

	public void setSpoolDirectory(String spoolDirectory) {
		this.spoolDirectory = spoolDirectory;
	}

	public void setSpoolSuccessDirectory(String spoolDir) {
		this.spoolSuccessDirectory = spoolDir;
	}

	public void setSpoolFailedDirectory(String spoolDir) {
		this.spoolFailedDirectory = spoolDir;
	}

	public void setSpoolCriticalDirectory(String spoolDir) {
		this.spoolCriticalDirectory = spoolDir;
	}

	public void setSpoolRetryDirectory(String spoolDir) {
		this.spoolRetryDirectory = spoolDir;
	}

	public File getSpoolDirectoryPath(boolean create) throws IOException {
		return JBossFileUtils.assureFile(spoolDirectory, create);
	}

	public File getSpoolSuccessDirectoryPath(boolean create) throws IOException {
		return JBossFileUtils.assureFile(spoolSuccessDirectory, create);
	}

	public File getSpoolFailedDirectoryPath(boolean create) throws IOException {
		return JBossFileUtils.assureFile(spoolFailedDirectory, create);
	}

	public File getSpoolCriticalDirectoryPath(boolean create) throws IOException {
		return JBossFileUtils.assureFile(spoolCriticalDirectory, create);
	}

	public File getSpoolRetryDirectoryPath(boolean create) throws IOException {
		return JBossFileUtils.assureFile(spoolRetryDirectory, create);
	}

	/** The sub folder of the spool folder, or null without a spool folder. */
	public File assureAbsolutePath(boolean create, String sub) throws IOException {
		File spool = getSpoolDirectoryPath(create);
		// The same create flag goes to both lookups, the spool folder first and then the sub
		// folder under its path.
		return spool == null ? null : JBossFileUtils.assureFile(spool.getPath(), sub, create);
	}
}
