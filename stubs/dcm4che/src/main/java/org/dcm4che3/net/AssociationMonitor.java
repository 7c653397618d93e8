// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import org.dcm4che3.net.pdu.AAssociateRJ;

/** Told of each association a device requests or accepts; every method does nothing unless overridden. */
public interface AssociationMonitor {

	/** The peer accepted an association this device requested. */
	default void onAssociationEstablished(Association as) {
	}

	/** An association this device requested failed before it was accepted or rejected. */
	default void onAssociationFailed(Association as, Throwable e) {
	}

	/** An association was rejected, by the peer (requestor) or by this device (acceptor). */
	default void onAssociationRejected(Association as, AAssociateRJ aarj) {
	}

	/** This device accepted an association. */
	default void onAssociationAccepted(Association as) {
	}

	/** An established or accepted association closed. */
	default void onAssociationClosed(Association as) {
	}
}
