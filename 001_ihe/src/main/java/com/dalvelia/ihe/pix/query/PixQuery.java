/*
 * Specialises the generic PIX/PDQ query to PIX by fixing its request, response and patient types,
 * and by building each request as a PixQuerySoapReq.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQueryServer;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PixQuery extends PixPdqQuery<PixQuerySoapReq, PixQuerySoapRsp, PixPdqPatient> {

    public                                              PixQuery(PixPdqQueryServer<PixQuerySoapReq, PixQuerySoapRsp> server) {
        super(server);
    }

    /**
     * Any missing-value exception raised by the request constructor passes through unchanged.
     */
    @Override
    protected   PixQuerySoapReq                         createSoapRq(String patId, String domainId) throws ReqSoapExceptionMissingValue {
        return new PixQuerySoapReq(patId, domainId);
    }
}
