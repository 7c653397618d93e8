/*
 * Immutable value for one configured KOS event code: its key, coding scheme, code, meaning, a
 * multivalue flag and a map setting, fixed at construction.
 */
package com.dalvelia.arc.handler.config.xds;

import java.io.Serializable;

/**
 * An event code the KOS document entry gets, configured under xdsKosEventCode/&lt;key&gt;.
 */
public class EventCode implements Serializable {
	public final String key;
	public final String schema;
	public final String code;
	public final String meaning;
	public final boolean multivalue;
	public final String map;

	public EventCode(String key, String schema, String code, String meaning, boolean multivalue, String map) {
		this.key = key;
		this.schema = schema;
		this.code = code;
		this.meaning = meaning;
		this.multivalue = multivalue;
		this.map = map;
	}
}
