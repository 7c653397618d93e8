package com.dalvelia.ihe.xds.valuereader.reader;

/**
 * Reads the sourcePatientInfo slot under the SourcePatientInfo reader id.
 */
public class XdsDocValueReaderSourcePatientInfo extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderSourcePatientInfo() {
		super(XdsDocValueReaderId.SlotSourcePatientInfo, "sourcePatientInfo");
	}
	
}
