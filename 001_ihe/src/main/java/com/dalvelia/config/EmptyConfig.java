package com.dalvelia.config;

/**
 * A configuration without entries; subclasses override getString.
 */
public class EmptyConfig implements IConfig {

	@Override
	public String getString(String key) {
		return null;
	}
}
