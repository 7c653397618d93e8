/*
 * Combines the accept replies of several forwarded associations into a single accept for the
 * caller. The constructor takes the caller's requested operation limits, merge is called once for
 * each destination's reply, and apply then writes the combined state into the caller's accept. The
 * first reply becomes the baseline. Each later reply narrows the limits and PDU length, can refuse
 * a presentation context or trim its transfer syntaxes, and appends its role selections and
 * negotiations.
 */
package com.dalvelia.ihe.service.dicomproxy.assoc;

import com.dalvelia.utils.math.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.CommonExtendedNegotiation;
import org.dcm4che3.net.pdu.ExtendedNegotiation;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.RoleSelection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssociationMerger {

	private static final Logger Log = LoggerFactory.getLogger(AssociationMerger.class);

	/**
	 * Stays true until the first merge. Until then maxPDULength is -1 and the collections are
	 * null, so apply must only follow at least one merge.
	 */
	protected boolean firstAssoc = true;
	protected int maxOpsInvoked;
	protected int maxOpsPerformed;
	protected int maxPDULength = -1;
	protected List<PresentationContext> presentationContexts;
	protected Collection<RoleSelection> rs;
	protected Collection<ExtendedNegotiation> extNeg;
	protected Collection<CommonExtendedNegotiation> comNeg;

	public AssociationMerger(AAssociateRQ rq) {
		this.maxOpsInvoked = rq.getMaxOpsInvoked();
		this.maxOpsPerformed = rq.getMaxOpsPerformed();
		if (Log.isTraceEnabled())
			Log.trace("Initialize: maxOpsInvoked={} maxOpsPerformed={}", maxOpsInvoked, maxOpsPerformed);
	}

	public void merge(AAssociateAC acInvoked, int maxOpsInvokedOther, int maxOpsPerformedOther, int receivePDULength) {
		if (Log.isTraceEnabled()) {
			Log.trace("Merge: {}", acInvoked);
			Log.trace("  Presentation contexts:\n{}", acInvoked.getPresentationContexts());
			Log.trace("  Role Selection:              {}", acInvoked.getRoleSelections());
			Log.trace("  Extended Negotiation:        {}", acInvoked.getExtendedNegotiations());
			Log.trace("  Common Extended Negotiation: {}", acInvoked.getCommonExtendedNegotiations());
		}
		// The operation limits are combined on every call, the first one included, because they
		// start from the request rather than from a reply.
		maxOpsInvoked = MathUtils.minZeroAsMax(maxOpsInvoked, maxOpsInvokedOther);
		maxOpsPerformed = MathUtils.minZeroAsMax(maxOpsPerformed, maxOpsPerformedOther);
		if (!firstAssoc) {
			maxPDULength = MathUtils.minZeroAsMax(maxPDULength, receivePDULength);
			List<PresentationContext> currPCs = new ArrayList<>(presentationContexts);
			List<PresentationContext> otherPCs = acInvoked.getPresentationContexts();
			// Contexts are matched by position, not by ID. Every later reply must list at least as
			// many contexts as the first reply, in the same order, or get(p) throws.
			for (int p=0; p<currPCs.size(); p++) {
				PresentationContext currPC = currPCs.get(p);
				PresentationContext otherPC = otherPCs.get(p);
				String[] currTS = currPC.getTransferSyntaxes();
				String[] otherTS = otherPC.getTransferSyntaxes();
				// keep the stricter result and only the transfer syntaxes both sides accepted; with
				// none in common the context is refused (4: transfer syntaxes not supported)
				String[] combTS = combineAllContains(currTS, otherTS);
				// Example: the current context is accepted (0) with {A} and the other is accepted
				// (0) with {B}. checkAllContains fails, combTS is empty and result is 0, so the
				// context becomes 4 with no transfer syntax. A context that the first reply
				// refused stays refused even if a later reply accepts it.
				int result = Math.max(currPC.getResult(), otherPC.getResult());
				if ((!otherPC.isAccepted() && currPC.isAccepted()) || 
						!checkAllContains(currTS, otherTS))
					currPCs.set(p, new PresentationContext(
							currPC.getPCID(),
							result == 0 && combTS.length == 0 ? 4 : result,
							currPC.getAbstractSyntax(), 
							combTS));
			}
			this.presentationContexts = currPCs;
			// Fresh lists are built before appending, so nothing is added into the collections
			// that were taken by reference from the first reply.
			this.rs = new ArrayList<>(rs);
			this.extNeg = new ArrayList<>(extNeg);
			this.comNeg = new ArrayList<>(comNeg);
			// Entries are appended as they arrive, so the same role selection or negotiation
			// returned by two destinations appears twice.
			this.rs.addAll(acInvoked.getRoleSelections());
			this.extNeg.addAll(acInvoked.getExtendedNegotiations());
			this.comNeg.addAll(acInvoked.getCommonExtendedNegotiations());
		} else {
			firstAssoc = false;
			// The first reply's receive PDU length becomes the baseline unchanged.
			maxPDULength = receivePDULength;
			presentationContexts = acInvoked.getPresentationContexts();
			rs = acInvoked.getRoleSelections();
			extNeg = acInvoked.getExtendedNegotiations();
			comNeg = acInvoked.getCommonExtendedNegotiations();
		}
		if (Log.isTraceEnabled()) {
			Log.trace("Merged");
			Log.trace("  Presentation contexts:\n{}", presentationContexts);
			Log.trace("  Role Selection:              {}", rs);
			Log.trace("  Extended Negotiation:        {}", extNeg);
			Log.trace("  Common Extended Negotiation: {}", comNeg);
		}
	}

	/**
	 * Returns true when each transfer syntax in curr also appears in other. An empty curr gives
	 * true.
	 */
	private boolean checkAllContains(String[] curr, String[] other) {
		Set<String> lookup = new HashSet<>();
		for (int i=0; i<other.length; i++) 
			lookup.add(other[i]);
		for (int i=0; i<curr.length; i++) 
			if (!lookup.contains(curr[i]))
				return false;
		return true;
	}

	/**
	 * Keeps curr's order, for example curr {A, B, C} with other {C, A} gives {A, C}.
	 */
	private String[] combineAllContains(String[] curr, String[] other) {
		Set<String> lookup = new HashSet<>();
		for (int i=0; i<other.length; i++) 
			lookup.add(other[i]);
		List<String> comb = new ArrayList<>(curr.length);
		for (int i=0; i<curr.length; i++) 
			if (lookup.contains(curr[i])) 
				comb.add(curr[i]);
		return comb.toArray(new String[comb.size()]);
	}

	/**
	 * The merged contexts, role selections and negotiations are added to whatever ac already
	 * holds, so ac should be a fresh accept.
	 */
	public void apply(AAssociateAC ac) {
		ac.setMaxOpsInvoked(maxOpsInvoked);
		ac.setMaxOpsPerformed(maxOpsPerformed);
		ac.setMaxPDULength(maxPDULength);
		for (PresentationContext pc : presentationContexts)
			ac.addPresentationContext(pc);
		for (RoleSelection r : rs)
			ac.addRoleSelection(r);
		for (ExtendedNegotiation e : extNeg)
			ac.addExtendedNegotiation(e);
		for (CommonExtendedNegotiation c : comNeg)
			ac.addCommonExtendedNegotiation(c);
		if (Log.isTraceEnabled()) 
			Log.trace("Merged Association AC:\n{}", ac);
	}
}
