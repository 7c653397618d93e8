/*
 * PDQ query server: passes a display name, an id and the config to the shared base, and hands it a
 * new empty PdqQuerySoapRsp whenever it needs a response object.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pixpdq.PixPdqQueryServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class PdqQueryServer extends PixPdqQueryServer<PdqQuerySoapReq, PdqQuerySoapRsp>
{
	public PdqQueryServer(IConfig serverCfg) throws IheServerExceptionInvalidConfig
	{
		super("PDQ Supplier", "PdqQuery", serverCfg);
	}

	@Override
	protected PdqQuerySoapRsp createSoapRsp()
	{
		return new PdqQuerySoapRsp();
	}
}
