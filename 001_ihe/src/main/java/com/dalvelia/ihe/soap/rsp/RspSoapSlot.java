/*
 * Wraps a Slot element, reading its name attribute and its required ValueList child once at
 * construction; the value accessors forward to that list.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapSlot extends RspSoapNode {
	private String name;
	private RspSoapValueList valueList;
	/**
	 * Throws RspSoapException when no ValueList child exists, because getElement is the required
	 * lookup; name is "" when the attribute is missing.
	 */
	public RspSoapSlot(Element elem) throws RspSoapException {
		super(elem);
		name = elem.getAttribute("name");
		valueList = new RspSoapValueList(getElement("ValueList"));
	}
	
	public String getName() {
		return name;
	}

	public RspSoapValueList getValueList() {
		return valueList;
	}

	public String[] getValues() {
		return valueList.getValues();
	}

	public int getValueCount() {
		return valueList.getValueCount();
	}

	public String getValue(int index) {
		return valueList.getValue(index);
	}

	public String getValue() {
		return valueList.getValue();
	}
	
	public String toString()  {
		return super.getClass().getSimpleName() + " [name=" + name + "] [valueList=" + valueList + "]";
	}
}
