/*
 * Holds HL7 v3 interaction ids for PIX and PDQ query requests and responses, each also in a form
 * prefixed by the HL7 v3 namespace. For example, PIX_QUERY_REQUEST_HL7 is
 * "urn:hl7-org:v3:PRPA_IN201309UV02", and all of them are compile-time constants.
 */
package com.dalvelia.ihe.pixpdq;

public class HL7MessageType
{
	public static final String HL7_URN					= "urn:hl7-org:v3";

	public static final String PIX_QUERY_REQUEST		= "PRPA_IN201309UV02";
	public static final String PIX_QUERY_REQUEST_HL7	= HL7_URN + ":" + PIX_QUERY_REQUEST;
	
	public static final String PIX_QUERY_RESPONSE		= "PRPA_IN201310UV02";
	public static final String PIX_QUERY_RESPONSE_HL7	= HL7_URN + ":" + PIX_QUERY_RESPONSE;

	public static final String PDQ_QUERY_REQUEST		= "PRPA_IN201305UV02";
	public static final String PDQ_QUERY_REQUEST_HL7	= HL7_URN + ":" + PDQ_QUERY_REQUEST;
	
	public static final String PDQ_QUERY_RESPONSE		= "PRPA_IN201306UV02";
	public static final String PDQ_QUERY_RESPONSE_HL7	= HL7_URN + ":" + PDQ_QUERY_RESPONSE;
}
