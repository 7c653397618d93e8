/*
 * Response type for the deprecation transaction, expecting a RegistryResponse element; _parse
 * reads nothing, so only what the base class parses is available.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

public class XdsStornoSoapRsp extends XdsRspSoap {

	public XdsStornoSoapRsp() {
		super("XdsStorno", "RegistryResponse");
	}

	@Override
	protected void _parse(RspSoapNode responseElement) throws XdsException, RspSoapException {
	}
}
