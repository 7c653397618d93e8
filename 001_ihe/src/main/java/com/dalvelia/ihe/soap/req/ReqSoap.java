package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.Date;
import java.util.UUID;

/**
 * Base class for IHE Soap Request
 *
 */
public abstract class ReqSoap {

    // -----------------------------------------------------------------------------------------
    // Statics
    // -----------------------------------------------------------------------------------------

    /** Creates a new UUID */
    public static final String createUUID() {
        return UUID.randomUUID().toString();
    }

    /** Creates a new UUID and inserts the specified prefix before the id */
    public static final String createUUID(String prefix) {
        return (prefix + UUID.randomUUID().toString());
    }

    /** Creates a new Date object using the UTC timezone */
    public static final Date createDateUtcNow() {
        return DateUtil.utcNow();
    }

    /** Creates the current time in UTC formated according the IHE specification */
    public static final String createDateUtcNowFormated() {
        return ReqSoap.createDateUtcFormated(ReqSoap.createDateUtcNow());
    }

    /** Creates the specified time in UTC formated according the IHE specification */
    public static final String createDateUtcFormated(Date dateUtc) {
        return DateUtil.formatDateTime(dateUtc);
    }

    // -----------------------------------------------------------------------------------------
    // Basics
    // -----------------------------------------------------------------------------------------

    /** Our creation time */
    protected Date utcDate = ReqSoap.createDateUtcNow();

    /** Our creation time in UTC, formated according the IHE conventions */
    protected String utcDateStr = ReqSoap.createDateUtcFormated(utcDate);

    /** SOAP envelope */
    protected XmlNode envelope = new XmlNode("env:Envelope");

    /** SOAP header */
    protected XmlNode header;

    /** SOAP body */
    protected XmlNode body;

    /** Addressing */
    protected ReqSoapAddressing addressing;

    /** Wsse */
    protected ReqSoapWsse wsse;

    /** Optional transaction context */
    protected ReqSoapTransactionContext context;

    /**
     * Creates a new Request with a SOAP envelope, header and body
     */
    public ReqSoap() {
        envelope.set("xmlns:env", "http://www.w3.org/2003/05/soap-envelope");
        header = envelope.add("env:Header");
        body = envelope.add("env:Body");
    }


    /**
     * Converts the current request into an xml document
     * @throws ReqSoapExceptionMissingValue
     */
    public String toXml() throws ReqSoapExceptionMissingValue {
        validate();
        return envelope.toXml();
    }

    /**
     * Checks if all required values are present.
     * <br>
     * Throws ReqSoapExceptionMissingValue if a value is missing.
     */
    protected abstract void validate() throws ReqSoapExceptionMissingValue;


    /**
     * Returns the SOAP Header of this Request
     */
    public XmlNode getHeader() {
        return header;
    }

    /**
     * Returns the SOAP Body of this Request
     */
    public XmlNode getBody() {
        return body;
    }

    /**
     * Returns the MessageId of this Request
     */
    public String getMessageId() {
        return addressing.getMessageId();
    }

    /** 
     * Returns the addressing of this Request
     */
    public ReqSoapAddressing getAddressing() {
        return addressing;
    }

    /**
     * Adds a new default Addressing to this Request
     */
    public ReqSoapAddressing addAddressing() {
        if (addressing != null) {
            throw new RuntimeException("addressing already exists");
        }
        addressing = new ReqSoapAddressing(header);
        return addressing;
    }

    /**
     * Returns the Wsse of this Request
     */
    public ReqSoapWsse getWsse() {
        return wsse;
    }

    /**
     * Adds the default WS Security Elements to this Request
     */
    public ReqSoapWsse addWsse() {
        if (wsse != null) {
            throw new RuntimeException("wsse already exists");
        }
        wsse = new ReqSoapWsse(header);
        return wsse;
    }

    /**
     * Returns the ContextId of this Request
     */
    public String getContextId() {
        if (this.context == null) {
            return null;
        }
        return this.context.getContextId();
    }

    /**
     * Sets the Context Id of this Request
     * @param contextId
     */
    public void setContextId(String contextId) {
        if ((contextId == null) || (contextId.trim().isEmpty())) {
            return;
        }

        if (this.context == null) {
            addTransactionContextElga();
        }

        this.context.setContextId(contextId);
    }

    /** Adds the default Spirit transaction context and returns it */
    public ReqSoapTransactionContext addTransactionContextSpirit() {
        return this.addTransactionContext(new ReqSoapTransactionContextSpirit(header));
    }

    /** Adds the default Elga transaction context and returns it */
    public ReqSoapTransactionContext addTransactionContextElga() {
        return this.addTransactionContext(new ReqSoapTransactionContextElga(header));
    }

    /** Adds the specified transaction context to this message */
    public ReqSoapTransactionContext addTransactionContext(ReqSoapTransactionContext contextToAdd) {
        if (this.context != null) {
            throw new RuntimeException("A Context already exists");
        }
        this.context = contextToAdd;
        return this.context;
    }



    // -----------------------------------------------------------------------------------------
    // Validation
    // -----------------------------------------------------------------------------------------

    /** If val is null, or empty string, a ReqSoapExceptionMissingValue is thrown */
    public static void check(String val, String name)
                    throws ReqSoapExceptionMissingValue {
        if ((val == null) || (val.length() == 0)) {
            throw new ReqSoapExceptionMissingValue(name);
        }
    }

    /** If val is null, a ReqSoapExceptionMissingValue is thrown */
    public static void check(Object val, String name)
                    throws ReqSoapExceptionMissingValue {
        if (val == null) {
            throw new ReqSoapExceptionMissingValue(name);
        }
    }

}
