/*
 * Adds a node lookup for readers whose parser groups nodes in a map: getSpecificNodes takes the
 * map from getSpecificNodesContainer and returns the list stored under the reader's node name.
 */
package com.dalvelia.ihe.xds.valuereader.reader.base;

import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.List;
import java.util.Map;

public abstract class XdsDocValueReaderComplex extends XdsDocValueReaderBase {

	// CONSTRUCTOR
	public XdsDocValueReaderComplex(String id, String type, String nodeName) {
		super(id, type, nodeName);

	}


	// METHODS
	protected List<XmlNode> getSpecificNodes(XdsDocValueParser parser, String nodeName){

		List<XmlNode> nodes = null;

		Map<String,List<XmlNode>> nodeContainer = this.getSpecificNodesContainer(parser);

		// Returns null when the map is null, empty or has no entry for nodeName.
		if ((nodeContainer != null) && (! nodeContainer.isEmpty())) {

			nodes = nodeContainer.get(nodeName);
		}

		return nodes;
	}

	protected abstract Map<String,List<XmlNode>> getSpecificNodesContainer(XdsDocValueParser parser);

}
