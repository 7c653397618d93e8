// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.service;

import java.io.IOException;
import java.io.InputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * A DICOM service for some SOP classes ("*": any SOP class no other service names). A service
 * answers each request itself with Association.writeDimseRSP; a DicomServiceException it throws
 * is answered with its status. Without overrides a service answers C-ECHO with Success and refuses
 * every other request.
 */
public abstract class AbstractDicomService {

	private final String[] sopClasses;

	protected AbstractDicomService(String... sopClasses) {
		this.sopClasses = sopClasses;
	}

	public String[] getSOPClasses() {
		return sopClasses;
	}

	/**
	 * Called for each request; data streams the request's data set as received (encoded in the
	 * presentation context's transfer syntax), null when the request has none. By default the data
	 * set is read and passed to the Attributes form.
	 */
	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, InputStream data)
			throws IOException {
		Attributes ds = data == null ? null : new DicomInputStream(data, pc.getTransferSyntax()).readDataset();
		onDimseRQ(as, pc, dimse, cmd, ds);
	}

	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes data)
			throws IOException {
		if (dimse != Dimse.C_ECHO_RQ)
			throw new DicomServiceException(Status.UnrecognizedOperation);
		as.writeDimseRSP(pc, Commands.mkRSP(cmd, Status.Success), null);
	}

	/** Called when an association this device accepted has closed. */
	public void onClose(Association as) {
	}
}
