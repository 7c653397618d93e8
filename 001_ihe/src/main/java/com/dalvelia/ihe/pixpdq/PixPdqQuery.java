/*
 * Builds a typed SOAP query request for a patient ID in a domain, sends it through the held server
 * and returns the patient results of the typed response. Each createSoap overload resolves the
 * domain ID and ends in createSoap(String, String), which asks the subclass for the request
 * through createSoapRq and then calls createQuery on it, so the returned request is complete. The
 * query methods all end in doQuery, which executes the request on the server and reads getResults
 * from the response.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;

public abstract class PixPdqQuery<RQ extends PixPdqQuerySoapReq, RSP extends PixPdqQuerySoapRsp<RESULT>, RESULT extends PixPdqPatient> {

	protected PixPdqQueryServer<RQ, RSP> server;
	
	public PixPdqQuery(PixPdqQueryServer<RQ, RSP> server) {
		this.server = server;
	}
	
	protected abstract RQ createSoapRq(String patId, String domainId) throws ReqSoapExceptionMissingValue;
	
	
	
	public RQ createSoap(String patSVNR) throws ReqSoapExceptionMissingValue {
		// Uses the id of PixDomain.AUSTRIAN_SVNR as the domain when only a patient ID is given.
		return createSoap(patSVNR, PixDomain.AUSTRIAN_SVNR.getId());
	}

	public RQ createSoap(String patId, PixDomain pixDomain) throws ReqSoapExceptionMissingValue {
		return createSoap(patId, pixDomain.getId());
	}
	
	public RQ createSoap(PixPatientId pixPatientId) throws ReqSoapExceptionMissingValue {
		return createSoap(pixPatientId.getId(), pixPatientId.getDomain().getId());
	}
	
	public RQ createSoap(String patId, String domainId) throws ReqSoapExceptionMissingValue {
		RQ soap = createSoapRq(patId, domainId);
		// Runs after the subclass has built the request, so every request leaving createSoap has
		// had createQuery called on it.
		soap.createQuery();
		return soap;
	}
	
	/**
	 * Returns null when the query throws PixPdqQueryExceptionUnknownId, so callers can tell an
	 * unknown ID from an empty result array; all other exceptions still propagate.
	 */
	public RESULT[] querySave(PixPdqQuerySoapReq soap) throws IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException, ReqSoapExceptionMissingValue {
		try {
			return query(soap);
		} catch (PixPdqQueryExceptionUnknownId ue) {
			//ignore --> return null
			return null;
		}
	}
	
	public RESULT[] query(PixPdqQuerySoapReq soap) throws IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException, ReqSoapExceptionMissingValue {
		return query(soap, null);
	}
	
	public RESULT[] query(PixPdqQuerySoapReq soap, RspSoapRef rspSoapRef) throws IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException, ReqSoapExceptionMissingValue {
		return doQuery(soap, rspSoapRef);
	}
	
	/**
	 * Post to used server
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public RESULT[] doQuery(PixPdqQuerySoapReq soap, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException, ReqSoapExceptionMissingValue {
		// The raw cast lets the base request type be passed where the server expects RQ; the
		// response is then cast to RSP without a check on RQ.
		RSP rspSoap = (RSP) ((PixPdqQueryServer) server).exec(soap, rspSoapRef);
		return rspSoap.getResults();
	}
	
	
	public RESULT[] doQuery(String reqXml, RspSoapRef rspSoapRef, String hl7MessageType, String contextId) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException {
		// Sends prebuilt request XML with an HL7 message type; the context ID may be null.
		RSP rspSoap = server.exec(reqXml, rspSoapRef, hl7MessageType, contextId);
		return rspSoap.getResults();
	}
	
	public RESULT[] doQuery(String reqXml, RspSoapRef rspSoapRef, String hl7MessageType) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException {
		return doQuery(reqXml, rspSoapRef, hl7MessageType, null);
	}
	
	
	
	protected void log(Object o) {
		// Prefixes each line with the runtime subclass name and writes it to standard output.
		System.out.println(getClass().getSimpleName() + ": " + o);
	}
}
