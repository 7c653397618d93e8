/*
 * Object type values as Strings; SubmissionSet is a readable URN, while Document is a urn:uuid.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS object types.
 * 
 *
 */
public class ObjectType
{
	public static final String SubmissionSet = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage";
	public static final String Document = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
}
