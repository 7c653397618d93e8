package com.dalvelia.thirdparty.json;

import org.json.JSONObject;

/**
 * Result messages as JSON: "success" (true or false), on failure a "message", on success the
 * payload under "data".
 */
public class Msg {

	public static JSONObject createSuccess(JSONObject data) {
		JSONObject msg = addSuccess(new JSONObject());
		msg.put("data", data);
		return msg;
	}

	public static JSONObject createFailed(String message) {
		return addFailed(new JSONObject(), message);
	}

	public static JSONObject addSuccess(JSONObject cont) {
		cont.put("success", true);
		return cont;
	}

	public static JSONObject addFailed(JSONObject cont, String message) {
		cont.put("success", false);
		cont.put("message", message);
		return cont;
	}
}
