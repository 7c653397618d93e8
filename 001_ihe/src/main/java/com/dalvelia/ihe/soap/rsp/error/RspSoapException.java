/*
 * Checked exception thrown when a response element lacks an expected child or has an unhandled
 * name.
 */
package com.dalvelia.ihe.soap.rsp.error;

public class RspSoapException extends Exception {
	
	public RspSoapException(String msg) {
		super(msg);
	}
	
	public RspSoapException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
