/*
 * Runs the registry stored query transaction against an XdsQueryServer. The createSoap overloads
 * build an XdsQuerySoapReq from a patient id, a domain id and a stored query id. The Kos variants
 * also add a study filter before the request is sent. query sends the request through doQuery,
 * which calls the inherited exec and returns the parsed XdsQueryResult array. queryKos then
 * filters that array locally, keeping the KOS results for one study.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;

import java.util.ArrayList;

public class XdsQuery extends XdsTransaction<XdsQuerySoapReq, XdsQuerySoapRsp, Object, XdsQueryServer> {

	public XdsQuery(XdsQueryServer server) {
		super(server, "XdsQuery");
	}

	public XdsQuerySoapReq createSoap(PixPatientId patId) throws ReqSoapExceptionMissingValue {
		// Uses a fixed stored query id. createSoapKos uses the same id and only adds a study
		// instance UID filter.
		return createSoap(patId.getId(), patId.getDomain().getId(), "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
	}

	public XdsQuerySoapReq createSoapKos(PixPatientId patId, String studyInstanceUid) throws ReqSoapExceptionMissingValue {
		XdsQuerySoapReq soap = createSoap(patId.getId(),(patId.getDomain().getId()), "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
		soap.filterByStudyInstanceUid(studyInstanceUid);
		return soap;
	}

	public XdsQuerySoapReq createSoapKosRefIdListEntry(PixPatientId patId, String studyInstanceUid) throws ReqSoapExceptionMissingValue {
		// Uses a different stored query id from the other builders and filters on a reference id
		// list entry, with the study instance UID as the value.
		XdsQuerySoapReq soap = createSoap(patId.getId(),(patId.getDomain().getId()), "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492");
		soap.filterByRefIdListEntry(studyInstanceUid);
		return soap;
	}

	public XdsQuerySoapReq createSoap(String patId, PixDomain domain, String storedQueryId) throws ReqSoapExceptionMissingValue {
		// Only the domain's id reaches the request.
		return createSoap(patId, domain.getId(), storedQueryId);
	}

	public XdsQuerySoapReq createSoap(String patId, String domainId, String storedQueryId) throws ReqSoapExceptionMissingValue {
		XdsQuerySoapReq soap = new XdsQuerySoapReq(patId, domainId, storedQueryId);
		return soap;
	}

	public XdsQueryResult[] query(XdsQuerySoapReq soap) throws IheServerExceptionIoFailed,
			IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException,
			ReqSoapExceptionMissingValue, XdsException {
		return query(soap, null);
	}
	
	public XdsQueryResult[] query(XdsQuerySoapReq soap, RspSoapRef rspSoapRef) throws IheServerExceptionIoFailed,
	IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException,
	ReqSoapExceptionMissingValue, XdsException {
		return doQuery(soap, rspSoapRef);
	}

	public XdsQueryResult[] queryKos(XdsQuerySoapReq soap, String studyInstanceUid) throws IheServerExceptionIoFailed,
			IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException,
			ReqSoapExceptionMissingValue, XdsException {
		return queryKos(soap, null, studyInstanceUid);
	}

	public XdsQueryResult[] queryKos(XdsQuerySoapReq soap, RspSoapRef rspSoapRef, String studyInstanceUid) throws IheServerExceptionIoFailed,
			IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException,
			ReqSoapExceptionMissingValue, XdsException {
		// The results the server returns are filtered again here by MIME type and study UID.
		XdsQueryResult[] results = doQuery(soap,  rspSoapRef);
		return filterKos(results, studyInstanceUid);
	}

	protected XdsQueryResult[] doQuery(XdsQuerySoapReq soap, RspSoapRef rspSoapRef) throws IheServerExceptionIoFailed,
			IheServerExceptionConnectFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue,
			RspSoapException, XdsException {
		XdsQuerySoapRsp rspSoap = exec(soap, rspSoapRef, null);
		return rspSoap.getResults();
	}

	/**
	 * Keeps the results whose MIME type is KOS and whose getStudyInstanceUid equals
	 * studyInstanceUid. The result's UID comes from the event code list first and from the
	 * reference id list otherwise.
	 */
	protected XdsQueryResult[] filterKos(XdsQueryResult[] results, String studyInstanceUid) {
		// DEBUG
		if (LOG.isDebugEnabled()) {
			LOG.debug("FilterKos-XdsQueryResults: " + results);
			if (results != null) {
				LOG.debug("FilterKos-XdsQueryResults-length: " + results.length);
			}
			LOG.debug("FilterKos-StudyInstanceUid: " + studyInstanceUid);
		}
		// Null input gives null output, not an empty array.
		if (results == null || results.length == 0) {
			return results;
		}
		// On the single-element path, a match returns the input array itself, not a copy, and a
		// mismatch returns a new empty array.
		if (results.length == 1) {
			XdsQueryResult result = results[0];
			// studyInstanceUid must be non-null because equals is called on it, while a null
			// result UID simply fails the match.
			if (!result.isKOS()
					|| !studyInstanceUid.equals(result.getStudyInstanceUid())) {
				return new XdsQueryResult[0];
			}
			return results;
		}
		ArrayList<XdsQueryResult> ret = new ArrayList<XdsQueryResult>();
		for (int i = 0; i < results.length; i++) {
			XdsQueryResult result = results[i];
			if (result.isKOS()
					&& studyInstanceUid.equals(result.getStudyInstanceUid())) {
				ret.add(results[i]);
			}
		}
		// Example: three results where only the second is KOS with a matching UID give a
		// one-element array.
		return ret.toArray(new XdsQueryResult[ret.size()]);
	}

}
