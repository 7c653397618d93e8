package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.config.nodes.ICfgNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4chee.arc.conf.Duration;

/**
 * Reads and writes typed values of configuration nodes. Each read gives def when the node does
 * not hold the value, so reads can fall back from a rule to its AE and device.
 */
public class CfgNodeUtils {

	/** Turns the values of one map entry node into a map value. */
	public interface StringMappingEntryValueProvider<T> {
		T createEntryValue(Map<String, String> attributes);
	}

	/** An ISO-8601 duration such as PT60S. */
	public static Duration durationValue(ICfgNode node, String key, Duration def) {
		String val = node.get(key, null);
		return val == null ? def : Duration.valueOf(val);
	}

	/** The multi-valued key, or an empty array. */
	public static String[] stringArray(ICfgNode node, String key) {
		return stringArray(node, key, new String[0]);
	}

	public static String[] stringArray(ICfgNode node, String key, String[] def) {
		String n = node.get(key + ".#", null);
		if (n == null)
			return def;
		String[] vals = new String[Integer.parseInt(n)];
		for (int i = 0; i < vals.length; i++)
			vals[i] = node.get(key + '.' + (i + 1), null);
		return vals;
	}

	/** A single value split at commas, or the multi-valued key. */
	public static String[] stringArrayDelimited(ICfgNode node, String key, String[] def) {
		String val = node.get(key, null);
		return val != null ? val.trim().split("\\s*,\\s*") : stringArray(node, key, def);
	}

	/** The values of the child node key, or null. */
	public static Map<String, String> stringMap(ICfgNode node, String key) {
		return stringMap(node, key, null);
	}

	public static Map<String, String> stringMap(ICfgNode node, String key, Map<String, String> def) {
		ICfgNode child = node.getConfig(key);
		return child == null ? def : values(child);
	}

	/**
	 * The map at path (see ICfgNode.resolve): each child's "f" value to its "t" value; null for a
	 * null path.
	 */
	public static Map<String, String> resolveMap(ICfgNode node, String path) throws ConfigurationException {
		if (path == null)
			return null;
		ICfgNode mapNode = node.resolve(path);
		if (mapNode == null)
			throw new ConfigurationException("Reference to map not found for path: " + path);
		Map<String, String> map = new HashMap<String, String>();
		for (String name : mapNode.childrenNames()) {
			ICfgNode child = mapNode.getConfig(name);
			map.put(child.getString("f"), child.getString("t"));
		}
		return map;
	}

	/** The maps under the child node "multiMaps": map name, entry name, entry values. */
	public static Map<String, Map<String, Map<String, String>>> stringMultiMaps(ICfgNode node,
			Map<String, Map<String, Map<String, String>>> def) {
		ICfgNode mapsNode = node.getConfig("multiMaps");
		if (mapsNode == null)
			return def;
		Map<String, Map<String, Map<String, String>>> maps = new LinkedHashMap<String, Map<String, Map<String, String>>>();
		for (String name : mapsNode.childrenNames()) {
			ICfgNode mapNode = mapsNode.getConfig(name);
			Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
			for (String entry : mapNode.childrenNames())
				map.put(entry, values(mapNode.getConfig(entry)));
			maps.put(name, map);
		}
		return maps;
	}

	/** The children of the child node key, or def when there is no such node. */
	public static List<ICfgNode> nodesResolve(ICfgNode node, String key, List<ICfgNode> def) {
		ICfgNode child = node.getConfig(key);
		if (child == null)
			return def;
		List<ICfgNode> nodes = new ArrayList<ICfgNode>();
		for (String name : child.childrenNames())
			nodes.add(child.getConfig(name));
		return nodes;
	}

	/**
	 * For each of the names the node has a child of: entry name to the value the provider makes of
	 * the entry's values; def when the node has none of them.
	 */
	public static <T> Map<String, Map<String, T>> stringMappings(ICfgNode node, String[] names,
			StringMappingEntryValueProvider<T> provider, Map<String, Map<String, T>> def) {
		Map<String, Map<String, T>> mappings = new HashMap<String, Map<String, T>>();
		for (String name : names) {
			ICfgNode mapNode = node.getConfig(name);
			if (mapNode == null)
				continue;
			Map<String, T> mapping = new HashMap<String, T>();
			for (String entry : mapNode.childrenNames())
				mapping.put(entry, provider.createEntryValue(values(mapNode.getConfig(entry))));
			mappings.put(name, mapping);
		}
		return mappings.isEmpty() ? def : mappings;
	}

	private static Map<String, String> values(ICfgNode node) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Iterator<String> keys = node.getValueKeys(); keys.hasNext();) {
			String key = keys.next();
			values.put(key, node.get(key, null));
		}
		return values;
	}

	public static void storeNotNull(ICfgNode node, String key, Object val) {
		if (val != null)
			node.put(key, val.toString());
	}

	public static void storeNotEmpty(ICfgNode node, String key, String[] vals) {
		if (vals.length > 0)
			storeArray(node, key, vals);
	}

	public static void storeNotDef(ICfgNode node, String key, boolean val, boolean def) {
		if (val != def)
			node.putBoolean(key, val);
	}

	/** Writes b when it differs from a; a null b removes the key. */
	public static void storeDiff(ICfgNode node, String key, Object a, Object b) {
		if (Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString()))
			return;
		if (b == null)
			node.remove(key);
		else
			node.put(key, b.toString());
	}

	public static void storeDiff(ICfgNode node, String key, String[] a, String[] b) {
		if (!Arrays.equals(a, b))
			storeArray(node, key, b);
	}

	/** Replaces the values of a multi-valued key; an empty array removes them. */
	private static void storeArray(ICfgNode node, String key, String[] vals) {
		int n = node.getInt(key + ".#", 0);
		for (int i = 1; i <= n; i++)
			node.remove(key + '.' + i);
		node.remove(key);
		node.remove(key + ".#");
		if (vals.length == 0)
			return;
		node.put(key + ".#", String.valueOf(vals.length));
		for (int i = 0; i < vals.length; i++)
			node.put(key + '.' + (i + 1), vals[i]);
	}
}
