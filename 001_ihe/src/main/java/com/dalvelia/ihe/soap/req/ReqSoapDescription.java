package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * XDS Description
 *
 */
public class ReqSoapDescription
                extends XmlNode {

    private XmlNode child;

    /** Creates a new description with the specified value */
    public ReqSoapDescription(String value) {
        super("rim:Description");

        this.child = this.add("rim:LocalizedString").set("value", value);
    }

    /** Sets the specified value on this description */
    public ReqSoapDescription setValue(String value) {
        this.child.set("value", value);
        return this;
    }

    /** Returns the Value set at this description */
    public String getValue() {
        if (this.child != null) {
            return this.child.get("value");
        }

        return null;
    }

    /**
     * Deactivates the output, if child's value is null
     */
    @Override
    protected void writeChilds(StringBuilder sb, int indent) {
        if (this.child.get("value") == null) {
            return;
        }

        super.writeChilds(sb, indent);
    }
}
