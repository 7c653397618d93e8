// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import org.dcm4che3.data.Tag;

/** DIMSE messages by their command field (PS3.7 9.3, 10.3). toString() is name(). */
public enum Dimse {
	C_STORE_RQ(0x0001), C_STORE_RSP(0x8001),
	C_FIND_RQ(0x0020), C_FIND_RSP(0x8020),
	C_MOVE_RQ(0x0021), C_MOVE_RSP(0x8021),
	C_ECHO_RQ(0x0030), C_ECHO_RSP(0x8030),
	N_CREATE_RQ(0x0140), N_CREATE_RSP(0x8140),
	C_CANCEL_RQ(0x0FFF);

	private final int commandField;

	Dimse(int commandField) {
		this.commandField = commandField;
	}

	public int commandField() {
		return commandField;
	}

	public boolean isRSP() {
		return (commandField & 0x8000) != 0;
	}

	/** All messages here name their SOP class in Affected SOP Class UID. */
	public int tagOfSOPClassUID() {
		return Tag.AffectedSOPClassUID;
	}

	public static Dimse valueOf(int commandField) {
		for (Dimse d : values())
			if (d.commandField == commandField)
				return d;
		return null;
	}
}
