package com.dalvelia.arc.handler.common;

import com.dalvelia.ihe.service.monitor.Trace;

import org.json.JSONObject;

/**
 * The trace of one spool task. Keys: act actor, sty study, pid patient id, inf info, tsk the task
 * files, log the task's log lines.
 */
public class HandlerTrace extends Trace {

	public HandlerTrace(long time) {
		super(time);
	}

	public synchronized void setActor(String actor) {
		content.put("act", actor);
	}

	public synchronized void setLogBuffer(StringBuilder sb) {
		content.put("log", sb.toString());
	}

	public synchronized void setSty(String styUid) {
		content.put("sty", styUid);
	}

	public synchronized void addTaskFile(JSONObject cont) {
		if (cont != null)
			content.append("tsk", cont);
	}

	public synchronized void setInfo(JSONObject info) {
		content.put("inf", info);
	}

	public synchronized void setPatId(String patId) {
		content.put("pid", patId);
	}

	public synchronized String getPatId() {
		return content.optString("pid", null);
	}
}
