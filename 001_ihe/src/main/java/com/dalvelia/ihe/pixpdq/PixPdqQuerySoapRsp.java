/*
 * Parses a PIX/PDQ query response. parse first rejects a SOAP fault, then walks from the
 * interaction element to controlActProcess and acknowledgement, then to queryAck and
 * queryResponseCode, throwing RspSoapException when any of them is missing. parseError turns a
 * response code other than OK or NF into PixPdqQueryExceptionUnknownId. Only after that are the
 * subject children passed to the subclass's parseResult and stored in results. In
 * PixPdqQueryServer the object is filled by init(inputStream) before parse is called.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.soap.rsp.error.SoapFault;
import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public abstract class PixPdqQuerySoapRsp<RESULT extends PixPdqPatient> extends RspSoap {
	protected String interaction;
	protected String triggerEvent;
	
	// generiere Parameter in instanziierender Klasse
	protected RESULT[] results;
	
	public PixPdqQuerySoapRsp(String interaction, String triggerEvent) {
		this.interaction = interaction;
		this.triggerEvent = triggerEvent;
	}
	
	@Override
	protected boolean requiresHeader() {
		return false;
	}
	
	/**
	 * Extrahiert alle gefundenen Patienten aus dem zurückgelieferten Ergebnis.
	 * 
	 * @param elementSubjects Jeweils ein subject(Knoten) enthält einen Patienten.
	 * @return Alle extrahierten Patienten.
	 * @throws RspSoapException
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	protected abstract RESULT[] parseResult(Element[] elementSubjects) throws RspSoapException, PixPdqQueryExceptionUnknownId;
	
	public void parse() throws RspSoapException, PixPdqQueryExceptionUnknownId {
		SoapFault soapFault = parseSoapFault();
		
		if ( soapFault != null ) {
			// The fault becomes the message "[code] reason", so no result parsing happens for a
			// faulted response.
			throw new RspSoapException("["+soapFault.code+"] "+soapFault.reason);
		} else {
			// ControlActProcess enthält die gesamte Query mode und Antworten
			Element elementInteraction = body.getElement(interaction);
			if ( elementInteraction == null ) {
				throw new RspSoapException("Malformed PixPdqRsp: Missing Interaction-Element");
			}

			Element elementControlActProcess = IheXmlUtil.getChild(elementInteraction, "controlActProcess");
			if ( elementControlActProcess == null ) {
				throw new RspSoapException("Malformed PixPdqRsp: Missing ControlActProcess-Element");
			}
			
			// acknowledgement is a sibling of controlActProcess under the interaction element, not
			// a child of it.
			Element elementAcknowledgement = IheXmlUtil.getChild(elementInteraction, "acknowledgement");
			if ( elementAcknowledgement == null ) {
				throw new RspSoapException("Malformed PixPdqRsp: Missing Acknowledgement-Element");
			}

			// Antwort auf gestellte Query
			Element elementQueryAck = IheXmlUtil.getChild(elementControlActProcess, "queryAck");
			if ( elementQueryAck == null ) {
				throw new RspSoapException("Malformed PixPdqRsp: Missing QueryAck-Element");
			}
			
			Element elementQueryResponseCode = IheXmlUtil.getChild(elementQueryAck, "queryResponseCode");
			if ( elementQueryResponseCode == null ) {
				throw new RspSoapException("Malformed PixPdqRsp: Missing QueryResponseCode-Element");
			}
			
			// The error check comes before subject extraction, so an error code means parseResult
			// never runs.
			parseError(elementQueryResponseCode, elementAcknowledgement);
				
			// Extrahiere alle Patienten!
			Element[] elementSubjects = IheXmlUtil.getChilds(elementControlActProcess, "subject");
			results = parseResult(elementSubjects);
		}
	}
	
	/**
	 * Checks the same element chain as parse without extracting any patients.
	 */
	protected void parseError() throws RspSoapException, PixPdqQueryExceptionUnknownId {
		// ControlActProcess enthält die gesamte Query mode und Antworten
		Element elementInteraction = body.getElement(interaction);
		if ( elementInteraction == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing Interaction-Element");
		}
		
		parseError(elementInteraction);
	}

	/**
	 * Repeats the checks for callers that pass the interaction element in directly.
	 */
	protected void parseError(Element elementInteraction) throws PixPdqQueryExceptionUnknownId, RspSoapException {
		if ( elementInteraction == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing Interaction-Element");
		}
			
		Element elementControlActProcess = IheXmlUtil.getChild(elementInteraction, "controlActProcess");
		if ( elementControlActProcess == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing ControlActProcess-Element");
		}
		
		Element elementAcknowledgement = IheXmlUtil.getChild(elementInteraction, "acknowledgement");
		if ( elementAcknowledgement == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing Acknowledgement-Element");
		}

		// Antwort auf gestellte Query
		Element elementQueryAck = IheXmlUtil.getChild(elementControlActProcess, "queryAck");
		if ( elementQueryAck == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing QueryAck-Element");
		}
		
		Element elementQueryResponseCode = IheXmlUtil.getChild(elementQueryAck, "queryResponseCode");
		if ( elementQueryResponseCode == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing QueryResponseCode-Element");
		}
		
		parseError(elementQueryResponseCode, elementAcknowledgement);
	}
	
	protected void parseError(Element elementQueryResponseCode, Element elementAcknowledgement) throws PixPdqQueryExceptionUnknownId, RspSoapException {
		if ( elementQueryResponseCode == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing QueryResponseCode-Element");
		}

		String code = elementQueryResponseCode.getAttribute("code");
		// Both OK and NF return normally, so a not-found answer is not treated as an error and
		// parse still goes on to read the subjects.
		if ( "OK".equals(code) || "NF".equals(code) ) {
			// no error
			return;
		}
		
		// else: error
		
		if ( elementAcknowledgement == null ) {
			throw new RspSoapException("Malformed PixPdqRsp: Missing Acknowledgement-Element");
		}
			
		// These defaults remain when acknowledgementDetail or its code and text children are
		// missing.
		String errorCode = "No ErrorCode";
		String errorText = "No ErrorText";
		Element elementAcknowledgementDetail = IheXmlUtil.getChild(elementAcknowledgement, "acknowledgementDetail");
		if (elementAcknowledgementDetail != null) {
			Element elementCode = IheXmlUtil.getChild(elementAcknowledgementDetail, "code");
			Element elementText = IheXmlUtil.getChild(elementAcknowledgementDetail, "text");
			if (elementCode != null && elementCode.getAttribute("code") != null) {
				errorCode = elementCode.getAttribute("code");
			}
			if (elementText != null) {
				errorText = IheXmlUtil.getText(elementText);
			}
		}
			
		// For example, a missing detail gives "PixQuery (No ErrorCode) No ErrorText", while code E
		// and text T give "PixQuery (E) T".
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append("PixQuery");
		errorMsg.append(' ');
		errorMsg.append('(').append(errorCode).append(')');
		errorMsg.append(' ');
		errorMsg.append(errorText);
		
		// Every code other than OK or NF ends here as PixPdqQueryExceptionUnknownId, whatever the
		// actual error was.
		throw new PixPdqQueryExceptionUnknownId(errorMsg.toString());
	}

	/**
	 * Returns the array produced by parseResult, or null if parse has not completed.
	 */
	public RESULT[] getResults() {
		return results;
	}
}
