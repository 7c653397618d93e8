/*
 * String constants used as reader ids and node kinds. Slot, Classification and ExternalIdentifier
 * are passed as node kinds, and the others identify particular readers, while Name, Description
 * and VersionInfo serve as both. Slot ids differ from the slot names they read, e.g. CreationTime
 * reads creationTime.
 */
package com.dalvelia.ihe.xds.valuereader.reader;

public class XdsDocValueReaderId {
	
	public static final String Slot = "Slot";
	public static final String Classification = "Classification";
	public static final String ExternalIdentifier = "ExternalIdentifier";
	public static final String Name = "Name";
	public static final String Description = "Description";
	public static final String VersionInfo = "VersionInfo";
	public static final String SlotCreationTime = "CreationTime";
	public static final String SlotLanguageCode = "LanguageCode";
	public static final String SlotServiceStartTime = "ServiceStartTime";
	public static final String SlotServiceStopTime = "ServiceStopTime";
	public static final String SlotSourcePatientId = "SourcePatientId";
	public static final String SlotSourcePatientInfo = "SourcePatientInfo";
	public static final String SlotReferenceIdList = "ReferenceIdList";
	public static final String ClassificationEventCode = "EventCode";
	public static final String Author = "Author";

}
