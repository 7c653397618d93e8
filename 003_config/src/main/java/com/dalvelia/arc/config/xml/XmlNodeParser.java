package com.dalvelia.arc.config.xml;

import com.dalvelia.config.nodes.CfgNode;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a configuration tree from XML. The root element is the root node. Inside a node,
 * &lt;node name="x"&gt; is the child node x, and any other element is a value: its name is the
 * key and its text the value (&lt;key name="k"&gt;v&lt;/key&gt; for a key that is no XML name).
 * A key given more than once is multi-valued ("key.#", "key.1" .. "key.n").
 */
public class XmlNodeParser {

	public static ICfgNode readFile(File file) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			CfgNode node = new CfgNode(root.getTagName(), file);
			read(root, node);
			return node;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid configuration file " + file + ": " + e.getMessage(), e);
		}
	}

	private static void read(Element elem, ICfgNode node) {
		Map<String, List<String>> keys = new LinkedHashMap<String, List<String>>();
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			if (child.getTagName().equals("node"))
				read(child, node.node(child.getAttribute("name")));
			else
				keys.computeIfAbsent(child.getTagName().equals("key") ? child.getAttribute("name") : child.getTagName(),
						k -> new ArrayList<String>()).add(child.getTextContent().trim());
		}
		for (Map.Entry<String, List<String>> e : keys.entrySet()) {
			List<String> vals = e.getValue();
			if (vals.size() == 1) {
				node.put(e.getKey(), vals.get(0));
				continue;
			}
			node.put(e.getKey() + ".#", String.valueOf(vals.size()));
			for (int i = 0; i < vals.size(); i++)
				node.put(e.getKey() + "." + (i + 1), vals.get(i));
		}
	}
}
