/*
 * Builds an A-ASSOCIATE-RQ or -AC from an existing one through a single generic copy, so both
 * kinds carry over the same fields: the AETs, implementation class UID and version name, maximum
 * PDU length, asynchronous operation limits, and each presentation context, role selection and
 * extended negotiation item.
 */
package com.dalvelia.arc.handler.utils;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.AAssociateRQAC;
import org.dcm4che3.net.pdu.CommonExtendedNegotiation;
import org.dcm4che3.net.pdu.ExtendedNegotiation;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.RoleSelection;

/**
 * Copies of association PDUs, so a handler can map a request or accept without changing the
 * original.
 */
public class AssociationUtils {

	public static AAssociateRQ copyOf(AAssociateRQ rq) {
		return copy(rq, new AAssociateRQ());
	}

	public static AAssociateAC copyOf(AAssociateAC ac) {
		return copy(ac, new AAssociateAC());
	}

	/**
	 * The items are shared; only the lists holding them are new.
	 */
	private static <T extends AAssociateRQAC> T copy(AAssociateRQAC from, T to) {
		to.setCalledAET(from.getCalledAET());
		to.setCallingAET(from.getCallingAET());
		to.setImplClassUID(from.getImplClassUID());
		to.setImplVersionName(from.getImplVersionName());
		to.setMaxPDULength(from.getMaxPDULength());
		to.setMaxOpsInvoked(from.getMaxOpsInvoked());
		to.setMaxOpsPerformed(from.getMaxOpsPerformed());
		// Adding the items one by one into the new PDU's own lists means changing a list of the
		// copy leaves the source's list as it was.
		for (PresentationContext pc : from.getPresentationContexts())
			to.addPresentationContext(pc);
		for (RoleSelection rs : from.getRoleSelections())
			to.addRoleSelection(rs);
		for (ExtendedNegotiation extNeg : from.getExtendedNegotiations())
			to.addExtendedNegotiation(extNeg);
		for (CommonExtendedNegotiation extNeg : from.getCommonExtendedNegotiations())
			to.addCommonExtendedNegotiation(extNeg);
		return to;
	}
}
