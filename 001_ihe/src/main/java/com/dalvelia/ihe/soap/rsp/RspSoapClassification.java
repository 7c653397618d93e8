/*
 * Wraps a classification element, copying its classificationScheme, classifiedObject and
 * nodeRepresentation attributes once in the constructor and returning them through getters and
 * toString.
 */
package com.dalvelia.ihe.soap.rsp;

import org.w3c.dom.Element;

public class RspSoapClassification extends RspSoapNode {
	
	private String classificationScheme;
	private String classifiedObject;
	private String nodeRepresentation;
	
	public RspSoapClassification(Element elem) {
		super(elem);
		
		// DOM getAttribute returns an empty string for a missing attribute, so these three fields
		// are never null.
		classificationScheme = elem.getAttribute("classificationScheme");
		classifiedObject = elem.getAttribute("classifiedObject");
		nodeRepresentation = elem.getAttribute("nodeRepresentation");
	}

	public String getClassificationScheme() {
		return classificationScheme;
	}

	public String getClassifiedObject() {
		return classifiedObject;
	}
	
	public String getNodeRepresentation() {
		return nodeRepresentation;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [classificationScheme=" + classificationScheme + "] [classifiedObject=" + classifiedObject + "] [nodeRepresentation=" + nodeRepresentation + "]";
	}
		
}
