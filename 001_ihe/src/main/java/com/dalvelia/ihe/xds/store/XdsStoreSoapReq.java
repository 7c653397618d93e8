/*
 * Builds the ProvideAndRegisterDocumentSet-b SOAP request that XdsStoreServer sends. createBody
 * nests the request, SubmitObjectsRequest and RegistryObjectList elements, and the inner classes
 * append to them. Each submission set adds its registry node, its classification and its
 * submission metadata to the object list. Each document adds a registry node there plus an
 * nsA:Document element with an XOP Include pointing at cid:<id>. A document's XdsStoreData
 * supplies the length and bytes the server uses for its MIME part. The set and document classes
 * are inner, not static, because they use the enclosing request's elements, patient id and id
 * generators.
 */
package com.dalvelia.ihe.xds.store;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * SOAP request for <code>Store Document Set</code>.
 */
public class XdsStoreSoapReq extends XdsReqSoap {

	public
	XdsStoreSoapReq(PixPatientId dstPatientId)
		throws ReqSoapExceptionMissingValue {
	// Uses symbolic ids and no context id.
	this(dstPatientId, true, null);
	}

	public
	XdsStoreSoapReq(PixPatientId dstPatientId, boolean useSymbolicIds, String contextId)
		throws ReqSoapExceptionMissingValue {
	super("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", useSymbolicIds, null, contextId, "", dstPatientId);

	build();
	}

	/**
	 * Submission sets and documents append to registryObjectList and request. These elements must
	 * therefore exist before any set or document is created.
	 */
	@Override
	protected void
	createBody() {
	// Create request
	request = createElementProvideAndRegisterDocumentSetRequest();
	body.add(request);

	// Create objects
	submitObjectsRequest = createElementSubmitObjectsRequest();
	request.add(submitObjectsRequest);

	// Create objectlist
	registryObjectList = createElementRegistryObjectList();
	submitObjectsRequest.add(registryObjectList);
	}

	/** @return XdsStoreSubmissionSet. */
	@Override
	public XdsStoreSubmissionSet
	getSubmissionSet(int index) {
	// The cast holds for sets added through this class's addSubmissionSet methods.
	return (XdsStoreSubmissionSet) submissionSets.get(index);
	}

	@Override
	protected void
	validate()
		throws ReqSoapExceptionMissingValue {
	// Delegates validation to each submission set. With no sets, nothing is checked and nothing is
	// thrown.
	for (int i = 0; i < submissionSets.size(); i++) {
	submissionSets.get(i).validate();
	}
	}

	/**
	 * Add a submission set to this request.
	 *
	 * @return The created submission set.
	 */
	public XdsStoreSubmissionSet
	addSubmissionSet() {
	return (XdsStoreSubmissionSet) addSubmissionSet(new XdsStoreSubmissionSet());
	}

	/**
	 * Add a submission set to this request.
	 *
	 * @return The created submission set.
	 */
	public XdsStoreSubmissionSet
	addSubmissionSet(String xdsSourceId) {
	return (XdsStoreSubmissionSet) addSubmissionSet(new XdsStoreSubmissionSet(xdsSourceId));
	}

	/** Submission set. */
	public class XdsStoreSubmissionSet
	extends XdsSubmissionSetBase {

		/** Generate id and UUID. */
		private
		XdsStoreSubmissionSet() {
		// With no source id given, a fresh UUID serves as the set's source id.
		this(nextSubmissionSetId(), createUUID());
		}

		/**
		 * @param xdsSourceId NOT NULL
		 *
		 * @throws IllegalArgumentException The source ID is null.
		 */
		private
		XdsStoreSubmissionSet(String xdsSourceId) {
		this(nextSubmissionSetId(), xdsSourceId);
		}

		/**
		 * @param xdsSourceId NOT NULL
		 *
		 * @throws IllegalArgumentException The source ID is null.
		 */
		private
		XdsStoreSubmissionSet(String id, String xdsSourceId) {
		super(id);
		// super(id) has to come first. A null source id still throws before the set's node enters
		// the registry list.
		if (xdsSourceId == null) throw new IllegalArgumentException("xdsSourceId is required");

		// The set's own node goes into the list before its classification, which refers to the
		// set's id.
		registryObjectList.add(node);

		registryObjectList.add(createElementClassificationSubmissionSet(getId()));
		// These are fixed content-type values. Callers can overwrite them after the set is
		// created.
		setContentType("XDS Affinity Domain Specific Value", "NoValue", "NoName");
		setSubmissionTime(utcDateStr);
		setSubmissionSetId(XmlNode.createUID());
		setSubmissionSetSourceId(xdsSourceId);
		setPatientId(dstPatientId);
		}

		/** @return XdsStoreDocument. */
		@Override
		public XdsStoreDocument
		getDocument(int index) {
		return (XdsStoreDocument) super.getDocument(index);
		}

		/** Add document. */
		public XdsStoreDocument
		addDocument() {
		return addDocument(null, null);
		}

		/** Add copy of document. */
		public XdsStoreDocument
		addDocument(XdsQueryResult replaceDocument) {

		// replaceDocument must be non-null. Its id and version become the predecessor in the
		// replace association built by addDocumentAssociations.
		String replaceDocumentUuid = replaceDocument.getId();
		String replacePreviousVersion = replaceDocument.getVersion();

		XdsStoreDocument document = addDocument(replaceDocumentUuid, replacePreviousVersion);

		MimeType mimeType = MimeType.get(replaceDocument);
			// DICOM documents also get the source's format code and name, passed as SOP class UID
			// and name. All other MIME types are set without them.
			if (mimeType != MimeType.DCM) document.setMimeType(mimeType);
			else {
			String sopClassUid = replaceDocument.getFormatCode();
			String sopClassName = replaceDocument.getFormatName();
			document.setMimeType(mimeType, sopClassUid, sopClassName);
			}

		document.setLanguageCode(replaceDocument.getLanguageCode());

			// Each optional field is copied only when the source has it. Otherwise the value set
			// by the XdsStoreDocument constructor, or none, remains.
			if (replaceDocument.getTitle() != null)
			document.setTitle(replaceDocument.getTitle());

			if (replaceDocument.getDescription() != null)
			document.setDescription(replaceDocument.getDescription());

			if (replaceDocument.getReferenceIdList() != null)
			document.setReferenceIdList(replaceDocument.getReferenceIdList());

			if (replaceDocument.getAdditionalSlots() != null)
			document.setAdditionalSlots(XdsUtils.transform(replaceDocument.getAdditionalSlots()));

			if (replaceDocument.getEventCodeList() != null)
			document.setEventCodeList(replaceDocument.getEventCodeList());

			if (replaceDocument.getDateOfCreationUtc() != null)
			document.setCreationTime(DateUtil.formatDateTime(replaceDocument.getDateOfCreationUtc()));

			if (replaceDocument.getSourcePatientId() != null)
			document.setSourcePatientId(replaceDocument.getSourcePatientId());

			if (replaceDocument.getSourcePatientInfo() != null)
			document.setSourcePatientInfo(replaceDocument.getSourcePatientInfo());

			if (replaceDocument.getDateOfServiceStartTimeUtc() != null)
			document.setServiceStartTime(DateUtil.formatDateTime(replaceDocument.getDateOfServiceStartTimeUtc()));

			if (replaceDocument.getDateOfServiceStopTimeUtc() != null)
			document.setServiceStopTime(DateUtil.formatDateTime(replaceDocument.getDateOfServiceStopTimeUtc()));

			if (replaceDocument.getStudyInstanceUid() != null)
			document.setStudyInstanceUid(replaceDocument.getStudyInstanceUid());

		RspSoapCodedValue code;

		// A coded value from the source replaces the constructor's placeholder code only when it
		// is present.
		code = replaceDocument.getDocumentClass();
			if (code != null) document.setDocumentClass(code.getScheme(), code.getCode(), code.getName());

		code = replaceDocument.getDocumentType();
			if (code != null) document.setDocumentType(code.getScheme(), code.getCode(), code.getName());

		code = replaceDocument.getDocumentFunction();
			if (code != null) document.setDocumentFunction(code.getScheme(), code.getCode(), code.getName());

		code = replaceDocument.getDocumentConfidentiality();
			if (code != null) document.setDocumentConfidentiality(code.getScheme(), code.getCode(), code.getName());

		code = replaceDocument.getDocumentFacility();
			if (code != null) document.setDocumentFacility(code.getScheme(), code.getCode(), code.getName());


		// Every author is copied with its person, any role and specialty, and each institution.
		// Both loops expect non-null author and institution arrays.
		ArrayList<RspSoapAuthor> authors = replaceDocument.getAuthors();
			for (int i = 0; i < authors.size(); i++) {
			RspSoapAuthor author = authors.get(i);

			ReqSoapAuthor soapAuthor = document.addAuthor(author.getPerson());
				if (author.getRole() != null) soapAuthor.setRole(author.getRole());
				if (author.getSpecialty() != null) soapAuthor.setSpecialty(author.getSpecialty());

			String[] institutions = author.getInstitutions();
				for (int j = 0; j < institutions.length; j++) {
				soapAuthor.addInstitution(institutions[j]);
				}
			}

		return document;
		}

		/**
		 * Add document.
		 *
		 * @param replaceDocumentUuid OPTIONAL
		 * @param replacePreviousVersion OPTIONAL
		 */
		public XdsStoreDocument
		addDocument(String replaceDocumentUuid, String replacePreviousVersion) {
		// The constructor already places the document's registry node and nsA:Document element
		// into the request.
		XdsStoreDocument document = new XdsStoreDocument();

		// Associations are written before the document is added to the set's list. If
		// replaceDocumentUuid is null, only the HasMember association is made.
		addDocumentAssociations(document, replaceDocumentUuid, replacePreviousVersion);
		addDocument(document);

		return document;
		}

		/** Add assosiations. */
		protected void
		addDocumentAssociations(XdsStoreDocument document, String replaceDocumentUuid, String replacePreviousVersion) {

		// The HasMember association links the set id to the document id and carries the
		// SubmissionSetStatus slot.
		XmlNode associationStore = registryObjectList.add(createElementAssociationHasMember(getId(), document.getId()));
		associationStore.add(new ReqSoapSlot("SubmissionSetStatus", "Original"));

			if (replaceDocumentUuid != null) {
			// For a replacement, the previous version goes on the HasMember association, and a
			// separate replace association points from the new document to the old UUID.
			associationStore.add(new ReqSoapSlot("PreviousVersion", replacePreviousVersion));
			registryObjectList.add(createElementAssociationReplace(document.getId(), replaceDocumentUuid));
			}
		}

	}

	/**
	 * Document.
	 */
	public class XdsStoreDocument
	extends XdsDocumentBase {

		/** The data. */
		private XdsStoreData data;

		private
		XdsStoreDocument() {
		super(nextDocumentId());

		// The registry node goes into the metadata list and the nsA:Document element into the
		// request. The Include href cid:<id> is matched to the MIME part whose Content-Id is <id>.
		registryObjectList.add(node);

		XmlNode nsa = request.add("nsA:Document")
			.set("id", id)
			.set("xmlns:nsA", "urn:ihe:iti:xds-b:2007");

		// Add include
		nsa.add("nsI:Include")
			.set("href", "cid:"+id)
			.set("xmlns:nsI", "http://www.w3.org/2004/08/xop/include");

		// MANDATORY
		setCreationTime(utcDateStr);

		// Mandatory fields get defaults here so a document is complete apart from what validate
		// still requires from the caller.
		setVersion("1");

		setDocumentId(createUUID());

		// These coded fields start as placeholders with code -1. addDocument(XdsQueryResult) or
		// the caller may overwrite them.
		setDocumentClass("NOEMED Document Class Codes", "-1", "No Value Provided");

		setDocumentType("NOEMED Document Type Codes", "-1", "No Value Provided");

		setDocumentFunction("LKF Funktionscodes 2005", "-1", "No Value Provided");

		setDocumentConfidentiality("EHI Confidentiality Codes", "-1", "No Value Provided");

		setDocumentFacility("NOEMED Healthcare Facility Types Codes", "-1", "No Value Provided");


		setPatientId(dstPatientId);

		}

		@Override
		public void
		validate()
			throws ReqSoapExceptionMissingValue {
		// languageCode, sourcePatientId and data get no default in the constructor, so the caller
		// must set them. mimeType is checked both as the node's attribute and as the field.
		check(creationTime, "creationTime");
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
		check(data, "data");
		}

		/** @return The data. */
		public XdsStoreData
		getData() {
		return data;
		}

		/** @param data The data. */
		public void
		setData(XdsStoreData data) {
		this.data = data;
		}
	}

	/**
	 * Keeps the bytes in memory. The length is the array length and write sends the whole array
	 * each time.
	 */
	public static class XdsStoreDataByteArray
	implements XdsStoreData {

		private byte[] data;

		public
		XdsStoreDataByteArray(byte[] data) {
		this.data = data;
		}

		@Override
		public long
		length() {
		return data.length;
		}

		@Override
		public void
		write(OutputStream out)throws IOException {
		out.write(data);
		}

	}

	/**
	 * The length is taken from the caller. write copies until end of stream and does not close it,
	 * so len must equal the stream's byte count, and the data can be sent only once.
	 */
	public static class XdsStoreDataInputStream
	implements XdsStoreData {

		private InputStream in;
		private long len;

		public
		XdsStoreDataInputStream(InputStream in, long len) {
		this.in = in;
		this.len = len;
		}

		@Override
		public long
		length() {
		return len;
		}

		@Override
		public void
		write(OutputStream out)throws IOException {
		int n;
		byte[] tmp = new byte[1024];

			while ((n = this.in.read(tmp)) != -1) {
			out.write(tmp, 0, n);
			}
		}

	}

	public static class XdsStoreDataFile
	implements XdsStoreData {

		private File file;
		private long len;

		public
		XdsStoreDataFile(File file) {
		this.file = file;
		// The file length is read once, here. write reopens the file on every call and copies
		// until end of file, so the file must not change size after construction.
		len = file.length();
		}

		@Override
		public long
		length() {
		return len;
		}

		@Override
		public void
		write(OutputStream out)throws IOException {

		FileInputStream in = null;

			try {
			in = new FileInputStream(file);

			int n;
			byte[] tmp = new byte[1024];

				while ((n =in.read(tmp)) != -1) {
				out.write(tmp, 0, n);
				}
			}
			finally {
				try { in.close(); } catch (Exception ign) { }
			}

		}

	}

	/**
	 * length() must equal the number of bytes write() sends. The server adds length() into the
	 * Content-Length before any data is written.
	 */
	public interface XdsStoreData {
		long length();
		void write(OutputStream out)throws IOException;
	}

}
