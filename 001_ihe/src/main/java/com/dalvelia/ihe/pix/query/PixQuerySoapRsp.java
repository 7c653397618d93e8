/*
 * Adapts the shared query response to PIX. It sets the PIX response message type and trigger
 * event, reports that no header is required, and turns the subject elements into patients using
 * the PIX mode of the shared parser.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.HL7MessageType;
import com.dalvelia.ihe.pixpdq.HL7TriggerEvent;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqPatientParser;
import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class PixQuerySoapRsp extends PixPdqQuerySoapRsp<PixPdqPatient> {

    public                                              PixQuerySoapRsp() {
        super(HL7MessageType.PIX_QUERY_RESPONSE, HL7TriggerEvent.PIX_QUERY_RESPONSE);
    }

    @Override
    protected   boolean                                     requiresHeader() {
        return false;
    }

    /**
     * Errors from the parser, including the unknown-id exception, propagate unchanged to the
     * caller.
     */
    @Override
    protected   PixPdqPatient[]                             parseResult(Element[] elementSubjects) throws RspSoapException, PixPdqQueryExceptionUnknownId {
        return PixPdqPatientParser.parsePatientsFromSubjects(elementSubjects, PixPdqPatientParser.PixPdqPatientParserQueryType.PIX);
    }
}
