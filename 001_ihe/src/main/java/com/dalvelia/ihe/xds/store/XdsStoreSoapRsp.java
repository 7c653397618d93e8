/*
 * Response for Store Document Set. The base class handles the SOAP envelope, and _parse reads no
 * further elements, so no store-specific fields are filled.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsRspSoap;

/**
 * SOAP response for <code>Store Document Set</code>.
 */
public class XdsStoreSoapRsp extends XdsRspSoap {

	public
	XdsStoreSoapRsp() {
	super("XdsStore");
	}

	@Override
	protected void
	_parse(RspSoapNode responseElement)
		throws XdsException, RspSoapException {
	}

}
