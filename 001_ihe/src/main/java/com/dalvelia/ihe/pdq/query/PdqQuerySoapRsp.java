/*
 * Parses PDQ query responses. It gives the base the two expected message type ids and states that
 * no header is required. The subject elements go to the shared patient parser in PDQ mode, which
 * returns the patients.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqPatientParser;
import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class PdqQuerySoapRsp extends PixPdqQuerySoapRsp<PixPdqPatient>
{
	public PdqQuerySoapRsp()
	{
		super("PRPA_IN201306UV02", "PRPA_TE201306UV02");
	}

	@Override
	protected boolean requiresHeader()
	{
		return false;
	}

	@Override
	protected PixPdqPatient[] parseResult(Element[] subjects) throws RspSoapException, PixPdqQueryExceptionUnknownId
	{
		return PixPdqPatientParser.parsePatientsFromSubjects(subjects, PixPdqPatientParser.PixPdqPatientParserQueryType.PDQ);
	}
}
