/*
 * Holds XML element local names as String constants whose values equal their field names. Blank
 * lines group them by message: document submission, removal, ad hoc queries, document retrieval,
 * then the responses, with Fault last.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of SOAP XML element names.
 * 
 *
 */
public class ElementName
{
	public static final String ProvideAndRegisterDocumentSetRequest = "ProvideAndRegisterDocumentSetRequest";
	
	/**
	 * Element names used within a submit objects request, covering its object list, packages,
	 * slots, names, descriptions, classifications, values and identifiers.
	 */
	public static final String SubmitObjectsRequest = "SubmitObjectsRequest";
	public static final String RegistryObjectList = "RegistryObjectList";
	public static final String RegistryPackage = "RegistryPackage";
	public static final String Slot = "Slot";
	public static final String Name = "Name";
	public static final String Description = "Description";
	public static final String Classification = "Classification";
	public static final String ValueList = "ValueList";
	public static final String LocalizedString = "LocalizedString";
	public static final String Value = "Value";
	public static final String ExternalIdentifier = "ExternalIdentifier";
	public static final String VersionInfo = "VersionInfo";
	
	/**
	 * Further element names for submissions: associations, attached documents, includes and
	 * extrinsic objects.
	 */
	public static final String Association = "Association";
	public static final String Document = "Document";
	public static final String Include = "Include";
	public static final String ExtrinsicObject = "ExtrinsicObject";
	
	/**
	 * Element names for a remove objects request and its list of object references.
	 */
	public static final String RemoveObjectsRequest = "RemoveObjectsRequest";
	public static final String ObjectRefList = "ObjectRefList";
	public static final String ObjectRef = "ObjectRef";

	/**
	 * Element names for an ad hoc query request and its response option.
	 */
	public static final String AdhocQueryRequest = "AdhocQueryRequest";
	public static final String ResponseOption = "ResponseOption";
	public static final String AdhocQuery = "AdhocQuery";
	
	/**
	 * Element names for a retrieve request; the unique id and home community names belong to the
	 * document request entries.
	 */
	public static final String RetrieveDocumentSetRequest = "RetrieveDocumentSetRequest";
	public static final String DocumentRequest = "DocumentRequest";
	public static final String DocumentUniqueId = "DocumentUniqueId";
	public static final String RepositoryUniqueId = "RepositoryUniqueId";
	public static final String HomeCommunityId = "HomeCommunityId";
	
	/**
	 * Element names for query and registry responses and their error list.
	 */
	public static final String AdhocQueryResponse = "AdhocQueryResponse";
	public static final String RegistryResponse = "RegistryResponse";
	public static final String RegistryErrorList = "RegistryErrorList";

	public static final String RetrieveDocumentSetResponse = "RetrieveDocumentSetResponse";
	public static final String DocumentResponse = "DocumentResponse";
    
    /**
     * Holds only a local name with no prefix, so it can match a fault element whatever prefix the
     * message uses.
     */
    public static final String Fault = "Fault";
}
