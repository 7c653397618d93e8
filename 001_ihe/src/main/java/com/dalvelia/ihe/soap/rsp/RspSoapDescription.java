/*
 * Reads a description from the value attribute of a LocalizedString child in the constructor.
 * Without that child, description stays null.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapDescription extends RspSoapNode {
	
	private String description;
	
	public RspSoapDescription(Element elem) throws RspSoapException {
		super(elem);
		Element ls = optElement("LocalizedString");
		if (ls != null) {
			description = ls.getAttribute("value");
		}
	}
	
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [description=" + description + "]";
	}
	
}
