/*
 * Builds the SOAP body of an HL7 v3 patient query. The constructor checks and stores the
 * interaction, trigger event, patient id and domain id. createQuery then adds addressing, a
 * transaction context and an interaction element whose controlActProcess → queryByParameter →
 * parameterList tree carries the patient identifier. Those three nodes are kept in fields, so
 * filterByDomainId and filterByDomainIds must run after createQuery; before it, parameterList is
 * still null.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.req.ReqSoapAddressing;
import com.dalvelia.ihe.soap.req.ReqSoapTransactionContext;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.Date;

public abstract class PixPdqQuerySoapReq extends ReqSoap {
	protected String queryId;
	/**
	 * Set by createQuery and later extended by the filter methods, so these nodes belong to the
	 * most recent createQuery call.
	 */
	protected XmlNode controlActProcess;
	protected XmlNode queryByParameter;
	protected XmlNode parameterList;
	/**
	 * Supplies the element name of the patient parameter; a change only takes effect if it is made
	 * before createQuery runs.
	 */
	protected String parameterPatientId = "patientIdentifier";
	
	protected String patientId;
	protected String domainId;
	
	protected String interaction;
	protected String triggerEvent;
	
	/**
	 * Each value goes through check before it is stored, so a missing value stops construction
	 * with ReqSoapExceptionMissingValue.
	 */
	public PixPdqQuerySoapReq(String interaction, String triggerEvent, String patientId, String domainId) throws ReqSoapExceptionMissingValue {
		check(interaction, "interaction");
		this.interaction = interaction;
		
		check(triggerEvent, "triggerEvent");
		this.triggerEvent = triggerEvent;
		
		// Init PatientId
		check(patientId, "patientId");
		this.patientId = patientId;
		
		// Init DomainId
		check(domainId, "domainId");
		this.domainId = domainId;
	}
	
	public void createQuery() {
		createQuery(null);
	}
	
	public void createQuery(String contextId) {
		ReqSoapAddressing addressing = addAddressing();
		addressing.setAction("urn:hl7-org:v3:" + interaction, true);
		addressing.createMessageId("urn:uuid:", true);
		// The creation time is the current epoch time in milliseconds, written as a plain decimal
		// string.
		String creationTime = (new Date().getTime())+"";
		// A fresh queryId is made on every createQuery call; getQueryId returns null until the
		// first one.
		queryId = createUUID();
		
		ReqSoapTransactionContext ctx = addTransactionContextElga();
		// A null, empty or whitespace-only contextId counts as absent, so for example " " leads to
		// a generated id.
		if (contextId != null && !contextId.trim().isEmpty()) {
			// ContextID setzen
			ctx.setContextId(contextId);
		} else {
			// ContextID automatisch erzeugen
			ctx.createContextId();
		}
		
		XmlNode root = this.body.add(interaction).set("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").set("xmlns", "urn:hl7-org:v3").set("ITSVersion", "XML_1.0");
		
		root.add("id").set("root", "2220c1c4-87ef-11dc-b865-3603d6866807");
		
		root.add("interactionId").set("root", "2.16.840.1.113883.1.6").set("extension", interaction);
		
		root.add("processingCode").set("code", "P");
		root.add("processingModeCode").set("code", "T");
		root.add("acceptAckCode").set("code", "AL");
		
		root.add("creationTime").set("value", creationTime);
		
		controlActProcess = root
			.add("controlActProcess")
				.set("classCode", "CACT")
				.set("moodCode", "EVN");
			
		controlActProcess
			.add("code")
				.set("code", triggerEvent)
				.set("codeSystem", "2.16.840.1.113883.1.6");
		
		queryByParameter = controlActProcess
			.add("queryByParameter");
		
		queryByParameter.add("queryId").set("root", "1.2.840.114350.1.13.99999.4567.34").set("extension", queryId);
		
		queryByParameter.add("statusCode").set("code", "new");
		queryByParameter.add("responsePriorityCode").set("code", "I");
		
		parameterList = queryByParameter
			.add("parameterList");

		// PatientenIdString erzeugen
		XmlNode patientIdentifier = parameterList.add(parameterPatientId);
			
		// Init Parameter PatientId
		patientIdentifier.add("value")
			.set("root", domainId)
			.set("extension", patientId);
		patientIdentifier.add("semanticsText").txt("Patient.Id");
	}
	
	@Override
	protected void validate() throws ReqSoapExceptionMissingValue {
	}
	
	/**
	 * Each call appends another dataSource element, so passing the same id twice yields two
	 * identical entries; a null or empty id adds nothing.
	 */
	public void filterByDomainId(String domainId) {
		if ( domainId != null && domainId.length() > 0 ) {
			XmlNode dataSource = parameterList.add("dataSource");

			// Init Parameter DomainId
			dataSource.add("value")
				.set("root", domainId);
			dataSource.add("semanticsText").txt("DataSource.id");
		}
	}
	
	public void filterByDomainIds(String... domainIds) {
		if (domainIds == null || domainIds.length == 0) {
			return;
		}
		
		// Delegating per entry means null or empty entries inside the array are skipped
		// individually.
		for (int i=0; i<domainIds.length; i++) {
			String domainId = domainIds[i];
			filterByDomainId(domainId);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// getter
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Eindeutige Id
	 */
	public String getQueryId() {
		return queryId;
	}

	public String getInteraction() {
		return interaction;
	}
	
	public String getTriggerEvent() {
		return triggerEvent;
	}
}
