/*
 * Ties the generic PIX/PDQ query to PDQ request, response and patient types, with the factory
 * building a PdqQuerySoapReq from an id and a domain OID.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQueryServer;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PdqQuery extends PixPdqQuery<PdqQuerySoapReq, PdqQuerySoapRsp, PixPdqPatient>
{
	public PdqQuery(PixPdqQueryServer<PdqQuerySoapReq, PdqQuerySoapRsp> server)
	{
		super(server);
	}

	@Override
	protected PdqQuerySoapReq createSoapRq(String patientId, String domainOid) throws ReqSoapExceptionMissingValue
	{
		return new PdqQuerySoapReq(patientId, domainOid);
	}

	/**
	 * Uses only the first of the patient's ids; a patient with an empty id array throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	public PdqQuerySoapReq createSoap(PixPdqPatient patient) throws ReqSoapExceptionMissingValue
	{
		return createSoap(patient.getPatientIds()[0]);
	}


}
