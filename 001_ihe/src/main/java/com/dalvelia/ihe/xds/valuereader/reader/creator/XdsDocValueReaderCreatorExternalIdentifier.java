/*
 * Factory that returns a new XdsDocValueReaderExternalIdentifier on each call, passing the
 * identifier straight to its constructor.
 */
package com.dalvelia.ihe.xds.valuereader.reader.creator;

import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderExternalIdentifier;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;

public class XdsDocValueReaderCreatorExternalIdentifier implements XdsDocValueReaderCreator {



	@Override
	public XdsDocValueReader create(String identifier) {

		return new XdsDocValueReaderExternalIdentifier(identifier);
	}

}
