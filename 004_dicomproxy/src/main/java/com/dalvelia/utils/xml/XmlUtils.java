/*
 * Reformats an XML byte array so it is easier to read: the bytes are parsed namespace-aware into a
 * DOM and written back through an identity transformer with indenting on. Bytes that are not
 * well-formed XML throw from parse.
 */
package com.dalvelia.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtils {

	/**
	 * Parses the XML document and writes it again, indented.
	 */
	public static String prettyPrintXml(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		// OutputKeys.INDENT only switches indenting on; this Apache Xalan output property sets its
		// width to two spaces.
		tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter out = new StringWriter();
		tf.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
