package com.dalvelia.config;

import java.io.File;

/**
 * Finds a configuration file in the directory named by the system property "config.dir", else in
 * the working directory.
 */
public class ConfigResolver {

	public static final String ConfigDirProperty = "config.dir";

	/**
	 * The first of the names that exists as a file, or null when none does.
	 */
	public static File detectConfig(String... names) {
		File dir = new File(System.getProperty(ConfigDirProperty, "."));
		for (String name : names) {
			File file = new File(dir, name);
			if (file.isFile())
				return file;
		}
		return null;
	}
}
