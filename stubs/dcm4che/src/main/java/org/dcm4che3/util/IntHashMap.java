// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.util;

import java.util.HashMap;

/** A map with int keys. */
public class IntHashMap<V> {

	private final HashMap<Integer, V> map = new HashMap<>();

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}
}
