/*
 * Preset strings for the result and errorMsg metadata items; A2R2Client.main writes the
 * ResultSuccess and ErrorMsgSuccess text literally.
 */
package com.dalvelia.ihe.a2r2;

public class A2R2EntryValue {

	public final static String ResultSuccess = "0";
	public final static String ResultNoAction = "2";
	public final static String ResultDelete = "3";
	public final static String ResultError = "8";
	
	public final static String ErrorMsgSuccess = "[0] success";
	public final static String ErrorMsgNoAction = "No action";
	public final static String ErrorMsgDelete = "KOS deleted";
	public final static String ErrorMsgPatIdTask = "[10] Task-PatientId changed";
}
