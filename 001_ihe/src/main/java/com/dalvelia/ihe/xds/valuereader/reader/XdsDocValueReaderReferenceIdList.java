/*
 * Reads one slot, identified by a URN-style name, under the ReferenceIdList reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderReferenceIdList extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderReferenceIdList() {
		super(XdsDocValueReaderId.SlotReferenceIdList, "urn:ihe:iti:xds:2013:referenceIdList");
	}
	
}
