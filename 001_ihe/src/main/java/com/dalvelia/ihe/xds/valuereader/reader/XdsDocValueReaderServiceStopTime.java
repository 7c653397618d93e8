/*
 * Reads the serviceStopTime slot under the ServiceStopTime reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderServiceStopTime extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderServiceStopTime() {
		super(XdsDocValueReaderId.SlotServiceStopTime, "serviceStopTime");
	}
	
}
