/*
 * Reads slot values by slot name and is the base for the fixed-name slot readers. The one-argument
 * constructor also uses the slot name as the id. Each slot node becomes one entry, whose values
 * are optionally narrowed by a filter and then joined into one string.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReaderComplex;
import com.dalvelia.ihe.xml.XmlNode;
import com.dalvelia.utils.arrays.Arr;

import java.util.List;
import java.util.Map;

public class XdsDocValueReaderSlot extends XdsDocValueReaderComplex {
	
	public XdsDocValueReaderSlot(String slotName) {
		this(slotName, slotName);
	}

	public XdsDocValueReaderSlot(String id, String slotName) {
		super(id, XdsDocValueReaderId.Slot, slotName);
	}
	
	@Override
	protected Map<String, List<XmlNode>> getSpecificNodesContainer(XdsDocValueParser parser) {
		return parser.getSlots();
	}

	@Override
	protected String[] createValueEntry(XmlNode node, String filterValue, String valueSelector) {
		String[] nodeValues = null;
		if (node instanceof ReqSoapSlot) {
			ReqSoapSlot currentSlot = (ReqSoapSlot) node;
			nodeValues = currentSlot.getValues();
			if (nodeValues != null && nodeValues.length > 0) {
				if (isValidFilterValue(filterValue)) {
					// Values are only narrowed when the base class accepts the filter value, using
					// Arr.filterIn with CONTAINS matching.
					nodeValues = Arr.filterIn(nodeValues, new String[] { filterValue }, Arr.MatchLogic.CONTAINS);
				}
				
				// several values are joined into a single delimited entry
				if (nodeValues != null && nodeValues.length > 1) {
					// A single remaining value is left as it is; if the joined text is blank, the
					// separate values are kept instead.
					String valueMultiValue = Arr.convertArrayToDelimitedString(nodeValues, "#,#");
					if (valueMultiValue != null && valueMultiValue.trim().isEmpty() == false) {
						nodeValues = new String[] { valueMultiValue };
					}
				}
			}
		}
		return nodeValues;
	}
	
}
