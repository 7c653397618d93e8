/*
 * Holds identification scheme URNs for external identifiers as String constants.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS external identifiers.
 * 
 *
 */
public class ExternalIdentifier
{
    /**
     * urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8
     */
    public static final String SubmissionSetId = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
    
    /**
     * urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832
     */
    public static final String SubmissionSetSourceId = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
    
    /**
     * Like the two fields above, PatientId is a urn:uuid string that is compared as a whole.
     */
    public static final String PatientId = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
}
