// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

/** Implementation Class UID and Version Name written into file meta information and associations. */
public class Implementation {

	private static final String CLASS_UID = "2.25.203020929076509940258106358718803623396";
	private static final String VERSION_NAME = "DCMSTANDIN_1";

	public static String getClassUID() {
		return CLASS_UID;
	}

	public static String getVersionName() {
		return VERSION_NAME;
	}
}
