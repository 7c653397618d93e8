/*
 * Configuration for A2R2Client; it passes the generic map to HttpClientCfg, and its own setValues
 * hook does nothing.
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.utils.https.HttpClientCfg;

import java.util.Map;

public class A2R2ClientCfg extends HttpClientCfg {
	
	public A2R2ClientCfg() {
		this(null);
	}
	
	public A2R2ClientCfg(Map<String, String> genericCfg) {
		super(genericCfg);
		
		setValues(this, genericCfg);
	}
	
	
	protected static void setValues(A2R2ClientCfg cfg, Map<String, String> genericCfg) {
	}
}
