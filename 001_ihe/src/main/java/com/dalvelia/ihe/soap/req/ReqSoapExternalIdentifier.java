/*
 * Builds an XDS rim:ExternalIdentifier XmlNode whose identification scheme, registry object and
 * value are attributes, with an optional rim:Name child. The name child is added only by the
 * four-argument constructor or by the first setName call, and it is updated in place after that.
 * getName returns null until a name child exists.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * XDS RegistryObject External Identifier
 */
public class ReqSoapExternalIdentifier
                extends XmlNode {

    /**
     * Holding the reference lets setName change the text instead of appending a second rim:Name.
     */
    private ReqSoapName nameChild;

    public ReqSoapExternalIdentifier(String identificationScheme, String registryObject,
                    String value) {
        super("rim:ExternalIdentifier");

        this.id();
        this.set("identificationScheme", identificationScheme);
        this.set("registryObject", registryObject);
        this.set("value", value);
    }

    public ReqSoapExternalIdentifier(String identificationScheme, String registryObject,
                    String value, String name) {
        this(identificationScheme, registryObject, value);

        add(this.nameChild = new ReqSoapName(name));
    }

    public ReqSoapExternalIdentifier setRegistryObject(String registryObject) {
        this.set("registryObject", registryObject);
        return this;
    }

    /** Sets the Value */
    public ReqSoapExternalIdentifier setValue(String value) {
        this.set("value", value);
        return this;
    }

    /** Sets the name */
    public ReqSoapExternalIdentifier setName(String name) {
        // The name child is added lazily, so there is at most one of them.
        if (this.nameChild == null) {
            add(this.nameChild = new ReqSoapName(name));
        } else {
            this.nameChild.setValue(name);
        }
        return this;
    }

    /** Returns this objects value */
    public String getValue() {
        return this.get("value");
    }

    /** Returns the objects name */
    public String getName() {
        if (this.nameChild != null) {
            return this.nameChild.getValue();
        }

        return null;
    }

}
