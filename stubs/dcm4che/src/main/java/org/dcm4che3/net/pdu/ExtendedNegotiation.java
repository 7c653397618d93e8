// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.util.Arrays;

/** SOP class extended negotiation sub-item (0x56) of the user information. */
public class ExtendedNegotiation {

	private final String cuid;
	private final byte[] info;

	public ExtendedNegotiation(String cuid, byte[] info) {
		this.cuid = cuid;
		this.info = info;
	}

	public String getSOPClassUID() {
		return cuid;
	}

	public byte[] getInformation() {
		return info;
	}

	@Override
	public String toString() {
		return "ExtendedNegotiation[" + cuid + ", " + Arrays.toString(info) + "]";
	}
}
