/*
 * Factory that returns a new XdsDocValueReaderClassification on each call, passing the identifier
 * straight to its constructor.
 */
package com.dalvelia.ihe.xds.valuereader.reader.creator;

import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderClassification;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;

public class XdsDocValueReaderCreatorClassification implements XdsDocValueReaderCreator {



	@Override
	public XdsDocValueReader create(String identifier) {

		return new XdsDocValueReaderClassification(identifier);
	}

}
