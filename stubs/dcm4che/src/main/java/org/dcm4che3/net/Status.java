// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** DIMSE status codes (PS3.7 Annex C). */
public class Status {

	public static final int Success = 0x0000;
	public static final int Pending = 0xFF00;
	public static final int PendingWarning = 0xFF01;
	public static final int ProcessingFailure = 0x0110;
	public static final int NotAuthorized = 0x0124;
	public static final int SOPclassNotSupported = 0x0122;
	public static final int UnrecognizedOperation = 0x0211;

	public static boolean isPending(int status) {
		return status == Pending || status == PendingWarning;
	}
}
