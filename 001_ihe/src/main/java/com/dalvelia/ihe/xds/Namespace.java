/*
 * Namespace URIs as String constants for building and reading XML.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS namespaces.
 * 
 *
 */
public class Namespace
{
	public static final String XdsRim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	public static final String XdsLcm = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String XdsQuery = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	/**
	 * XdsB alone uses an urn:ihe form; the other three share the ebxml-regrep prefix and the 3.0
	 * suffix.
	 */
	public static final String XdsB = "urn:ihe:iti:xds-b:2007";
}
