/*
 * Reads the serviceStartTime slot under the ServiceStartTime reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderServiceStartTime extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderServiceStartTime() {
		super(XdsDocValueReaderId.SlotServiceStartTime, "serviceStartTime");
	}
	
}
