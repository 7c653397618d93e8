/*
 * Builds an XDS rim:Classification element as an XmlNode. The scheme, the classified object and
 * the code value are kept as attributes, while the coding scheme and the code name are kept in
 * child slot and name nodes. Each child node is created on first use and updated in place after
 * that, so the element never holds two of them. Getters return null while a child is absent.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * XDS RegistryObject Classification
 *
 */
public class ReqSoapClassification extends XmlNode {

    /**
     * Stays null until the five-argument constructor or setCodingScheme adds the slot; holding the
     * reference lets later calls change its value instead of adding a second codingScheme slot.
     */
    private ReqSoapSlot codingSchemeChild;

    /**
     * Stays null until a code name is given; the same reuse rule as codingSchemeChild applies.
     */
    private ReqSoapName codeNameChild;

    public ReqSoapClassification(String classificationScheme, String classifiedObject,
                    String nodeRepresentation) {
        super("rim:Classification");

        this.id();
        this.set("classificationScheme", classificationScheme);
        this.set("classifiedObject", classifiedObject);
        this.set("nodeRepresentation", nodeRepresentation);
    }

    public ReqSoapClassification(String classificationScheme, String classifiedObject,
                    String codingScheme, String codeValue, String codeName) {
        // The code value is passed as nodeRepresentation, so the code value and the node
        // representation are one attribute.
        this(classificationScheme, classifiedObject, codeValue);
        add(this.codingSchemeChild = new ReqSoapSlot("codingScheme", codingScheme));
        add(this.codeNameChild = new ReqSoapName(codeName));
    }

    /** Sets the object being classified */
    public ReqSoapClassification setClassifiedObject(String classifiedObject) {
        this.set("classifiedObject", classifiedObject);
        return this;
    }

    /** Sets the representation */
    public ReqSoapClassification setNodeRepresentation(String nodeRepresentation) {
        this.set("nodeRepresentation", nodeRepresentation);
        return this;
    }

    /** Sets the coded value (scheme, code and name) */
    public ReqSoapClassification setCodedValue(String codingScheme, String codeValue,
                    String codeName) {
        // Each setter adds its child when it is missing, so this also works on a classification
        // built with the three-argument constructor.
        this.setCodingScheme(codingScheme);
        this.setCodeValue(codeValue);
        this.setCodeName(codeName);
        return this;
    }

    /** Sets the coding scheme */
    public ReqSoapClassification setCodingScheme(String codingScheme) {
        // The slot is created lazily; a second call goes to setValue, which keeps a single
        // codingScheme slot under the element.
        if (this.codingSchemeChild == null) {
            add(this.codingSchemeChild = new ReqSoapSlot("codingScheme", codingScheme));
        } else {
            this.codingSchemeChild.setValue(codingScheme);
        }

        return this;
    }

    /** Returns the coding scheme */
    public String getCodingScheme() {
        if (this.codingSchemeChild == null) {
            return null;
        }
        return this.codingSchemeChild.getFirstValue();
    }

    /** Sets the code value */
    public ReqSoapClassification setCodeValue(String codeValue) {
        // This writes the same attribute as setNodeRepresentation: setNodeRepresentation("A")
        // followed by setCodeValue("B") leaves "B".
        this.set("nodeRepresentation", codeValue);
        return this;
    }

    /** Returns the code value */
    public String getCodeValue() {
        return this.get("nodeRepresentation");
    }

    /** Sets the code name */
    public ReqSoapClassification setCodeName(String codeName) {
        if (this.codeNameChild == null) {
            add(this.codeNameChild = new ReqSoapName(codeName));
        } else {
            this.codeNameChild.setValue(codeName);
        }
        
        return this;
    }

    /** Returns the code name */
    public String getCodeName() {
        // Without a name child there is no code name, even when nodeRepresentation holds a code
        // value.
        if (this.codeNameChild != null) {
            return this.codeNameChild.getValue();
        }

        return null;
    }

    /** Returns the object this classification classifies */
    public String getClassifiedObject() {
        return this.get("classifiedObject");
    }

    /**
     * Returns the classification scheme of this classification
     */
    public String getClassificationScheme() {
        return this.get("classificationScheme");
    }

}
