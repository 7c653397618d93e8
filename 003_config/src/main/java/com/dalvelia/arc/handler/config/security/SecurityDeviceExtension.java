package com.dalvelia.arc.handler.config.security;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.net.DeviceExtension;

/**
 * The device's security rules by name.
 */
public class SecurityDeviceExtension extends DeviceExtension {

	private final Map<String, ISecurityRule> rules = new HashMap<String, ISecurityRule>();

	/** Null when no rule has that name. */
	public ISecurityRule getSecurityRule(String name) {
		return rules.get(name);
	}

	public void addSecurityRule(String name, ISecurityRule rule) {
		rules.put(name, rule);
	}
}
