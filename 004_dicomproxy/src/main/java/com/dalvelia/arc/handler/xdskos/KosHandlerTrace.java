package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.common.HandlerTrace;

import org.json.JSONObject;

/**
 * The trace (category "KOS") of one KOS registration or forward task, actor "KOS" or "FWD". Keys
 * beside those of HandlerTrace: rul the rule; in a spool task, dce the store errors of the
 * destination that did not fail it.
 */
public class KosHandlerTrace extends HandlerTrace {

	public KosHandlerTrace(String actor) {
		super(System.currentTimeMillis());
		content.put("cat", "KOS");
		setActor(actor);
	}

	public synchronized void setRule(String rule) {
		content.put("rul", rule);
	}

	public static void addDcmError(JSONObject spoolInfo, String error) {
		spoolInfo.append("dce", error);
	}
}
