/*
 * Reads classifications under a scheme the caller supplies and produces the code value, code name
 * and coding scheme of each node. The one-argument constructor also uses the scheme as the reader
 * id. A filter keeps only nodes whose coding scheme equals the filter value, ignoring case.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderComplex;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class XdsDocValueReaderClassification extends XdsDocValueReaderComplex {
	
	public enum ValueIndex {
		CodeValue,
		CodeName,
		CodingScheme
	}
	
	public XdsDocValueReaderClassification(String classificationScheme) {
		this(classificationScheme, classificationScheme);
	}

	public XdsDocValueReaderClassification(String id, String classificationScheme) {
		super(id, XdsDocValueReaderId.Classification, classificationScheme);
	}
	
	@Override
	protected Map<String, List<XmlNode>> getSpecificNodesContainer(XdsDocValueParser parser) {
		return parser.getClassifications();
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] nodeValues = null;
		if (node instanceof ReqSoapClassification) {
			ReqSoapClassification nodeSpecific = (ReqSoapClassification) node;
			nodeValues = new String[ValueIndex.values().length];
			nodeValues[ValueIndex.CodeValue.ordinal()] = nodeSpecific.getCodeValue();
			nodeValues[ValueIndex.CodeName.ordinal()] = nodeSpecific.getCodeName();
			nodeValues[ValueIndex.CodingScheme.ordinal()] = nodeSpecific.getCodingScheme();
		}
		return nodeValues;
	}
	
	@Override
	protected boolean filter(XmlNode node, String filterValue) {
		boolean allow = false;
		if (node instanceof ReqSoapClassification) {
			ReqSoapClassification nodeSpecific = (ReqSoapClassification) node;
			allow = filterValue.equalsIgnoreCase(nodeSpecific.getCodingScheme());
		}
		return allow;
	}
	
	@Override
	protected int getValueIndexForValueSelector(String valueSelector) {
		return ValueIndex.valueOf(valueSelector).ordinal();
	}
	
	@Override
	protected String getPossibleValueNames() {
		// Produces "[CodeValue, CodeName, CodingScheme]".
		return Arrays.toString(ValueIndex.values());
	}

}
