/*
 * Parses a SOAP response into a DOM tree and exposes its Envelope, Header and Body as RspSoapNode
 * wrappers. One of the public init overloads must run before anything else. The stream overload
 * buffers the whole input into rawData and parses that copy, then the private init checks the root
 * and looks up Header and Body. Subclasses can skip either lookup by overriding requiresHeader or
 * requiresBody. parseSoapFault then reads a Fault child from the body.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.soap.rsp.error.SoapFault;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RspSoap {

	private byte[] rawData;
	private Element root;
	
	protected RspSoapNode envelope;
	protected RspSoapNode header;
	protected RspSoapNode body;
	
	public final void init(File file) throws RspSoapException, IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			init(in);
		} catch (FileNotFoundException e) {
			throw new RspSoapException("File not found " + file, e);
		} finally {
			// Catching every Exception also covers in still being null when FileInputStream
			// failed, so the close step never replaces the RspSoapException.
			try {
				in.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	public final void init(InputStream in) throws RspSoapException, IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because init checks getLocalName, which a parser
			// without it leaves null.
			f.setNamespaceAware(true);
			f.setIgnoringComments(true);
			// SOAP messages carry no DTD; reject it to keep external entities out
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			DocumentBuilder b = f.newDocumentBuilder();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileUtils.copy(in, bout);
			// The bytes are kept so getRawData can return exactly what was read, and the DOM is
			// parsed from this copy.
			rawData = bout.toByteArray();
			in = new ByteArrayInputStream(rawData);
			Document doc = b.parse(in);
			root = doc.getDocumentElement();
			init();
		} catch (ParserConfigurationException e) {
			throw new RspSoapException("ParsingConfigurationException", e);
		} catch (SAXException e) {
			throw new RspSoapException("SAXException", e);
		}
	}
	
	private final void init() throws RspSoapException {

		// Only the local name is compared, so any prefix on Envelope is accepted.
		if (!"Envelope".equals(root.getLocalName())) throw new RspSoapException("Envelope expected");
		envelope = new RspSoapNode(root);

		if (requiresHeader()) {
			header = envelope.getNode("Header");
		}
		
		if (requiresBody()) {
			body = envelope.getNode("Body");
		}

	}
	
	public byte[] getRawData() {
		return rawData;
	}
	
	public Element getRoot() {
		return root;
	}
	
	protected boolean requiresHeader() {
		return true;
	}

	protected boolean requiresBody() {
		return true;
	}

	/**
	 * Returns null when the body has no Fault child. It reads body, which is set only when
	 * requiresBody returned true during init.
	 */
	public SoapFault parseSoapFault() throws RspSoapException {
		SoapFault soapFault = null;
	
		RspSoapNode nodeSoapFault = body.optNode("Fault");
		
		if (nodeSoapFault != null) {
			soapFault = new SoapFault(body.getElement("Fault"));
		}
	
		return soapFault;
	}

}
