/*
 * DOM helpers for finding child elements, collecting text and printing an element tree for
 * debugging. Lookups consider only element nodes, match on local name, so the namespace is
 * ignored, and return null rather than an empty array when nothing matches. dump builds indented
 * tag text recursively. dumpElement writes the start tag, attributes and direct text and reports
 * whether text was found; dump then recurses into child elements and writes the closing tag.
 * getText gathers only direct text nodes.
 */
package com.dalvelia.ihe.util;

import com.dalvelia.utils.html.XmlConv;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IheXmlUtil {

	/**
	 * getLocalName is null for elements created without namespace support, so such children never
	 * match and the method returns null.
	 */
	public final static Element getChild(Element parent, String tagName) {
		if (parent == null || !parent.hasChildNodes())
			return null;
		NodeList childs = parent.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (tagName.equals(child.getLocalName())) {
				return (Element)child;
			}
		}
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when parent is null, has no children or has no match, so
	 * callers must null-check before iterating.
	 */
	public final static Element[] getChilds(Element parent, String tagName) {
		if (parent == null || !parent.hasChildNodes())
			return null;
		ArrayList<Element> ret = null;
		
		NodeList childs = parent.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (tagName.equals(child.getLocalName())) {
				if (ret == null)
					ret = new ArrayList<Element>();
				ret.add((Element)child);
			}
		}
		
		if (ret == null)
			return null;
		return ret.toArray(new Element[ret.size()]);
	}
	
	/**
	 * Same null rule as the tag-name overload, but every element child is collected.
	 */
	public final static Element[] getChilds(Element parent) {
		if (parent == null || !parent.hasChildNodes())
			return null;
		ArrayList<Element> ret = null;
		
		NodeList childs = parent.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (ret == null)
				ret = new ArrayList<Element>();
			ret.add((Element)child);
		}
		
		if (ret == null)
			return null;
		return ret.toArray(new Element[ret.size()]);
	}

	/**
	 * Search a sub-tree for element with tagName as tag name.
	 */
	public final static Element findChild(Element parent, String tagName) {
		// Depth-first in document order, and the parent itself is tested first, so asking for the
		// parent's own local name returns the parent.
		if (parent == null)
			return null;
		
		if (tagName.equals(parent.getLocalName())) {
			return parent;
		}
		if (!parent.hasChildNodes())
			return null;
		
		NodeList childs = parent.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element found = findChild((Element)child, tagName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	public final static void dump(Element elem) {
		dump(elem, false);
	}
	
	public final static void dump(Element elem, boolean doEncode) {
		StringBuilder sb = new StringBuilder();
		dump(elem, doEncode, sb, 0);
		System.out.println(sb.toString());
	}
	
	public final static void dump(Element elem, StringBuilder sb) {
		dump(elem, false, sb, 0);
	}
	
	public final static void dump(Element elem, StringBuilder sb, boolean doEncode) {
		dump(elem, doEncode, sb, 0);
	}
	
	/**
	 * Each nesting level adds four spaces of indentation.
	 */
	private final static void dump(Element elem, boolean doEncode, StringBuilder sb, int indent) {
		String indentation = "";
		for (int i=0; i<indent; i++) {
			indentation += "    ";
		}
		
		// This first pass only decides whether any child element exists. That choice selects the
		// "<x/>" form, the inline "<x>text</x>" form or the multi-line form.
		NodeList childs = elem.getChildNodes();
		boolean hasChilds = false;
		if (childs != null) {
			for (int i=0; i<childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child instanceof Element) {
					hasChilds = true;
					break;
				}
			}
		}
		
		sb.append(indentation);
		// For <a><b>t</b></a> the output is "<a>\n    <b>t</b>\n</a>\n": a has no text, so its
		// closing tag comes from hasChilds, while b closes inline after its text.
		boolean hasText = dumpElement(elem, hasChilds, doEncode, sb);
		if (hasChilds) {
			sb.append('\n');
		}
		
		if (childs != null) {
			for (int i=0; i<childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child instanceof Element) {
					dump((Element)child, doEncode, sb, indent+1);
				}
			}
		}
		
		if (hasChilds) {
			sb.append(indentation);
		}
		if (hasText || hasChilds) {
			sb.append('<');
			sb.append('/');
			sb.append(elem.getTagName());
			sb.append('>');
		}
		sb.append('\n');
	}
	
	/**
	 * getText trims, so whitespace-only text yields "" rather than null. Such an element prints as
	 * "<x></x>", not "<x/>".
	 */
	private final static boolean dumpElement(Element elem, boolean hasChilds, boolean doEncode, StringBuilder sb) {
		sb.append('<');
		sb.append(elem.getTagName());
		
		if (elem.hasAttributes()) {
			NamedNodeMap attrs = elem.getAttributes();
			for (int i=0; i<attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				sb.append(' ');
				sb.append(attr.getNodeName());
				sb.append('=');
				sb.append('"');
				
				// With doEncode, attribute values and text go through XmlConv.encodeAndAppend
				// instead of being appended raw.
				if (doEncode) {
					XmlConv.encodeAndAppend(sb, attr.getNodeValue());
				}
				else {
					sb.append(attr.getNodeValue());
				}
				
				sb.append('"');
			}
		}
		
		String txt = getText(elem);
		boolean hasText = (txt != null);
		if (!hasChilds && !hasText) {
			sb.append('/');
		}
		sb.append('>');
		
		if (txt != null) {
			if (doEncode) {
				XmlConv.encodeAndAppend(sb, txt);
			}
			else {
				sb.append(txt);
			}
		}
		
		return hasText;
	}

	public final static String getText(Element elem) {
		return getText(elem, true);
	}
	
	/**
	 * Only TEXT_NODE children count, so CDATA sections and text inside nested elements are
	 * skipped. The result is null when there are no text nodes, and "" when trim is on and the
	 * text is only whitespace.
	 */
	public final static String getText(Element elem, boolean trim) {
		if (elem == null || !elem.hasChildNodes())
			return null;
		StringBuilder sb = null;
		
		NodeList childs = elem.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.TEXT_NODE) {
				continue;
			}
					
			if (sb == null)
				sb = new StringBuilder();
			sb.append(child.getNodeValue());
		}
		
		if (sb == null)
			return null;
		String s = sb.toString();
		if (trim) {
			s = s.trim();
		}
		return s;
	}
}
