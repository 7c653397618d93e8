// Stand-in for the IHE peers (XDS registry and repository, PIX, PDQ, A2R2 audit receiver, FHIR code server), written from this project's clients.
package com.dalvelia.stubs.ihe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML, SOAP and MIME helpers. Documents are parsed without namespace awareness and elements are
 * matched on the name after the prefix, so stored elements keep the prefixes the client sent.
 */
final class Xml {

	static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";

	private Xml() {
	}

	static Document newDocument() throws Exception {
		return builder().newDocument();
	}

	static Element parse(byte[] xml) throws Exception {
		return builder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	/**
	 * The prefix is cut off without looking at namespaces, so an element with the same local name
	 * from any namespace matches, unlike a namespace-aware SOAP or XML processor.
	 */
	static String local(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** Child elements with the given local name (all child elements for null). */
	static List<Element> children(Element parent, String name) {
		List<Element> ret = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(local(n)))) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	static Element child(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Descendants (depth first, the element itself included) with the given local name. */
	static List<Element> find(Element e, String name, List<Element> into) {
		if (name.equals(local(e))) {
			into.add(e);
		}
		for (Element c : children(e, null)) {
			find(c, name, into);
		}
		return into;
	}

	static Element findFirst(Element e, String name) {
		List<Element> l = find(e, name, new ArrayList<>());
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	static String attr(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	static String toXml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** SOAP 1.2 envelope with an addressing header. */
	static String envelope(String action, String body) {
		return "<env:Envelope xmlns:env=\"" + SOAP_NS + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<env:Header><wsa:Action>" + esc(action) + "</wsa:Action></env:Header>"
				+ "<env:Body>" + body + "</env:Body></env:Envelope>";
	}

	static String fault(String reason) {
		return "<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code>"
				+ "<env:Reason><env:Text xml:lang=\"en\">" + esc(reason) + "</env:Text></env:Reason></env:Fault>";
	}

	/** Parameter of a header value such as Content-Type, quoted or not; null if absent. */
	static String param(String headerValue, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(headerValue == null ? "" : headerValue);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
	}

	/** Parts of a multipart body by Content-ID (without the angle brackets), the root part first. */
	static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0 && pos + delim.length + 1 < body.length) {
			int start = pos + delim.length;
			if (body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end > start && body[end - 1] == '\n') {
				end -= (end - 1 > start && body[end - 2] == '\r') ? 2 : 1;
			}
			String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
			int split = part.indexOf("\r\n\r\n") >= 0 ? part.indexOf("\r\n\r\n") + 4 : part.indexOf("\n\n") + 2;
			String id = "part" + parts.size();
			// Only Content-ID is read from the part headers and Content-Transfer-Encoding is
			// ignored, so a base64 or quoted-printable part is kept still encoded, whereas a MIME
			// parser decodes it; a part with no Content-ID gets a made-up key such as part1 for
			// the second part.
			for (String line : part.substring(0, split).split("\r?\n")) {
				if (line.toLowerCase().startsWith("content-id:")) {
					id = line.substring(11).trim().replaceAll("^<|>$", "");
				}
			}
			byte[] content = new byte[end - start - split];
			System.arraycopy(body, start + split, content, 0, content.length);
			parts.put(id, content);
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A multipart/related (XOP) reply: the SOAP part, then one part per {Content-ID, mime type} with its bytes. */
	static IheStubServer.Reply multipart(String soap, List<String[]> ids, List<byte[]> contents) {
		String boundary = "MIMEBoundary_" + UUID.randomUUID();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
				+ "Content-Transfer-Encoding: binary\r\nContent-ID: <root.message@stub>\r\n\r\n" + soap + "\r\n").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < ids.size(); i++) {
			out.writeBytes(("--" + boundary + "\r\nContent-Type: " + ids.get(i)[1] + "\r\nContent-Transfer-Encoding: binary\r\n"
					+ "Content-ID: <" + ids.get(i)[0] + ">\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.writeBytes(contents.get(i));
			out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new IheStubServer.Reply(200, "multipart/related; boundary=\"" + boundary + "\"; type=\"application/xop+xml\"; "
				+ "start=\"<root.message@stub>\"; start-info=\"application/soap+xml\"", out.toByteArray());
	}
}
