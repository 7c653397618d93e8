/*
 * Collects the parts of an XDS registry entry into keyed structures so that value readers can look
 * them up. A parser is built from a document, a root node, or both, and parse() runs once. It
 * first adds the document's event-code classifications and additional slots, then walks the root
 * node's direct children. Each child goes through a chain of handlers, and the first one that
 * matches the child's tag by local name claims it. Slots, classifications and external identifiers
 * are grouped into lists keyed by an attribute, while name, description and version info each keep
 * a single node.
 */
package com.dalvelia.ihe.xds.valuereader.parser;

import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XdsDocValueParser {
	
	/**
	 * Set after the first parse that had a root node, so repeated calls do nothing and the keyed
	 * lists are not filled twice.
	 */
	protected boolean parsed;
	protected XdsDocument xdsDocument;
	protected XmlNode nodeRoot;
	/**
	 * Slot nodes grouped by their name attribute, each list in the order its nodes were added.
	 */
	protected Map<String, List<XmlNode>> slots;
	protected Map<String, List<XmlNode>> classifications;
	protected Map<String, List<XmlNode>> externalIdentifiers;
	protected XmlNode name;
	protected XmlNode description;
	protected XmlNode versionInfo;
	
	public XdsDocValueParser(XdsDocument xdsDocument) {
		// The root is taken from the document, or left null when the document is null; in that
		// case parse() does nothing.
		this(xdsDocument, getNodeFromDoc(xdsDocument));
	}

	public XdsDocValueParser(XmlNode nodeRoot) {
		// A bare node has no document, so parse() only walks the node's children and skips event
		// codes and additional slots.
		this(null, nodeRoot);
	}

	public XdsDocValueParser(XdsDocument xdsDocument, XmlNode nodeRoot) {
		super();
		this.xdsDocument = xdsDocument;
		this.nodeRoot = nodeRoot;
		this.parsed = false;
		this.slots = new HashMap<String, List<XmlNode>>(0);
		this.classifications = new HashMap<String, List<XmlNode>>(0);
		this.externalIdentifiers = new HashMap<String, List<XmlNode>>(0);
	}
	
	protected static XmlNode getNodeFromDoc(XdsDocument xdsDocument) {
		XmlNode resultNode = null;
		if (xdsDocument != null) {
			resultNode = xdsDocument.getNodeRoot();
		}
		return resultNode;
	}

	public XmlNode getNodeRoot() {
		return nodeRoot;
	}

	public Map<String, List<XmlNode>> getSlots() {
		return slots;
	}

	public Map<String, List<XmlNode>> getClassifications() {
		return classifications;
	}

	public Map<String, List<XmlNode>> getExternalIdentifiers() {
		return externalIdentifiers;
	}

	public XmlNode getName() {
		return name;
	}

	public XmlNode getDescription() {
		return description;
	}

	public XmlNode getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Without a root node nothing happens and parsed stays false, so a later call is not blocked.
	 * Document entries are added before the children, so they come first in each keyed list.
	 */
	public void parse() {
		if (parsed == false && nodeRoot != null) {
			parseXdsDocument(xdsDocument);
			parseNode(nodeRoot);
			parsed = true;
		}
	}
	
	protected void parseXdsDocument(XdsDocument xdsDocument) {
		if (xdsDocument != null) {
			handleEventCodes(xdsDocument);
			handleAdditionalSlots(xdsDocument);
		}
	}

	/**
	 * Only direct children are examined; nested elements are kept only as part of the node a
	 * handler stores.
	 */
	protected void parseNode(XmlNode node) {
		if (node != null) {
			ArrayList<XmlNode> childs = node.getChilds();
			if (childs != null && childs.isEmpty() == false) {
				for (XmlNode current : childs) {
					boolean handled = false;
					// The order of this chain decides which handler claims a node. Once a node is
					// claimed, later handlers never see it, and a child that matches no handler is
					// dropped.
					if (handled == false) { handled = handleVersionInfo(current); }
					if (handled == false) { handled = handleName(current); }
					if (handled == false) { handled = handleDescription(current); }
					if (handled == false) { handled = handleSlot(current); }
					if (handled == false) { handled = handleClassification(current); }
					if (handled == false) { handled = handleExternalIdentifier(current); }
				}
			}
		}
	}
	
	/**
	 * A null node or a null name never matches.
	 */
	protected boolean matchNodeName(XmlNode node, String matchWith) {
		boolean matches = false;
		if (node != null && matchWith != null) {
			matches = matchNodeName(node.getTag(), matchWith);
		}
		return matches;
	}

	protected boolean matchNodeName(String nodeName, String matchWith) {
		return matchEquals(nodeName, matchWith);
	}

	/**
	 * Case-sensitive substring test on the whole tag, prefix included; null on either side gives
	 * false.
	 */
	protected boolean matchContains(String nodeName, String matchWith) {
		boolean matches = false;
		if (nodeName != null && matchWith != null) {
			if (nodeName.contains(matchWith) == true) {
				matches = true;
			}
			else {
				matches = false;
			}
		}
		return matches;
	}

	/**
	 * Compares local names ignoring case, e.g. "rim:Slot" becomes "Slot" and matches "slot". A tag
	 * with two colons, such as "a:b:Slot", splits into three parts, so it is compared whole and
	 * does not match.
	 */
	protected boolean matchEquals(String nodeName, String matchWith) {
		boolean matches = false;
		if (nodeName != null && matchWith != null) {
			String nodeNameToCheck = nodeName;
			if (nodeNameToCheck.contains(":") == true) {
				String[] split = nodeNameToCheck.split(":");
				if (split != null && split.length == 2) {
					nodeNameToCheck = split[1]; 
				}
			}
			
			if (nodeNameToCheck.equalsIgnoreCase(matchWith) == true) {
				matches = true;
			}
			else {
				matches = false;
			}
		}
		return matches;
	}

	protected boolean handleSlot(XmlNode node) {
		return handleNodeMulti(slots, node, "Slot", "name");
	}

	protected boolean handleClassification(XmlNode node) {
		return handleNodeMulti(classifications, node, "Classification", "classificationScheme");
	}

	protected boolean handleExternalIdentifier(XmlNode node) {
		return handleNodeMulti(externalIdentifiers, node, "ExternalIdentifier", "identificationScheme");
	}

	/**
	 * A later Name child replaces an earlier one, so the last one wins; Description and
	 * VersionInfo behave the same way.
	 */
	protected boolean handleName(XmlNode node) {
		boolean handled = false;
		if (matchNodeName(node, "Name") == true) {
			name = node;
			handled = true;
		}
		return handled;
	}

	protected boolean handleDescription(XmlNode node) {
		boolean handled = false;
		if (matchNodeName(node, "Description") == true) {
			description = node;
			handled = true;
		}
		return handled;
	}
	
	protected boolean handleVersionInfo(XmlNode node) {
		boolean handled = false;
		if (matchNodeName(node, "VersionInfo") == true) {
			versionInfo = node;
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Keeps one node per key; a later node with the same key replaces the earlier one.
	 */
	protected boolean handleNodeSingle(Map<String, XmlNode> nodeMap, XmlNode node, String nodeName, String keyAttribute) {
		boolean handled = false;
		if (matchNodeName(node, nodeName) == true) {
			String key = node.get(keyAttribute);
			nodeMap.put(key, node);			
			handled = true;
		}
		return handled;
	}

	/**
	 * Appends the node to the list for its key attribute and creates the list on first use. For
	 * example, two Slot children both named creationTime end up in one list of size two.
	 */
	protected boolean handleNodeMulti(Map<String, List<XmlNode>> nodeMap, XmlNode node, String nodeName, String keyAttribute) {
		boolean handled = false;
		if (matchNodeName(node, nodeName) == true) {
			String key = node.get(keyAttribute);
			List<XmlNode> nodes = nodeMap.get(key);
			if (nodes == null) {
				nodes = new ArrayList<XmlNode>(1);
				nodeMap.put(key, nodes);			
			}
			nodes.add(node);
			handled = true;
		}
		return handled;
	}

	/**
	 * Event codes go through the same classification handler, so each is stored only if its own
	 * tag matches Classification, and it is keyed by its classificationScheme attribute.
	 */
	protected void handleEventCodes(XdsDocument xdsDocument) {
		List<ReqSoapClassification> eventCodes = xdsDocument.getEventCodeList();
		if (eventCodes != null && eventCodes.isEmpty() == false) {
			for (ReqSoapClassification current : eventCodes) {
				handleClassification(current);
			}
		}
	}

	/**
	 * Additional slots are stored only if their tag matches Slot, and they are keyed by their name
	 * attribute, like parsed children.
	 */
	protected void handleAdditionalSlots(XdsDocument xdsDocument) {
		List<ReqSoapSlot> additionalSlots = xdsDocument.getAdditionalSlots();
		if (additionalSlots != null && additionalSlots.isEmpty() == false) {
			for (ReqSoapSlot current : additionalSlots) {
				handleSlot(current);
			}
		}
	}
	
}
