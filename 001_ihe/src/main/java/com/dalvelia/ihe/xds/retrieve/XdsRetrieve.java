/*
 * Front end for the document-set retrieve transaction. The createSoap overloads build an
 * XdsRetrieveSoapReq either from a query result or from raw ids. The retrieve overloads pass that
 * request, an optional RspSoapRef and a handler through doRetrieve to exec from XdsTransaction.
 * The handler is given each returned document.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsTransaction;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

public class XdsRetrieve extends XdsTransaction<XdsRetrieveSoapReq, XdsRetrieveSoapRsp, XdsRetrieveHandler, XdsRetrieveServer>
{
	public XdsRetrieve(XdsRetrieveServer server)
	{
		super(server, "XdsRetrieve");
	}
	
	public XdsRetrieveSoapReq createSoap(XdsQueryResult xdsQueryResult) throws ReqSoapExceptionMissingValue{
		
		// The home community id is passed as null, so the request leaves out the HomeCommunityId
		// element. The ids come from a prior query result.
		return createSoap(xdsQueryResult.getDocumentUniqueId(), xdsQueryResult.getRepositoryUniqueId(), null);
	
	}	
	
	public XdsRetrieveSoapReq createSoap(String documentId, String repositoryId) throws ReqSoapExceptionMissingValue{
		
		return createSoap(documentId, repositoryId, null);
	
	}

	public XdsRetrieveSoapReq createSoap(String documentId, String repositoryId, String homeCommunityId) throws ReqSoapExceptionMissingValue{
		
		XdsRetrieveSoapReq soap = new XdsRetrieveSoapReq(documentId, repositoryId, homeCommunityId);
		return soap;
	}

	public XdsRetrieveSoapRsp retrieve(XdsRetrieveSoapReq soap,  XdsRetrieveHandler handler) throws IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue{
		
		// No RspSoapRef is passed, so the caller only gets the response as the return value.
		return retrieve(soap, null, handler);
	
	}

	
	public XdsRetrieveSoapRsp retrieve(XdsRetrieveSoapReq soap, RspSoapRef rspSoapRef, XdsRetrieveHandler handler) throws IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue{
		
		return doRetrieve(soap, rspSoapRef, handler);
	
	}
	
	/**
	 * Every retrieve overload ends here, so overriding this method changes all of them at once.
	 */
	protected XdsRetrieveSoapRsp doRetrieve(XdsRetrieveSoapReq soap, RspSoapRef rspSoapRef, XdsRetrieveHandler handler) throws  IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue{
		
		
		return exec(soap, rspSoapRef, handler);
	
	}
	
}
