/*
 * Reads the text of every Value child once, at construction, into a string array that all
 * accessors then read.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class RspSoapValueList extends RspSoapNode {
	private String[] values;
	public RspSoapValueList(Element elem) {
		super(elem);
		Element[] valueElements = super.getElements("Value");
		// values stays null when getElements returns null, which the accessors below treat as an
		// empty list.
		if (valueElements != null) {
			values = new String[valueElements.length];
			for (int i = 0; i < valueElements.length; i++) {
				values[i] = IheXmlUtil.getText(valueElements[i], true);
			}
		}
	}
	
	public String[] getValues() {
		return values;
	}
	
	public int getValueCount() {
		if (values == null) return 0;
		return values.length;
	}
	
	public String getValue(int index) {
		return values[index];
	}
	
	/**
	 * First value, or null when the array is null or has length 0.
	 */
	public String getValue() {
		if(values != null && values.length != 0) {
			return values[0];
		}
		return null;
	}
	
	/**
	 * For the values "a" and "b" this yields "RspSoapValueList [count=2] [values=a, b]"; a null
	 * array prints as "values=null" with count 0.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				sb.append(values[i]);
				if (i < values.length - 1) sb.append(", ");
			}
		} else sb.append("null");
		return super.getClass().getSimpleName() + " [count=" + getValueCount() + "] [values=" + sb.toString() + "]";
	}
}
