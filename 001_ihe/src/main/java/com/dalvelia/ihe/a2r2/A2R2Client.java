/*
 * Builds an XML audit event from a two-level map of resources and their items and POSTs it to the
 * configured URL. A caller fills an A2R2ValuesMap and calls send. send stamps a timestamp and
 * message id into the metadata resource, turns the map into XML with createXmlAuditEvent, and
 * hands the encoded bytes to the HttpClient created in the constructor. Items of the metadata
 * resource become attributes of the root AuditEvent node, while each other resource becomes a
 * Resource node under AuditEventData with one Item per entry. The response is read only when debug
 * logging is on, and main sends a sample event.
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.ihe.xml.XmlNode;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpClient;
import com.dalvelia.utils.https.HttpClientCfg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A2R2Client {
	
	protected final static Logger Log = LoggerFactory.getLogger(A2R2Client.class);
	
	/**
	 * Resource name whose items are written as attributes of the root node instead of as a
	 * Resource node; createXmlAuditEvent matches it ignoring case.
	 */
	public final static String AuditEventEntryMetadata = "AuditEventMetadata";
	
	protected final static String XmlNamespaceA2R2 = "com:tiani-spirit:a2r2";
	
	protected final static String XmlElementAuditEvent = "AuditEvent";
	protected final static String XmlElementAuditEventData = "AuditEventData";
	protected final static String XmlElementResource = "Resource";
	protected final static String XmlElementItem = "Item";

	/**
	 * The root and the AuditEvent element are the same node; AuditEventData is the only child
	 * added to it and holds every Resource node.
	 */
	protected final static String XmlElementRoot = XmlElementAuditEvent;
	
	protected final static String XmlAttributeNameNamespace = "xmlns";
	protected final static String XmlAttributeNameType = "type";
	protected final static String XmlAttributeNameKey = "key";
	protected final static String XmlAttributeNameValue = "value";

	protected final static String ContentType = "application/xml";
	/**
	 * send fills this with ContentType and the charset display name, so for UTF-8 the header value
	 * is application/xml; charset=UTF-8.
	 */
	protected final static String ContentTypeTemplate = "{0}; charset={1}";

	protected A2R2ClientCfg cfg;
	/**
	 * Built once from the configuration passed to the constructor.
	 */
	protected HttpClient httpClient;
	
	
	public A2R2Client(A2R2ClientCfg cfg) throws Exception {
		this.httpClient = new HttpClient(cfg);
		this.cfg = cfg;
	}

	public A2R2ClientCfg getCfg() {
		return cfg;
	}

	/**
	 * Replacing the configuration changes the URL and charset that send reads, but not httpClient,
	 * which keeps the settings it was built with.
	 */
	public void setCfg(A2R2ClientCfg cfg) {
		this.cfg = cfg;
	}
	
	/**
	 * Throws instead of returning false, so it acts as a guard; when it returns at all, it returns
	 * true.
	 */
	protected static boolean checkHttpClient(HttpClient httpClient) {
		if (httpClient == null) {
			throw new IllegalArgumentException("Provided HTTPClient is NULL!");
		}
		return true;
	}
	
	protected static boolean checkCfg(HttpClientCfg cfg) {
		if (cfg == null) {
			throw new IllegalArgumentException("Provided A2R2ClientCfg is NULL!");
		}
		return true;
	}

	
	public void send(A2R2ValuesMap a2r2Values) throws Exception {
		
		send(this.httpClient, a2r2Values, null);
	}
	
	public void send(A2R2ValuesMap a2r2Values, String contextId) throws Exception {
		
		send(this.httpClient, a2r2Values, contextId);
	}
	
	/**
	 * Order matters: metadata is stamped into the caller's map before the XML is built, so the
	 * timestamp and message id reach the root attributes. The caller's map is modified in place.
	 */
	protected void send(HttpClient httpClient, A2R2ValuesMap a2r2Values, String contextId) throws Exception {
		
		if (Log.isTraceEnabled()) {Log.trace("send");}

		checkHttpClient(httpClient);
		checkCfg(this.cfg);
		
		final String url = cfg.getUrl();
		if (Log.isDebugEnabled()) {Log.debug(new StringBuilder("URL: '").append(url).append("'").toString());}
		if (Log.isDebugEnabled()) {Log.debug(new StringBuilder("ContextId: '").append(contextId).append("'").toString());}
		
		// Checked before any metadata is added, so an empty map is rejected rather than turned
		// into a metadata-only event.
		if (a2r2Values == null || a2r2Values.isEmpty()) {
			throw new IllegalArgumentException("Given A2R2Values are NULL or EMPTY!");
		}
		
		this.populateDefinedAuditEventMetadata(a2r2Values);
		
		if (Log.isTraceEnabled()) {
			// Prints the unfiltered values, while the XML below is built from getValuesFiltered,
			// so the trace and the request body may differ.
			this.printValues(a2r2Values);
		}
		
		final String xmlAuditEvent = this.createXmlAuditEvent(a2r2Values);
		
		if (httpClient != null) {

			if (Log.isTraceEnabled()) {Log.trace("HttpClient available -> send now");}
			
			final Charset charset = cfg.getCharset();
			
			InputStream  in  = null;

			if (Log.isDebugEnabled()) {Log.debug(new StringBuilder("REQ-CONTENT:\n").append(xmlAuditEvent).toString());}
			// Encoded with the configured charset, the same one named in the Content-Type header
			// and used to decode the debug response.
			final byte[] bytesRequestContent = xmlAuditEvent.getBytes(charset);
			
			try {
				final HttpURLConnection httpUrlConnection = httpClient.createHttpUrlConnection(url);
				
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setRequestProperty("Content-Type", MessageFormat.format(ContentTypeTemplate,
						ContentType,
						charset.displayName()
						));
				
				// The contextID header is sent only for a non-blank id; null, empty or
				// whitespace-only ids send none.
				if (contextId != null && !contextId.trim().isEmpty()) {
					httpUrlConnection.setRequestProperty("contextID", contextId);
				}
				
				in = httpClient.execute(httpUrlConnection, bytesRequestContent);
				// The response is read only for debug logging; otherwise the finally block closes
				// it unread.
				if (Log.isDebugEnabled()) {
					final ByteArrayOutputStream bout = new ByteArrayOutputStream();
					FileUtils.copy(in, bout);
					Log.debug(new StringBuilder("RSP:\n").append(new String(bout.toByteArray(), charset)).toString());
				}
			}catch (Exception e) {
				// Logs the target URL and rethrows the same exception, so callers still see the
				// failure.
				Log.error(new StringBuilder("There was a problem sending the A2R2 (").append(url).append(")").toString());
				throw e;
			}
			finally {
				if (in  != null) {in.close();}
			}
		}
		else {
			if (Log.isTraceEnabled()) {Log.trace("HttpClient NOT available -> do nothing");}
		}
	}
	
	protected void printValues(A2R2ValuesMap a2r2Values) {
		this.printValues(a2r2Values.getValues());
	}

	/**
	 * Walks the map resource by resource and logs null or empty maps at either level instead of
	 * failing on them.
	 */
	protected void printValues(Map<String, Map<String, String>> a2r2Values) {
		
		if (Log.isTraceEnabled()) {

			Log.trace("a2r2Values:");
			
			if (a2r2Values == null) {
				Log.trace("Is NULL");
			}
			else if (a2r2Values.isEmpty()) {
				Log.trace("Is EMPTY");
			}
			else {
				for (Entry<String, Map<String, String>> currentEntryResource : a2r2Values.entrySet()) {
					final String keyResource = currentEntryResource.getKey();
					final Map<String, String> mapItems = currentEntryResource.getValue();
					
					Log.trace(new StringBuilder("Resource: ").append(keyResource).toString());
					
					Log.trace("Items:");
					if (mapItems == null) {
						Log.trace("Is NULL");
					}
					else if (mapItems.isEmpty()) {
						Log.trace("Is EMPTY");
					}
					else {
						for (Entry<String, String> currentEntryValue : mapItems.entrySet()) {
							
							final String keyItem = currentEntryValue.getKey();
							final String valueItem = currentEntryValue.getValue();
							
							Log.trace(new StringBuilder(String.valueOf(keyItem)).append(" || ").append(valueItem).toString());
						}
					}
				}
			}
		}
	}
	
	public String createXmlAuditEvent(A2R2ValuesMap a2r2Values) {
		
		// Builds from the filtered view of the values, unlike printValues.
		return createXmlAuditEvent(a2r2Values.getValuesFiltered());
	}
	
	/**
	 * Example: {Transaction: {message_type: DICOM}} yields an AuditEvent root carrying the
	 * namespace attribute, whose AuditEventData holds one Resource of type Transaction with one
	 * Item of key message_type and value DICOM. Node order follows the map's iteration order.
	 */
	public String createXmlAuditEvent(Map<String, Map<String, String>> a2r2Values) {
		if (Log.isTraceEnabled()) {Log.trace("createXmlAuditEvent");}

		// Checked here too, because this public method can be called without going through send.
		if (a2r2Values == null || a2r2Values.isEmpty()) {
			throw new IllegalArgumentException("Given A2R2Values to create XML are NULL or EMPTY!");
		}

		final XmlNode elementRoot = new XmlNode(XmlElementRoot);
		elementRoot.set(XmlAttributeNameNamespace, XmlNamespaceA2R2);
		
		final XmlNode elementAuditEventData = new XmlNode(XmlElementAuditEventData);
		elementRoot.add(elementAuditEventData);
		
		for (Entry<String, Map<String, String>> currentEntryResource : a2r2Values.entrySet()) {
			final String keyResource = currentEntryResource.getKey();
			final Map<String, String> mapItems = currentEntryResource.getValue();
			
			Log.trace(new StringBuilder("Resource: ").append(keyResource).toString());
			
			// Each metadata key becomes an attribute name on the root node and each value becomes
			// that attribute's value.
			if (AuditEventEntryMetadata.equalsIgnoreCase(keyResource)) {
				for (Entry<String, String> currentEntryMetadataValue : mapItems.entrySet()) {
					final String keyMetadata = currentEntryMetadataValue.getKey();
					final String valueMetadata = currentEntryMetadataValue.getValue();
					Log.trace(new StringBuilder(String.valueOf(keyMetadata)).append(" || ").append(valueMetadata).toString());
					elementRoot.set(keyMetadata, valueMetadata);
				}
			}
			else {
				final XmlNode elementResource = new XmlNode(XmlElementResource);
				elementResource.set(XmlAttributeNameType, keyResource);
				
				Log.trace("Items:");
				// A resource with a null or empty item map still produces a Resource node carrying
				// only its type.
				if (mapItems != null && !mapItems.isEmpty()) {
					for (Entry<String, String> currentEntryValue : mapItems.entrySet()) {
						
						final String keyItem = currentEntryValue.getKey();
						final String valueItem = currentEntryValue.getValue();
						
						Log.trace(new StringBuilder(String.valueOf(keyItem)).append(" || ").append(valueItem).toString());
						
						final XmlNode elementItem = new XmlNode(XmlElementItem);
						elementItem.set(XmlAttributeNameKey, keyItem);
						elementItem.set(XmlAttributeNameValue, valueItem);
						
						elementResource.add(elementItem);
					}
				}
				
				elementAuditEventData.add(elementResource);
			}
		}
		
		return elementRoot.toXml();
	}
	
	/**
	 * Adds the current time, formatted by A2R2ValuesUtil.DateFormatTimestamp, and a new message id
	 * to the metadata resource; addResourceItem decides how an existing Datetime or MsgId is
	 * treated.
	 */
	protected void populateDefinedAuditEventMetadata(A2R2ValuesMap a2r2Values) {
		
		if (a2r2Values != null) {
			
			a2r2Values.addResourceItem(A2R2Client.AuditEventEntryMetadata, A2R2Entry.Datetime, A2R2ValuesUtil.DateFormatTimestamp.format(new Date()));
			a2r2Values.addResourceItem(A2R2Client.AuditEventEntryMetadata, A2R2Entry.MsgId,    A2R2ValuesUtil.createMsgId());
		}
	}
	
	protected void addDefinedAuditEventMetadataValue(Map<String, String> auditMetadataValues, String key, String value) {
		
		addDefinedAuditEventMetadataValue(auditMetadataValues, key, value, false);
	}
	
	/**
	 * Nothing is stored if the map, key or value is null. Without override an existing key keeps
	 * its value: if result is already 0 and 8 is offered, result stays 0.
	 */
	protected void addDefinedAuditEventMetadataValue(Map<String, String> auditMetadataValues, String key, String value, boolean override) {
		
		if (auditMetadataValues != null && key != null && value != null) {
			
			if (override) {
				auditMetadataValues.put(key, value);
			}
			else if (!auditMetadataValues.containsKey(key)) {
				auditMetadataValues.put(key, value);
			}
		}
	}
	
	/**
	 * Copies one metadata value into a request header; a missing entry or any null argument leaves
	 * the connection unchanged.
	 */
	protected void addRequestPropertyFromAuditEvent(HttpURLConnection httpUrlConnection, String requestPropertyName, String auditMetadataEntry, Map<String, String> auditMetadataValues) {
		
		if (httpUrlConnection != null && requestPropertyName != null && auditMetadataEntry != null && auditMetadataValues != null && !auditMetadataValues.isEmpty()) {
			
			final String foundValue = auditMetadataValues.get(auditMetadataEntry);
			if (foundValue != null) {
				httpUrlConnection.setRequestProperty(requestPropertyName, foundValue);
			}
		}
	}
	
	
	/**
	 * Builds a sample event with a metadata resource, three ordinary resources and a multi-value
	 * item, then sends it to a local endpoint.
	 */
	public static void main(String[] args) throws Exception {
		
		final A2R2ClientCfg cfg = new A2R2ClientCfg();
		cfg.setUrl("http://localhost:8080/a2r2/send");
		
		final A2R2Client a2r2Client = new A2R2Client(cfg);
		
		final A2R2ValuesMap a2r2Values = new A2R2ValuesMap();
		
		String resourceName = A2R2Client.AuditEventEntryMetadata;
		a2r2Values.addResourceItem(resourceName, A2R2Entry.AuditSrcType, "170");
		// send also stamps its own Datetime and MsgId into this same metadata resource.
		a2r2Values.addResourceItem(resourceName, A2R2Entry.Datetime, "2023-09-22T17:40:39.740Z");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.DestId, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.DestIpAddr, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.ErrorMsg, "[0] success");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.EventType, "xx");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.Result, "0");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.SiteId, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.SrcId, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.SrcIpAddrChain, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.UserId, "");
		a2r2Values.addResourceItem(resourceName, A2R2Entry.UserRole, "");

		resourceName = "Transaction";
		a2r2Values.addResourceItem(resourceName, "message_type",    "DICOM");
		a2r2Values.addResourceItem(resourceName, "message_event",   "C-Store");
		a2r2Values.addResourceItem(resourceName, "message_content", "DICOMTags");
		a2r2Values.addResourceItem(resourceName, "context_id",      "be0f0531-7ece-4b8f-9966-7b25ddf2a26e");
		a2r2Values.addResourceItem(resourceName, "duration",        "-1");
		a2r2Values.addResourceItem(resourceName, "message_rq_size", "-1");

		resourceName = "Validation-Dicom-Receive";
		a2r2Values.addResourceItem(resourceName, "message_type",    "DICOM");
		a2r2Values.addResourceItem(resourceName, "admissionid",     "1.2.42.20230922083816.22");
		a2r2Values.addResourceItem(resourceName, "studyuid",        "1");
		a2r2Values.addResourceItem(resourceName, "modality",        "2");
		
		final List<String> multiItemValues = new ArrayList<String>(3);
		multiItemValues.add("Value000");
		multiItemValues.add("Value001");
		multiItemValues.add("Value002");
		// Stores a list of values under one item key; addResourceItems decides how they become
		// Item entries.
		a2r2Values.addResourceItems("Document", "reference_id_list", multiItemValues);

		
		// Uses the client's own HttpClient and no context id, so no contextID header is sent.
		a2r2Client.send(a2r2Values);
	}
}
