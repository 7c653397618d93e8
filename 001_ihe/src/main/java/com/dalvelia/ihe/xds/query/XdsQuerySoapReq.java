/*
 * Builds a registry stored query SOAP request for one patient in one domain, which callers narrow
 * through chained filter methods that each return this. The constructor rejects missing ids
 * through check, stores them and calls build(). createBody then creates the AdhocQueryRequest with
 * a patient id slot and a status slot that defaults to Approved. The query node, status slot and
 * mime-type slot are kept in fields, so later filter calls can add slots to the same query or
 * rewrite the kept ones.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;

public class XdsQuerySoapReq extends XdsReqSoap
{
	/**
	 * Kept after the body is built so that every filter added later lands inside this AdhocQuery
	 * element.
	 */
	protected XmlNode query;
	
	/**
	 * Kept so filterByStatus can replace its values. slotMimeTypes and mimeTypes stay null until
	 * the first filterByMimeType call.
	 */
	protected ReqSoapSlot slotStatus;
	protected ReqSoapSlot slotMimeTypes;
	protected ArrayList<MimeType> mimeTypes;

	protected String storedQueryId;
		
	protected String patientId;
	protected String domainId;
	
	public XdsQuerySoapReq(String patientId, String domainId, String storedQueryId) throws ReqSoapExceptionMissingValue
	{
		this(patientId, domainId, storedQueryId, null);
	}
	
	public XdsQuerySoapReq(String patientId, String domainId, String storedQueryId, String ctx) throws ReqSoapExceptionMissingValue
	{
		super("urn:ihe:iti:2007:RegistryStoredQuery", ctx);	
		
		check(patientId, "patientId");
		check(domainId, "domainId");
		check(storedQueryId, "storedQueryId");
		
		this.patientId = patientId;
		this.domainId = domainId;
		this.storedQueryId = storedQueryId;		
		build();
	}

	@Override
	protected void createBody()
	{
		request = createElementAdhocQueryRequest();
		body.add(request);
		request.add(createElementResponseOption("true", "LeafClass"));
		
		query = createElementAdhocQuery(storedQueryId);
		request.add(query);
		// The combined patient id is wrapped in single quotes as the slot's one value.
		query.add(createSlotXdsDocumentEntryPatientId("'" + createPatientId(patientId, domainId) + "'"));
		// By default only Approved entries are queried.
		slotStatus = createSlotXdsDocumentEntryStatus("('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')");
		query.add(slotStatus);
		
	}

	@Override
	protected void validate() throws ReqSoapExceptionMissingValue
	{
				
	}

	public XdsQuerySoapReq filterByStatus(boolean approved, boolean deprecated){
		
		// Old values are cleared first, so filterByStatus(false, false) leaves the slot with no
		// values and (true, true) gives both Approved and Deprecated.
		slotStatus.clearValues();
		if(approved){
			slotStatus.addValue("('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')");
		}
		if(deprecated){
			slotStatus.addValue("('urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')");
		}
		return this;
	}
	
	public XdsQuerySoapReq filterByMimeType(MimeType mimeType){
		
		// On the first call an empty format-code slot is added to the query. Later calls reuse
		// that slot.
		if(mimeTypes == null){
			
			mimeTypes = new ArrayList<MimeType>();
			slotMimeTypes = addFilter("$XDSDocumentEntryFormatCode", "");

		}
		
		// A type that was already added returns at once and leaves the slot value unchanged.
		if (mimeTypes.contains(mimeType)){
			return this;
		}

		mimeTypes.add(mimeType);
		StringBuilder sb = new StringBuilder();
		sb.append('(');

		// The whole value is rebuilt from every type added so far. With two types it reads
		// ('c1^^s1','c2^^s2'), where c is the code and s the scheme, and for DCM the code is
		// replaced by %.
		for(int i = 0; i < mimeTypes.size(); i++){
			MimeType mt = mimeTypes.get(i);
			String scheme = mt.scheme;
			String code = mt.code;
			
			if (mt==MimeType.DCM){
				code = "%";
			}
			
			sb.append('\'');
			sb.append(code);
			sb.append("^^");
			sb.append(scheme);
			sb.append('\'');
			
			if (i < mimeTypes.size() - 1 ){
				sb.append(',');
			}
		}
		
		sb.append(')');
		
		// setValue replaces the previous list rather than adding a second value.
		slotMimeTypes.setValue(sb.toString());
		
		return this;
	
	}
	
	public XdsQuerySoapReq filterByStudyInstanceUid(String studyInstanceUid){
		
		// Each call adds a new slot. For example "1.2" gives ('1.2^^1.2.840.10008.2.6.1').
		addFilter("$XDSDocumentEntryEventCodeList", "('" + studyInstanceUid +"^^" + "1.2.840.10008.2.6.1" + "')");
		
		return this;
	}
	
	
	public XdsQuerySoapReq filterByRefIdListEntry(String studyInstanceUid){
		
		// The same uid is sent twice in one OR list, once with the id type ending in UID and once
		// in Uid.
		this.addFilterOr("$XDSDocumentEntryReferenceIdList", studyInstanceUid + "^^^^" + "urn:ihe:iti:xds:2016:studyInstanceUID", studyInstanceUid + "^^^^" + "urn:ihe:iti:xds:2016:studyInstanceUid");
		
		return this;
	}
	
	/**
	 * Adds the slot straight to the query node and returns it so the caller can change its value
	 * later.
	 */
	private ReqSoapSlot addFilter(String key, String val){

		ReqSoapSlot slot = new ReqSoapSlot(key, val);
		query.add(slot);
		
		return slot;
	
	}
	
	protected ReqSoapSlot addFilterOr(String key, String ... values){
		
		String entryValueOr = createFilterEntryValueOr(values);
		return addFilter(key, entryValueOr);
		
	}
	
	/**
	 * For values a and b the result is ('a','b'). A null or empty array returns null.
	 */
	protected String createFilterEntryValueOr(String ... values){
		
		String createdValue = null;
				
		if(values !=null && values.length>0){
		
			createdValue = "(";
		      
			for (int i=0; i<values.length; i++){
		
			 String valueToAdd  = values[i];
		
			 if (i!=0){
		        	createdValue = createdValue + ",";
		        }
		        
		       createdValue = createdValue + "'" + valueToAdd + "'";
		    }
		    
		    createdValue = createdValue + ")" ;
		    
		    return createdValue;
		}
		
		return createdValue;
	
	}
	
	
	/**
	 * Builds a sample request with a reference-id filter and prints its XML.
	 */
	public static void main(String[] args) throws Exception
	{
	    XdsQuerySoapReq xdsReq = new XdsQuerySoapReq("patId", "domainId", "QueryId");
	    String studyInstanceUid = "1.2.3.4.5.6.7.8.9.0";
	    xdsReq.addFilterOr("$XDSDocumentEntryReferenceIdList", studyInstanceUid + "^^^^" + "urn:ihe:iti:xds:2016:studyInstanceUID", studyInstanceUid + "^^^^" + "urn:ihe:iti:xds:2016:studyInstanceUid");

		System.out.println(xdsReq.toXml());
	
	}	

}
