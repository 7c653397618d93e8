/*
 * Reads external identifiers under an identification scheme the caller supplies and turns each
 * node into a value and a name. The one-argument constructor also uses the scheme as the reader
 * id. Single values are chosen by ValueIndex name.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapExternalIdentifier;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderComplex;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class XdsDocValueReaderExternalIdentifier extends XdsDocValueReaderComplex {
	
	public enum ValueIndex {
		Value,
		Name
	}
	
	public XdsDocValueReaderExternalIdentifier(String identificationScheme) {
		this(identificationScheme, identificationScheme);
	}

	public XdsDocValueReaderExternalIdentifier(String id, String identificationScheme) {
		// Passes the reader id, the ExternalIdentifier node kind and the scheme string.
		super(id, XdsDocValueReaderId.ExternalIdentifier, identificationScheme);
	}
	
	@Override
	protected Map<String, List<XmlNode>> getSpecificNodesContainer(XdsDocValueParser parser) {
		return parser.getExternalIdentifiers();
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] nodeValues = null;
		if (node instanceof ReqSoapExternalIdentifier) {
			ReqSoapExternalIdentifier nodeSpecific = (ReqSoapExternalIdentifier) node;
			nodeValues = new String[ValueIndex.values().length];
			nodeValues[ValueIndex.Value.ordinal()] = nodeSpecific.getValue();
			nodeValues[ValueIndex.Name.ordinal()] = nodeSpecific.getName();
		}
		return nodeValues;
	}
	
	@Override
	protected int getValueIndexForValueSelector(String valueSelector) {
		return ValueIndex.valueOf(valueSelector).ordinal();
	}
	
	@Override
	protected String getPossibleValueNames() {
		return Arrays.toString(ValueIndex.values());
	}

}
