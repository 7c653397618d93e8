/*
 * Builds a PIX query request by pairing the PIX request message type and trigger event codes with
 * the patient and domain ids, leaving the rest, including any ReqSoapExceptionMissingValue, to the
 * parent constructor.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.HL7MessageType;
import com.dalvelia.ihe.pixpdq.HL7TriggerEvent;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PixQuerySoapReq extends PixPdqQuerySoapReq {

    public                                              PixQuerySoapReq(String patientId, String domainId) throws ReqSoapExceptionMissingValue {
        super(HL7MessageType.PIX_QUERY_REQUEST, HL7TriggerEvent.PIX_QUERY_REQUEST, patientId, domainId);
    }
}
