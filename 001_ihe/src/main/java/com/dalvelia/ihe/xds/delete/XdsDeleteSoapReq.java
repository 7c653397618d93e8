/*
 * Builds the SOAP body of a delete request as a request element holding an object reference list.
 * Each add call appends one rim-prefixed object reference, and getDocumentCount counts them.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xml.XmlNode;

/** <p>SOAP request for 'Delete Document Set'</p> */
public class XdsDeleteSoapReq extends XdsReqSoap {

	/**
	 * Stays null until createBody runs, and add and getDocumentCount read it without a null check.
	 */
	protected XmlNode objectRefList;
	
	public XdsDeleteSoapReq() {
		// Uses a null context id, and symbolic ids default to true through the next constructor.
		this(null);
	}

	public XdsDeleteSoapReq(String contextId) {
		this(true, contextId);
	}

	public XdsDeleteSoapReq(boolean useSymbolicIds, String contextId) {
		super("urn:ihe:iti:2010:DeleteDocumentSet", useSymbolicIds, null, contextId, null, null);
		build();
	}

	@Override
	protected void createBody() {
		request = createElementRemoveObjectsRequest();
		body.add(request);
		
		objectRefList = createElementObjectRefList();
		request.add(objectRefList);
	}

	@Override
	protected void validate() throws ReqSoapExceptionMissingValue {
		// dont check anything
	}

	public void add(XdsQueryResult xdsQueryResult) {
		// Uses the result's id attribute, not its document unique id.
		add(xdsQueryResult.getId());
	}

	public void add(String documentId) {
		XmlNode objectRef = createElementObjectRef(documentId);
		objectRefList.add(setElementNamespacePrefix(objectRef, "rim"));
	}

	public int getDocumentCount() {
		// Counts the references added so far, so a fresh request gives zero.
		return objectRefList.getChildCount();
	}
	
}
