/*
 * Builds a transaction context element and attaches it to the given SOAP header. The constructor
 * declares the element's prefix on that header and adds one context-identifier child, whose text
 * is the context id.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

public class ReqSoapTransactionContext extends XmlNode {
	
	protected XmlNode contextId;
	protected String prefix;
	protected String namespace;

	public ReqSoapTransactionContext(XmlNode soapHeader, String prefix, String namespace) {
		super(prefix + ":context");
		this.prefix = prefix;
		this.namespace = namespace;
		soapHeader.set("xmlns:" + prefix, namespace);
		soapHeader.add(this);

		set("xmlns", "http://docs.oasis-open.org/ws-caf/2005/10/wsctx");
		contextId = add("context-identifier");
	}
	
	public String getContextId() {
		return contextId.getTxt();
	}
	
	public void setContextId(String txt) {
		contextId.txt(txt);
	}
	
	public String createContextId() {
		String contextId = ReqSoap.createUUID();
		setContextId(contextId);
		return contextId;
	}

}
