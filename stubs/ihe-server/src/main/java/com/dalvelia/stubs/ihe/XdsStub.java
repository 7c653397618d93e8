// Stand-in for the IHE peers (XDS registry and repository, PIX, PDQ, A2R2 audit receiver, FHIR code server), written from this project's clients.
package com.dalvelia.stubs.ihe;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XDS registry and repository: provide and register (with replace), stored query, retrieve,
 * metadata update, availability status update and delete. Each document entry is kept as the
 * ExtrinsicObject submitted (with its id, lid, status, version and repository slots set); the
 * documents' bytes are kept by unique id.
 */
final class XdsStub {

	static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	static final String SCHEME_UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	static final String SCHEME_PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	static final String SCHEME_FORMAT_CODE = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	static final String SCHEME_EVENT_CODE = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	static final String FIND_DOCUMENTS_BY_REFERENCE_ID = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
	static final String RS = "xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"";
	static final String STATUS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:";

	/** A registry error: errorCode and codeContext of the RegistryError. */
	static final class XdsError extends Exception {
		final String code;

		XdsError(String code, String context) {
			super(context);
			this.code = code;
		}
	}

	record Content(String mimeType, byte[] data) {
	}

	private final PixPdqStub patients;
	private final String repositoryUniqueId;
	private final Document store = Xml.newDocument();
	private final List<Element> entries = new ArrayList<>();
	private final Map<String, Content> contents = new HashMap<>();

	XdsStub(PixPdqStub patients, String repositoryUniqueId) throws Exception {
		this.patients = patients;
		this.repositoryUniqueId = repositoryUniqueId;
	}

	/** Registers the documents of a ProvideAndRegisterDocumentSetRequest data file. */
	void seed(byte[] xml) throws Exception {
		provideAndRegister(Xml.parse(xml), Map.of());
		IheStubServer.log("XDS: " + entries.size() + " document entries seeded");
	}

	IheStubServer.Reply handle(HttpExchange exchange, byte[] body) throws Exception {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = Map.of();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/related")) {
			parts = Xml.parseMultipart(body, Xml.param(contentType, "boundary"));
			body = parts.values().iterator().next();
		}
		Element envelope = Xml.parse(body);
		Element request = Xml.child(Xml.child(envelope, "Body"), null);
		String action = Xml.text(Xml.findFirst(envelope, "Action")) + "Response";
		String kind = Xml.local(request);
		IheStubServer.log("XDS " + kind + " (" + exchange.getRequestURI().getPath() + ")");
		synchronized (this) {
			try {
				switch (kind) {
				case "AdhocQueryRequest":
					return IheStubServer.Reply.xml(200, Xml.envelope(action, queryResponse(query(request), null)));
				case "RetrieveDocumentSetRequest":
					return retrieve(request, action);
				case "ProvideAndRegisterDocumentSetRequest":
					provideAndRegister(request, parts);
					return registryResponse(action, null, !parts.isEmpty());
				case "SubmitObjectsRequest":
					register(request, null);
					return registryResponse(action, null, false);
				case "RemoveObjectsRequest":
					delete(request);
					return registryResponse(action, null, false);
				default:
					throw new XdsError("XDSRegistryError", "Unknown request " + kind);
				}
			} catch (XdsError e) {
				IheStubServer.log("XDS error " + e.code + ": " + e.getMessage());
				String errors = errorList(e.code, e.getMessage(), "");
				return "AdhocQueryRequest".equals(kind) ? IheStubServer.Reply.xml(200, Xml.envelope(action, queryResponse(null, errors)))
						: registryResponse(action, errors, !parts.isEmpty());
			}
		}
	}

	// ----- provide and register, update, status update -------------------------------------------

	private void provideAndRegister(Element request, Map<String, byte[]> parts) throws Exception {
		Map<String, byte[]> documents = new HashMap<>();
		for (Element doc : Xml.children(request, "Document")) {
			Element include = Xml.child(doc, "Include");
			byte[] data = include != null ? parts.get(URLDecoder.decode(include.getAttribute("href").replaceFirst("^cid:", ""), StandardCharsets.UTF_8))
					: Base64.getMimeDecoder().decode(Xml.text(doc));
			if (data == null) {
				throw new XdsError("XDSMissingDocument", "No MIME part for document " + doc.getAttribute("id"));
			}
			documents.put(doc.getAttribute("id"), data);
		}
		register(Xml.child(request, "SubmitObjectsRequest"), documents);
	}

	/**
	 * Registers the ExtrinsicObjects of a SubmitObjectsRequest and applies its associations. New
	 * documents (documents != null) need their bytes; an entry whose lid names a registered
	 * document is its next version (metadata update). Checks everything before changing anything.
	 */
	private void register(Element submit, Map<String, byte[]> documents) throws Exception {
		Element list = Xml.child(submit, "RegistryObjectList");
		List<Element> associations = Xml.children(list, "Association");
		Map<String, Element> added = new LinkedHashMap<>();
		Map<Element, String> statusChanges = new LinkedHashMap<>();
		// Only ExtrinsicObjects are registered here, so a submission set or folder RegistryPackage
		// in the request is never stored, whereas an XDS registry keeps those packages as objects
		// that can be queried.
		for (Element submitted : Xml.children(list, "ExtrinsicObject")) {
			String symbolicId = submitted.getAttribute("id");
			Element eo = (Element) store.importNode(submitted, true);
			String id = symbolicId.startsWith("urn:uuid:") ? symbolicId : "urn:uuid:" + UUID.randomUUID();
			replaceReferences(eo, symbolicId, id);
			String patientId = externalId(eo, SCHEME_PATIENT_ID);
			if (!patients.isKnown(patientId)) {
				throw new XdsError("XDSUnknownPatientId", "Unknown patient id " + patientId);
			}
			if (externalId(eo, SCHEME_UNIQUE_ID) == null) {
				throw new XdsError("XDSRegistryMetadataError", "No uniqueId for " + symbolicId);
			}
			Element previous = find(e -> e.getAttribute("lid").equals(eo.getAttribute("lid")) && APPROVED.equals(e.getAttribute("status")));
			int version = 1;
			if (previous != null) {
				String expected = slot(association(associations, "HasMember", symbolicId), "PreviousVersion");
				if (expected != null && !expected.equals(version(previous))) {
					throw new XdsError("XDSMetadataVersionError", "Version " + version(previous) + " of " + eo.getAttribute("lid") + " is the current one, not " + expected);
				}
				version = Integer.parseInt(version(previous)) + 1;
				statusChanges.put(previous, DEPRECATED);
			} else {
				eo.setAttribute("lid", id);
			}
			if (documents != null) {
				byte[] data = documents.get(symbolicId);
				if (data == null) {
					throw new XdsError("XDSMissingDocument", "No document for " + symbolicId);
				}
				addSlot(eo, "repositoryUniqueId", repositoryUniqueId);
				addSlot(eo, "hash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)));
				addSlot(eo, "size", String.valueOf(data.length));
			}
			eo.setAttribute("id", id);
			eo.setAttribute("status", APPROVED);
			Element versionInfo = Xml.child(eo, "VersionInfo");
			if (versionInfo == null) {
				versionInfo = (Element) eo.appendChild(store.createElement("rim:VersionInfo"));
			}
			versionInfo.setAttribute("versionName", String.valueOf(version));
			added.put(symbolicId, eo);
		}
		for (Element association : associations) {
			String type = association.getAttribute("associationType");
			String target = association.getAttribute("targetObject");
			if (type.endsWith(":RPLC")) {
				Element replaced = find(e -> e.getAttribute("id").equals(target) && APPROVED.equals(e.getAttribute("status")));
				if (replaced == null) {
					throw new XdsError("XDSUnresolvedReference", "No approved document entry " + target + " to replace");
				}
				statusChanges.put(replaced, DEPRECATED);
			} else if (type.endsWith(":UpdateAvailabilityStatus")) {
				Element entry = find(e -> e.getAttribute("id").equals(target) || e.getAttribute("lid").equals(target) && APPROVED.equals(e.getAttribute("status")));
				String original = slot(association, "OriginalStatus");
				if (entry == null || original != null && !original.equals(entry.getAttribute("status"))) {
					throw new XdsError("XDSMetadataUpdateError", "No document entry " + target + " with status " + original);
				}
				statusChanges.put(entry, slot(association, "NewStatus"));
			}
		}
		statusChanges.forEach((entry, status) -> entry.setAttribute("status", status));
		for (Map.Entry<String, Element> e : added.entrySet()) {
			entries.add(e.getValue());
			if (documents != null) {
				contents.put(externalId(e.getValue(), SCHEME_UNIQUE_ID), new Content(e.getValue().getAttribute("mimeType"), documents.get(e.getKey())));
			}
			IheStubServer.log("XDS registered " + e.getValue().getAttribute("id") + " uniqueId=" + externalId(e.getValue(), SCHEME_UNIQUE_ID)
					+ " patient=" + externalId(e.getValue(), SCHEME_PATIENT_ID) + " version=" + version(e.getValue()));
		}
		statusChanges.forEach((entry, status) -> IheStubServer.log("XDS " + entry.getAttribute("id") + " is now " + status));
	}

	/**
	 * Removal only drops the entries from the list of metadata, and their bytes stay in contents,
	 * so a later retrieve by unique id still finds them.
	 */
	private void delete(Element request) throws XdsError {
		List<Element> removed = new ArrayList<>();
		for (Element ref : Xml.children(Xml.child(request, "ObjectRefList"), "ObjectRef")) {
			Element entry = find(e -> e.getAttribute("id").equals(ref.getAttribute("id")));
			if (entry == null) {
				throw new XdsError("XDSUnresolvedReference", "No document entry " + ref.getAttribute("id"));
			}
			removed.add(entry);
		}
		entries.removeAll(removed);
		IheStubServer.log("XDS deleted " + removed.size() + " document entries");
	}

	// ----- stored query ---------------------------------------------------------------------------

	private List<Element> query(Element request) throws XdsError {
		Element query = Xml.child(request, "AdhocQuery");
		Map<String, List<String>> slots = new HashMap<>();
		for (Element slot : Xml.children(query, "Slot")) {
			List<String> values = slots.computeIfAbsent(slot.getAttribute("name"), k -> new ArrayList<>());
			for (Element value : Xml.find(slot, "Value", new ArrayList<>())) {
				Matcher m = Pattern.compile("'([^']*)'").matcher(Xml.text(value));
				boolean quoted = false;
				while (m.find()) {
					values.add(m.group(1));
					quoted = true;
				}
				if (!quoted) {
					values.add(Xml.text(value).replaceAll("^\\(|\\)$", ""));
				}
			}
		}
		// Only the patient id, status, format code, event code and reference id parameters filter
		// the results; other FindDocuments parameters, such as class code or creation time ranges,
		// are read into the slot map but ignored, unlike an XDS registry, which applies them.
		String queryId = query.getAttribute("id");
		List<String> patientId = slots.get("$XDSDocumentEntryPatientId");
		List<String> status = slots.get("$XDSDocumentEntryStatus");
		List<String> formatCodes = slots.get("$XDSDocumentEntryFormatCode");
		List<String> eventCodes = slots.get("$XDSDocumentEntryEventCodeList");
		List<String> referenceIds = slots.get("$XDSDocumentEntryReferenceIdList");
		// Only the FindDocuments and FindDocumentsByReferenceId stored queries are served; any
		// other stored query id fails with XDSUnknownStoredQuery, whereas an XDS registry also
		// answers the other stored queries its profile defines.
		if (!FIND_DOCUMENTS.equals(queryId) && !FIND_DOCUMENTS_BY_REFERENCE_ID.equals(queryId)) {
			throw new XdsError("XDSUnknownStoredQuery", "Unknown stored query " + queryId);
		}
		if (patientId == null || patientId.size() != 1 || status == null || FIND_DOCUMENTS_BY_REFERENCE_ID.equals(queryId) && referenceIds == null) {
			throw new XdsError("XDSStoredQueryParamNumber", "Missing or repeated parameter for " + queryId);
		}
		// The ResponseOption return type is never read, so matching entries always come back as
		// full ExtrinsicObjects, even when a client asks for ObjectRef results, which an XDS
		// registry would return as bare references.
		List<Element> found = new ArrayList<>();
		for (Element e : entries) {
			if (patientId.get(0).equals(externalId(e, SCHEME_PATIENT_ID)) && status.contains(e.getAttribute("status"))
					&& (formatCodes == null || matchesAny(codes(e, SCHEME_FORMAT_CODE), formatCodes))
					&& (eventCodes == null || matchesAny(codes(e, SCHEME_EVENT_CODE), eventCodes))
					&& (referenceIds == null || matchesAny(slotValues(e, "urn:ihe:iti:xds:2013:referenceIdList"), referenceIds))) {
				found.add(e);
			}
		}
		IheStubServer.log("XDS query " + patientId.get(0) + ": " + found.size() + " document entries");
		return found;
	}

	/** Whether one of the values matches one of the patterns; % in a pattern stands for any text. */
	private static boolean matchesAny(List<String> values, List<String> patterns) {
		for (String p : patterns) {
			String regex = Pattern.quote(p).replace("%", "\\E.*\\Q");
			if (values.stream().anyMatch(v -> v.matches(regex))) {
				return true;
			}
		}
		return false;
	}

	private String queryResponse(List<Element> found, String errors) throws Exception {
		StringBuilder sb = new StringBuilder("<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" ")
				.append(RS).append(" status=\"").append(STATUS).append(errors == null ? "Success" : "Failure").append("\">");
		if (errors != null) {
			sb.append(errors);
		} else {
			sb.append("<rim:RegistryObjectList xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">");
			for (Element e : found) {
				sb.append(Xml.toXml(e));
			}
			sb.append("</rim:RegistryObjectList>");
		}
		return sb.append("</query:AdhocQueryResponse>").toString();
	}

	// ----- retrieve -------------------------------------------------------------------------------

	private IheStubServer.Reply retrieve(Element request, String action) {
		StringBuilder responses = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		List<String[]> ids = new ArrayList<>();
		List<byte[]> data = new ArrayList<>();
		for (Element req : Xml.children(request, "DocumentRequest")) {
			String uid = Xml.text(Xml.child(req, "DocumentUniqueId"));
			String repo = Xml.text(Xml.child(req, "RepositoryUniqueId"));
			Content content = repositoryUniqueId.equals(repo) ? contents.get(uid) : null;
			if (content == null) {
				errors.append(error(repositoryUniqueId.equals(repo) ? "XDSDocumentUniqueIdError" : "XDSUnknownRepositoryId", "Document " + uid + " not in repository " + repo, uid));
				continue;
			}
			ids.add(new String[] { uid, content.mimeType() });
			data.add(content.data());
			responses.append("<xdsb:DocumentResponse><xdsb:RepositoryUniqueId>").append(Xml.esc(repo)).append("</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>")
					.append(Xml.esc(uid)).append("</xdsb:DocumentUniqueId><xdsb:mimeType>").append(Xml.esc(content.mimeType()))
					.append("</xdsb:mimeType><xdsb:Document><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:")
					.append(Xml.esc(uid)).append("\"/></xdsb:Document></xdsb:DocumentResponse>");
		}
		IheStubServer.log("XDS retrieve: " + ids.size() + " documents");
		String status = errors.length() == 0 ? "Success" : ids.isEmpty() ? "Failure" : "PartialSuccess";
		String soap = Xml.envelope(action, "<xdsb:RetrieveDocumentSetResponse xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><rs:RegistryResponse " + RS
				+ " status=\"" + STATUS + status + "\">" + (errors.length() == 0 ? "" : "<rs:RegistryErrorList>" + errors + "</rs:RegistryErrorList>")
				+ "</rs:RegistryResponse>" + responses + "</xdsb:RetrieveDocumentSetResponse>");
		return Xml.multipart(soap, ids, data);
	}

	private static IheStubServer.Reply registryResponse(String action, String errors, boolean multipart) {
		String soap = Xml.envelope(action, "<rs:RegistryResponse " + RS + " status=\"" + STATUS + (errors == null ? "Success" : "Failure") + "\">"
				+ (errors == null ? "" : errors) + "</rs:RegistryResponse>");
		return multipart ? Xml.multipart(soap, List.of(), List.of()) : IheStubServer.Reply.xml(200, soap);
	}

	private static String errorList(String code, String context, String location) {
		return "<rs:RegistryErrorList>" + error(code, context, location) + "</rs:RegistryErrorList>";
	}

	private static String error(String code, String context, String location) {
		return "<rs:RegistryError errorCode=\"" + Xml.esc(code) + "\" codeContext=\"" + Xml.esc(context) + "\" location=\"" + Xml.esc(location)
				+ "\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"/>";
	}

	// ----- metadata access ------------------------------------------------------------------------

	private Element find(Predicate<Element> p) {
		return entries.stream().filter(p).reduce((a, b) -> b).orElse(null);
	}

	private static Element association(List<Element> associations, String type, String target) {
		return associations.stream().filter(a -> a.getAttribute("associationType").endsWith(":" + type) && a.getAttribute("targetObject").equals(target))
				.findFirst().orElse(null);
	}

	private static String externalId(Element eo, String scheme) {
		return Xml.children(eo, "ExternalIdentifier").stream().filter(x -> scheme.equals(x.getAttribute("identificationScheme")))
				.map(x -> x.getAttribute("value")).findFirst().orElse(null);
	}

	/** The coded values of the classifications with the given scheme, as code^^codingScheme. */
	private static List<String> codes(Element eo, String scheme) {
		List<String> ret = new ArrayList<>();
		for (Element c : Xml.children(eo, "Classification")) {
			if (scheme.equals(c.getAttribute("classificationScheme"))) {
				ret.add(c.getAttribute("nodeRepresentation") + "^^" + slot(c, "codingScheme"));
			}
		}
		return ret;
	}

	private static List<String> slotValues(Element e, String name) {
		List<String> ret = new ArrayList<>();
		for (Element slot : Xml.children(e, "Slot")) {
			if (name.equals(slot.getAttribute("name"))) {
				Xml.find(slot, "Value", new ArrayList<>()).forEach(v -> ret.add(Xml.text(v)));
			}
		}
		return ret;
	}

	private static String slot(Element e, String name) {
		List<String> values = e == null ? List.of() : slotValues(e, name);
		return values.isEmpty() ? null : values.get(0);
	}

	private static String version(Element eo) {
		return Xml.attr(Xml.child(eo, "VersionInfo"), "versionName");
	}

	/**
	 * A hash or size slot sent by the submitter is kept as it is and never compared with the
	 * document bytes, whereas an XDS repository checks submitted hash and size against the
	 * document and rejects a mismatch.
	 */
	private void addSlot(Element eo, String name, String value) {
		if (slot(eo, name) == null) {
			Element slot = store.createElement("rim:Slot");
			slot.setAttribute("name", name);
			slot.appendChild(store.createElement("rim:ValueList")).appendChild(store.createElement("rim:Value")).setTextContent(value);
			eo.insertBefore(slot, eo.getFirstChild());
		}
	}

	/** Puts the registry's id in place of the submitted one wherever the entry refers to itself. */
	private static void replaceReferences(Element e, String from, String to) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (a.getNodeValue().equals(from)) {
				a.setNodeValue(to);
			}
		}
		Xml.children(e, null).forEach(c -> replaceReferences(c, from, to));
	}
}
