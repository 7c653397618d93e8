package com.dalvelia.utils.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections and exchanges bodies; the caller sets method and headers in between.
 */
public class HttpClient {

	protected HttpClientCfg cfg;

	public HttpClient(HttpClientCfg cfg) throws Exception {
		this.cfg = cfg;
	}

	public HttpClientCfg getCfg() {
		return cfg;
	}

	public HttpURLConnection createHttpUrlConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** Sends the request without body and returns the response body; an HTTP error throws. */
	public InputStream execute(HttpURLConnection conn) throws IOException {
		return conn.getInputStream();
	}

	/** Sends body as the request body and returns the response body; an HTTP error throws. */
	public InputStream execute(HttpURLConnection conn, byte[] body) throws IOException {
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
		return conn.getInputStream();
	}
}
