package com.dalvelia.config.nodes;

import com.dalvelia.config.IConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a configuration tree: string values by key and named child nodes, in the order they
 * were added. A multi-valued key is stored as "key.#" = n and "key.1" .. "key.n"; a plain "key"
 * counts as a list of one. The class of a node is the name of the node it is grouped in, so the
 * nodes of class "dcmForwardRule" are the children of the child node "dcmForwardRule".
 */
public interface ICfgNode extends IConfig {

	String get(String key, String def);

	boolean getBoolean(String key, boolean def);

	int getInt(String key, int def);

	void put(String key, String value);

	void putBoolean(String key, boolean value);

	void remove(String key);

	Iterator<String> getValueKeys();

	String getKey();

	/** The child of that name, created when absent. */
	ICfgNode node(String name);

	/** The child of that name, or null. */
	ICfgNode getConfig(String name);

	String[] childrenNames();

	/** The nodes of that class: the children of the child node of that name, or an empty list. */
	List<ICfgNode> getConfigsByClass(String cls);

	/**
	 * The node a path names: "/" separates names, ".." is the parent, a leading "/" starts at the
	 * root; null when a node on the way is missing.
	 */
	ICfgNode resolve(String path);

	void removeNode();

	/** The file the tree was read from, or null. */
	File getFile();
}
