/*
 * Turns an author classification into plain fields. Two attributes come from the element itself,
 * and person, role, specialty and institutions come from its Slot children, picked by slot name.
 * An optional version comes from VersionInfo. All the work happens in the constructor, and the
 * getters just return the stored values.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapAuthor extends RspSoapNode {
	
	private String classificationScheme;
	private String classifiedObject;
	private String version;
	private String person;
	private String role;
	private String specialty;
	private String[] institutions;
	
	public RspSoapAuthor(Element elem) throws RspSoapException {
		super(elem);
		
		// DOM getAttribute yields an empty string, not null, when the attribute is missing.
		classificationScheme = elem.getAttribute("classificationScheme");
		classifiedObject = elem.getAttribute("classifiedObject");

		Element[] slotElements = getElements("Slot");
		
		// Slots with other names are ignored, and if a name repeats, the later slot wins. Any
		// field whose slot is absent stays null.
		for (int i=0; i<slotElements.length; i++) {
			RspSoapSlot slot = new RspSoapSlot(slotElements[i]);
			if ("authorPerson".equals(slot.getName())) {
				person = slot.getValue();
			} else if ("authorRole".equals(slot.getName())) {
				role = slot.getValue();
			} else if ("authorSpecialty".equals(slot.getName())) {
				specialty = slot.getValue(); 
			} else if ("authorInstitution".equals(slot.getName())) {
				institutions = slot.getValues();
			}
		}
		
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
	
	public String getVersion() {
		return version;
	}

	public String getPerson() {
		return person;
	}

	public String getRole() {
		return role;
	}

	public String getSpecialty() {
		return specialty;
	}

	public String[] getInstitutions() {
		return institutions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Institutions are joined with ", ", so {"A", "B"} prints as "A, B". When the slot was
		// absent, the text null is printed.
		if (institutions != null) {
			for (int i=0; i<institutions.length; i++) {
				sb.append(institutions[i]);
				if (i < institutions.length-1) {
					sb.append(", ");
				}
			}
		} else {
			sb.append("null");
		}
		return getClass().getSimpleName() + " [classificationScheme=" + classificationScheme + "] [classifiedObject=" + classifiedObject + "] [version=" + version + "] [person=" + person + "] [role=" + role + "] [specialty=" + specialty + "] [institutions=" + sb.toString() + "]";
	}
		
}
