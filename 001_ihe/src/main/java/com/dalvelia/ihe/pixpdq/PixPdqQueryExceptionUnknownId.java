/*
 * Checked exception for an unknown patient ID; querySave maps it to null.
 */
package com.dalvelia.ihe.pixpdq;

public class PixPdqQueryExceptionUnknownId extends Exception{

	public PixPdqQueryExceptionUnknownId(String msg) {
		super(msg);
	}
}
