package com.dalvelia.ihe.cda.error;

/**
 * Exception, if content can not be a CDA document
 */
public class CdaExceptionNoCda extends Exception {
	/**
	 * The message becomes the exception's detail message; no cause is attached.
	 */
	public CdaExceptionNoCda(String msg) {
		super(msg);
	}
}
