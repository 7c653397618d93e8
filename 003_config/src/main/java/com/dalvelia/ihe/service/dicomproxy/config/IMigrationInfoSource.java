/*
 * Contract for reading migration settings: a file base, a string map whose loading may throw
 * IOException, and coercion flags and queries.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import java.io.IOException;
import java.util.Map;

public interface IMigrationInfoSource {
	String getMigOriginalFileBase();
	Map<String, String> getMigTimeStampMapping() throws IOException;
	boolean doAttributesCoercion();
	String getAttributesCoercionAET();
	String getAttributesCoercionSpecificCharsetQuery();
	boolean doInstanceUIDCoercion();
}
