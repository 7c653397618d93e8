package com.dalvelia.ihe.a2r2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Audit values grouped by resource: resource -> (item key -> item value), both in insertion order.
 * Adding a key again replaces its value.
 */
public class A2R2ValuesMap {

	protected static final String DelimiterMultiValue = ",";

	protected final Map<String, Map<String, String>> values = new LinkedHashMap<String, Map<String, String>>();

	public A2R2ValuesMap() {
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	/** The live map. */
	public Map<String, Map<String, String>> getValues() {
		return values;
	}

	/** A copy without the items whose value is null or blank; resources are all kept. */
	public Map<String, Map<String, String>> getValuesFiltered() {
		Map<String, Map<String, String>> filtered = new LinkedHashMap<String, Map<String, String>>();
		for (Entry<String, Map<String, String>> resource : values.entrySet()) {
			Map<String, String> items = new LinkedHashMap<String, String>();
			for (Entry<String, String> item : resource.getValue().entrySet()) {
				if (item.getValue() != null && !item.getValue().trim().isEmpty()) {
					items.put(item.getKey(), item.getValue());
				}
			}
			filtered.put(resource.getKey(), items);
		}
		return filtered;
	}

	public void addResourceItem(String resource, String key, String value) {
		values.computeIfAbsent(resource, r -> new LinkedHashMap<String, String>()).put(key, value);
	}

	/** Several values of one item are sent as one value, joined by commas. */
	public void addResourceItems(String resource, String key, List<String> itemValues) {
		addResourceItem(resource, key, String.join(DelimiterMultiValue, itemValues));
	}
}
