/*
 * String constants for association type URNs, used wherever a plain String is compared or written.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS association types.
 * 
 *
 */
public class AssociationType
{
	public static final String HasMember = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
	public static final String UpdateAvailabilityStatus = "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus";
	/**
	 * The value ends in the short code RPLC rather than the word Replace spelled out.
	 */
	public static final String Replace = "urn:ihe:iti:2007:AssociationType:RPLC";
}
