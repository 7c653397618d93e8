/*
 * Stores a node's string values and child nodes in insertion-ordered maps, and each child keeps a
 * parent link so resolve can walk upward and removeNode can detach it. Every typed getter goes
 * through get, which also lets a single plain key be read as a one-element list. node creates
 * missing children while getConfig only looks them up, so reading through getConfig never changes
 * the tree.
 */
package com.dalvelia.config.nodes;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory ICfgNode: values and children keep the order they were added in.
 */
public class CfgNode implements ICfgNode {

	protected final String key;
	protected CfgNode parent;
	/**
	 * Set only by the two-argument constructor; children made by node leave it null.
	 */
	protected File file;
	protected final Map<String, String> values = new LinkedHashMap<String, String>();
	protected final Map<String, CfgNode> children = new LinkedHashMap<String, CfgNode>();

	public CfgNode(String key) {
		this.key = key;
	}

	/** A root node that remembers the file it was read from. */
	public CfgNode(String key, File file) {
		this(key);
		this.file = file;
	}

	@Override
	public String get(String key, String def) {
		// A key stored explicitly always wins over the list fallback below.
		String val = values.get(key);
		if (val != null)
			return val;
		// a plain key answers as a list of one: "key.#" = 1 and "key.1" = its value
		if (key.endsWith(".#") && values.containsKey(key.substring(0, key.length() - 2)))
			return "1";
		if (key.endsWith(".1") && values.containsKey(key.substring(0, key.length() - 2)))
			return values.get(key.substring(0, key.length() - 2));
		return def;
	}

	@Override
	public String getString(String key) {
		return get(key, null);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		String val = get(key, null);
		// Boolean.parseBoolean gives false for anything but "true" in any letter case, so a
		// misspelt value reads as false, not as def.
		return val == null ? def : Boolean.parseBoolean(val.trim());
	}

	@Override
	public int getInt(String key, int def) {
		String val = get(key, null);
		// A non-numeric value throws NumberFormatException instead of falling back to def.
		return val == null ? def : Integer.parseInt(val.trim());
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public Iterator<String> getValueKeys() {
		return values.keySet().iterator();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ICfgNode node(String name) {
		CfgNode child = children.get(name);
		if (child == null) {
			child = new CfgNode(name);
			// The parent link is what lets resolve follow ".." and removeNode detach this child.
			child.parent = this;
			children.put(name, child);
		}
		return child;
	}

	@Override
	public ICfgNode getConfig(String name) {
		return children.get(name);
	}

	@Override
	public String[] childrenNames() {
		return children.keySet().toArray(new String[children.size()]);
	}

	@Override
	public List<ICfgNode> getConfigsByClass(String cls) {
		List<ICfgNode> nodes = new ArrayList<ICfgNode>();
		CfgNode group = children.get(cls);
		// Only the direct children of the group node are returned, in the order they were added.
		if (group != null)
			nodes.addAll(group.children.values());
		return nodes;
	}

	@Override
	public ICfgNode resolve(String path) {
		CfgNode node = this;
		// An absolute path first climbs to the top node through the parent links.
		if (path.startsWith("/"))
			while (node.parent != null)
				node = node.parent;
		for (String name : path.split("/")) {
			// Empty names come from leading, trailing or doubled slashes and are skipped, so
			// "a//b/" names the same node as "a/b".
			if (name.isEmpty() || name.equals("."))
				continue;
			// ".." at the top node gives a null parent, so resolve("../x") on a root returns null.
			node = name.equals("..") ? node.parent : node.children.get(name);
			if (node == null)
				return null;
		}
		return node;
	}

	@Override
	public void removeNode() {
		// A node without a parent cannot be removed; the call does nothing.
		if (parent != null)
			parent.children.remove(key);
	}

	@Override
	public File getFile() {
		return file;
	}
}
