// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

/** The responses to one DIMSE request, read one after another. */
public interface DimseRSP {

	/** Blocks for the next response; false once the final (non-pending) response was read. */
	boolean next() throws IOException, InterruptedException;

	Attributes getCommand();

	/** The data set of the current response; null when it has none (as the final C-FIND response). */
	Attributes getDataset();
}
