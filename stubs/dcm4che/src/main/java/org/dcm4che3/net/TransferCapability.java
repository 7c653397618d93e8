// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** Transfer capabilities; the stand-in needs only the role an AE plays for a SOP class. */
public class TransferCapability {

	public enum Role {
		SCU, SCP
	}
}
