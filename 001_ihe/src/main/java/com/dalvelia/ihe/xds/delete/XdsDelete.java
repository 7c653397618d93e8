/*
 * Runs the IHE XDS Delete Document Set transaction against an XdsDeleteServer. A caller builds an
 * XdsDeleteSoapReq, fills it with document ids, then calls delete. Both delete overloads end in
 * the inherited exec of XdsTransaction, which returns the typed XdsDeleteSoapRsp.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;

/**
 * <p>
 * IHE XDS "Delete Document Set".
 * </p>
 * <ul>
 * <li>Order: {@link #delete}</li>
 * </ul>
 * 
 */
public class XdsDelete extends XdsTransaction<XdsDeleteSoapReq, XdsDeleteSoapRsp, Object, XdsDeleteServer> {

	public XdsDelete(XdsDeleteServer server) {
		// The name given to the base is the same one that XdsDeleteServer and XdsDeleteSoapRsp
		// pass to their own bases.
		super(server, "XdsDelete");
	}

	public XdsDeleteSoapRsp delete(XdsDeleteSoapReq rq) throws IheServerExceptionConnectFailed,
			IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException,
			XdsException {
		// Passes a null RspSoapRef, for callers that have none to hand.
		return delete(rq, null);
	}

	public XdsDeleteSoapRsp delete(XdsDeleteSoapReq rq, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed,
			IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException,
			XdsException {
		// The third exec argument is always null here, and the generic parameters of the class
		// make the result an XdsDeleteSoapRsp.
		return exec(rq, rspSoapRef, null);
	}

}
