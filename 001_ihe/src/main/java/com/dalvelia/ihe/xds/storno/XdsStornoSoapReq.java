/*
 * Builds an UpdateDocumentSet SOAP request that asks the registry to move documents from Approved
 * to Deprecated status. Each addDocument call creates a new submission set and then an
 * availability-status association from that set's id to the given document UUID, both appended to
 * one shared registry object list. The full constructor fills the set's title, content type,
 * author, source id and patient id, and validate checks each set in turn. createBody creates the
 * registry object list that every later add appends to.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.base.XdsSubmissionSetBase;
import com.dalvelia.ihe.xml.XmlNode;

public class XdsStornoSoapReq extends XdsReqSoap {

	public class XdsStornoSubmissionSet extends XdsSubmissionSetBase {
		public XdsStornoSubmissionSet() {
			this(nextSubmissionSetId());
		}
		public XdsStornoSubmissionSet( String id) {
			super(id);
			// The set's node joins the registry object list as soon as it is constructed, so
			// entries appear in the list in creation order.
			registryObjectList.add(node);
		}
	}

	public XdsStornoSoapReq( String documentUuidToStorno, PixPatientId patientId, String submissionSetTitle, String submissionSetSourceId, String contentTypeCodingScheme, String contentTypeCodeValue, String contentTypeCodeName, String authorPerson, String[] authorInstitutions, String authorRole, String contextId, boolean useSymbolicIds) {
		this(contextId, useSymbolicIds);
		XdsSubmissionSet submissionSet = addDocument(documentUuidToStorno);
		submissionSet.setTitle(submissionSetTitle);
		submissionSet.setContentType(contentTypeCodingScheme, contentTypeCodeValue, contentTypeCodeName);
		submissionSet.addAuthor(authorPerson, authorRole, authorInstitutions, null);
		submissionSet.setSubmissionSetSourceId(submissionSetSourceId);
		submissionSet.setPatientId(createPatientId(patientId));
	}

	public XdsStornoSoapReq() {
		this(null, true);
	}

	public XdsStornoSoapReq( String contextId, boolean useSymbolicIds) {
		super("urn:ihe:iti:2010:UpdateDocumentSet", useSymbolicIds, contextId);
		build();
	}

	@Override
	protected void createBody() {
		// Here request and submitObjectsRequest are the same element placed directly in the body,
		// which then holds the registry object list.
		request = submitObjectsRequest = createElementSubmitObjectsRequest();
		body.add(request);
		registryObjectList = createElementRegistryObjectList();
		request.add(registryObjectList);
	}

	@Override
	protected void validate() throws ReqSoapExceptionMissingValue {
		for (XdsSubmissionSet current : submissionSets) {
			current.validate();
		}
	}

	public XdsStornoSubmissionSet addSubmissionSet() {
		return (XdsStornoSubmissionSet)addSubmissionSet(new XdsStornoSubmissionSet());
	}

	public XdsSubmissionSet addDocument( String documentUuid) {
		// Each document gets its own new submission set, so calling addDocument twice yields two
		// sets and two associations.
		XdsSubmissionSet submissionSet = addSubmissionSet();
		addAssociationUpdateAvailabilityStatus(submissionSet, documentUuid);
		return submissionSet;
	}

	protected void addAssociationUpdateAvailabilityStatus( XdsSubmissionSet submissionSet, String documentUuid) {
		// The association is built from the submission set id and the document UUID, and it is
		// appended after the set's node.
		XmlNode associationUpdateAvailabilityStatus = createElementAssociationUpdateAvailabilityStatus(submissionSet.getId(), documentUuid);
		// The two slots state the status change requested: OriginalStatus Approved to NewStatus
		// Deprecated.
		ReqSoapSlot originalStatus = new ReqSoapSlot("OriginalStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		ReqSoapSlot newStatus = new ReqSoapSlot("NewStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");
		associationUpdateAvailabilityStatus.add(originalStatus);
		associationUpdateAvailabilityStatus.add(newStatus);
		registryObjectList.add(associationUpdateAvailabilityStatus);
	}
}
