// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

/** SCP/SCU role selection sub-item (0x54) of the user information. */
public class RoleSelection {

	private final String cuid;
	private final boolean scu;
	private final boolean scp;

	public RoleSelection(String cuid, boolean scu, boolean scp) {
		this.cuid = cuid;
		this.scu = scu;
		this.scp = scp;
	}

	public String getSOPClassUID() {
		return cuid;
	}

	public boolean isSCU() {
		return scu;
	}

	public boolean isSCP() {
		return scp;
	}

	@Override
	public String toString() {
		return "RoleSelection[" + cuid + ", scu=" + scu + ", scp=" + scp + "]";
	}
}
