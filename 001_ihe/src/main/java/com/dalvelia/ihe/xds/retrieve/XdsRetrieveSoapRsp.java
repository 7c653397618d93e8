/*
 * Parses a RetrieveDocumentSetResponse into one XdsRetrieveObject for each DocumentResponse.
 * XdsRetrieveServer uses these objects to match the attachments that follow.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

import org.w3c.dom.Element;

public class XdsRetrieveSoapRsp extends XdsRspSoap
{	
	private XdsRetrieveObject[] results;

	public XdsRetrieveSoapRsp()
	{
		super("XdsRetrieve","RetrieveDocumentSetResponse" );
	}
	
	
	@Override
	public void checkXdsRegistryError(RspSoapNode registryResponse) throws XdsException, RspSoapException
	{
		// Here the registry status sits in a RegistryResponse child, so the base check runs on
		// that child instead of on the node passed in.
		RspSoapNode registryResponseReal = registryResponse.getNode("RegistryResponse");
		
		super.checkXdsRegistryError(registryResponseReal);
	}

	
	@Override
	protected void _parse(RspSoapNode responseElement)throws XdsException, RspSoapException{
	
		RspSoapNode retrieveDocumentSetResponse = body.getNode("RetrieveDocumentSetResponse");
		Element []documentResponses = retrieveDocumentSetResponse.getElements("DocumentResponse");		
		
		// With no DocumentResponse, results becomes an empty array rather than null, so the loop
		// in readSOAP runs zero times.
		if(documentResponses == null){
			results = new XdsRetrieveObject[0];
			return;
		}
		
		
		results = new XdsRetrieveObject[documentResponses.length];
		for(int i = 0; i < documentResponses.length; i++){
			Element documentResponse = documentResponses[i];			
			
			results[i] = new XdsRetrieveObject(documentResponse);
		}		
	}
	
	public XdsRetrieveObject[] getResults(){
		
		return results;
	}

	
}
