package com.dalvelia.utils.https;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * HTTP client settings read from a generic configuration map:
 * <pre>
 * <li>url - target URL
 * <li>charset - charset of request and response bodies, default UTF-8
 * </pre>
 */
public class HttpClientCfg {

	protected static final String DefaultValueCharset = "UTF-8";

	protected String url;
	protected Charset charset;

	/** A null map gives the defaults. */
	public HttpClientCfg(Map<String, String> genericCfg) {
		this.url = getCfgValue(genericCfg, "url", null);
		this.charset = Charset.forName(getCfgValue(genericCfg, "charset", DefaultValueCharset));
	}

	/** Returns the value of key, or def when the map is null or has no value for key. */
	public static String getCfgValue(Map<String, String> genericCfg, String key, String def) {
		String value = (genericCfg != null) ? genericCfg.get(key) : null;
		return (value != null) ? value : def;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Charset getCharset() {
		return charset;
	}
}
