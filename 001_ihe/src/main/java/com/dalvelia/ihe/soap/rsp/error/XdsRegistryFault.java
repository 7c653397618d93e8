/*
 * Parses a SOAP fault the same way SoapFault does but stores it in the registry-error field
 * layout, so callers can treat both kinds alike. Missing parts become "n/a".
 */
package com.dalvelia.ihe.soap.rsp.error;

import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class XdsRegistryFault {
	public String severity;
	public String codeContext;
	public String code;
	public String location;
	public String stack;
	
	public XdsRegistryFault(Element fault) {
		Element codeNode = IheXmlUtil.getChild(fault, "Code");
		Element subCodeNode = codeNode == null ? null : IheXmlUtil.getChild(codeNode, "Subcode");
		Element reasonNode = IheXmlUtil.getChild(fault, "Reason");
		Element nodeNode = IheXmlUtil.getChild(fault, "Node");
		Element roleNode = IheXmlUtil.getChild(fault, "Role");
		String code = codeNode == null ? "n/a" :  IheXmlUtil.getText(IheXmlUtil.getChild(codeNode, "Value"));
		String subCode = subCodeNode == null ? "n/a" : IheXmlUtil.getText(IheXmlUtil.getChild(subCodeNode, "Value"));
		String reason = reasonNode == null ? "n/a" : IheXmlUtil.getText(IheXmlUtil.getChild(reasonNode, "Text"));
		String node = nodeNode == null ? "n/a" : IheXmlUtil.getText(nodeNode);
		String role = roleNode == null ? "n/a" : IheXmlUtil.getText(roleNode);
		// Severity is always "Error". The Reason text goes into codeContext, the Subcode value
		// into code, Node into location and Role into stack.
		severity = "Error";
		codeContext = reason;
		this.code = subCode;
		this.location = node;
		this.stack = role;
	}
}
