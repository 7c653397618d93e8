/*
 * Keeps one DicomTrace per association and fills it in: the called and calling AET when the trace
 * is created, the number of accepted presentation contexts and the network side at accept, a
 * counter per DIMSE message, the study UID, move destination, last status and errors. Every
 * recorder goes through assureTrace, so whichever call comes first creates the trace and registers
 * it with the Monitor.
 */
package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Records what happens on an association in its DicomTrace, which is kept as an association
 * property and published when the association closes (DicomAssociationMonitor).
 */
public class DicomTraceUtils {

	protected static final String TraceProperty = "dicom.trace";

	/**
	 * Read only when a trace is created, so it has to be set before the first association; until
	 * then a trace created without a category gets a null one.
	 */
	protected static String systemType;

	/**
	 * The category of the association traces, e.g. "COM".
	 */
	public static void setSystemType(String type) {
		systemType = type;
	}

	/**
	 * The trace of the association, created on first use with the given category (null: the system
	 * type).
	 */
	public static DicomTrace assureTrace(Association as, String category) {
		// Locking the association makes the lookup and the setProperty one step, so two threads
		// cannot register two traces for it. The category is fixed here, and later calls with
		// another category do not change it.
		synchronized (as) {
			DicomTrace trace = (DicomTrace) as.getProperty(TraceProperty);
			if (trace == null) {
				trace = (DicomTrace) Monitor.getInstance().register(new DicomTrace());
				trace.setCategory(category != null ? category : systemType);
				trace.put("ced", as.getCalledAET());
				trace.put("cin", as.getCallingAET());
				as.setProperty(TraceProperty, trace);
			}
			return trace;
		}
	}

	public static void setException(Association as, Throwable th) {
		assureTrace(as, null).setError(new TraceMessage("DCM", "Association failed", th.toString()));
	}

	public static void setAssociationAccepted(Association as, AAssociateAC ac, String category) {
		DicomTrace trace = assureTrace(as, category);
		int accepted = 0;
		for (PresentationContext pc : ac.getPresentationContexts())
			if (pc.isAccepted())
				accepted++;
		trace.put("acc", accepted);
		// OUT when this side requested the association, IN when it accepted one.
		trace.setNetwork(as.isRequestor() ? "OUT" : "IN", as.getSocket(), as.getConnection().isTls());
	}

	public static void addDimseRQ(Association as, Dimse dimse, Attributes cmd, Attributes data) {
		DicomTrace trace = assureTrace(as, null);
		trace.count(dimse.toString());
		// A later request that carries a study UID overwrites the one stored before.
		if (data != null && data.getString(Tag.StudyInstanceUID) != null)
			trace.put("sty", data.getString(Tag.StudyInstanceUID));
	}

	public static void addDimseRQ(Association as, Dimse dimse, Attributes cmd, Attributes data, String moveDest) {
		addDimseRQ(as, dimse, cmd, data);
		assureTrace(as, null).put("dst", moveDest);
	}

	public static void addDimseRSP(Association as, Dimse dimse, Attributes cmd, Attributes data) {
		assureTrace(as, null).count(dimse.toString());
	}

	public static void setDimseFailed(Association as, Throwable th) {
		assureTrace(as, null).setError(new TraceMessage("DCM", "DIMSE failed", th.toString()));
	}

	public static void setDimseStatus(Association as, int status, String comment) {
		DicomTrace trace = assureTrace(as, null);
		// Stored as unpadded lowercase hex, e.g. 0xA801 becomes "a801" and 0x0110 becomes "110".
		trace.put("sta", Integer.toHexString(status));
		trace.put("rea", comment);
	}

	public static void setStyUid(Association as, String styUid) {
		assureTrace(as, null).put("sty", styUid);
	}

	/**
	 * The meaning of a DIMSE status (PS3.7 Annex C, PS3.4), e.g. "Move destination unknown" for A801.
	 */
	public static String resolveMeaning(int status) {
		switch (status) {
		case 0x0000: return "Success";
		case 0xFF00: case 0xFF01: return "Pending";
		case 0xFE00: return "Cancel";
		case 0xB000: return "Sub-operations complete, one or more failures";
		case 0x0110: return "Processing failure";
		case 0x0122: return "SOP class not supported";
		case 0x0124: return "Not authorized";
		case 0x0211: return "Unrecognized operation";
		case 0xA801: return "Move destination unknown";
		}
		// Exact codes are tried first, so 0xB000 keeps its own meaning while 0xB007 falls to
		// "Warning" and 0xA702 to "Out of resources"; 0xC123 matches only the 0xCxxx check below.
		switch (status & 0xFF00) {
		case 0xA700: return "Out of resources";
		case 0xA900: return "Identifier does not match SOP class";
		case 0xB000: return "Warning";
		}
		if ((status & 0xF000) == 0xC000)
			return "Unable to process";
		return "Unknown status";
	}
}
