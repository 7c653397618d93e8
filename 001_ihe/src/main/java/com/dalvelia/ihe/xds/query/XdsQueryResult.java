/*
 * Parses one registry object element from a query response into typed document metadata. The
 * constructor passes every child element to the base createNode, and the handle* overrides below
 * store what they recognise. Slots are sorted by name, coded values by classification scheme and
 * external identifiers by identification scheme. id, lid, mimeType, status and objectType are read
 * directly from element attributes. Fields for absent children stay null. A later child of the
 * same kind overwrites an earlier one, except event codes, authors and unmatched slots, which
 * accumulate.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;
import com.dalvelia.ihe.soap.rsp.RspSoapClassification;
import com.dalvelia.ihe.soap.rsp.RspSoapCodedValue;
import com.dalvelia.ihe.soap.rsp.RspSoapDescription;
import com.dalvelia.ihe.soap.rsp.RspSoapExternalIdentifier;
import com.dalvelia.ihe.soap.rsp.RspSoapName;
import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.RspSoapSlot;
import com.dalvelia.ihe.soap.rsp.RspSoapVersionInfo;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.XdsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class XdsQueryResult extends RspSoapNode {

	private String repositoryUniqueId;
	private String documentUniqueId;
	private String title;
	private String description;
	private String languageCode;
	private RspSoapCodedValue formatCode;
	/**
	 * Collects every coded value of the event code scheme, in the order they arrive.
	 */
	private ArrayList<RspSoapCodedValue> eventCodeList = new ArrayList<RspSoapCodedValue>();
	/**
	 * The two study UID sources are kept apart, and getStudyInstanceUid prefers the event code
	 * one.
	 */
	private String studyInstanceUidFromReferenceIdList;
	private String studyInstanceUidFromEventCodeList;
	private String version;
	private Date dateOfSubmissionUtc;
	private Date dateOfSubmissionLocal;
	private Date dateOfCreationUtc;
	private Date dateOfCreationLocal;
	private Date dateOfServiceStartTimeUtc;
	private Date dateOfServiceStartTimeLocal;
	private Date dateOfServiceStopTimeUtc;
	private Date dateOfServiceStopTimeLocal;
	private String[] referenceIdList;
	/**
	 * Stays null until a reference id entry ends with AccessionNumber.URN.
	 */
	private ArrayList<AccessionNumber> accessionNumbers;
	private String sourcePatientId;
	private String[] sourcePatientInfo;
	private String hash256;
	private String hash;
	private String size;
	private RspSoapCodedValue documentClass;
	private RspSoapCodedValue documentType;
	private RspSoapCodedValue documentFunction;
	private RspSoapCodedValue documentConfidentiality;
	private RspSoapCodedValue documentFacility;
	private ArrayList<RspSoapAuthor> authors = new ArrayList<RspSoapAuthor>();
	/**
	 * Holds the slots whose names handleSlot does not match, for lookup by getAdditionalSlotValue.
	 */
	private List<RspSoapSlot> additionalSlots = new ArrayList<RspSoapSlot>();

	public XdsQueryResult(Element elem) throws RspSoapException {
		super(elem);

		// Parsing runs after super returns, when field initialisers such as eventCodeList, authors
		// and additionalSlots have already run. Handlers called from inside the super constructor
		// would find those lists still null.
		Element[] childs = getElements();
		for (int i = 0; i < childs.length; i++) {
			createNode(childs[i]);
		}
	}

	@Override
	protected void handleName(RspSoapName node) {
		title = node.getName();
	}

	@Override
	protected void handleDescription(RspSoapDescription node) {
		description = node.getDescription();

	}

	@Override
	protected void handleVersionInfo(RspSoapVersionInfo node) {
		version = node.getVersion();
	}

	@Override
	protected void handleSlot(RspSoapSlot node) {
		// Each known slot name maps to one field, and an unknown name goes to additionalSlots.
		// studyInstanceUID slots are dropped, so the study UID comes only from the reference id
		// list or the event codes.
		String slotName = node.getName();
		if ("languageCode".equals(slotName)) {
			languageCode = node.getValue();
		} else if ("repositoryUniqueId".equals(slotName)) {
			repositoryUniqueId = node.getValue();
		} else if ("urn:ts:etsTime".equals(slotName)) {
			// Each date slot is parsed twice, once kept as UTC and once converted to local time. A
			// parse failure leaves both null.
			dateOfSubmissionUtc = getSlotDateUtc(node);
			dateOfSubmissionLocal = getSlotDateLocal(node);
		} else if ("creationTime".equals(slotName)) {
			dateOfCreationUtc = getSlotDateUtc(node);
			dateOfCreationLocal = getSlotDateLocal(node);
		} else if ("serviceStartTime".equals(slotName)) {
			dateOfServiceStartTimeUtc = getSlotDateUtc(node);
			dateOfServiceStartTimeLocal = getSlotDateLocal(node);
		} else if ("serviceStopTime".equals(slotName)) {
			dateOfServiceStopTimeUtc = getSlotDateUtc(node);
			dateOfServiceStopTimeLocal = getSlotDateLocal(node);
		} else if ("sourcePatientId".equals(slotName)) {
			sourcePatientId = node.getValue();
		} else if ("urn:ihe:iti:xds:2013:referenceIdList".equals(slotName)) {
			// The list is parsed at once, so the study UID from this source and the accession
			// numbers exist only if this slot is present.
			referenceIdList = node.getValues();
			parseReferenceIdList();
		} else if ("size".equals(slotName)) {
			size = node.getValue();
		} else if ("hash".equals(slotName)) {
			hash = node.getValue();
		} else if ("urn:hash:sha256".equals(slotName)) {
			hash256 = node.getValue();
		} else if ("studyInstanceUID".equals(slotName)) {
			// ignored
		} else if ("sourcePatientInfo".equals(slotName)) {
			sourcePatientInfo = node.getValues();
		} else {
			additionalSlots.add(node);
		}
	}

	/**
	 * Splits each entry on ^ and classifies it by its last component. Example:
	 * 1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID splits into five parts with 1.2.3 first and
	 * the URN last, so 1.2.3 becomes the study UID.
	 */
	private void parseReferenceIdList() {
		for (int i = 0; i < referenceIdList.length; i++) {
			String[] parts = referenceIdList[i].split("\\^");
			// String.split drops trailing empty strings, so an entry ending in ^ is classified by
			// its last non-empty component.
			String last = parts[parts.length - 1];
			if ("urn:ihe:iti:xds:2016:studyInstanceUID".equals(last)) {
				// A later study UID entry overwrites an earlier one.
				studyInstanceUidFromReferenceIdList = parts[0];
			} else if (AccessionNumber.URN.equals(last)) {
				if (accessionNumbers == null) {
					accessionNumbers = new ArrayList<AccessionNumber>();
				}
				// The whole parts array is passed to AccessionNumber, not just the first
				// component.
				accessionNumbers.add(new AccessionNumber(parts));
			}
		}
	}

	@Override
	protected void handleClassification(RspSoapClassification node) {
		// not used
	}

	@Override
	protected void handleCodedValue(RspSoapCodedValue node) {
		// The classification scheme decides which field receives the node, and a scheme not listed
		// here is ignored.
		String scheme = node.getClassificationScheme();
		if ("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d".equals(scheme)) {
			formatCode = node;
		} else if ("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4".equals(scheme)) {
			eventCodeList.add(node);
			// Inside the event code scheme, a node named StudyInstanceUID also supplies the study
			// UID from its code, and it is still added to eventCodeList.
			if ("StudyInstanceUID".equals(node.getName())) {
				studyInstanceUidFromEventCodeList = node.getCode();
			}
		} else if ("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a".equals(scheme)) {
			documentClass = node;
		} else if ("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983".equals(scheme)) {
			documentType = node;
		} else if ("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead".equals(scheme)) {
			documentFunction = node;
		} else if ("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f".equals(scheme)) {
			documentConfidentiality = node;
		} else if ("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1".equals(scheme)) {
			documentFacility = node;
		}
	}

	@Override
	protected void handleAuthor(RspSoapAuthor node) {
		authors.add(node);
	}

	@Override
	protected void handleExternalIdentifier(RspSoapExternalIdentifier node) {
		// Only one identification scheme is read, into documentUniqueId, and other external
		// identifiers are dropped.
		String scheme = node.getIdentificationScheme();
		if ("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab".equals(scheme)) {
			documentUniqueId = node.getValue();
		}
	}

	public String getRepositoryUniqueId() {
		return repositoryUniqueId;
	}

	public String getDocumentUniqueId() {
		return documentUniqueId;
	}

	public String getId() {
		// This is the value that XdsDeleteSoapReq.add uses as the object reference.
		return getAttribute("id");
	}

	public String getLId() {
		return getAttribute("lid");
	}

	public String getHash() {
		return hash;
	}

	public String getHash256() {
		return hash256;
	}

	public String getSize() {
		return size;
	}

	public String getMimeType() {
		return getAttribute("mimeType");
	}

	public String getStatus() {
		return getAttribute("status");
	}

	public boolean isDeprecated() {
		String status = getStatus();
		// Matches by suffix and ignores case, so any status ending in deprecated counts. A missing
		// status attribute would fail at toLowerCase.
		return status.toLowerCase().endsWith("deprecated");
	}

	public String getType() {
		return getAttribute("objectType");
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getFormatScheme() {
		// The three format getters and isCDA need a parsed formatCode, while toString checks for
		// its absence.
		return formatCode.getScheme();
	}

	public String getFormatCode() {
		return formatCode.getCode();
	}

	public String getFormatName() {
		return formatCode.getName();
	}

	public boolean isKOS() {
		// A missing mimeType attribute gives false, because equalsIgnoreCase returns false for
		// null.
		return MimeType.KOS.type.equalsIgnoreCase(getMimeType());
	}

	public boolean isCDA() {
		return "urn:oid:1.2.40.0.34.5.37".equals(formatCode.getScheme());
	}

	public String getStudyInstanceUid() {
		// the event code list takes precedence over the reference id list
		if (studyInstanceUidFromEventCodeList != null) {
			// Example: an event code UID A and a reference list UID B give A, and with no event
			// code entry the result is B.
			return studyInstanceUidFromEventCodeList;
		}
		return studyInstanceUidFromReferenceIdList;
	}

	public String getStudyInstanceUidFromEventCodeList() {
		return studyInstanceUidFromEventCodeList;
	}

	public String getStudyInstanceUidFromReferenceIdList() {
		return studyInstanceUidFromReferenceIdList;
	}

	public int getAccessionNumberCount() {
		return (accessionNumbers == null) ? 0 : accessionNumbers.size();
	}

	public AccessionNumber getAccessionNumber(int index) {
		// Needs at least one parsed accession number, because the list is null otherwise, so check
		// getAccessionNumberCount first.
		return accessionNumbers.get(index);
	}

	public ArrayList<AccessionNumber> getAccessionNumbers() {
		// Returns null, not an empty list, when none were parsed.
		return accessionNumbers;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public Date getDateOfSubmissionUtc() {
		return dateOfSubmissionUtc;
	}
	
	public Date getDateOfSubmissionLocal() {
		return dateOfSubmissionLocal;
	}
	
	public Date getDateOfCreationUtc() {
		return dateOfCreationUtc;
	}
	
	public Date getDateOfCreationLocal() {
		return dateOfCreationLocal;
	}

	public String[] getReferenceIdList() {
		return referenceIdList;
	}

	public List<RspSoapSlot> getAdditionalSlots() {
		return additionalSlots;
	}

	public String getAdditionalSlotValue(String name) {
		// Searches only the unmatched slots, so names handled in handleSlot are not found here.
		return XdsUtils.getSlotValueRsp(additionalSlots, name);
	}

	public String[] getAdditionalSlotValues(String name) {
		return XdsUtils.getSlotValuesRsp(additionalSlots, name);
	}

	public String getSourcePatientId() {
		return sourcePatientId;
	}

	public String[] getSourcePatientInfo() {
		return sourcePatientInfo;
	}

	public ArrayList<RspSoapCodedValue> getEventCodeList() {
		return eventCodeList;
	}

	public RspSoapCodedValue getDocumentClass() {
		return documentClass;
	}

	public RspSoapCodedValue getDocumentType() {
		return documentType;
	}

	public RspSoapCodedValue getDocumentFunction() {
		return documentFunction;
	}

	public RspSoapCodedValue getDocumentConfidentiality() {
		return documentConfidentiality;
	}

	public RspSoapCodedValue getDocumentFacility() {
		return documentFacility;
	}

	public ArrayList<RspSoapAuthor> getAuthors() {
		return authors;
	}
	
	public Date getDateOfServiceStartTimeUtc() {
		return dateOfServiceStartTimeUtc;
	}

	public Date getDateOfServiceStartTimeLocal() {
		return dateOfServiceStartTimeLocal;
	}

	public Date getDateOfServiceStopTimeUtc() {
		return dateOfServiceStopTimeUtc;
	}
	
	public Date getDateOfServiceStopTimeLocal() {
		return dateOfServiceStopTimeLocal;
	}
	
	@Override
	public String toString() {
		// formatCode is null-checked here because getFormatCode would dereference it.
		return getClass().getSimpleName()
				+ " [id=" + getId()
				+ "] [docId=" + getDocumentUniqueId()
				+ "] [repoId=" + getRepositoryUniqueId()
				+ "] [lid=" + getLId()
				+ "] [mimeType=" + getMimeType()
				+ "] [formatCode=" + (formatCode == null ? null : getFormatCode())
				+ "] [version=" + getVersion()
				+ "] [studyInstanceUid=" + getStudyInstanceUid()
				+ "] [status=" + getStatus()
				+ "]";
	}

	private final static Date getSlotDateUtc(RspSoapSlot slot) {
		// Parse failures are printed and turned into null instead of being thrown, so a malformed
		// date slot does not abort parsing of the result.
		try {
			String utcStr = slot.getValue();
			Date utcDate = DateUtil.parseDateTime(utcStr);
			return utcDate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private final static Date getSlotDateLocal(RspSoapSlot slot) {
		// Parses the same slot value as getSlotDateUtc, treating it as UTC, then converts it with
		// DateUtil.utc2local.
		try {
			String utcStr = slot.getValue();
			Date utcDate = DateUtil.parseDateTime(utcStr);
			return DateUtil.utc2local(utcDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
