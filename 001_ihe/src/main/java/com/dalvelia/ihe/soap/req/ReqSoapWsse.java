package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * WS-Security header; the security assertion is written into it as given, without encoding.
 */
public class ReqSoapWsse {

    private XmlNode security = new XmlNode("wsse:Security");

    /** Creates the Security element and adds it to the Soap header */
    public ReqSoapWsse(XmlNode soapHeader) {
        soapHeader.set("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        soapHeader.add(security);
    }

    /** Sets the assertion XML, replacing an earlier one */
    public void setSecurity(String assertion) {
        security.clear();
        security.add(new XmlNode("") {
            @Override
            protected void write(StringBuilder sb, int indent) {
                sb.append(assertion);
            }
        });
    }
}
