/*
 * Binds the stored query transaction to configuration and to the RegistryStoredQuery action URN.
 * It hands the base a new XdsQuerySoapRsp through createXdsResponse.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.base.XdsServer;

public class XdsQueryServer extends XdsServer<XdsQuerySoapReq, XdsQuerySoapRsp, Object> {

	public XdsQueryServer(IConfig config) throws IheServerExceptionInvalidConfig {
		super(config, "XdsQuery", "urn:ihe:iti:2007:RegistryStoredQuery");
	}

	@Override
	protected XdsQuerySoapRsp createXdsResponse() {
		return new XdsQuerySoapRsp();
	}

}
