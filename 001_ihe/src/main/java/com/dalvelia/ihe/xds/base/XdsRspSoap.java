package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.soap.rsp.error.XdsRegistryError;
import com.dalvelia.ihe.soap.rsp.error.XdsRegistryFault;

/**
 * Base class for XDS SOAP responses adding error processing support.<br>
 * Simplifies parsing of SOAP responses with support for generic XDS SOAP error elements.<br>
 *
 */
public abstract class XdsRspSoap extends RspSoap {
	protected String name;
	protected String responseElementName;
	
	public XdsRspSoap(String name) {
		// Most XDS responses wrap their status in RegistryResponse; other responses pass their own
		// element name.
		this(name, "RegistryResponse");
	}
	
	public XdsRspSoap(String name, String responseElementName) {
		this.name = name;
		this.responseElementName = responseElementName;
	}
	
	/**
	 * Performs extraction of information from SOAP response body node.
	 * The node is: RegistryResponse/AdhocQueryResponse/RetrieveDocumentSetResponse ...<br>
	 * Please override this method to extract the information from the specific SOAP body node.<br>
	 * 
	 * @param registryResponse
	 * @throws XdsException
	 * @throws RspSoapException
	 */
	abstract protected void _parse(RspSoapNode registryResponse) throws XdsException, RspSoapException;
	
	/**
	 * A SOAP Fault is reported first. Only then is the response status checked, and _parse runs
	 * only when both checks pass.
	 */
	public void parse() throws XdsException, RspSoapException {
		checkXdsRegistryFault();
		
		RspSoapNode responseElement = body.getNode(responseElementName);
		checkXdsRegistryError(responseElement);
		
		_parse(responseElement);
	}
	
	public void checkXdsRegistryFault() throws XdsException, RspSoapException {
		RspSoapNode nodeSoapFault = body.optNode("Fault");
		if (nodeSoapFault != null) {
			XdsRegistryFault error = new XdsRegistryFault(body.getElement("Fault"));
			throw new XdsException(this.name, error.severity, error.codeContext, error.code, error.location, error.stack);
		}
	}
	
	public void checkXdsRegistryError(RspSoapNode registryResponse) throws XdsException, RspSoapException {
		// A missing response element skips the status check, and _parse then receives null.
		if (registryResponse != null) {
			String status = registryResponse.getAttribute("status");
			// Any status ending in "Success" passes, whatever URN prefix it carries. Anything else
			// throws with details from RegistryErrorList.
			if (!status.endsWith("Success")) {
				XdsRegistryError error = new XdsRegistryError(registryResponse.getElement("RegistryErrorList"));
				throw new XdsException(name, error.severity, error.codeContext, error.code, error.location, error.stack);
			}
		}
	}
	
}
