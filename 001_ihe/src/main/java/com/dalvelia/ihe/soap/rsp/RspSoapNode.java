/*
 * Wraps one DOM element of a registry response and offers lookups of its children, either required
 * (throwing when absent) or optional (returning null). createNode turns a child element into a
 * typed wrapper chosen by its local name; Classification elements are split further into author,
 * coded value or plain classification. Each create method first builds the wrapper and then calls
 * a matching handle hook, so a subclass that overrides a hook sees a fully constructed node.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class RspSoapNode {
	protected Element elem;
	public RspSoapNode(Element elem) {
		this.elem = elem;
	}
	
	public Element getElement() {
		return this.elem;
	}
	
	/**
	 * Required form: throws RspSoapException with the message "<tagName> expected" when
	 * IheXmlUtil.getChild finds no such child, so callers never get null here.
	 */
	public Element getElement(String tagName) throws RspSoapException {
		Element child = IheXmlUtil.getChild(elem, tagName);
		if (child == null) {
			throw new RspSoapException(tagName + " expected");
		}
		return child;
	}
	
	/**
	 * Optional form of getElement: hands back whatever getChild returns, null included, without
	 * throwing.
	 */
	public Element optElement(String tagName) {
		Element child = IheXmlUtil.getChild(elem, tagName);
		return child;
	}
	
	public Element[] getElements(String tagName) {
		return IheXmlUtil.getChilds(elem, tagName);
	}
	
	public Element[] getElements() {
		return IheXmlUtil.getChilds(elem);
	}
	
	public RspSoapNode getNode(String tagName) throws RspSoapException {
		return new RspSoapNode(getElement(tagName));
	}
	
	/**
	 * Mirrors getNode but returns null instead of throwing when the child is absent.
	 */
	public RspSoapNode optNode(String tagName) {
		Element child = optElement(tagName);
		if (child == null) return null;
		return new RspSoapNode(child);
	}
	
	/**
	 * Returns null when getElements does; otherwise one new wrapper per element, in the order the
	 * elements come back.
	 */
	public RspSoapNode[] getNodes(String tagName) {
		Element[] childs = getElements(tagName);
		if (childs == null) return null;
		RspSoapNode[] nodes = new RspSoapNode[childs.length];
		for (int i = 0; i < nodes.length; i++) nodes[i] = new RspSoapNode(childs[i]);
		return nodes;
	}
	
	/**
	 * Dispatch uses the local name, so the namespace prefix plays no part; any name outside the
	 * six handled ones throws "Unhandled Node <name>".
	 */
	protected RspSoapNode createNode(Element elem) throws RspSoapException {
		String tagName = elem.getLocalName();
		if ("Name".equals(tagName)) {
			return createName(elem);
		} else if ("Description".equals(tagName)) {
			return createDescription(elem);
		} else if ("VersionInfo".equals(tagName)) {
			return createVersionInfo(elem);
		} else if ("Slot".equals(tagName)) {
			return createSlot(elem);
		} else if ("Classification".equals(tagName)) {
			return createClassificationOrCodedValueOrAuthor(elem);
		} else if ("ExternalIdentifier".equals(tagName)) {
			return createExternalIdentifier(elem);
		} else {
			throw new RspSoapException("Unhandled Node " + tagName);
		}
	}
	
	protected RspSoapName createName(Element elem) throws RspSoapException {
		RspSoapName node = new RspSoapName(elem);
		handleName(node);
		return node;
	}
	
	protected RspSoapDescription createDescription(Element elem) throws RspSoapException {
		RspSoapDescription node = new RspSoapDescription(elem);
		handleDescription(node);
		return node;
	}
	
	protected RspSoapVersionInfo createVersionInfo(Element elem) throws RspSoapException {
		RspSoapVersionInfo node = new RspSoapVersionInfo(elem);
		handleVersionInfo(node);
		return node;
	}

	protected RspSoapSlot createSlot(Element elem) throws RspSoapException {
		RspSoapSlot node = new RspSoapSlot(elem);
		handleSlot(node);
		return node;
	}
	
	/**
	 * The scheme check runs first, so an element carrying either listed scheme becomes an author
	 * even if it also has a codingScheme slot. An absent attribute reads as "" under DOM and
	 * matches neither. Only the Slot that getChild returns is tested for the name codingScheme; if
	 * that test fails, the element falls back to a plain classification.
	 */
	protected RspSoapNode createClassificationOrCodedValueOrAuthor(Element elem) throws RspSoapException {
		String classificationScheme = elem.getAttribute("classificationScheme");
		if ("urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d".equals(classificationScheme) ||
			"urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d".equals(classificationScheme)) {
			return createAuthor(elem);
		}
		Element codingSchemeSlot = IheXmlUtil.getChild(elem, "Slot");
		if (codingSchemeSlot != null && "codingScheme".equals(codingSchemeSlot.getAttribute("name"))) {
			return createCodedValue(elem); 
		}
		return createClassification(elem);
	}
	
	protected RspSoapClassification createClassification(Element elem) throws RspSoapException {
		RspSoapClassification node = new RspSoapClassification(elem);
		handleClassification(node);
		return node;
	}
	
	protected RspSoapCodedValue createCodedValue(Element elem) throws RspSoapException {
		RspSoapCodedValue node = new RspSoapCodedValue(elem);
		handleCodedValue(node);
		return node;
	}
	
	protected RspSoapAuthor createAuthor(Element elem) throws RspSoapException {
		RspSoapAuthor node = new RspSoapAuthor(elem);
		handleAuthor(node);
		return node;
	}
	
	protected RspSoapExternalIdentifier createExternalIdentifier(Element elem) throws RspSoapException {
		RspSoapExternalIdentifier node = new RspSoapExternalIdentifier(elem);
		handleExternalIdentifier(node);
		return node;
	}

	/**
	 * Empty hooks, each called by its create method right after the wrapper's constructor has run;
	 * subclasses override them to react to each typed node.
	 */
	protected void handleName(RspSoapName node) {}	
	protected void handleDescription(RspSoapDescription node) {}
	protected void handleVersionInfo(RspSoapVersionInfo node) {}
	protected void handleSlot(RspSoapSlot node) {}
	protected void handleClassification(RspSoapClassification node) {}
	protected void handleCodedValue(RspSoapCodedValue node) {}
	protected void handleAuthor(RspSoapAuthor node) {}
	protected void handleExternalIdentifier(RspSoapExternalIdentifier node) {}
	
	public String getAttribute(String name) {
		return elem.getAttribute(name);
	}
	
	public String getText() {
		return IheXmlUtil.getText(elem, true);
	}
}
