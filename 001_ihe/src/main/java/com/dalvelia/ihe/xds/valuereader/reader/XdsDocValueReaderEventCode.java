/*
 * Classification reader fixed to one scheme, registered under the EventCode reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderEventCode extends XdsDocValueReaderClassification {
	
	public XdsDocValueReaderEventCode() {
		super(XdsDocValueReaderId.ClassificationEventCode, "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4");
	}

}
