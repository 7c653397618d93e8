/*
 * Groups classification scheme identifiers as String constants; most are urn:uuid values, the rest
 * are plain URNs or one urn:oid value, and each must match exactly as a String.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS class schemes.
 * 
 *
 */
public class ClassScheme
{
	public static final String ClassCode = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
	public static final String ConfidentialityCode = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";
	public static final String EventCodeList = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	public static final String FormatCode = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	public static final String HealthcareFacilityTypeCode = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
	public static final String PracticeSettingCode = "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead";
	public static final String TypeCode = "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983";
	
	/**
	 * ExtrinsicObject and SubmissionSet are kept apart from the code schemes above.
	 */
	public static final String ExtrinsicObject = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";
	public static final String SubmissionSet = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
	
	public static final String StudyInstanceUid = "urn:ihe:iti:xds:2016:studyInstanceUID";
	/**
	 * This value differs from StudyInstanceUid only in the case of its last letter, so a
	 * case-sensitive comparison such as String.equals tells the two apart, while equalsIgnoreCase
	 * would treat them as the same.
	 */
	public static final String StudyInstanceUidElga = "urn:ihe:iti:xds:2016:studyInstanceUid"; // with lowercase d
	
	public static final String SetId = "urn:elga:iti:xds:2014:ownDocument_setId";
	public static final String APPCCode = "urn:oid:1.2.40.0.34.5.38";
}
