package com.dalvelia.config;

/**
 * Read access to a configuration by key.
 */
public interface IConfig {

	/** Returns the value of key, or null when it is not set. */
	public String getString(String key);
}
