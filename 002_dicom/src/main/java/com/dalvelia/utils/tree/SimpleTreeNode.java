package com.dalvelia.utils.tree;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree node with a key and a value; its children are kept by their keys, in insertion order.
 */
public class SimpleTreeNode<K, V> {

	protected K key;
	protected V value;
	protected Map<K, SimpleTreeNode<K, V>> children = new LinkedHashMap<K, SimpleTreeNode<K, V>>();

	public SimpleTreeNode(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	/**
	 * @return the child with the given key, or {@code null}
	 */
	public SimpleTreeNode<K, V> getChild(K key) {
		return children.get(key);
	}

	public Map<K, SimpleTreeNode<K, V>> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public String toString() {
		return isLeaf() ? String.valueOf(key) : key + "" + children.values();
	}
}
