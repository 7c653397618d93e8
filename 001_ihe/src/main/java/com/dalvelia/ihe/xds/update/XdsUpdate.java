/*
 * Sends a prepared update request through the inherited exec and returns the typed
 * XdsUpdateSoapRsp, using the XdsUpdateServer given at construction under the name "XdsUpdate".
 * The one-argument update passes a null response reference, and both overloads pass null as the
 * third exec argument, whose type parameter here is Object.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;

public class XdsUpdate extends XdsTransaction<XdsUpdateSoapReq, XdsUpdateSoapRsp, Object, XdsUpdateServer> {

	public XdsUpdate( XdsUpdateServer server) {
		super(server, "XdsUpdate");
	}

	public XdsUpdateSoapRsp update( XdsUpdateSoapReq rq) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
		return update(rq, null);
	}

	public XdsUpdateSoapRsp update( XdsUpdateSoapReq rq, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
		return exec(rq, rspSoapRef, null);
	}
}
