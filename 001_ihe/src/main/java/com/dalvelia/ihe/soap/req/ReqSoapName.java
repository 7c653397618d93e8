package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * XDS RegistryObject Name
 *
 */
public class ReqSoapName
                extends XmlNode {

    private XmlNode child;

    /** Creates a new name with the specified value */
    public ReqSoapName(String value) {
        super("rim:Name");
        this.child = this.add("rim:LocalizedString").set("value", value);
    }

    /** Sets the specified value on this Name */
    public ReqSoapName setValue(String value) {
        this.child.set("value", value);
        return this;
    }

    /** Returns the Value set at this Name */
    public String getValue() {
        return this.child.get("value");
    }

    /**
     * Deactivates the output, if child's value is null
     */
    @Override
    protected void writeChilds(StringBuilder sb, int indent) {
        if (child.get("value") == null) {
            return;
        }

        super.writeChilds(sb, indent);
    }
}
