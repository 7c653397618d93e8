package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS classification nodes .
 * 
 *
 */
public class ClassificationNode
{
    /**
     * urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd
     */
    public static final String SubmissionSet = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
}
