package com.dalvelia.ihe.xds.valuereader.reader;

/**
 * Reads the sourcePatientId slot under the SourcePatientId reader id.
 */
public class XdsDocValueReaderSourcePatientId extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderSourcePatientId() {
		super(XdsDocValueReaderId.SlotSourcePatientId, "sourcePatientId");
	}
	
}
