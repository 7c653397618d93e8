/*
 * Declares the contract for readers that pull string values out of XML nodes: directly, from a
 * node list, or from the nodes a parser yields. Results come back either as a list of per-node
 * arrays or joined into one string.
 */
package com.dalvelia.ihe.xds.valuereader.reader.base;

import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.List;

public interface XdsDocValueReader {


	// STATIC
	static final String NoValue = "-";

	static final String DelimiterMultiValue = "#,#";


	// DECLARE
	public enum Comparator{EQUALS,CONTAINS,STARTS_WITH,ENDS_WITH};



	// METHODS
	public String getId();
	public String getType();

	public List<String[]> readValues(XmlNode node, String filterValue, String valueSelector);
	public List<String[]> readValues(List<XmlNode> nodes, String filterValue, String valueSelector);
	public List<String[]> readValues(XdsDocValueParser parser, String filterValue, String valueSelector);

	public String readValuesAsSingleString(XmlNode node, String filterValue, String valueSelector);
	public String readValuesAsSingleString(List<XmlNode> nodes, String filterValue, String valueSelector);
	public String readValuesAsSingleString(XdsDocValueParser parser, String filterValue, String valueSelector);





}
