package com.dalvelia.ihe.service.monitor;

import org.json.JSONObject;

/**
 * A message of a trace: its category (e.g. "NET", "APP"), a short text and the detail.
 */
public class TraceMessage {

	protected String cat;
	protected String text;
	protected String detail;

	public TraceMessage(String cat, String text, String detail) {
		this.cat = cat;
		this.text = text;
		this.detail = detail;
	}

	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		j.put("cat", cat);
		j.put("txt", text);
		j.put("det", detail);
		return j;
	}
}
