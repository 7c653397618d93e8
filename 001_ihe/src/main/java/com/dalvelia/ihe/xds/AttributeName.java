/*
 * Holds XML attribute names as plain String constants in lower camel case, so each value differs
 * from its field name only in the case of its first letter, for example ObjectType holding
 * objectType.
 */
package com.dalvelia.ihe.xds;

/**
 * Enumeration of XDS attribute names.
 *
 */
public class AttributeName
{
	/**
	 * Xmlns names the namespace declaration attribute, which XML treats differently from an
	 * ordinary attribute.
	 */
	public static final String Xmlns = "xmlns";
	public static final String Id = "id";
	public static final String ObjectType = "objectType";
	public static final String Name = "name";
	public static final String Value = "value";
	public static final String ClassificationScheme = "classificationScheme";
	public static final String ClassifiedObject = "classifiedObject";
	public static final String ClassificationNode = "classificationNode";
	public static final String MimeType = "mimeType";
	public static final String AssociationType = "associationType";
	public static final String TargetObject = "targetObject";
	public static final String Href = "href";
	public static final String IdentificationScheme = "identificationScheme";
	public static final String RegistryObject = "registryObject";
	public static final String SourceObject = "sourceObject";
	/**
	 * Lid is a separate attribute name from Id, with a separate value.
	 */
	public static final String Lid = "lid";
	public static final String ReturnComposedObjects = "returnComposedObjects";
	public static final String ReturnType = "returnType";
	public static final String Status = "status";
}
