/*
 * Holds the HL7 v3 trigger event codes that pair with the PIX and PDQ query request and response
 * message types.
 */
package com.dalvelia.ihe.pixpdq;

public class HL7TriggerEvent
{

	public static final String PIX_QUERY_REQUEST		= "PRPA_TE201309UV02";
	public static final String PIX_QUERY_RESPONSE		= "PRPA_TE201310UV02";
	
	public static final String PDQ_QUERY_REQUEST		= "PRPA_TE201305UV02";	
	public static final String PDQ_QUERY_RESPONSE		= "PRPA_TE201306UV02";
}
