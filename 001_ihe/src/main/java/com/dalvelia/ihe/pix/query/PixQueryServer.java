/*
 * Configures the shared query server for PIX with fixed labels and the given config. It supplies a
 * fresh PixQuerySoapRsp on every call to createSoapRsp, and an IheServerExceptionInvalidConfig
 * from the parent constructor propagates to the caller.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pixpdq.PixPdqQueryServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class PixQueryServer extends PixPdqQueryServer<PixQuerySoapReq, PixQuerySoapRsp> {

    public                                                  PixQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
        super("PIX Manager", "PixQuery", cfg);
    }

    @Override
    protected   PixQuerySoapRsp                             createSoapRsp() {
        return new PixQuerySoapRsp();
    }
}
