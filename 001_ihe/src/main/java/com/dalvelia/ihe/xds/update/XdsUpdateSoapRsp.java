/*
 * Response type for the update transaction; _parse reads nothing, so only what the base XdsRspSoap
 * parses is available.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

public class XdsUpdateSoapRsp extends XdsRspSoap {

	public XdsUpdateSoapRsp() {
		super("XdsUpdate");
	}

	@Override
	protected void _parse(RspSoapNode responseElement) throws XdsException, RspSoapException {
	}
}
