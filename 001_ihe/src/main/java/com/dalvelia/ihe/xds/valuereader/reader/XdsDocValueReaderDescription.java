/*
 * Reads the entry's description as a single value. The node comes from the parser's one stored
 * description and not from a keyed map.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapDescription;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderBase;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class XdsDocValueReaderDescription extends XdsDocValueReaderBase {
	
	public XdsDocValueReaderDescription() {
		super(XdsDocValueReaderId.Description, XdsDocValueReaderId.Description, null);
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] value = null;
		if (node instanceof ReqSoapDescription) {
			ReqSoapDescription nodeSpecific = (ReqSoapDescription) node;
			value = new String[] { nodeSpecific.getValue() };
		}
		return value;
	}
	
	@Override
	protected List<XmlNode> getSpecificNodes(XdsDocValueParser parser, String nodeName) {
		List<XmlNode> nodes = null;
		XmlNode node = parser.getDescription();
		if (node != null) {
			nodes = new ArrayList<XmlNode>(1);
			nodes.add(node);
		}
		return nodes;
	}

}
