/*
 * A transaction context preset with the stctx prefix and its namespace. Constructing it declares
 * that prefix on the SOAP header and adds the element there.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

public class ReqSoapTransactionContextSpirit extends ReqSoapTransactionContext {

	public static final String PREFIX_TRANSACTION_CONTEXT_SPIRIT = "stctx";
	public static final String NAMESPACE_TRANSACTION_CONTEXT_SPIRIT = "com.spirit.transaction.ctx";
	
	public ReqSoapTransactionContextSpirit(XmlNode soapHeader) {
		super(soapHeader, PREFIX_TRANSACTION_CONTEXT_SPIRIT, NAMESPACE_TRANSACTION_CONTEXT_SPIRIT);
	}
	

}
