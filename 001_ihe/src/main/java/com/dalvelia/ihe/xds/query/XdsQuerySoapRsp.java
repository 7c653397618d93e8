/*
 * Parses an AdhocQueryResponse by creating one XdsQueryResult for each ExtrinsicObject found under
 * RegistryObjectList.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

import org.w3c.dom.Element;

public class XdsQuerySoapRsp extends XdsRspSoap
{
	
	private XdsQueryResult[] results;
	
	public XdsQuerySoapRsp()
	{
		super("XdsQuery", "AdhocQueryResponse");
	}
	
	@Override
	protected void _parse(RspSoapNode responseElement)throws XdsException, RspSoapException{
	
		RspSoapNode registryObjectList = responseElement.getNode("RegistryObjectList");
		Element []extrinsicObjects = registryObjectList.getElements("ExtrinsicObject");
		// When there is no ExtrinsicObject, results stays null, so getResults returns null rather
		// than an empty array.
		if(extrinsicObjects == null){
			return;
		}
		
		results = new XdsQueryResult[extrinsicObjects.length];
		for(int i = 0; i < extrinsicObjects.length; i++){
			results[i] = new XdsQueryResult(extrinsicObjects[i]);
		}		
	}
	
	public XdsQueryResult[] getResults(){
		
		return results;
	}
	
}
