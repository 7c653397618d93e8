/*
 * Builds an UpdateDocumentSet request that submits registry documents which reference a previous
 * version, all for one destination patient. Callers add an XdsUpdateSubmissionSet and then add
 * XdsUpdateDocument entries to it, either with explicit ids or copied from an XdsQueryResult. Each
 * set, document and HasMember association is appended to one shared registry object list in call
 * order. Documents start with placeholder codes, the request's creation time and dstPatientId,
 * which copied values then overwrite; validate runs each submission set's own check.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;
import com.dalvelia.ihe.soap.rsp.RspSoapCodedValue;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.XdsUtils;
import com.dalvelia.ihe.xds.base.XdsDocumentBase;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSetBase;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;

public class XdsUpdateSoapReq extends XdsReqSoap {

	public class XdsUpdateSubmissionSet extends XdsSubmissionSetBase {
		private XdsUpdateSubmissionSet() {
			super(nextSubmissionSetId());
			// The set's node and its submission-set classification go into the registry object
			// list first, ahead of any document or association added to it later.
			registryObjectList.add(node);
			registryObjectList.add(createElementClassificationSubmissionSet(getId()));
			setContentType("XDS Affinity Domain Specific Value", "NoValue", "NoName");
			// Submission time is the request's utcDateStr, and the unique and source ids are fresh
			// UUIDs on each construction.
			setSubmissionTime(utcDateStr);
			setSubmissionSetId(createUUID());
			setSubmissionSetSourceId(createUUID());
			setPatientId(dstPatientId);
		}

		@Override
		public XdsUpdateDocument getDocument( int index) {
			return (XdsUpdateDocument)super.getDocument(index);
		}

		public XdsUpdateDocument addDocument() {
			// All-null form: no PreviousVersion slot is added, and the document gets no LId,
			// version or document id.
			return addDocument(null, null, null, null);
		}

		public XdsUpdateDocument addDocument( XdsQueryResult replaceDocument) {
			// The result's id is used only to decide whether a PreviousVersion slot is added; its
			// LId, version and document unique id go to the new document.
			String replaceDocumentUuid = replaceDocument.getId();
			String replacePreviousVersion = replaceDocument.getVersion();
			String replaceDocumentLid = replaceDocument.getLId();
			XdsUpdateDocument document = addDocument(replaceDocumentUuid, replaceDocumentLid, replacePreviousVersion, replaceDocument.getDocumentUniqueId());
			// DICOM documents also carry the format code and name as the SOP class UID and name;
			// any other MIME type is set on its own.
			MimeType mimeType = MimeType.get(replaceDocument);
			if( mimeType != MimeType.DCM)
				document.setMimeType(mimeType);
			else {
				String sopClassUid = replaceDocument.getFormatCode();
				String sopClassName = replaceDocument.getFormatName();
				document.setMimeType(mimeType, sopClassUid, sopClassName);
			}
			// These four fields are copied unconditionally, while the null-guarded fields below
			// keep the constructor's values when the result lacks them; for example, a result
			// without a creation date keeps the request's utcDateStr.
			document.setLanguageCode(replaceDocument.getLanguageCode());
			document.setHash(replaceDocument.getHash());
			document.setSize(replaceDocument.getSize());
			document.setRepositoryUniqueId(replaceDocument.getRepositoryUniqueId());

			if( replaceDocument.getTitle() != null)
				document.setTitle(replaceDocument.getTitle());
			if( replaceDocument.getDescription() != null)
				document.setDescription(replaceDocument.getDescription());
			if( replaceDocument.getReferenceIdList() != null)
				document.setReferenceIdList(replaceDocument.getReferenceIdList());
			
			if ( replaceDocument.getAdditionalSlots() != null )
				document.setAdditionalSlots( XdsUtils.transform(replaceDocument.getAdditionalSlots() ) );
			
			if ( replaceDocument.getEventCodeList() != null )
				document.setEventCodeList(replaceDocument.getEventCodeList());
			
			if( replaceDocument.getDateOfCreationUtc() != null)
				document.setCreationTime( DateUtil.formatDateTime( replaceDocument.getDateOfCreationUtc() ) );

			if ( replaceDocument.getSourcePatientId() != null )
				document.setSourcePatientId( replaceDocument.getSourcePatientId() );

			if ( replaceDocument.getSourcePatientInfo() != null )
				document.setSourcePatientInfo( replaceDocument.getSourcePatientInfo() );

			if ( replaceDocument.getDateOfSubmissionUtc() != null )
				document.setSubmissionTime(DateUtil.formatDateTime( replaceDocument.getDateOfSubmissionUtc() ) );

			if ( replaceDocument.getHash256() != null )
				document.setHash256(replaceDocument.getHash256());

			if ( replaceDocument.getStudyInstanceUid() != null )
				document.setStudyInstanceUid( replaceDocument.getStudyInstanceUid() );

			// Each coded value replaces the matching -1 "No Value Provided" placeholder only when
			// the result has one.
			RspSoapCodedValue code = replaceDocument.getDocumentClass();
			if( code != null)
				document.setDocumentClass(code.getScheme(), code.getCode(), code.getName());
			code = replaceDocument.getDocumentType();
			if( code != null)
				document.setDocumentType(code.getScheme(), code.getCode(), code.getName());
			code = replaceDocument.getDocumentFunction();
			if( code != null)
				document.setDocumentFunction(code.getScheme(), code.getCode(), code.getName());
			code = replaceDocument.getDocumentConfidentiality();
			if( code != null)
				document.setDocumentConfidentiality(code.getScheme(), code.getCode(), code.getName());
			code = replaceDocument.getDocumentFacility();
			if( code != null)
				document.setDocumentFacility(code.getScheme(), code.getCode(), code.getName());

			// Authors are copied with the person, an optional role and specialty, and every
			// institution; a null authors list or institutions array here would throw a
			// NullPointerException.
			ArrayList<RspSoapAuthor> authors = replaceDocument.getAuthors();
			for (int i = 0; i < authors.size(); i++) {
				RspSoapAuthor author = authors.get(i);
				ReqSoapAuthor soapAuthor = document.addAuthor(author.getPerson());
				if( author.getRole() != null)
					soapAuthor.setRole(author.getRole());
				if( author.getSpecialty() != null)
					soapAuthor.setSpecialty(author.getSpecialty());
				String[] institutions = author.getInstitutions();
				for (int j = 0; j < institutions.length; j++)
					soapAuthor.addInstitution(institutions[j]);
			}
			return document;
		}

		public XdsUpdateDocument addDocument( String replaceDocumentUuid, String replaceDocumentLid, String replacePreviousVersion, String documentId) {
			// The document's constructor already appends its node to the registry object list, so
			// the node comes before its HasMember association, and registering the document with
			// the set comes last.
			XdsUpdateDocument document = new XdsUpdateDocument(replaceDocumentLid, replacePreviousVersion, documentId);
			addDocumentAssociations(document, replaceDocumentUuid, replacePreviousVersion);
			addDocument(document);
			return document;
		}

		protected void addDocumentAssociations( XdsUpdateDocument document, String replaceDocumentUuid, String replacePreviousVersion) {
			// HasMember is built from this set's id and the document's id, and the association is
			// appended after the document node.
			XmlNode associationStore = registryObjectList.add(createElementAssociationHasMember(getId(), document.getId()));
			associationStore.add(new ReqSoapSlot("SubmissionSetStatus", "Original"));
			// The slot is added only when a replaced document UUID is given, yet it holds the
			// version string rather than the UUID; for example, replacing version 2 yields
			// PreviousVersion "2".
			if( replaceDocumentUuid != null)
				associationStore.add(new ReqSoapSlot("PreviousVersion", replacePreviousVersion));
			associationStore.add(new ReqSoapSlot("AssociationPropagation", "yes"));
		}
	}

	public XdsUpdateSoapReq( PixPatientId dstPatientId) throws ReqSoapExceptionMissingValue {
		this(dstPatientId, true, null);
	}

	public XdsUpdateSoapReq( PixPatientId dstPatientId, boolean useSymbolicIds, String contextId) throws ReqSoapExceptionMissingValue {
		// dstPatientId goes to the base class, and the nested sets and documents read it as their
		// patient id.
		super("urn:ihe:iti:2010:UpdateDocumentSet", useSymbolicIds, null, contextId, "",	dstPatientId);
		build();
	}		

	@Override
	protected void createBody() {
		// request is the body itself, and SubmitObjectsRequest is a child of it that holds the
		// registry object list.
		request = body;
		submitObjectsRequest = createElementSubmitObjectsRequest();
		request.add(submitObjectsRequest);
		registryObjectList = createElementRegistryObjectList();
		submitObjectsRequest.add(registryObjectList);
	}

	@Override
	protected void validate() throws ReqSoapExceptionMissingValue {
		for (int i = 0; i < submissionSets.size(); i++)
			submissionSets.get(i).validate();
	}

	public XdsUpdateSubmissionSet addSubmissionSet() {
		XdsUpdateSubmissionSet submissionSet = new XdsUpdateSubmissionSet();
		addSubmissionSet(submissionSet);
		return submissionSet;
	}

	@Override
	public XdsUpdateSubmissionSet getSubmissionSet( int index) {
		// The cast assumes every set came from this class's addSubmissionSet; a set of any other
		// type would throw ClassCastException.
		return (XdsUpdateSubmissionSet)submissionSets.get(index);
	}

	public class XdsUpdateDocument extends XdsDocumentBase {

		private XdsUpdateDocument( String replaceDocumentLid, String replaceDocumentVersion, String documentId) {
			// The replaced document's LId is passed to the base class together with a fresh
			// document id, and the node is appended to the registry object list at once.
			super(nextDocumentId(), replaceDocumentLid);
			registryObjectList.add(node);
			setCreationTime(utcDateStr);
			setVersion(replaceDocumentVersion);
			setDocumentId(documentId);
			// The five coded values start as -1 "No Value Provided" placeholders, so they are
			// present even when the caller never supplies them.
			setDocumentClass("NOEMED Document Class Codes", "-1", "No Value Provided");
			setDocumentType("NOEMED Document Type Codes", "-1", "No Value Provided");
			setDocumentFunction("LKF Funktionscodes 2005", "-1", "No Value Provided");
			setDocumentConfidentiality("EHI Confidentiality Codes", "-1", "No Value Provided");
			setDocumentFacility("NOEMED Healthcare Facility Types Codes", "-1", "No Value Provided");
			setPatientId(dstPatientId);
		}

		@Override
		public void validate() throws ReqSoapExceptionMissingValue {
			check(creationTime, "creationTime");
			// mimeType is checked twice, once as the node attribute and once as the field;
			// languageCode, sourcePatientId, hash and size have no constructor default, so a
			// document from the no-argument addDocument relies on the caller to set them.
			check(node.get("mimeType"), "mimeType");
			check(mimeType, "mimeType");
			check(languageCode, "languageCode");
			check(sourcePatientId, "sourcePatientId");
			check(documentId, "documentId");
			check(patientId, "patientId");
			check(documentClass, "documentClass");
			check(documentType, "documentType");
			check(documentFunction, "documentFunction");
			check(documentConfidentiality, "documentConfidentiality");
			check(documentFacility, "documentFacility");
			check(hash, "hash");
			check(size, "size");
		}
	}
}
