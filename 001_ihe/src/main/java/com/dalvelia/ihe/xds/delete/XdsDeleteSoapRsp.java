/*
 * Response type for the delete transaction, bound to a RegistryResponse element. Its _parse is
 * empty, so this class stores no fields from the response.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

public class XdsDeleteSoapRsp extends XdsRspSoap {

	public XdsDeleteSoapRsp() {
		super("XdsDelete", "RegistryResponse");
	}

	@Override
	protected void _parse(RspSoapNode responseElement) throws XdsException, RspSoapException {
	}
	
}
