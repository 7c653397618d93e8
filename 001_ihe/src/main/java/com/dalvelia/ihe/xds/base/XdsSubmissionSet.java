/*
 * Describes an XDS submission set: it exposes its root XML node and id, takes the metadata values
 * a submission carries, validates them, and gives indexed read access to the documents it holds.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

public interface XdsSubmissionSet extends XdsHasAuthors {

   public XmlNode getNodeRoot();

   public String getId();

   public void validate() throws ReqSoapExceptionMissingValue;

   public void setTitle(String title);

   public void setDescription(String description);

   public void setSubmissionTime(String submissionTime);

   public void setContentType(String codingScheme, String codeValue, String codeName);

   public void setSubmissionSetId(String submissionSetId);

   public void setSubmissionSetSourceId(String submissionSetSourceId);

   public void setPatientId(String patientId);

   public int getDocumentCount();

   public XdsDocument getDocument(int index);

}
