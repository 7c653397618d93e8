// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.UserIdentityAC;
import org.dcm4che3.net.service.DicomServiceRegistry;

/**
 * Negotiates the associations a device accepts: each proposed presentation context whose abstract
 * syntax a registered service handles is accepted with its first transfer syntax.
 */
public class AssociationHandler {

	public AssociationHandler() {
	}

	/** Called with the request of an association whose called AE is one of the device's; throw AAssociateRJ to reject it. */
	protected AAssociateAC makeAAssociateAC(Association as, AAssociateRQ rq, UserIdentityAC userIdentity)
			throws IOException {
		AAssociateAC ac = new AAssociateAC();
		ac.setCalledAET(rq.getCalledAET());
		ac.setCallingAET(rq.getCallingAET());
		ac.setMaxPDULength(as.getConnection().getReceivePDULength());
		DicomServiceRegistry services = as.getDevice().getDimseRQHandler();
		for (PresentationContext pc : rq.getPresentationContexts()) {
			boolean supported = services != null && services.getDicomService(pc.getAbstractSyntax()) != null;
			ac.addPresentationContext(new PresentationContext(pc.getPCID(),
					supported ? PresentationContext.ACCEPTANCE : PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED,
					pc.getAbstractSyntax(), pc.getTransferSyntax()));
		}
		return ac;
	}

	/** Called when an association of the device has closed, requested or accepted; tells the services of accepted ones. */
	protected void onClose(Association as) {
		DicomServiceRegistry services = as.getDevice().getDimseRQHandler();
		if (services != null && !as.isRequestor())
			services.onClose(as);
	}
}
