/*
 * Attribute names for the metadata resource. A2R2Client writes each metadata item as an attribute
 * of the root AuditEvent node, so these strings become XML attribute names; send fills in Datetime
 * and MsgId.
 */
package com.dalvelia.ihe.a2r2;

public class A2R2Entry {

	public final static String AuditSrcType = "auditSrcType";
	public final static String Datetime = "datetime";
	public final static String DestId = "destID";
	public final static String DestIpAddr = "destIPAddr";
	public final static String ErrorMsg = "errorMsg";
	public final static String EventType = "eventType";
	public final static String MsgId = "msgID";
	public final static String Result = "result";
	public final static String SiteId = "siteID";
	public final static String SrcId = "srcID";
	public final static String SrcIpAddrChain = "srcIPAddrChain";
	public final static String UserId = "userID";
	public final static String UserRole = "userRole";
}
