/*
 * Server binding for the deprecation transaction: it registers as "XdsStorno" with the
 * UpdateDocumentSet action and supplies XdsStornoSoapRsp as the object that replies are parsed
 * into.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.base.XdsServer;

public class XdsStornoServer extends XdsServer<XdsStornoSoapReq, XdsStornoSoapRsp, Object> {

	public XdsStornoServer( IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg, "XdsStorno", "urn:ihe:iti:2010:UpdateDocumentSet");
	}

	@Override
	protected XdsStornoSoapRsp createXdsResponse() {
		return new XdsStornoSoapRsp();
	}
}
