/*
 * Holds slot names as String constants, mixing plain lower camel names, URN-form names, and query
 * parameter names that begin with a dollar sign. Each value must match a slot's name exactly, case
 * included. Field names use two styles, upper snake case and camel case, but both only hold the
 * String to compare.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS slot names.
 * 
 *
 */
public class SlotName
{
	public static final String SOURCE_PATIENT_INFO = "sourcePatientInfo";
	public static final String LANGUAGE_CODE = "languageCode";
	public static final String REPOSITORY_UNIQUE_ID = "repositoryUniqueId";
	public static final String ETS_TIME = "urn:ts:etsTime";
	public static final String CREATION_TIME = "creationTime";
	public static final String SOURCE_PATIENT_ID = "sourcePatientId";
	public static final String REFERENCE_ID_LIST = "urn:ihe:iti:xds:2013:referenceIdList";
	public static final String SIZE = "size";
	public static final String HASH = "hash";
	/**
	 * HASH_256 is a name distinct from HASH, so a lookup by one will not find a slot stored under
	 * the other.
	 */
	public static final String HASH_256 = "urn:hash:sha256";
	public static final String STUDY_INSTANCE_UID = "studyInstanceUID";
    
    public static final String NOEBIS_FUCO = "urn:ts-noebis:FUCO";
	public static final String SERVICE_START_TIME = "serviceStartTime";
	public static final String SERVICE_STOP_TIME = "serviceStopTime";
	
    public static final String SubmissionTime = "submissionTime";
    
    /**
     * OriginalStatus through AssociationPropagation begin with a capital letter, unlike the slot
     * names above.
     */
    public static final String OriginalStatus = "OriginalStatus";
    public static final String NewStatus = "NewStatus";
    public static final String PreviousVersion = "PreviousVersion";
    public static final String SubmissionSetStatus = "SubmissionSetStatus";
    public static final String AssociationPropagation = "AssociationPropagation";
    
    /**
     * The leading dollar sign is part of each value and must be kept when matching.
     */
    public static final String XdsDocumentEntryPatientId = "$XDSDocumentEntryPatientId";
    public static final String XdsDocumentEntryStatus = "$XDSDocumentEntryStatus";
    public static final String XdsDocumentEntryEventCodeList = "$XDSDocumentEntryEventCodeList";
    public static final String XdsDocumentEntryReferenceIdList = "$XDSDocumentEntryReferenceIdList";
    public static final String XdsDocumentEntryFormatCode = "$XDSDocumentEntryFormatCode";
    
    /**
     * ELGA SOO: urn:ts-noebis:elgaSOO
     */
    public static final String ElgaSoo = "urn:ts-noebis:elgaSOO";
}
