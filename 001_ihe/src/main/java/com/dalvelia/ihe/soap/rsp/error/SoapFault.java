/*
 * Flattens a SOAP fault element into public strings, reading the Code/Subcode/Value, Reason/Text,
 * Node and Role children. Each part whose element is missing becomes "n/a". Severity is always
 * "Error".
 */
package com.dalvelia.ihe.soap.rsp.error;

import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class SoapFault {
	public String severity;
	public String reason;
	public String code;
	public String location;
	public String stack;
	
	public SoapFault(Element fault) {
		Element codeNode = IheXmlUtil.getChild(fault, "Code");
		// Subcode is looked up only under Code, so a missing Code also makes the subcode "n/a".
		Element subCodeNode = codeNode == null ? null : IheXmlUtil.getChild(codeNode, "Subcode");
		Element reasonNode = IheXmlUtil.getChild(fault, "Reason");
		Element nodeNode = IheXmlUtil.getChild(fault, "Node");
		Element roleNode = IheXmlUtil.getChild(fault, "Role");
		String code = codeNode == null ? "n/a" :  IheXmlUtil.getText(IheXmlUtil.getChild(codeNode, "Value"));
		String subCode = subCodeNode == null ? "n/a" : IheXmlUtil.getText(IheXmlUtil.getChild(subCodeNode, "Value"));
		String reason = reasonNode == null ? "n/a" : IheXmlUtil.getText(IheXmlUtil.getChild(reasonNode, "Text"));
		String node = nodeNode == null ? "n/a" : IheXmlUtil.getText(nodeNode);
		String role = roleNode == null ? "n/a" : IheXmlUtil.getText(roleNode);
		// The code field takes the Subcode value rather than the top-level Code value; Node feeds
		// location and Role feeds stack.
		severity = "Error";
		this.reason = reason;
		this.code = subCode;
		this.location = node;
		this.stack = role;
	}
	
}
