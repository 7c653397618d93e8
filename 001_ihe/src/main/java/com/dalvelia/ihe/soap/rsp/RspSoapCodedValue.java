/*
 * Reads a coded-value classification in its constructor. The code comes from the
 * nodeRepresentation attribute, the coding scheme from its Slot child and the display name from
 * its Name child. An optional version comes from VersionInfo.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapCodedValue extends RspSoapNode {
	
	private String classificationScheme;
	private String classifiedObject;
	private String scheme;
	private String code;
	private String name;
	private String version;

	public RspSoapCodedValue(Element elem) throws RspSoapException {
		super(elem);
		
		classificationScheme = elem.getAttribute("classificationScheme");
		classifiedObject = elem.getAttribute("classifiedObject");
		code = elem.getAttribute("nodeRepresentation");

		// The Slot is checked by name, and anything other than codingScheme aborts construction
		// with an RspSoapException.
		RspSoapSlot slotNode = createSlot(getElement("Slot"));
		if (!"codingScheme".equals(slotNode.getName())) throw new RspSoapException("Slot 'codingScheme' expected");
		scheme = slotNode.getValue();

		// name stays null when the Name child has no LocalizedString.
		RspSoapName nameNode = createName(getElement("Name"));
		name = nameNode.getName();
		
		// Unlike Slot and Name, VersionInfo is looked up with optElement and may be absent,
		// leaving version null.
		Element versionInfoElem = optElement("VersionInfo");
		if (versionInfoElem != null) {
			RspSoapVersionInfo versionInfoNode = createVersionInfo(versionInfoElem);
			version = versionInfoNode.getVersion();
		}
	}

	public String getClassificationScheme() {
		return classificationScheme;
	}

	public String getClassifiedObject() {
		return classifiedObject;
	}
	
	public String getScheme() {
		return scheme;
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [classificationScheme=" + classificationScheme + "] [classifiedObject=" + classifiedObject + "] [scheme=" + scheme + "] [code=" + code + "] [name=" + name + "] [version=" + version + "]";
	}
	
}
