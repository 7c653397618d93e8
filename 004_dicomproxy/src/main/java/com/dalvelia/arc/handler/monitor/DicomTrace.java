package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The trace of one association. Keys: ced/cin called and calling AET, acc accepted presentation
 * contexts, rul rules, pid patient id, sty study, dim the number of each DIMSE message, sta/rea the
 * last DIMSE status that was not Success and its comment.
 */
public class DicomTrace extends Trace {

	public synchronized void setRules(JSONArray rules) {
		content.put("rul", rules);
	}

	public synchronized void setPatId(String patId) {
		content.put("pid", patId);
	}

	synchronized void put(String key, Object value) {
		content.put(key, value);
	}

	synchronized void count(String dimse) {
		JSONObject dim = content.optJSONObject("dim");
		if (dim == null)
			content.put("dim", dim = new JSONObject());
		dim.put(dimse, dim.optInt(dimse) + 1);
	}
}
