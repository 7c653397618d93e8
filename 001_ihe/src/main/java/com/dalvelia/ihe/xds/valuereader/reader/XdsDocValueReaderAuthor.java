/*
 * Reads author classifications stored under one fixed classification scheme and turns each
 * ReqSoapAuthor node into a three-value entry of person, institution and role. Single values are
 * chosen by ValueIndex name.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderComplex;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class XdsDocValueReaderAuthor extends XdsDocValueReaderComplex {
	
	public enum ValueIndex {
		AuthorPerson,
		AuthorInstitution,
		AuthorRole
	}
	
	public XdsDocValueReaderAuthor() {
		// Passes the reader id, the node kind and the fixed scheme string.
		super(XdsDocValueReaderId.Author, "Classification", "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");
	}
	
	@Override
	protected Map<String, List<XmlNode>> getSpecificNodesContainer(XdsDocValueParser parser) {
		return parser.getClassifications();
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] nodeValues = null;
		if (node instanceof ReqSoapAuthor) {
			ReqSoapAuthor nodeSpecific = (ReqSoapAuthor) node;
			nodeValues = new String[ValueIndex.values().length];
			nodeValues[ValueIndex.AuthorPerson.ordinal()] = nodeSpecific.getPerson();
			nodeValues[ValueIndex.AuthorInstitution.ordinal()] = nodeSpecific.getInstitution();
			nodeValues[ValueIndex.AuthorRole.ordinal()] = nodeSpecific.getRole();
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
