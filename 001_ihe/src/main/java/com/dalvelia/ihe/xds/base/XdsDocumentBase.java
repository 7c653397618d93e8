package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqPatientUtil;
import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapDescription;
import com.dalvelia.ihe.soap.req.ReqSoapExternalIdentifier;
import com.dalvelia.ihe.soap.req.ReqSoapName;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.ReqSoapVersion;
import com.dalvelia.ihe.soap.rsp.RspSoapCodedValue;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.xds.XdsUtils;
import com.dalvelia.ihe.xml.XmlNode;
import com.dalvelia.ihe.xml.XmlNodesWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class XdsDocumentBase extends XmlNodesWriter implements XdsDocument{

	protected XmlNode node;
	protected String id;
	protected MimeType theMimeType;
 
	protected ReqSoapName title;
	protected ReqSoapDescription description;
	protected ArrayList<ReqSoapAuthor> authors;
	protected ReqSoapSlot studyInstanceUidSlot;
	protected ReqSoapSlot referenceIdList;
	protected List<ReqSoapSlot> additionalSlots;
	protected ReqSoapSlot sourcePatientInfo;
	protected ReqSoapSlot serviceStartTime;
	protected ReqSoapSlot serviceStopTime;
	protected ReqSoapSlot creationTime;
	protected ReqSoapVersion version;
	protected ReqSoapExternalIdentifier documentId;
	protected ReqSoapClassification documentClass;
	protected ReqSoapClassification documentType;
	protected ReqSoapClassification documentFunction;
	protected ReqSoapClassification documentConfidentiality;
	protected ReqSoapClassification documentFacility;
	protected ReqSoapClassification mimeType;
	protected ReqSoapSlot languageCode;
	protected ReqSoapSlot sourcePatientId;
	protected ReqSoapExternalIdentifier patientId;
	protected ReqSoapClassification studyInstanceUidClassification;
	protected ArrayList<ReqSoapClassification> eventCodeList;
	protected ReqSoapSlot hash;
	protected ReqSoapSlot size;
	protected ReqSoapSlot repositoryUniqueId;
	protected ReqSoapSlot hash256;
	protected ReqSoapSlot submissionTime;


	public XdsDocumentBase() {
		// Generates a fresh id for each new document.
		this(ReqSoap.createUUID());
	}

	public XdsDocumentBase(String id) {
		this(id, null);
	}

	/**
	 *
	 * @param id - may not be NULL or empty.
	 * @param lid - may be NULL.
	 */
	public XdsDocumentBase(String id, String lid) {
		// Rejects a null or blank id. A blank lid is ignored rather than rejected.
		if (id == null || id.trim().isEmpty()) throw new IllegalArgumentException("Id is required");
		this.id = id;
		node = XdsReqSoap.createElementExtrinsicObject();
		// the root node delegates writing its child nodes to this object
		node.setNodesWriter(this);
		node.set("id", id);
		node.set("objectType", "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1");
		if (lid != null && !lid.trim().isEmpty()) node.set("lid", lid);
	}

	@Override
	public void writeNodes(List<XmlNode> nodes){
		// writes the child nodes in a fixed order; the nodes parameter is not used
		writeNode(hash256);
		writeNode(hash);
		writeNode(size);
		writeNode(repositoryUniqueId);
		writeNode(submissionTime);
		writeNode(creationTime);
		writeNode(languageCode);
		writeNode(serviceStartTime);
		writeNode(serviceStopTime);
		writeNode(sourcePatientId);
		writeNode(sourcePatientInfo);
		writeNode(studyInstanceUidSlot);
		writeNode(referenceIdList);
		if ( additionalSlots != null ){
			for ( int i=0; i<additionalSlots.size(); i++ ){
				writeNode(additionalSlots.get(i));
			}
		}
		writeNode(title);
		writeNode(description);
		writeNode(version);
		for (int i = 0; authors != null && i < authors.size(); i++){
			writeNode(authors.get(i));
		}
		writeNode(mimeType);
		if ( eventCodeList != null ){
			for ( int i=0; i<eventCodeList.size(); i++ ){
				writeNode(eventCodeList.get(i));
			}
		}
		writeNode(documentClass);
		writeNode(documentType);
		writeNode(documentFunction);
		writeNode(documentConfidentiality);
		writeNode(documentFacility);
		writeNode(documentId);
		writeNode(patientId);
	}

	// === id ===
	@Override
	public String getId() {
		return id;
	}

	// === title ===
	public void setTitle(String title) {
		// Created and added to node only on the first call; later calls update the value in place,
		// so node never holds two titles. The other setters follow the same pattern.
		if (this.title == null) node.add(this.title = new ReqSoapName(title));
		else this.title.setValue(title);
	}

	// === description ===
	public void setDescription(String description) {
		if (this.description == null) node.add(this.description = new ReqSoapDescription(description));
		else this.description.setValue(description);
	}

	// === authors ===
	@Override
	public void clearAuthors() {
		if (authors == null) return;
		for (int i = 0; i < authors.size(); i++){
			this.node.remove(authors.get(i));
		}
		authors.clear();
		authors = null;
	}

	/**
	 * 
	 * @return null if no authors have been added
	 */
	@Override
	public List<ReqSoapAuthor> getAuthors(){
		// Returns the live list; adding to it directly never calls node.add.
		return authors;
	}
	@Override
	public ReqSoapAuthor addAuthor(String authorPerson){
		ReqSoapAuthor author = new ReqSoapAuthor("urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d", getId(), authorPerson);
		node.add(author);
		if (authors == null) authors = new ArrayList<ReqSoapAuthor>();
		authors.add(author);
		return author;
	}

	/**
	 * 
	 * @param authorPerson
	 * @param authorRole
	 * @param authorInstitutions
	 * @param authorSpecialty
	 * @return - the newly created ReqSoapAuthor
	 */
	@Override
	public ReqSoapAuthor addAuthor(String authorPerson, String authorRole, String[] authorInstitutions, String authorSpecialty){
		ReqSoapAuthor author = new ReqSoapAuthor("urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d", getId(), authorPerson, authorRole, authorInstitutions, authorSpecialty);
		return addAuthor(author);
	}

	@Override
	public ReqSoapAuthor addAuthor(ReqSoapAuthor author){
		node.add(author);
		if (authors == null) authors = new ArrayList<ReqSoapAuthor>();
		authors.add(author);
		return author;
	}

	// === creationTime ===
	@Override
	public void setCreationTime(String creationTime) {
		if (this.creationTime == null) node.add(this.creationTime = new ReqSoapSlot("creationTime", creationTime));
		else this.creationTime.setValue(creationTime);
	}

	@Override
	public String getCreationTime() {
		// Null when no creation time has been set.
		if (creationTime == null) return null;
		return this.creationTime.getFirstValue();
	}

	// === mimeType ===
	public MimeType getMimeType() {
		return theMimeType;
	}

	public void setMimeType(MimeType mimeType) {
		// DCM needs a SOP class code and name, which only the three-argument overload takes.
		// mimeType must not be null.
		if (mimeType == MimeType.DCM) throw new IllegalArgumentException("MimeType DCM requires SOPClassUID and SOPClassName. Use setMimeType( mimeType, sopClassUid, sopClassName )");
		theMimeType = mimeType;
		// The MIME type is stored both as an attribute on the root node and as a classification.
		node.set("mimeType", mimeType.type);
		if (this.mimeType == null) node.add(this.mimeType = new ReqSoapClassification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", getId(), mimeType.scheme, mimeType.code, mimeType.name));
		else this.mimeType.setCodedValue(mimeType.scheme, mimeType.code, mimeType.name);
	}

	public void setMimeType(MimeType mimeType, String sopClassUid, String sopClassName) {
		if (mimeType != MimeType.DCM) throw new IllegalArgumentException("MimeType is not DCM. Use setMimeType( mimeType )");
		theMimeType = mimeType;
		node.set("mimeType", mimeType.type);
		// The code and display come from the SOP class values instead of the MimeType constants;
		// the scheme still comes from mimeType.
		if (this.mimeType == null) node.add(this.mimeType = new ReqSoapClassification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", getId(), mimeType.scheme, sopClassUid, sopClassName));
		else this.mimeType.setCodedValue(mimeType.scheme, sopClassUid, sopClassName);
	}

	// === languageCode ===
	public void setLanguageCode(String languageCode) {
		if (this.languageCode == null) node.add(this.languageCode = new ReqSoapSlot("languageCode", languageCode));
		else this.languageCode.setValue(languageCode);
	}

	// === version ===
	public void setVersion(String version) {
		if (this.version == null) node.add(this.version = new ReqSoapVersion(version));
		else this.version.setVersion(version);
	}

	// === sourcePatientId ===
	/**
	 * 
	 * @param sourcePatientId
	 *            patient id with its assigning domain
	 */
	public void setSourcePatientId(PixPatientId sourcePatientId) {
		// For example, id "123" with domain id "1.2.3" gives "123^^^&1.2.3&ISO". The domain must
		// not be null.
		String s = sourcePatientId.getId() + "^^^&" + sourcePatientId.getDomain().getId() + "&ISO";
		setSourcePatientId(s);
	}

	public void setSourcePatientId(String sourcePatientId) {
		if (this.sourcePatientId == null) node.add(this.sourcePatientId = new ReqSoapSlot("sourcePatientId", sourcePatientId));
		else this.sourcePatientId.setValue(sourcePatientId);
	}

	// === sourcePatientInfo ===

	/**
	 * 
	 * @param sourcePatientInfo
	 *            contains one array element per information line/element
	 */
	public void setSourcePatientInfo(String[] sourcePatientInfo) {
		// A null or empty array leaves an existing slot unchanged, so this cannot clear the slot.
		if (sourcePatientInfo == null || sourcePatientInfo.length == 0) return; // do not add this slot
		if (this.sourcePatientInfo == null) node.add(this.sourcePatientInfo = new ReqSoapSlot("sourcePatientInfo", sourcePatientInfo));
		else this.sourcePatientInfo.setValues(sourcePatientInfo);
	}

	/**
	 * adds the sourcePatientInfo fields as an array of Strings, created from
	 * the patient IDs and the demographic information.
	 * 
	 * @param patientIds
	 * @param demographics
	 */
	public void setSourcePatientInfo(PixPatientId[] patientIds, PixPatientDemographics demographics) {
		// Only both being null skips the slot; a single null argument is passed on to the utility.
		if (patientIds == null && demographics == null) return; // do not add this slot
		String[] info = PixPdqPatientUtil.createSourcePatientInfoAsArray(patientIds, demographics);
		setSourcePatientInfo(info);
	}

	public void setSourcePatientInfo(PixPatientId patientId, PixPatientDemographics demographics) {
		setSourcePatientInfo(new PixPatientId[] { patientId }, demographics);
	}

	public void setSourcePatientInfo(PixPdqPatient patient) {
		setSourcePatientInfo(patient.getPatientIds(), patient.getDemographics());
	}

	// === serviceStartTime ===
	public void setServiceStartTime(String serviceStartTime) {
		if (this.serviceStartTime == null) node.add(this.serviceStartTime = new ReqSoapSlot("serviceStartTime", serviceStartTime));
		else this.serviceStartTime.setValue(serviceStartTime);
	}

	public String getServiceStartTime() {
		if (serviceStartTime == null) return null;
		return serviceStartTime.getFirstValue();
	}

	// === serviceStopTime ===
	public void setServiceStopTime(String serviceStopTime) {
		if (this.serviceStopTime == null) node.add(this.serviceStopTime = new ReqSoapSlot("serviceStopTime", serviceStopTime));
		else this.serviceStopTime.setValue(serviceStopTime);
	}

	public String getServiceStopTime() {
		if (serviceStopTime == null) return null;
		return serviceStopTime.getFirstValue();
	}

	// === documentId ===
	public void setDocumentId(String documentId) {
		if (this.documentId == null) node.add(this.documentId = new ReqSoapExternalIdentifier("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", getId(), documentId, "XDSDocumentEntry.uniqueId"));
		else this.documentId.setValue(documentId);
	}

	// === patientId ===
	public void setPatientId(String patientId) {
		if (this.patientId == null) node.add(this.patientId = new ReqSoapExternalIdentifier("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", getId(), patientId, "XDSDocumentEntry.patientId"));
		else this.patientId.setValue(patientId);
	}

	/**
	 * sets the StudyInstanceUID of the related study
	 * 
	 * @param studyInstanceUid
	 * @param addAsSlot
	 *            adds the uid as slot "studyInstanceUID"
	 * @param addAsRefIdEntry
	 *            adds the uid to referenceIdList, if the uid is not alread contained.
	 * @param addAsEventCode
	 *            adds the uid as "StudyInstanceUID" eventCode.
	 */
	public void setStudyInstanceUid(String studyInstanceUid, boolean addAsSlot, boolean addAsRefIdEntry, boolean addAsEventCode) {
		if (addAsSlot){
			if (studyInstanceUidSlot == null) node.add(this.studyInstanceUidSlot = new ReqSoapSlot("studyInstanceUID", studyInstanceUid));
			else studyInstanceUidSlot.setValue(studyInstanceUid);
		}
		if (addAsRefIdEntry){
			// For example, uid "1.2.3" gives "1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID". An
			// identical entry is not added twice.
			String s = studyInstanceUid + "^^^^" + "urn:ihe:iti:xds:2016:studyInstanceUID";
			ReqSoapSlot slot = assureReferenceIdList();
			if (!slot.hasValue(s)){
				slot.addValue(s);
			}
		}
		// The classification is added to eventCodeList once; later calls update it in place, so
		// repeated calls never add a second StudyInstanceUID event code.
		if (addAsEventCode){
			if (studyInstanceUidClassification == null){
				if (eventCodeList == null) eventCodeList = new ArrayList<ReqSoapClassification>();
				studyInstanceUidClassification = new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", getId(), "1.2.840.10008.2.6.1", studyInstanceUid, "StudyInstanceUID");
				eventCodeList.add(studyInstanceUidClassification);
			}
			else studyInstanceUidClassification.setCodedValue("1.2.840.10008.2.6.1", studyInstanceUid, "StudyInstanceUID");
		}
	}


	/**
	 * sets the studyInstanceUid
	 * - as additional slot "studyInstanceUID"
	 * - as referenceIdList entry "{uid}^^^^urn:ihe:iti:xds:2016:studyInstanceUID"
	 * - as eventCode "StudyInstanceUID"
	 *
	 * @param studyInstanceUid
	 */
	public void setStudyInstanceUid(String studyInstanceUid) {
		setStudyInstanceUid(studyInstanceUid, true, true, true);
	}

	// === referenceIdList ===
	@Override
	public ReqSoapSlot assureReferenceIdList() {
		// The slot is created empty and added to node on first use. Later calls return the same
		// slot.
		if (referenceIdList == null) node.add(referenceIdList = new ReqSoapSlot("urn:ihe:iti:xds:2013:referenceIdList"));
		return referenceIdList;
	}

	@Override
	public ReqSoapSlot getReferenceIdList() {
		return referenceIdList;
	}

	public void setReferenceIdList(String... referenceIdList) {
		if (this.referenceIdList == null) {
			node.add(this.referenceIdList = new ReqSoapSlot("urn:ihe:iti:xds:2013:referenceIdList", referenceIdList));
		} else {
			// Replaces every existing entry, including accession numbers and the study UID.
			this.referenceIdList.setValues(referenceIdList);
		}
	}

	public void addReferenceIdListEntry(String referenceIdListEntry) {
		// Blank entries are ignored and exact duplicates are skipped.
		if (referenceIdListEntry != null && !referenceIdListEntry.trim().isEmpty()){
			ReqSoapSlot slot = assureReferenceIdList();
			if (!slot.hasValue(referenceIdListEntry)) slot.addValue(referenceIdListEntry);
		}
	}

	public void addOrReplaceReferenceIdListEntry(String referenceIdListEntry, String identifierTypeCode){
		if ( referenceIdListEntry == null || referenceIdListEntry.trim().isEmpty() ) return;
		if ( identifierTypeCode == null || identifierTypeCode.trim().isEmpty() ) return;
		ReqSoapSlot slot = assureReferenceIdList();
		// Any existing value that contains the type code anywhere is matched for replacement, not
		// just a value that ends with it.
		slot.addOrReplaceValue( referenceIdListEntry, v -> v.contains( identifierTypeCode ) );
	}

	public void addEventCode(String codeValue, String codingScheme, String codeDisplay){
		List<ReqSoapClassification> list = assureEventCodeList();
		// The argument order differs from the method signature: the scheme comes before the code
		// value here.
		ReqSoapClassification cls = new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", getId(), codingScheme, codeValue, codeDisplay);
		// Keeping this classification in the field makes a later setStudyInstanceUid update it
		// rather than add another. An existing StudyInstanceUID entry stays in the list beside the
		// new one.
		if ("StudyInstanceUID".equals(cls.getCodeName())){
			// der Klassifizierer "StudyInstanceUID" wird im XDSDocument
			// in dem Feld studyInstanceUidClassification aufbewahrt.
			studyInstanceUidClassification = cls;
		}
		list.add(cls);
	}

	// === additionalSlots ===
	@Override
	public List<ReqSoapSlot> assureAdditionalSlots() {
		// The list is never added to node; its slots are written only by writeNodes.
		if ( additionalSlots == null ) additionalSlots = new ArrayList<>();
		return getAdditionalSlots();
	}

	@Override
	public List<ReqSoapSlot> getAdditionalSlots() {
		return additionalSlots;
	}

	/**
	 * Returns the value of the first slot with the given name
	 *
	 * @param name
	 * @return NULL, if the slot could not be foud
	 *
	 * @see #getAdditionalSlotValues(String)
	 */
	public String getAdditionalSlotValue(String name){
		return XdsUtils.getSlotValue(additionalSlots, name);
	}

	/**
	 * Returns the values of the first slot with the given name
	 *
	 * @param name
	 * @return NULL, if the slot could not be foud
	 *
	 * @see #getAdditionalSlotValue(String)
	 */
	public String[] getAdditionalSlotValues(String name){
		return XdsUtils.getSlotValues(additionalSlots, name);
	}

	public void setAdditionalSlots(List<ReqSoapSlot> additionalSlots){
		// Replaces the list reference itself. Null is accepted, because writeNodes skips a null
		// list and the assure method creates a new one.
		this.additionalSlots = additionalSlots;
	}

	/**
	 * Sets the value of a named slot. If the slot does not exists
	 * and the flag create is set to true, the slot will be created,
	 * otherwise no slot will be created.
	 *
	 * This implementation searches the list of additional slots.
	 * Subclasses can override this method in order to search standard slots.
	 *
	 * @param name
	 * @param value
	 * @param create
	 *
	 * @see #setAdditionalSlotValues(String, String[], boolean)
	 *
	 */
	@Override
	public void setAdditionalSlotValue(String name, String value, boolean create) {
		// Creates the additional slot list first, so this works before any slot exists.
		XdsUtils.setSlotValue(assureAdditionalSlots(), name, value, create);
	}

	/**
	 * Sets the values of a named slot. If the slot does not exists
	 * and the flag create is set to true, the slot will be created,
	 * otherwise no slot will be created.
	 *
	 * This implementation searches the list of additional slots.
	 * Subclasses can override this method in order to search standard slots.
	 *
	 * @param name
	 * @param values
	 * @param create
	 *
	 * @see #setAdditionalSlotValue(String, String, boolean)
	 *
	 */
	@Override
	public void setAdditionalSlotValues(String name, String[] values, boolean create) {
		XdsUtils.setSlotValues(assureAdditionalSlots(), name, values, create);
	}

	// === accessionNumbers ===
	public void setAccessionNumbers(List<AccessionNumber> accessionNumbers) {
		// entferne alle accessionNumbers...
		if (referenceIdList != null) referenceIdList.clearAccessionNumbers();
		// ...und füge die neuen hinzu
		for (int i = 0; i < accessionNumbers.size(); i++){
			addAccessionNumber(accessionNumbers.get(i));
		}
	}

	public void addAccessionNumbers(List<AccessionNumber> accessionNumbers) {
		for (int i = 0; i < accessionNumbers.size(); i++){
			addAccessionNumber(accessionNumbers.get(i));
		}
	}

	public void addAccessionNumber(AccessionNumber accessionNumber) {
		// No duplicate check: adding the same accession number twice stores it twice.
		assureReferenceIdList().addValue(accessionNumber.encodeAsReferenceId());
	}


	public void setSetId(String setId) {
		if ( setId == null || setId.trim().isEmpty() ) return;
		// For example, set id "abc" gives "abc^^^^urn:elga:iti:xds:2014:ownDocument_setId". A
		// blank set id changes nothing.
		String refIdListEntry = setId + "^^^^urn:elga:iti:xds:2014:ownDocument_setId";
		// The type code is passed so that an existing set id entry is matched for replacement
		// instead of being kept beside the new one.
		addOrReplaceReferenceIdListEntry( refIdListEntry, "urn:elga:iti:xds:2014:ownDocument_setId" );
	}

	
	/**
	 * this creates a new list, if there is none (lazy creation)
	 * 
	 * @return
	 */
	@Override
	public List<ReqSoapClassification> assureEventCodeList() {
		if ( eventCodeList == null ) eventCodeList = new ArrayList<>();
		return eventCodeList;
	}

	@Override
	public List<ReqSoapClassification> getEventCodeList() {
		return this.eventCodeList;
	}

	/**
	 * erzeugt ReqSoapClassification eintraege aus (response) CodedValues
	 * 
	 * @param eventCodeList
	 */
	public void setEventCodeList(List<RspSoapCodedValue> eventCodeList) {
		// The previous event codes are cleared first, so this replaces the list. The argument must
		// not be null.
		assureEventCodeList();
		this.eventCodeList.clear();
		studyInstanceUidClassification = null;
		ReqSoapClassification cls;
		for (int i=0; i<eventCodeList.size(); i++){
			RspSoapCodedValue cv = eventCodeList.get(i);
			// The classification scheme comes from each response value rather than being the fixed
			// event code scheme.
			cls = new ReqSoapClassification(cv.getClassificationScheme(), getId(), cv.getScheme(), cv.getCode(), cv.getName());
			this.eventCodeList.add(cls);
			if ("StudyInstanceUID".equals(cv.getName())){
				// der Klassifizierer "StudyInstanceUID" wird im XDSDocument
				// in dem Feld studyInstanceUidClassification aufbewahrt.
				studyInstanceUidClassification = cls;
			}
		}
	}

	// === documentClass ===
	public void setDocumentClass(String codingScheme, String codeValue, String codeName) {
		if (documentClass == null) node.add(documentClass = new ReqSoapClassification("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", getId(), codingScheme, codeValue, codeName));
		else documentClass.setCodedValue(codingScheme, codeValue, codeName);
	}

	// === documentType ===
	public void setDocumentType(String codingScheme, String codeValue, String codeName) {
		if (documentType == null) node.add(documentType = new ReqSoapClassification("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", getId(), codingScheme, codeValue, codeName));
		else documentType.setCodedValue(codingScheme, codeValue, codeName);
	}

	// === documentFunction ===
	public void setDocumentFunction(String codingScheme, String codeValue, String codeName) {
		if (documentFunction == null) node.add(documentFunction = new ReqSoapClassification("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", getId(), codingScheme, codeValue, codeName));
		else documentFunction.setCodedValue(codingScheme, codeValue, codeName);
	}

	// === documentConfidentiality ===
	public void setDocumentConfidentiality(String codingScheme, String codeValue, String codeName) {
		if (documentConfidentiality == null) node.add(documentConfidentiality = new ReqSoapClassification("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", getId(), codingScheme, codeValue, codeName));
		else documentConfidentiality.setCodedValue(codingScheme, codeValue, codeName);
	}

	// === documentFacility ===
	public void setDocumentFacility(String codingScheme, String codeValue, String codeName) {
		if (documentFacility == null) node.add(documentFacility = new ReqSoapClassification("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", getId(), codingScheme, codeValue, codeName));
		else documentFacility.setCodedValue(codingScheme, codeValue, codeName);
	}

	// === submissionTime ===
	public void setSubmissionTime(String submissionTime) {
		if (this.submissionTime == null) node.add(this.submissionTime = new ReqSoapSlot("urn:ts:etsTime", submissionTime));
		else this.submissionTime.setValue(submissionTime);
	}

	// === hash256 ===
	public void setHash256(String hash256) {
		if (this.hash256 == null) node.add(this.hash256 = new ReqSoapSlot("urn:hash:sha256", hash256));
		else this.hash256.setValue(hash256);
	}

	// === hash ===
	public void setHash(String hash) {
		if (this.hash == null) node.add(this.hash = new ReqSoapSlot("hash", hash));
		else this.hash.setValue(hash);
	}

	// === size ===
	public void setSize(String size) {
		if (this.size == null) node.add(this.size = new ReqSoapSlot("size", size));
		else this.size.setValue(size);
	}

	// === repositoryUniqueId ===
	public void setRepositoryUniqueId(String repositoryUniqueId) {
		if (this.repositoryUniqueId == null) node.add(this.repositoryUniqueId = new ReqSoapSlot("repositoryUniqueId", repositoryUniqueId));
		else this.repositoryUniqueId.setValue(repositoryUniqueId);
	}

	// === getters ===
	public ReqSoapName getTitle() {
		return title;
	}

	public ReqSoapDescription getDescription() {
		return description;
	}

	public ReqSoapExternalIdentifier getPatientId() {
		return patientId;
	}

	public ReqSoapClassification getDocumentType() {
		return documentType;
	}

	/**
	 * 
	 * @return the XmlNode representing this XdsDocument
	 */
	@Override
	public XmlNode getNodeRoot() {
		return node;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// The result holds only the child nodes in writeNodes order, not the root element or its
		// attributes. The list passed in is ignored.
		setOutput(buf);
		List<XmlNode> list = new ArrayList<XmlNode>(10);
		writeNodes(list);
		return buf.toString();
	}

}
