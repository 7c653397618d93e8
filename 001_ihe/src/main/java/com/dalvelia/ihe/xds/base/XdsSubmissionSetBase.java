/*
 * Builds the RegistryPackage XML element of an XDS submission set and keeps typed handles to its
 * metadata children. Each setter adds its child to the root node on the first call and only
 * updates the value afterwards, so each attribute has a single node; authors form a list that can
 * be appended to or cleared. The constructor registers this object as the node's writer, and
 * writeNodes passes the children to the inherited writeNode in a fixed order. validate checks the
 * required children and then every held document; subclasses add documents through addDocument.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapDescription;
import com.dalvelia.ihe.soap.req.ReqSoapExternalIdentifier;
import com.dalvelia.ihe.soap.req.ReqSoapName;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;
import com.dalvelia.ihe.xml.XmlNodesWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class XdsSubmissionSetBase extends XmlNodesWriter implements XdsSubmissionSet {

   /**
    * The RegistryPackage element; the setters attach their children to it.
    */
   protected XmlNode node;
   protected String id;

   protected ReqSoapName title;
   protected ReqSoapDescription description;
   /**
    * Null until the first addAuthor and again after clearAuthors.
    */
   protected ArrayList<ReqSoapAuthor> authors;
   protected ReqSoapClassification contentType;
   protected ReqSoapSlot submissionTime;
   protected ReqSoapExternalIdentifier submissionSetId;
   protected ReqSoapExternalIdentifier submissionSetSourceId;
   protected ReqSoapExternalIdentifier patientId;

   /**
    * Filled only through addDocument; read by validate, getDocumentCount and getDocument.
    */
   protected ArrayList<XdsDocument> documents;

   /**
    * Uses a generated UUID as the set's id.
    */
   protected XdsSubmissionSetBase() {
      this(ReqSoap.createUUID());
   }

   protected XdsSubmissionSetBase(String id) {
      this.documents = new ArrayList<XdsDocument>(0);

      // A blank id is rejected before any node is built.
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("Id is required");
      }

      this.id = id;

      // The id becomes the id attribute and is also passed to every classification and identifier
      // this set creates, which ties them to the package.
      node = XdsReqSoap.createElementRegistryPackage();
      node.setNodesWriter(this);

      node.set("id", id);
      node.set("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage");

      // After construction submissionTime and submissionSetId are already set, so validate only
      // needs contentType, submissionSetSourceId and patientId from the caller.
      setInitalValues();
   }

   public XmlNode getNodeRoot() {
      return node;
   }

   /**
    * Output order is fixed here, whatever order the setters were called in.
    */
   public void writeNodes(List<XmlNode> nodes) {

      writeSubmissionTime();
      writeTitle();
      writeDescription();
      writeAuthors();
      writeContentType();
      writeSubmissionSetId();
      writeSubmissionSetSourceId();
      writePatientId();
   }

   /**
    * Title, description and authors are optional. Documents are checked in list order, and the
    * first missing value throws.
    */
   public void validate() throws ReqSoapExceptionMissingValue {
      ReqSoap.check(contentType, "contentType");
      ReqSoap.check(submissionTime, "submissionTime");
      ReqSoap.check(submissionSetId, "submissionSetId");
      ReqSoap.check(submissionSetSourceId, "submissionSetSourceId");
      ReqSoap.check(patientId, "patientId");

      for (int i = 0; i < documents.size(); i++) {
         documents.get(i).validate();
      }
   }

   public String getId() {
      return id;
   }

   /**
    * Create-or-update: setTitle("A") then setTitle("B") leaves one name node with value "B".
    */
   public void setTitle(String title) {
      if (this.title == null) {
         node.add(this.title = new ReqSoapName(title));
      } else {
         this.title.setValue(title);
      }
   }

   public void setDescription(String description) {
      if (this.description == null) {
         node.add(this.description = new ReqSoapDescription(description));
      } else {
         this.description.setValue(description);
      }
   }

   public ReqSoapAuthor addAuthor(String authorPerson) {
      // The fixed classification scheme and this set's id are passed to the new author.
      String authorClassificationScheme = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
      ReqSoapAuthor author = new ReqSoapAuthor(authorClassificationScheme, getId(), authorPerson);
      return addAuthor(author);
   }

   public ReqSoapAuthor addAuthor(String authorPerson, String role, String[] institutions, String specialty) {
      String authorClassificationScheme = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
      ReqSoapAuthor author = new ReqSoapAuthor(authorClassificationScheme, getId(), authorPerson, role, institutions, specialty);
      return addAuthor(author);
   }

   /**
    * The author is attached to the node first, then recorded in the list, which is created on
    * first use.
    */
   public ReqSoapAuthor addAuthor(ReqSoapAuthor author) {
      node.add(author);

      if (authors == null) {
         authors = new ArrayList<ReqSoapAuthor>();
      }
      authors.add(author);

      return author;
   }

   /**
    * Detaches each author from the node; afterwards getAuthors returns null, not an empty list.
    */
   public void clearAuthors() {
      if (authors == null) {
         return;
      }

      for (int i = 0; i < authors.size(); i++) {
         node.remove(authors.get(i));
      }
      authors.clear();
      authors = null;
   }

   public List<ReqSoapAuthor> getAuthors() {
      return authors;
   }

   public void setSubmissionTime(String submissionTime) {
      if (this.submissionTime == null) {
         node.add(this.submissionTime = new ReqSoapSlot("submissionTime", submissionTime));
      } else {
         this.submissionTime.setValue(submissionTime);
      }
   }

   public void setContentType(String codingScheme, String codeValue, String codeName) {
      if (contentType == null) {
         // Later calls replace all three parts of the coded value on the existing classification.
         node.add(contentType = new ReqSoapClassification("urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", getId(), codingScheme, codeValue, codeName));
      } else {
         contentType.setCodedValue(codingScheme, codeValue, codeName);
      }
   }

   public void setSubmissionSetId(String submissionSetId) {
      if (this.submissionSetId == null) {
         // Each identifier gets its own fixed scheme, this set's id and a display name such as
         // "XDSSubmissionSet.uniqueId".
         node.add(this.submissionSetId = new ReqSoapExternalIdentifier("urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", getId(), submissionSetId, "XDSSubmissionSet.uniqueId"));
      } else {
         this.submissionSetId.setValue(submissionSetId);
      }
   }

   public void setSubmissionSetSourceId(String submissionSetSourceId) {
      if (this.submissionSetSourceId == null) {
         node.add(this.submissionSetSourceId = new ReqSoapExternalIdentifier("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832", getId(), submissionSetSourceId,
               "XDSSubmissionSet.sourceId"));
      } else {
         this.submissionSetSourceId.setValue(submissionSetSourceId);
      }
   }

   public void setPatientId(String patientId) {
      if (this.patientId == null) {
         node.add(this.patientId = new ReqSoapExternalIdentifier("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", getId(), patientId, "XDSSubmissionSet.patientId"));
      } else {
         this.patientId.setValue(patientId);
      }
   }

   public int getDocumentCount() {
      return documents.size();
   }

   public XdsDocument getDocument(int index) {
      return documents.get(index);
   }

   /**
    * Runs from the constructor: submissionTime becomes the current UTC time as formatted by
    * ReqSoap, and submissionSetId a fresh UID.
    */
   protected void setInitalValues() {
      setSubmissionTime(ReqSoap.createDateUtcNowFormated());
      setSubmissionSetId(XmlNode.createUID());
   }

   protected void writeSubmissionTime() {
      writeNode(submissionTime);
   }

   protected void writeTitle() {
      writeNode(title);
   }

   protected void writeDescription() {
      writeNode(description);
   }

   protected void writeAuthors() {

      // The null check in the loop condition covers a set with no authors.
      for (int i = 0; authors != null && i < authors.size(); i++) {
         writeNode(authors.get(i));
      }

   }

   protected void writeContentType() {
      writeNode(contentType);
   }

   protected void writeSubmissionSetId() {
      writeNode(submissionSetId);
   }

   protected void writeSubmissionSetSourceId() {
      writeNode(submissionSetSourceId);
   }

   protected void writePatientId() {
      writeNode(patientId);
   }

   /**
    * Copies only the fields the document has set, overwriting existing values. Authors are
    * appended rather than replaced, so adopting the same document twice lists each of its authors
    * twice.
    */
   public void adoptDocumentMetadata(XdsDocumentBase xdsDocument) {

      if (xdsDocument == null)
         return;

      if (xdsDocument.getDocumentType() != null)
         setContentType(xdsDocument.getDocumentType().getCodingScheme(), xdsDocument.getDocumentType().getCodeValue(), xdsDocument.getDocumentType().getCodeName());

      if (xdsDocument.getPatientId() != null)
         setPatientId(xdsDocument.getPatientId().getValue());

      if (xdsDocument.getDescription() != null)
         setDescription(xdsDocument.getDescription().getValue());

      if (xdsDocument.getTitle() != null)
         setTitle(xdsDocument.getTitle().getValue());

      if (xdsDocument.getAuthors() == null || xdsDocument.getAuthors().isEmpty())
         return;

      for (ReqSoapAuthor current : xdsDocument.getAuthors()) {
         addAuthor(current.getPerson(), current.getRole(), current.getInstitutions(), current.getSpecialty());
      }

   }

   /**
    * Creates the list with capacity 1 only when it is null.
    */
   protected ArrayList<XdsDocument> ensureDocumentList() {
      if (documents == null) {
         documents = new ArrayList<XdsDocument>(1);
      }
      return documents;
   }

   /**
    * No duplicate check: adding the same document twice counts and validates it twice.
    */
   protected XdsDocument addDocument(XdsDocument document) {
      ensureDocumentList();
      documents.add(document);

      return document;
   }
}
