// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import java.io.IOException;

/** A DICOM stream that cannot be parsed. */
public class DicomStreamException extends IOException {

	public DicomStreamException(String message) {
		super(message);
	}
}
