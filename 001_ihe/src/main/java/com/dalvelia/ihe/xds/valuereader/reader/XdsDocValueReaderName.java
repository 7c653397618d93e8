/*
 * Reads the entry's name as a single value, taken from the one name node the parser stores.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapName;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderBase;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class XdsDocValueReaderName extends XdsDocValueReaderBase {
	
	public XdsDocValueReaderName() {
		super(XdsDocValueReaderId.Name, XdsDocValueReaderId.Name, null);
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] value = null;
		if (node instanceof ReqSoapName) {
			ReqSoapName nodeSpecific = (ReqSoapName) node;
			value = new String[] { nodeSpecific.getValue() };
		}
		return value;
	}
	
	@Override
	protected List<XmlNode> getSpecificNodes(XdsDocValueParser parser, String nodeName) {
		List<XmlNode> nodes = null;
		XmlNode node = parser.getName();
		if (node != null) {
			nodes = new ArrayList<XmlNode>(1);
			nodes.add(node);
		}
		return nodes;
	}

}
