// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

/** The services of a device (Device.setDimseRQHandler), by SOP class; it hands each request to its service. */
public class DicomServiceRegistry {

	private final Map<String, AbstractDicomService> services = new LinkedHashMap<>();

	public void addDicomService(AbstractDicomService service) {
		for (String cuid : service.getSOPClasses())
			services.put(cuid, service);
	}

	/** The service for a SOP class, else the "*" service, else null. */
	public AbstractDicomService getDicomService(String cuid) {
		AbstractDicomService service = services.get(cuid);
		return service != null ? service : services.get("*");
	}

	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, InputStream data)
			throws IOException {
		AbstractDicomService service = getDicomService(cmd.getString(dimse.tagOfSOPClassUID()));
		if (service == null)
			throw new DicomServiceException(Status.SOPclassNotSupported);
		service.onDimseRQ(as, pc, dimse, cmd, data);
	}

	public void onClose(Association as) {
		for (AbstractDicomService service : new LinkedHashSet<>(services.values()))
			service.onClose(as);
	}
}
