/*
 * Reads the entry's version as a single value, taken from the one VersionInfo node the parser
 * stores.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapVersion;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderBase;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class XdsDocValueReaderVersionInfo extends XdsDocValueReaderBase {
	
	public XdsDocValueReaderVersionInfo() {
		super(XdsDocValueReaderId.VersionInfo, XdsDocValueReaderId.VersionInfo, null);
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] value = null;
		if (node instanceof ReqSoapVersion) {
			ReqSoapVersion nodeSpecific = (ReqSoapVersion) node;
			value = new String[] { nodeSpecific.getVersion() };
		}
		return value;
	}
	
	@Override
	protected List<XmlNode> getSpecificNodes(XdsDocValueParser parser, String nodeName) {
		List<XmlNode> nodes = null;
		XmlNode node = parser.getVersionInfo();
		if (node != null) {
			nodes = new ArrayList<XmlNode>(1);
			nodes.add(node);
		}
		return nodes;
	}

}
