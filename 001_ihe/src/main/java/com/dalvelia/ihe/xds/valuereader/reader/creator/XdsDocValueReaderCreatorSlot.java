/*
 * Factory that returns a new XdsDocValueReaderSlot on each call, passing the identifier straight
 * to its constructor.
 */
package com.dalvelia.ihe.xds.valuereader.reader.creator;

import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderSlot;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;

public class XdsDocValueReaderCreatorSlot implements XdsDocValueReaderCreator {



	@Override
	public XdsDocValueReader create(String identifier) {

		return new XdsDocValueReaderSlot(identifier);
	}

}
