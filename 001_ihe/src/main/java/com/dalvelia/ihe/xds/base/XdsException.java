/*
 * Carries the parts of an XDS SOAP error (severity, code context, code, location, stack) as a
 * checked exception. The message is built from a name and the code; for example, name "Query" with
 * code "E1" gives "Query failed (E1)".
 */
package com.dalvelia.ihe.xds.base;

/**
 * Represents exceptions occurred during processing SOAP requests/responses with support for generic XDS SOAP error elements.<br>
 *
 */
public class XdsException extends Exception {
	protected String name;
	protected String severity;
	protected String codeContext;
	protected String code;
	protected String location;
	protected String stack;
	
	public XdsException(String severity, String codeContext, String code, String location, String stack) {
		// Uses "Xds" as the name, so the message reads "Xds failed (<code>)".
		this("Xds", severity, codeContext, code, location, stack);
	}
	
	public XdsException(String name, String severity, String codeContext, String code, String location, String stack) {
		// The message is built before the fields are stored, and a null code simply appears as
		// "null".
		super(name + " failed (" + code + ")");
		this.name = name;
		this.severity = severity;
		this.codeContext = codeContext;
		this.code = code;
		this.location = location;
		this.stack = stack;
	}
	
	public String getName() {
		return name;
	}

	public String getSeverity() {
		return severity;
	}

	public String getCodeContext() {
		return codeContext;
	}

	public String getCode() {
		return code;
	}

	public String getLocation() {
		return location;
	}

	public String getStack() {
		return stack;
	}

}
