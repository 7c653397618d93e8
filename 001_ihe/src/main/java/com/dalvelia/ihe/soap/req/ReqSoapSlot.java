/*
 * Builds and edits a registry rim:Slot element made of a name attribute and one rim:ValueList
 * whose rim:Value children hold the slot's strings. The constructor creates that list once and
 * keeps it in valueList. Every add, set, query, replace and remove method works on that node's
 * children in document order. Lookups come in two kinds: exact string matches and caller-supplied
 * predicates. Most mutators return this so calls can be chained.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

import java.util.Arrays;
import java.util.function.Predicate;

public class ReqSoapSlot extends XmlNode {

	/**
	 * Set once in the constructor, and no value method searches for the ValueList again, so every
	 * value operation depends on this reference.
	 */
	private XmlNode valueList;
	
	public ReqSoapSlot(String name) {
		super("rim:Slot");
		set("name", name);
		valueList = add("rim:ValueList");
	}
	
	/**
	 * With no values this leaves an empty ValueList, the same as the one-argument constructor.
	 */
	public ReqSoapSlot(String name, String... values) {
		this(name);
		for (int i=0; i<values.length; i++) {
			addValue(values[i]);
		}
	}

	public String getName() {
		return get("name");
	}
	
	public ReqSoapSlot addValue(String value) {
		valueList.add("rim:Value").txt(value);
		return this;
	}

	public ReqSoapSlot addValues(String... values) {
		for (int i=0; i<values.length; i++) {
			addValue(values[i]);
		}
		return this;
	}

	/**
	 * Clearing first leaves exactly one value, however many were there before.
	 */
	public ReqSoapSlot setValue(String value) {
		valueList.clear();
		addValue(value);
		return this;
	}
	
	public ReqSoapSlot setValues(String... values) {
		valueList.clear();
		addValues(values);
		return this;
	}

	/**
	 * This is an exact, case-sensitive match, and value must be non-null because equals is called
	 * on it.
	 */
	public boolean hasValue(String value) {
		for (int i=0; i<valueList.getChildCount(); i++) {
			if (value.equals(valueList.getChild(i).getTxt())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by substring, and a null or blank argument is skipped and counts as matched. If both
	 * arguments are blank, the result is false. For example, with a stored value "abc^^^&1.2&ISO",
	 * urn "1.2" and value null, hasUrn is true and hasValue stays true, so this returns true.
	 */
	public boolean hasValueWithUrn(String value, String urn) {
		if ((value == null || value.trim().isEmpty()) && (urn == null || urn.trim().isEmpty())) {
			return false;
		}
		for (int i=0; i<valueList.getChildCount(); i++) {
			boolean hasUrn = true;
			boolean hasValue = true;
			if (urn != null && !urn.trim().isEmpty()) {
				hasUrn = valueList.getChild(i).getTxt().contains(urn);
			}
			if (value != null && !value.trim().isEmpty()) {
				hasValue = valueList.getChild(i).getTxt().contains(value);
			}
			if (hasUrn && hasValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each duplicate counts, so two identical values give 2.
	 */
	public int countValues(String value) {
		int cnt =0;
		for (int i=0; i<valueList.getChildCount(); i++) {
			if (value.equals(valueList.getChild(i).getTxt())) {
				cnt++;
			}
		}
		return cnt;
	}

	public String getFirstValue() {
		if (valueList.getChildCount() == 0) {
			return null;
		} else {
			return valueList.getChild(0).getTxt();
		}
	}
	
	/**
	 * An empty list returns null rather than an empty array, so toString then prints "name: null".
	 */
	public String[] getValues() {
		if (valueList.getChildCount() == 0) {
			return null;
		} else {
			int c = valueList.getChildCount();
			String[] values = new String[c];
			for (int i=0; i<c; i++) {
				values[i] = valueList.getChild(i).getTxt();
			}
			return values;
		}
	}

	public ReqSoapSlot clearValues() {
		valueList.clear();
		return this;
	}
	
	public ReqSoapSlot clearAccessionNumbers() {
		return clearValuesEndingWith("urn:ihe:iti:xds:2013:accession");
	}

	public ReqSoapSlot clearValuesEndingWith(final String s) {
		return clearValues(v -> v.endsWith(s));
	}

	/**
	 * Walking from the last index down means a removal can only shift children that were already
	 * tested. Walking forward and removing b from [a, b, c] would move c into the checked position
	 * and skip it.
	 */
	public ReqSoapSlot clearValues(Predicate<String> predicate) {
		for (int i=valueList.getChildCount()-1; i>= 0; i--) {
			XmlNode child = valueList.getChild(i);
			String txt = child.getTxt();
			if (predicate.test(txt)) {
				valueList.remove(child);
			}
		}
		return this;
	}

	/**
	 * Only the first matching value changes, and later matches keep their text.
	 */
	public boolean replaceValue(String newValue, Predicate<String> predicate) {
		boolean replaced = false;
		for (int i=0; i<valueList.getChildCount(); i++) {
			XmlNode child = valueList.getChild(i);
			String txt = child.getTxt();
			if (predicate.test(txt)) {
				child.txt(newValue);
				replaced = true;
				break;
			}
		}
		return replaced;
	}

	/**
	 * When no value matches, the new value is appended at the end instead.
	 */
	public ReqSoapSlot addOrReplaceValue(String newValue, Predicate<String> predicate) {
		boolean replaced = replaceValue(newValue, predicate);
		if (!replaced) {
			addValue(newValue);
		}
		return this;
	}

	public String getValue(Predicate<String> predicate) {
		for (int i=0; i<valueList.getChildCount(); i++) {
			XmlNode child = valueList.getChild(i);
			String txt = child.getTxt();
			if (predicate.test(txt)) {
				return txt;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when no value matches.
	 */
	public int getValueIndex(Predicate<String> predicate) {
		for (int i=0; i<valueList.getChildCount(); i++) {
			XmlNode child = valueList.getChild(i);
			String txt = child.getTxt();
			if (predicate.test(txt)) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasValue(Predicate<String> predicate) {
		boolean found = false;
		for (int i=0; i<valueList.getChildCount(); i++) {
			XmlNode child = valueList.getChild(i);
			String txt = child.getTxt();
			if (predicate.test(txt)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public String toString() {
		return getName() + ": " + Arrays.toString(getValues());
	}

}
