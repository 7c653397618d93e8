/*
 * Reads the attributes of the RegistryError child of a registry error list and splits location
 * into a place and a bracketed stack part.
 */
package com.dalvelia.ihe.soap.rsp.error;

import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class XdsRegistryError {
	public String severity;
	public String codeContext;
	public String code;
	public String location;
	public String stack;
	
	public XdsRegistryError(Element registryErrorList) {
		Element registryError = IheXmlUtil.getChild(registryErrorList, "RegistryError");
		// For example, a severity ending in ":Error" becomes "Error"; with no colon, lastIndexOf
		// gives -1, so the whole string is kept.
		severity = registryError.getAttribute("severity");
		// keep only the last segment of the severity URN
		severity = severity.substring(severity.lastIndexOf(':') + 1);
		codeContext = registryError.getAttribute("codeContext");
		code = registryError.getAttribute("errorCode");
		location = registryError.getAttribute("location");
		// location has the form "where[stack]"
		int bracket = location.indexOf('[');
		// For example, "Repo[trace]" gives location "Repo" and stack "trace"; the last character
		// is dropped as the closing bracket. Without a bracket, stack stays null and location is
		// kept whole.
		if (bracket >= 0) {
			stack = location.substring(bracket + 1, location.length() - 1);
			location = location.substring(0, bracket);
		}
	}
}
