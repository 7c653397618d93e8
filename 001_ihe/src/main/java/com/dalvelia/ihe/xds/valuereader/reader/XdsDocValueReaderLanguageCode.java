/*
 * Reads the languageCode slot under the LanguageCode reader id.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderLanguageCode extends XdsDocValueReaderSlot {
	
	public XdsDocValueReaderLanguageCode() {
		super(XdsDocValueReaderId.SlotLanguageCode, "languageCode");
	}
	
}
