/*
 * Entry point for the Store Document Set transaction. Both store overloads end in the inherited
 * exec, which runs the request on the XdsStoreServer given to the constructor.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;

/**
 * IHE ITI Store Document Set.
 */
public class XdsStore extends XdsTransaction<XdsStoreSoapReq, XdsStoreSoapRsp, Object, XdsStoreServer> {

	public
	XdsStore(XdsStoreServer server) {
	super(server, "XdsStore");
	}

	/** @see #store(XdsStoreSoapReq, RspSoapRef) */
	public XdsStoreSoapRsp
	store(XdsStoreSoapReq rq)
		throws
			IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError,
			ReqSoapExceptionMissingValue, RspSoapException, XdsException {
	// A null response reference means the caller only gets the returned response. readSOAP fills
	// the reference only when it is non-null.
	return store(rq, null);
	}

	/** Exec server. */
	public XdsStoreSoapRsp
	store(XdsStoreSoapReq rq, RspSoapRef rspSoapRef)
		throws
			IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError,
			ReqSoapExceptionMissingValue, RspSoapException, XdsException {
	// The third argument is the transaction's Object-typed extra value, which XdsStoreServer._exec
	// never reads, so null is passed.
	return exec(rq, rspSoapRef, null);
	}

}
