/*
 * A transaction context preset with the ectx prefix and its namespace. Constructing it adds the
 * element to the given SOAP header straight away.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

public class ReqSoapTransactionContextElga extends ReqSoapTransactionContext {
	
	public static final String PREFIX_TRANSACTION_CONTEXT_ELGA = "ectx";
	public static final String NAMESPACE_TRANSACTION_CONTEXT_ELGA = "http://elga.at/context/";

	public ReqSoapTransactionContextElga(XmlNode soapHeader) {
		super(soapHeader, PREFIX_TRANSACTION_CONTEXT_ELGA, NAMESPACE_TRANSACTION_CONTEXT_ELGA);
	}

}
