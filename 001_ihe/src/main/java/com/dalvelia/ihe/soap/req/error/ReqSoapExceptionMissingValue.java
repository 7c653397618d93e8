/*
 * A checked exception whose message reads "Missing " followed by the given value name.
 */
package com.dalvelia.ihe.soap.req.error;

public class ReqSoapExceptionMissingValue extends Exception {

	public ReqSoapExceptionMissingValue(String valueName) {
		super("Missing " + valueName);
	}

}
