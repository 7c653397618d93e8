/*
 * Keeps the three constructor arguments under the keys url, ksLoc and ksPwd for getString; any
 * other key returns null.
 */
package com.dalvelia.ihe.cfg;

import com.dalvelia.config.EmptyConfig;

import java.util.HashMap;

public class IheServerConfig extends EmptyConfig {
	private HashMap<String, String> map = new HashMap<String, String>();

	public IheServerConfig(String url, String ksLoc, String ksPwd) {
		map.put("url", url);
		map.put("ksLoc", ksLoc);
		map.put("ksPwd", ksPwd);
	}

	@Override
	public String getString(String key) {
		return map.get(key);
	}
}
