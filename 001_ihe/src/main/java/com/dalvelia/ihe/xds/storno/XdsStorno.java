/*
 * Sends a prepared deprecation request through the inherited exec and returns the typed
 * XdsStornoSoapRsp, using the XdsStornoServer given at construction under the name "XdsStorno".
 * The one-argument storno passes a null response reference, and both overloads pass null as the
 * third exec argument, whose type parameter here is Object.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;

public class XdsStorno extends XdsTransaction<XdsStornoSoapReq, XdsStornoSoapRsp, Object, XdsStornoServer> {

	public XdsStorno( XdsStornoServer server) {
		super(server, "XdsStorno");
	}

	public XdsStornoSoapRsp storno( XdsStornoSoapReq rq) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
		return storno(rq, null);
	}

	public XdsStornoSoapRsp storno( XdsStornoSoapReq rq, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
		return exec(rq, rspSoapRef, null);
	}
}
