/*
 * Reads the creationTime slot under the CreationTime reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderCreationTime extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderCreationTime() {
		super(XdsDocValueReaderId.SlotCreationTime, "creationTime");
	}
	
}
