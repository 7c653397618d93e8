package com.dalvelia.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of values by int keys.
 */
public class IntHashtable<V> {

	protected final Map<Integer, V> map = new HashMap<Integer, V>();

	public V put(int key, V value) {
		return map.put(key, value);
	}

	/**
	 * @return {@code null} for an unknown key
	 */
	public V get(int key) {
		return map.get(key);
	}
}
