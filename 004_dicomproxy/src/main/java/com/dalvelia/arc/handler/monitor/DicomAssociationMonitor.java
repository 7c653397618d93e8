package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.TraceMessage;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationMonitor;
import org.dcm4che3.net.pdu.AAssociateRJ;

/**
 * Keeps a DicomTrace for every association of the device and publishes it when the association
 * ends.
 */
public class DicomAssociationMonitor implements AssociationMonitor {

	protected String category;

	/**
	 * @param category of the traces, null for the system type of DicomTraceUtils.
	 */
	public DicomAssociationMonitor(String category) {
		this.category = category;
	}

	@Override
	public void onAssociationEstablished(Association as) {
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), category);
	}

	@Override
	public void onAssociationAccepted(Association as) {
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), category);
	}

	@Override
	public void onAssociationRejected(Association as, AAssociateRJ aarj) {
		DicomTrace trace = DicomTraceUtils.assureTrace(as, category);
		trace.setError(new TraceMessage("NET", "Rejected", aarj.toString()));
		trace.setClosed();
	}

	@Override
	public void onAssociationFailed(Association as, Throwable e) {
		DicomTrace trace = DicomTraceUtils.assureTrace(as, category);
		trace.setError(new TraceMessage("NET", "Failed", e.toString()));
		trace.setClosed();
	}

	@Override
	public void onAssociationClosed(Association as) {
		DicomTraceUtils.assureTrace(as, category).setClosed();
	}
}
