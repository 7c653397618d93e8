package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS classifications.
 * 
 *
 */
public class Classification
{
    /**
     * urn:uuid:aa543740-bdda-424e-8c96-df4873be8500
     */
    public static final String ContentType = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
}
