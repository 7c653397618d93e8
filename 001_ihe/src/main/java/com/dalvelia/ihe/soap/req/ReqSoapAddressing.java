package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

/**
 * IHE Soap XDS Request addressing headers
 *
 */
public class ReqSoapAddressing {

    private XmlNode action = new XmlNode("addressing:Action");

    private XmlNode to = new XmlNode("addressing:To");

    private XmlNode relatesTo = new XmlNode("addressing:RelatesTo");

    private XmlNode messageId = new XmlNode("addressing:MessageID");

    private XmlNode replyTo = new XmlNode("addressing:ReplyTo");

    /** Creates a new Addressing without putting it into the soap header */
    public ReqSoapAddressing() {
    }

    /** Creates a new Addressing and adds it to the Soap header */
    public ReqSoapAddressing(XmlNode soapHeader) {
        this.addTo(soapHeader);
    }

    /** Adds the addressing to the Soap header */
    void addTo(XmlNode soapHeader) {
        soapHeader.set("xmlns:addressing", "http://www.w3.org/2005/08/addressing");
        soapHeader.add(action);
        soapHeader.add(to);
        soapHeader.add(relatesTo);
        soapHeader.add(messageId);
        soapHeader.add(replyTo);
    }

    public void setAction(String txt, boolean mustUnderstand) {
        this.action.txt(txt);
        if (mustUnderstand) {
            this.action.set("env:mustUnderstand", "true");
        }
    }

    public void setTo(String txt, boolean mustUnderstand) {
        this.to.txt(txt);
        if (mustUnderstand) {
            to.set("env:mustUnderstand", "true");
        }
    }

    public String getRelatesTo() {
        return relatesTo.getTxt();
    }

    public void setRelatesTo(String txt, boolean mustUnderstand) {
        relatesTo.txt(txt);
        if (mustUnderstand) {
            relatesTo.set("env:mustUnderstand", "true");
        }
    }

    /** Creates a new relatesTo for this addressing */
    public String createRelatesTo(boolean mustUnderstand) {
        String relatesTo = ReqSoap.createUUID();
        this.setRelatesTo(relatesTo, mustUnderstand);
        return relatesTo;
    }

    /** Creates a new relatesTo for this addressing */
    public String createRelatesTo(String prefix, boolean mustUnderstand) {
        String relatesTo = ReqSoap.createUUID(prefix);
        this.setRelatesTo(relatesTo, mustUnderstand);
        return relatesTo;
    }

    public String getMessageId() {
        return messageId.getTxt();
    }

    public void setMessageId(String txt, boolean mustUnderstand) {
        messageId.txt(txt);
        if (mustUnderstand) {
            messageId.set("env:mustUnderstand", "true");
        }
    }

    /** Creates a new MessageId for this addressing */
    public String createMessageId(boolean mustUnderstand) {
        String messageId = ReqSoap.createUUID();
        this.setMessageId(messageId, mustUnderstand);
        return messageId;
    }

    /** Creates a new MessageId for this addressing */
    public String createMessageId(String prefix, boolean mustUnderstand) {
        String messageId = ReqSoap.createUUID(prefix);
        this.setMessageId(messageId, mustUnderstand);
        return messageId;
    }

    /** Marks the ReplyTo element as mustUnderstand if requested
     * @param mustUnderstand
     */
    public void setReplyToMustUnderstand(boolean mustUnderstand) {
        if (mustUnderstand == true) {
            replyTo.set("env:mustUnderstand", "true");
        }
    }

    public void addReplyTo(String txt) {
        replyTo.add("addressing:Address").txt(txt);
    }

}
