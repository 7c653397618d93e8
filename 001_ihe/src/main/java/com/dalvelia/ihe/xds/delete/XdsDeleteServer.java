/*
 * Binds the delete transaction to configuration and to the DeleteDocumentSet action URN. It hands
 * the base a new XdsDeleteSoapRsp through createXdsResponse.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.base.XdsServer;

public class XdsDeleteServer extends XdsServer<XdsDeleteSoapReq, XdsDeleteSoapRsp, Object> {

	public XdsDeleteServer(IConfig config) throws IheServerExceptionInvalidConfig {
		// This action URN is the same one that XdsDeleteSoapReq passes to its own base.
		super(config, "XdsDelete", "urn:ihe:iti:2010:DeleteDocumentSet");
	}

	@Override
	protected XdsDeleteSoapRsp createXdsResponse() {
		return new XdsDeleteSoapRsp();
	}

}
