/*
 * Builds a RetrieveDocumentSet SOAP request for one document. The request holds a DocumentRequest
 * with the document unique id, the repository unique id and an optional home community id. Unlike
 * XdsQuerySoapReq, the ids are not checked and validate does nothing, so null values reach the
 * element builders unchanged.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

public class XdsRetrieveSoapReq extends XdsReqSoap
{
	protected String documentId;
	protected String repositoryId;
	protected String homeCommunityId;

	protected XmlNode docRequest;
	
	public XdsRetrieveSoapReq(String documentId, String repositoryId, String homeCommunityId) throws ReqSoapExceptionMissingValue{
		
		this(documentId, repositoryId, homeCommunityId, null);
	}

	public XdsRetrieveSoapReq(String documentId, String repositoryId, String homeCommunityId, String ctx) throws ReqSoapExceptionMissingValue
	{
		super("urn:ihe:iti:2007:RetrieveDocumentSet", true, null, ctx, "");
		
		this.documentId = documentId;
		this.repositoryId = repositoryId ;
		this.homeCommunityId = homeCommunityId;
		// The fields are assigned before build() so that the body it assembles can use them.
		build();
	}

	@Override
	protected void createBody()
	{
		request = createElementRetrieveDocumentSetRequest();
		body.add(request);
		
		docRequest = createElementDocumentRequest();
		request.add(docRequest);
		docRequest.add(createElementDocumentUniqueId(documentId));
		docRequest.add(createElementRepositoryUniqueId(repositoryId));
		
		// A null home community id leaves the element out. This is what XdsRetrieve.createSoap
		// passes unless the caller supplies an id.
		if(homeCommunityId != null){
			
			docRequest.add(createElementHomeCommunityId(homeCommunityId));
		
		}
	}
	
	@Override
	protected void validate() throws ReqSoapExceptionMissingValue{
		
	}
	
}
