// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the data set of a DIMSE message, encoded in the transfer syntax of its presentation context. */
public interface DataWriter {

	void writeTo(OutputStream out, String tsuid) throws IOException;
}
