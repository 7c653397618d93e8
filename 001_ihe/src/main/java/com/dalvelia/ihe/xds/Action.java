/*
 * Holds action URNs as String constants in a plain class rather than a Java enum, so each value
 * can be used directly wherever a String is expected.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS actions.
 * 
 *
 */
public class Action
{
	public static final String ProvideAndRegisterDocumentSetB = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	public static final String RetrieveDocumentSet = "urn:ihe:iti:2007:RetrieveDocumentSet";
	public static final String RegistryStoredQuery = "urn:ihe:iti:2007:RegistryStoredQuery";
	/**
	 * The two document-set changes below carry 2010 in their URNs, while the three actions above
	 * carry 2007.
	 */
	public static final String DeleteDocumentSet = "urn:ihe:iti:2010:DeleteDocumentSet";
	public static final String UpdateDocumentSet = "urn:ihe:iti:2010:UpdateDocumentSet";
}
