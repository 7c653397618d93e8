/*
 * Reads a display name from the value attribute of a LocalizedString child in the constructor. If
 * that child is missing, name stays null.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapName extends RspSoapNode {
	
	private String name;
	
	public RspSoapName(Element elem) throws RspSoapException {
		super(elem);
		Element ls = optElement("LocalizedString");
		if (ls != null) {
			name = ls.getAttribute("value");
		}
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + "]";
	}
	
}
