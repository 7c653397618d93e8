// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

/** DICOM unique identifiers (PS3.6 Annex A) that the project and the network stand-in name. */
public final class UID {

	public static final String Verification = "1.2.840.10008.1.1";
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String KeyObjectSelectionDocumentStorage = "1.2.840.10008.5.1.4.1.1.88.59";
	public static final String PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String PatientRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.1.2";
	public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String InstanceAvailabilityNotificationSOPClass = "1.2.840.10008.5.1.4.33";

	private UID() {
	}
}
