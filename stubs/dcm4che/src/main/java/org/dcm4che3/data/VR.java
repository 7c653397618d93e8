// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

/** DICOM value representations (PS3.5 6.2). */
public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST, SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

	public boolean isStringType() {
		switch (this) {
		case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT:
		case PN: case SH: case ST: case TM: case UC: case UI: case UR: case UT:
			return true;
		default:
			return false;
		}
	}

	/** Text VRs hold one value that may contain a backslash. */
	boolean isSingleText() {
		return this == LT || this == ST || this == UT || this == UR;
	}

	/** Byte size of one binary number, 0 for strings, bytes and sequences. */
	int numBytes() {
		switch (this) {
		case US: case SS: return 2;
		case UL: case SL: case FL: case AT: return 4;
		case FD: case SV: case UV: return 8;
		default: return 0;
		}
	}
}
