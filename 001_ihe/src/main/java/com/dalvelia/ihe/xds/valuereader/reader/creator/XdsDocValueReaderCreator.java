/*
 * Declares a factory that builds a reader from an identifier string.
 */
package com.dalvelia.ihe.xds.valuereader.reader.creator;

import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;

public interface XdsDocValueReaderCreator {

	public XdsDocValueReader create(String identifier); // e.g. slot-identifier for slots

}
