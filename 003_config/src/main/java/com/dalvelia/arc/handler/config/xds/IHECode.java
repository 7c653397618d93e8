package com.dalvelia.arc.handler.config.xds;

import java.io.Serializable;

/**
 * A coded value in the four parts the code server gives: name, coding scheme, code and display
 * text.
 */
public class IHECode implements Serializable {
	public final String name;
	public final String schema;
	public final String code;
	public final String display;

	public IHECode(String name, String schema, String code, String display) {
		this.name = name;
		this.schema = schema;
		this.code = code;
		this.display = display;
	}
}
