/*
 * Callback that gets each retrieved document's metadata and content stream; returning false makes
 * the server skip that part.
 */
package com.dalvelia.ihe.xds.retrieve;

import java.io.IOException;
import java.io.InputStream;

public interface XdsRetrieveHandler
{
	public boolean retrieve(XdsRetrieveObject obj, InputStream in) throws IOException;
}
