/*
 * Runs the reading pipeline shared by the readers. Nodes come from the parser via
 * getSpecificNodes, and filter keeps or drops each one. createValueEntry turns each kept node into
 * a string array, which a value selector, mapped to an index, may narrow to one element. The
 * single-string variants run the same pipeline and join the per-node results.
 */
package com.dalvelia.ihe.xds.valuereader.reader.base;

import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xml.XmlNode;
import com.dalvelia.utils.arrays.Arr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class XdsDocValueReaderBase implements XdsDocValueReader {


	// VARS
	protected String id;
	protected String type;
	protected String nodeName;



	// CONSTRUCTOR
	public XdsDocValueReaderBase(String id, String type, String nodeName) {

		this.id = id;
		this.type = type;
		this.nodeName = nodeName;
	}




	// GETTER
	@Override public String getId() {return this.id;}
	@Override public String getType() {return this.type;}




	// METHODS
	@Override
	public List<String[]> readValues(XmlNode node, String filterValue, String valueSelector) {

		// A null node becomes a one-element list holding null, so it still reaches filter and
		// createValueEntry.
		return this.readValues(Arrays.asList(node), filterValue, valueSelector);
	}

	@Override
	public List<String[]> readValues(List<XmlNode> nodes, String filterValue, String valueSelector) {

		// Stays null unless at least one entry is kept, so callers get null rather than an empty
		// list when nothing matches.
		List<String[]> value = null;

		if ((nodes != null) && (!nodes.isEmpty())) {

			for (XmlNode currentNode : nodes) {

				// Nodes are kept by default; filtering only runs for a usable filter value, so
				// null, blank or "-" keeps every node.
				boolean createEntry = true;

				// 1. filter the node
				if (isValidFilterValue(filterValue)) {

					createEntry = this.filter(currentNode, filterValue);
				}

				if (createEntry) {

					// 2. create the value-entry
					String[] entryValues = this.createValueEntry(currentNode, filterValue, valueSelector);

					// 3. filter the real value via value-selector
					if (isValidValueSelector(valueSelector)) {

						// Replaces the whole entry with a one-element array, e.g. entry
						// {"a","b","c"} with a selector mapped to index 1 becomes {"b"}.
						String selectedValue = this.getSelectedValue(entryValues, valueSelector);

						entryValues = new String[] {selectedValue};
					}

					// Null or zero-length entries from createValueEntry are skipped rather than
					// added.
					if ((entryValues != null) && (entryValues.length > 0)) {

						if (value == null) {

							value = new ArrayList<String[]>(1);
						}

						value.add(entryValues);
					}
				}
			}
		}

		return value;
	}

	@Override
	public List<String[]> readValues(XdsDocValueParser parser, String filterValue, String valueSelector) {

		List<String[]> value = null;

		if (parser != null) {

			// get nodes
			List<XmlNode> nodes = this.getSpecificNodes(parser, this.nodeName);

			// read values
			value = this.readValues(nodes, filterValue, valueSelector);
		}

		return value;
	}


	@Override
	public String readValuesAsSingleString(XmlNode node, String filterValue, String valueSelector){

		return this.readValuesAsSingleString(Arrays.asList(node), filterValue, valueSelector);
	}

	@Override
	public String readValuesAsSingleString(List<XmlNode> nodes, String filterValue, String valueSelector){

		String value = null;

		// read values
		List<String[]> values = this.readValues(nodes, filterValue, valueSelector);

		if ((values != null) && (!values.isEmpty())) {

			List<String> collectedValuesSelected = new ArrayList<String>(values.size());

			for (int i=0;i<values.size();i++) {

				String[] currentValue = values.get(i);

				if ((currentValue != null) && (currentValue.length > 0)) {

					String selectedValue = null;

					// Entries holding one value are taken as is; longer ones, possible when no
					// selector is given, are rendered by Arrays.toString, e.g. {"a","b"} becomes
					// "[a, b]".
					if (currentValue.length == 1) {

						selectedValue = currentValue[0];

					}else {

						// unexpected case = mulitple values!
						// however: build entry manually ..
						selectedValue = Arrays.toString(currentValue);
					}

					collectedValuesSelected.add(selectedValue);
				}
			}

			// The collected values are joined with DelimiterMultiValue; with no entries the method
			// returns null instead.
			value = Arr.convertArrayToDelimitedString(collectedValuesSelected.toArray(new String[collectedValuesSelected.size()]), DelimiterMultiValue);
		}

		return value;
	}


	@Override
	public String readValuesAsSingleString(XdsDocValueParser parser, String filterValue, String valueSelector){

		String value = null;

		if (parser != null) {

			// get nodes
			List<XmlNode> nodes = this.getSpecificNodes(parser, this.nodeName);

			// read values
			value = this.readValuesAsSingleString(nodes, filterValue, valueSelector);
		}

		return value;
	}



	protected abstract List<XmlNode> getSpecificNodes(XdsDocValueParser parser, String nodeName);

	protected abstract String[] createValueEntry(XmlNode node, String filterValue, String valueSelector);



	/**
	 * The default keeps every node; subclasses override it to test the node against filterValue,
	 * for example via match.
	 */
	protected boolean filter(XmlNode node, String filterValue) {

		// DEFAULT VALUE (no filter provided)
		return true;
	}


	/**
	 * The default of -1 makes getSelectedValue reject every usable selector unless a subclass maps
	 * it to an index.
	 */
	protected int getValueIndexForValueSelector(String valueSelector) {

		// DEFAULT VALUE (no valueSelector provided)
		return -1;
	}

	protected String getPossibleValueNames() {
		return "NONE";
	}



	protected int getValueIndex(String valueSelector){

		// Any exception from the subclass mapping is rethrown as IllegalArgumentException naming
		// the selector and the valid names, with the original as cause.
		try {

			return this.getValueIndexForValueSelector(valueSelector);

		}catch(Exception ex) {

			throw new IllegalArgumentException("Invalid XdsDocValueReader-ValueSelector '"+valueSelector+"' ! Valid values: " + this.getPossibleValueNames(), ex);

		}
	}

	protected String getSelectedValue(String[] values, String valueSelector) {

		String selectedValue = null;

		if ((values != null) && (values.length > 0)) {

			int valueIndex = this.getValueIndex(valueSelector);

			// A negative index signals an unknown selector; an index past the end of values is not
			// checked here and fails on the array access.
			if (valueIndex < 0) {

				throw new IllegalArgumentException("Invalid XdsDocValueReader-ValueSelector '"+valueSelector+"' ! Valid values: " + this.getPossibleValueNames());
			}

			selectedValue = values[valueIndex];
		}

		return selectedValue;
	}

	protected boolean match(String text, String searched, Comparator comparator) {

		boolean match = false;

		if ((text != null) && (searched != null)) {

			switch(comparator) {

			case EQUALS:
				match = (text.equals(searched));
				break;

			case CONTAINS:
				match = (text.contains(searched));
				break;

			case STARTS_WITH:
				match = (text.startsWith(searched));
				break;

			case ENDS_WITH:
				match = (text.endsWith(searched));
				break;


			default:
				// no match!
				break;
			}
		}

		return match;
	}


	public static boolean isValidValue(String value){

		boolean isValid = false;

		// Blank strings and the NoValue marker are invalid; the marker check runs on the untrimmed
		// string, so " - " counts as valid.
		if ((value != null) && (! value.trim().isEmpty())) {

			if (! value.equals(NoValue)) {

				isValid = true;
			}
		}

		return isValid;
	}


	public static boolean isValidFilterValue(String filterValue){

		return isValidValue(filterValue);
	}


	public static boolean isValidValueSelector(String valueSelector){

		return isValidValue(valueSelector);
	}





}
