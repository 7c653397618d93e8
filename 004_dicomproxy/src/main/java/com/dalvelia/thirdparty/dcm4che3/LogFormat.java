/*
 * Builds the log lines for DICOM associations and for C-FIND and C-MOVE requests through a logger
 * the caller passes in. Every association line starts with toInfo's "calling->called (address)"
 * summary, and contexts adds one indented line for each accepted presentation context. The methods
 * keep no state, so any thread may call them in any order.
 */
package com.dalvelia.thirdparty.dcm4che3;

import java.net.Socket;
import java.util.Arrays;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;

/**
 * Log lines for associations and queries.
 */
public class LogFormat {

	/**
	 * "CALLING->CALLED (remote address)"
	 */
	public static String toInfo(Association as) {
		// The socket is read once and checked for null, so an association without a socket gives
		// just "CALLING->CALLED", with no address part.
		Socket sock = as.getSocket();
		return as.getCallingAET() + "->" + as.getCalledAET()
				+ (sock != null ? " (" + sock.getRemoteSocketAddress() + ")" : "");
	}

	public static void logAssocRQ(Logger log, String msg, Association as) {
		log.info("{}: {}", msg, toInfo(as));
	}

	public static void logAssocAC(Logger log, String msg, Association as, AAssociateAC ac) {
		log.info("{}: {}{}", msg, toInfo(as), contexts(ac));
	}

	public static void logAssocRelease(Logger log, String msg, Association as) {
		log.info("{}: {}", msg, toInfo(as));
	}

	/**
	 * The association and its accepted presentation contexts, at debug level.
	 */
	public static void logAssoc(Logger log, String msg, Association as) {
		// getAAssociateAC may still be null here; contexts then returns an empty string, so the
		// line ends after the role.
		log.debug("{}: {} {}{}", msg, toInfo(as), as.isRequestor() ? "requestor" : "acceptor", contexts(as.getAAssociateAC()));
	}

	public static void logCFind(Logger log, String msg, ApplicationEntity locAE, ApplicationEntity remAE, String calAET) {
		log.info("{} C-FIND from {} (local AE {}) to {}", msg, calAET, locAE.getAETitle(), remAE.getAETitle());
	}

	public static void logCMove(Logger log, String msg, ApplicationEntity locAE, ApplicationEntity remAE, String movAET, String calAET) {
		log.info("{} C-MOVE from {} (local AE {}) to {}, destination {}", msg, calAET, locAE.getAETitle(), remAE.getAETitle(), movAET);
	}

	/**
	 * Contexts the AC did not accept are skipped. An AC with two accepted contexts gives two
	 * lines, each of the form "\n  [id] abstract-syntax [ts1, ts2]". A null AC or one with no
	 * accepted context gives "".
	 */
	protected static String contexts(AAssociateAC ac) {
		if (ac == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (PresentationContext pc : ac.getPresentationContexts()) {
			if (pc.isAccepted())
				sb.append("\n  [").append(pc.getPCID()).append("] ").append(pc.getAbstractSyntax()).append(' ')
						.append(Arrays.toString(pc.getTransferSyntaxes()));
		}
		return sb.toString();
	}
}
