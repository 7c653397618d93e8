/*
 * Describes a document entry whose metadata lives as SOAP slots and classifications under one root
 * XmlNode. The assure methods create on demand what the matching get methods may return as null.
 * toXml renders that node.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.List;

public interface XdsDocument extends XdsHasAuthors {

	public String getId();

	public void setCreationTime(String date);

	public String getCreationTime();

	/**
	 * In XdsDocumentBase this creates and attaches the slot on first call, so callers can add
	 * values without a null check.
	 */
	public ReqSoapSlot assureReferenceIdList();

	public ReqSoapSlot getReferenceIdList();

	
	public List<ReqSoapClassification> assureEventCodeList();

	public List<ReqSoapClassification> getEventCodeList();

	public List<ReqSoapSlot> assureAdditionalSlots();

	public List<ReqSoapSlot> getAdditionalSlots();

	public void setAdditionalSlotValue(String name, String value, boolean allowReplace);

	public void setAdditionalSlotValues(String name, String[] values, boolean allowReplace);

	
	public void validate() throws ReqSoapExceptionMissingValue;

	
	public XmlNode getNodeRoot();

	/**
	 * Serializes whatever the root node holds at call time.
	 */
	public default String toXml() {
		return getNodeRoot().toXml();
	}

}
