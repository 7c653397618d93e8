/*
 * Builds XDS SOAP requests on top of ReqSoap. build() first writes the header (addressing action
 * and message id, transaction context, optional WS-Security assertion) and then calls the
 * subclass's createBody(). Static factories create ebXML lcm/rim/query and IHE elements with their
 * namespace prefixes and declarations. Instance overloads instead take ids from per-request
 * counters. With symbolic ids, objects are numbered "submission0", "document0", "association0" and
 * so on; otherwise each id comes from createUUID with the "urn:uuid:" prefix. Submission sets can
 * be added only after registryObjectList has been set.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.req.ReqSoapAddressing;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.ReqSoapTransactionContext;
import com.dalvelia.ihe.soap.req.ReqSoapWsse;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;

/**
 * Base class for XDS SOAP requests adding specific element creation methods used for ExtrinsicObject element declaration and access.<br>
 * Overrides the default 'build' method that creates the complete SOAP request message.<br>
 *
 */
public abstract class XdsReqSoap extends ReqSoap {
	public final static String DelimiterNamespace = ":";
	public final static String NamespaceRim = "rim";
	public final static String NamespaceLcm = "lcm";
	public final static String NamespaceQuery = "query";
	public final static String NamespaceIhe = "ihe";
	public final static String PrefixNamespaceRim = NamespaceRim + DelimiterNamespace;
	public final static String PrefixNamespaceLcm = NamespaceLcm + DelimiterNamespace;
	public final static String PrefixNamespaceQuery = NamespaceQuery + DelimiterNamespace;
	public final static String PrefixNamespaceIhe = NamespaceIhe + DelimiterNamespace;
	
	public final static String Xmlns = "xmlns";
	public final static String XmlnsRim = "xmlns:" + NamespaceRim;
	public final static String XmlnsLcm = "xmlns:" + NamespaceLcm;
	public final static String XmlnsQuery = "xmlns:" + NamespaceQuery;
	public final static String XmlnsIhe = "xmlns:" + NamespaceIhe;
	
	public final static String PrefixUuid = "urn:uuid:";
	public final static String PrefixSubmissionSetId = "submission";
	public final static String PrefixDocumentId = "document";
	public final static String PrefixAssociationId = "association";
	
	/**
	 * Set only when the constructor receives a patient id, in the "id^^^&domain&ISO" form produced
	 * by createPatientId.
	 */
	protected String dstPatientId;
	protected XmlNode request;
	protected XmlNode submitObjectsRequest;
	/**
	 * Not assigned in this class; while it stays null, addSubmissionSet throws
	 * IllegalStateException.
	 */
	protected XmlNode registryObjectList;
	protected String action;
	protected String messageId;
	protected String contextId;
	protected String wsseAssertion;
	protected boolean useSymbolicIds = true;
	
	/**
	 * Three independent counters that start at 0. Each one advances only when a symbolic id of its
	 * kind is handed out, and this class never resets them.
	 */
	protected int curSubmissionSetCnt;
	protected int curDocumentCnt;
	protected int curAssociationCnt;
	
	/**
	 * Created lazily by ensureSubmissionSetList, so it is null until the first submission set is
	 * added.
	 */
	protected ArrayList<XdsSubmissionSet> submissionSets;
	
	/**
	 * Chains to the full constructor with symbolic ids on and a null message id, context id,
	 * assertion and patient id; build() later generates the missing ids.
	 */
	public XdsReqSoap(String action) {
		this(action, null);
	}
	
	public XdsReqSoap(String action, String contextId) {
		this(action, true, contextId);
	}
	
	public XdsReqSoap(String action, boolean useSymbolicIds, String contextId) {
		this(action, useSymbolicIds, null, contextId);
	}
	
	public XdsReqSoap(String action, boolean useSymbolicIds, String messageId, String contextId) {
		this(action, useSymbolicIds, messageId, contextId, null);
	}
	
	public XdsReqSoap(String action, boolean useSymbolicIds, String messageId, String contextId, String wsseAssertion) {
		this(action, useSymbolicIds, messageId, contextId, wsseAssertion, null);
	}
	
	/**
	 * The patient id is formatted right away. patientId.getDomain() must not be null here, or
	 * createPatientId throws NullPointerException.
	 */
	public XdsReqSoap(String action, boolean useSymbolicIds, String messageId, String contextId, String wsseAssertion, PixPatientId patientId) {
		this.action = action;
		this.useSymbolicIds = useSymbolicIds;
		this.messageId = messageId;
		this.contextId = contextId;
		this.wsseAssertion = wsseAssertion;
		if (patientId != null) {
			this.dstPatientId = createPatientId(patientId);
		}
	}
	
	/**
	 * Called by buildRequest only after the header is complete, so a subclass can rely on the
	 * header elements already existing.
	 */
	abstract protected void createBody();
	
	/**
	 * Uses the values the constructor stored, so they cannot be changed per build call.
	 */
	protected void build() {
		buildRequest(action, messageId, contextId, wsseAssertion);
	}
	
	protected void buildRequest(String action, String messageId, String contextId, String wsseAssertion) {
		// The header must come first, because createBody relies on the header being in place.
		createHeader(action, messageId, contextId, wsseAssertion);
		createBody();
	}
	
	protected void createHeader(String action, String messageId, String contextId, String wsseAssertion) {
		createAddressing(action, messageId);
		createTransactionContext(contextId);
		createWsse(wsseAssertion);
	}
	
	protected void createAddressing(String action, String messageId) {
		ReqSoapAddressing addressing = this.addAddressing();
		addressing.setAction(action, true);
		// A null, empty or blank message id gets a generated one with the "urn:uuid:" prefix; any
		// other value is used exactly as given.
		if (messageId == null || messageId.trim().isEmpty()) {
			addressing.createMessageId(PrefixUuid, true);
		} else {
			addressing.setMessageId(messageId, true);
		}
	}
	
	protected void createTransactionContext(String contextId) {
		ReqSoapTransactionContext ctx = this.addTransactionContextElga();
		
		// A blank context id is treated like null, and createContextId is called instead.
		if (contextId != null && !contextId.trim().isEmpty()) {
			ctx.setContextId(contextId);
		} else {
			ctx.createContextId();
		}
	}
	
	protected void createWsse(String wsseAssertion) {
		// Only null skips the security header; an empty string still adds a WSSE element with
		// empty content.
		if (wsseAssertion != null) {
			ReqSoapWsse wsse = addWsse();
			wsse.setSecurity(wsseAssertion);
		}
	}
	
	/**
	 * Guard used before any submission set is stored; without it, sets could be collected for a
	 * request that has no RegistryObjectList to hold them.
	 */
	protected void checkSupportSubmissionSet() {
		if (registryObjectList == null) {
			throw new IllegalStateException("SubmissionSets not supported! Missing RegistryObjectList!");
		}
	}
	
	/**
	 * Initial capacity 1, since a request usually holds a single submission set. The same list is
	 * returned on later calls.
	 */
	protected ArrayList<XdsSubmissionSet> ensureSubmissionSetList() {
		if (submissionSets == null) {
			submissionSets = new ArrayList<>(1);
		}
		
		return submissionSets;
	}
	
	/**
	 * Checks support before creating the list, so an unsupported request keeps submissionSets
	 * null. The set passed in is returned so calls can be chained.
	 */
	protected XdsSubmissionSet addSubmissionSet(XdsSubmissionSet submissionSet) {
		checkSupportSubmissionSet();
		ensureSubmissionSetList();
		
		submissionSets.add(submissionSet);
		return submissionSet;
	}
	
	/**
	 * Returns 0 before the list exists, so callers can loop over submission sets without a null
	 * check.
	 */
	public int getSubmissionSetCount() {
		return submissionSets == null ? 0 : submissionSets.size();
	}
	
	/**
	 * index must be in the range 0 to getSubmissionSetCount()-1.
	 */
	public XdsSubmissionSet getSubmissionSet(int index) {
		return submissionSets.get(index);
	}
	
	/**
	 * Uses the request-wide setting; the boolean overloads below let a caller choose per id.
	 */
	protected String nextSubmissionSetId() {
		return nextSubmissionSetId(this.useSymbolicIds);
	}
	
	protected String nextDocumentId() {
		return nextDocumentId(this.useSymbolicIds);
	}
	
	protected String nextAssociationId() {
		return nextAssociationId(this.useSymbolicIds);
	}
	
	protected String nextSubmissionSetId(boolean useSymbolicIds) {
		if (useSymbolicIds) {
			// Post-increment: the first call returns "submission0" and the second "submission1".
			// The UUID branch leaves the counter unchanged.
			return PrefixSubmissionSetId + curSubmissionSetCnt++;
		} else {
			return createUUID(PrefixUuid);
		}
	}
	
	protected String nextDocumentId(boolean useSymbolicIds) {
		if (useSymbolicIds) {
			// Counts documents separately from submission sets, so "document0" can exist next to
			// "submission3".
			return PrefixDocumentId + curDocumentCnt++;
		} else {
			return createUUID(PrefixUuid);
		}
	}
	
	protected String nextAssociationId(boolean useSymbolicIds) {
		if (useSymbolicIds) {
			// Each association created through an instance createElementAssociation... method
			// takes the next value here.
			return PrefixAssociationId + curAssociationCnt++;
		} else {
			return createUUID(PrefixUuid);
		}
	}
	
	public static XmlNode createElement(String elementName) {
		return createElement(null, elementName);
	}
	
	/**
	 * Accepts the namespace with or without the trailing colon. For example, both "rim:" and "rim"
	 * with "Association" give "rim:Association", and a null namespace leaves the bare name.
	 */
	public static XmlNode createElement(String namespace, String elementName) {
		String tag = elementName;
		if (namespace != null) {
			if (namespace.endsWith(DelimiterNamespace)) {
				tag = namespace + elementName;
			} else {
				tag = namespace + DelimiterNamespace + elementName;
			}
		}
		
		XmlNode element = new XmlNode(tag);
		
		return element;
	}
	
	public static XmlNode createElementLcm(String elementName) {
		return createElement(PrefixNamespaceLcm, elementName);
	}
	
	public static XmlNode createElementRim(String elementName) {
		return createElement(PrefixNamespaceRim, elementName);
	}
	
	/**
	 * Replaces the element's tag in place and returns the same node, so the call can be chained.
	 */
	public static XmlNode setElementNamespacePrefix(XmlNode element, String namespacePrefix) {
		element.setTag(createElementNameWithNamespacePrefix(element.getTag(), namespacePrefix));
		return element;
	}
	
	/**
	 * namespacePrefix is given without a colon. Example: ("rim:Slot","lcm") splits into
	 * ["rim","Slot"] and gives "lcm:Slot"; "Slot" gives "lcm:Slot"; "lcm:Slot" is returned
	 * unchanged; "a:b:c" has three parts and throws IllegalArgumentException.
	 */
	public static String createElementNameWithNamespacePrefix(String elementName, String namespacePrefix) {
		String elementNameWithNamespacePrefix = elementName;
		if (!elementName.startsWith(namespacePrefix + DelimiterNamespace)) {
			String elementNameToUse = elementName; 
			if (elementName.contains(DelimiterNamespace)) {
				String[] split = elementName.split(DelimiterNamespace);
				if (split.length > 2) {
					throw new IllegalArgumentException("Malformed ElementName with prefix '" + elementName + "'");
				}
				else {
					elementNameToUse = split[1];
				}
			}
			
			elementNameWithNamespacePrefix = namespacePrefix + DelimiterNamespace + elementNameToUse;
		}
		
		return elementNameWithNamespacePrefix;
	}
	
	public static void setElementXmlns(XmlNode element, String namespace) {
		// Sets the default namespace attribute "xmlns", so unprefixed descendants fall into that
		// namespace.
		element.set(Xmlns, namespace);
	}
	
	public static void setElementXmlnsLcm(XmlNode element) {
		element.set(XmlnsLcm, "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0");
	}
	
	public static void setElementXmlnsRim(XmlNode element) {
		element.set(XmlnsRim, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");
	}
	
	/**
	 * Declares xmlns:lcm on the element itself, so it can be a root without any ancestor declaring
	 * lcm.
	 */
	public static XmlNode createElementSubmitObjectsRequest() {
		XmlNode element = createElement(PrefixNamespaceLcm, "SubmitObjectsRequest");
		setElementXmlnsLcm(element);
		
		return element;
	}
	
	public static XmlNode createElementRemoveObjectsRequest() {
		XmlNode element = createElement(PrefixNamespaceLcm, "RemoveObjectsRequest");
		setElementXmlnsLcm(element);
		
		return element;
	}
	
	/**
	 * Declares rim on this element, so rim-prefixed children built without their own declaration
	 * stay valid inside it.
	 */
	public static XmlNode createElementObjectRefList() {
		XmlNode element = createElement(PrefixNamespaceRim, "ObjectRefList");
		setElementXmlnsRim(element);
		return element;
	}
	
	public static XmlNode createElementRegistryObjectList() {
		XmlNode element = createElement(PrefixNamespaceRim, "RegistryObjectList");
		setElementXmlnsRim(element);
		
		return element;
	}
	
	public static XmlNode createElementClassification() {
		return createElementClassification(false);
	}
	
	/**
	 * By default no declaration is added, so the "rim:" prefix must already be declared by an
	 * ancestor, such as the one made by createElementRegistryObjectList.
	 */
	public static XmlNode createElementClassification(boolean addNamespaceDeclaration) {
		XmlNode element = createElement(PrefixNamespaceRim, "Classification");
		if (addNamespaceDeclaration) {
			setElementXmlnsRim(element);
		}
		return element;
	}
	/**
	 * Ties the submission set with the given id to the fixed classificationNode value.
	 */
	public static XmlNode createElementClassificationSubmissionSet(String submissionSetId) {
		XmlNode element = createElementClassification();
		element.id();
		element.set("classificationNode", "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd");
		element.set("classifiedObject", submissionSetId);
		
		return element;
	}
	
	/**
	 * The namespace is set as the default one, with no prefix, so unprefixed children such as
	 * Document elements inherit it.
	 */
	public static XmlNode createElementProvideAndRegisterDocumentSetRequest() {
		XmlNode element = createElement("ProvideAndRegisterDocumentSetRequest");
		element.set(Xmlns, "urn:ihe:iti:xds-b:2007");
		
		return element;
	}

	/**
	 * Instance overloads take an id from the association counter. The static overloads need the id
	 * to be passed in and do not touch any counter.
	 */
	protected XmlNode createElementAssociation() {
		return createElementAssociation(nextAssociationId());
	}
	
	public static XmlNode createElementAssociation(String associationId) {
		return createElementAssociation(associationId, false);
	}
	
	public static XmlNode createElementAssociation(String associationId, boolean addNamespaceDeclaration) {
		XmlNode element = createElement(PrefixNamespaceRim, "Association");
		if (addNamespaceDeclaration) {
			setElementXmlnsRim(element);
		}
		element.set("id", associationId);
		return element;
	}
	
	protected XmlNode createElementAssociation(String associationType, String sourceObjectId, String targetObjectId) {
		return createElementAssociation(nextAssociationId(), associationType, sourceObjectId, targetObjectId);
	}
	
	/**
	 * Builds on the one-argument overload, so no rim declaration is added and the element needs an
	 * ancestor that declares rim.
	 */
	public static XmlNode createElementAssociation(String associationId, String associationType, String sourceObjectId, String targetObjectId) {
		XmlNode element = createElementAssociation(associationId);
		element.set("associationType", associationType);
		element.set("sourceObject", sourceObjectId);
		element.set("targetObject", targetObjectId);
		return element;
	}
	
	protected XmlNode createElementAssociationUpdateAvailabilityStatus(String sourceObjectId, String targetObjectId) {
		return createElementAssociationUpdateAvailabilityStatus(nextAssociationId(), sourceObjectId, targetObjectId);
	}
	
	/**
	 * The association types here and in the next two builders are fixed URNs; only the id, source
	 * and target vary.
	 */
	public static XmlNode createElementAssociationUpdateAvailabilityStatus(String associationId, String sourceObjectId, String targetObjectId) {
		return createElementAssociation(associationId, "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus", sourceObjectId, targetObjectId);
	}
	
	protected XmlNode createElementAssociationReplace(String sourceObjectId, String targetObjectId) {
		return createElementAssociationReplace(nextAssociationId(), sourceObjectId, targetObjectId);
	}
	
	public static XmlNode createElementAssociationReplace(String associationId, String sourceObjectId, String targetObjectId) {
		return createElementAssociation(associationId, "urn:ihe:iti:2007:AssociationType:RPLC", sourceObjectId, targetObjectId);
	}
	
	protected XmlNode createElementAssociationHasMember(String sourceObjectId, String targetObjectId) {
		return createElementAssociationHasMember(nextAssociationId(), sourceObjectId, targetObjectId);
	}
	
	public static XmlNode createElementAssociationHasMember(String associationId, String sourceObjectId, String targetObjectId) {
		return createElementAssociation(associationId, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember", sourceObjectId, targetObjectId);
	}
	
	public static XmlNode createElementRegistryPackage() {
		return createElementRegistryPackage(false);
	}
	
	public static XmlNode createElementRegistryPackage(boolean addNamespaceDeclaration) {
		XmlNode element = createElement(PrefixNamespaceRim, "RegistryPackage");
		if (addNamespaceDeclaration) {
			setElementXmlnsRim(element);
		}
		return element;
	}
	
	public static XmlNode createElementExtrinsicObject() {
		return createElementExtrinsicObject(false);
	}
	
	public static XmlNode createElementExtrinsicObject(boolean addNamespaceDeclaration) {
		XmlNode element = createElement(PrefixNamespaceRim, "ExtrinsicObject");
		if (addNamespaceDeclaration) {
			setElementXmlnsRim(element);
		}
		return element;
	}
	
	/**
	 * Example: an id "123" in a domain whose id is "1.2.3" gives "123^^^&1.2.3&ISO".
	 */
	public static String createPatientId(PixPatientId patientId) {
		return createPatientId(patientId.getId(), patientId.getDomain().getId());
	}
	
	// patient id followed by the assigning authority as ISO OID
	public static String createPatientId(String patientId, String domainId) {
		return patientId + "^^^&" + domainId + "&ISO";
	}
	
	/**
	 * Created without a prefix or namespace declaration, so its namespace depends on its
	 * ancestors.
	 */
	public static XmlNode createElementObjectRef(String documentId) {
		XmlNode element = createElement("ObjectRef");
		element.set("id", documentId);
		return element;
	}
	
	/**
	 * Declares both query and rim, because the AdhocQuery child from createElementAdhocQuery uses
	 * the rim prefix without declaring it.
	 */
	public static XmlNode createElementAdhocQueryRequest() {
		XmlNode element = createElement(PrefixNamespaceQuery, "AdhocQueryRequest");
		element.set(XmlnsQuery, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0");
		element.set(XmlnsRim, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");
		return element;
	}
	
	public static XmlNode createElementResponseOption() {
		XmlNode element = createElement(PrefixNamespaceQuery, "ResponseOption");
		return element;
	}
	
	/**
	 * A null or blank argument leaves that attribute out entirely instead of writing an empty one.
	 */
	public static XmlNode createElementResponseOption(String returnComposedObjects, String returnType) {
		XmlNode element = createElementResponseOption();
		if (returnComposedObjects != null && !returnComposedObjects.trim().isEmpty()) element.set("returnComposedObjects", returnComposedObjects);
		if (returnType != null && !returnType.trim().isEmpty()) element.set("returnType", returnType);
		return element;
	}
	
	public static XmlNode createElementAdhocQuery() {
		XmlNode element = createElement(PrefixNamespaceRim, "AdhocQuery");
		return element;
	}
	
	/**
	 * A blank stored query id leaves the element without an "id" attribute.
	 */
	public static XmlNode createElementAdhocQuery(String storedQueryId) {
		XmlNode element = createElementAdhocQuery();
		if (storedQueryId != null && !storedQueryId.trim().isEmpty()) element.set("id", storedQueryId);
		return element;
	}
	
	public static ReqSoapSlot createSlot(String name, String... values) {
		ReqSoapSlot slot = new ReqSoapSlot(name, values);
		return slot;
	}
	
	/**
	 * The "$XDSDocumentEntryPatientId" slot name is fixed; the values are passed on exactly as
	 * given.
	 */
	public static ReqSoapSlot createSlotXdsDocumentEntryPatientId(String... values) {
		ReqSoapSlot slot = createSlot("$XDSDocumentEntryPatientId", values);
		return slot;
	}
	
	public static ReqSoapSlot createSlotXdsDocumentEntryStatus(String... values) {
		ReqSoapSlot slot = createSlot("$XDSDocumentEntryStatus", values);
		return slot;
	}
	
	/**
	 * Declares the ihe prefix here, which createElementHomeCommunityId relies on when nested below
	 * this element.
	 */
	public static XmlNode createElementRetrieveDocumentSetRequest() {
		XmlNode element = createElement(PrefixNamespaceIhe, "RetrieveDocumentSetRequest");
		element.set(XmlnsIhe, "urn:ihe:iti:xds-b:2007");
		return element;
	}
	
	/**
	 * Declares the default namespace, so the unprefixed DocumentUniqueId and RepositoryUniqueId
	 * children made below fall into it.
	 */
	public static XmlNode createElementDocumentRequest() {
		XmlNode element = createElement("DocumentRequest");
		element.set(Xmlns, "urn:ihe:iti:xds-b:2007");
		return element;
	}
	
	public static XmlNode createElementDocumentUniqueId(String documentId) {
		XmlNode element = createElement("DocumentUniqueId");
		// A null or blank id leaves an empty element instead of throwing.
		if (documentId != null && !documentId.trim().isEmpty()) element.txt(documentId);
		return element;
	}
	
	public static XmlNode createElementRepositoryUniqueId(String repositoryId) {
		XmlNode element = createElement("RepositoryUniqueId");
		if (repositoryId != null && !repositoryId.trim().isEmpty()) element.txt(repositoryId);
		return element;
	}
	
	public static XmlNode createElementHomeCommunityId(String homeCommunityId) {
		// The ihe prefix is used without a declaration, so this element must sit below one that
		// declares ihe, such as RetrieveDocumentSetRequest.
		XmlNode element = createElement(PrefixNamespaceIhe, "HomeCommunityId");
		if (homeCommunityId != null && !homeCommunityId.trim().isEmpty()) element.txt(homeCommunityId);
		return element;
	}
	
}
