// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dcm4che3.data.Implementation;

/** What A-ASSOCIATE-RQ and A-ASSOCIATE-AC have in common: AE titles, presentation contexts and user information. */
public abstract class AAssociateRQAC {

	private String calledAET;
	private String callingAET;
	private String implClassUID = Implementation.getClassUID();
	private String implVersionName = Implementation.getVersionName();
	private int maxPDULength = 16378;
	private int maxOpsInvoked = 1;
	private int maxOpsPerformed = 1;
	private final List<PresentationContext> pcs = new ArrayList<>();
	private final List<RoleSelection> roleSelections = new ArrayList<>();
	private final List<ExtendedNegotiation> extNegs = new ArrayList<>();
	private final List<CommonExtendedNegotiation> commonExtNegs = new ArrayList<>();

	public String getCalledAET() {
		return calledAET;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public void setCallingAET(String callingAET) {
		this.callingAET = callingAET;
	}

	public String getImplClassUID() {
		return implClassUID;
	}

	public void setImplClassUID(String implClassUID) {
		this.implClassUID = implClassUID;
	}

	public String getImplVersionName() {
		return implVersionName;
	}

	public void setImplVersionName(String implVersionName) {
		this.implVersionName = implVersionName;
	}

	/** The largest P-DATA-TF PDU the sender of this PDU receives; 0 means unlimited. */
	public int getMaxPDULength() {
		return maxPDULength;
	}

	public void setMaxPDULength(int maxPDULength) {
		this.maxPDULength = maxPDULength;
	}

	public int getMaxOpsInvoked() {
		return maxOpsInvoked;
	}

	public void setMaxOpsInvoked(int maxOpsInvoked) {
		this.maxOpsInvoked = maxOpsInvoked;
	}

	public int getMaxOpsPerformed() {
		return maxOpsPerformed;
	}

	public void setMaxOpsPerformed(int maxOpsPerformed) {
		this.maxOpsPerformed = maxOpsPerformed;
	}

	/**
	 * The list returned here can be changed by callers, which bypasses addPresentationContext;
	 * dcm4che returns an unmodifiable view of it.
	 */
	public List<PresentationContext> getPresentationContexts() {
		return pcs;
	}

	public PresentationContext getPresentationContext(int pcid) {
		for (PresentationContext pc : pcs)
			if (pc.getPCID() == pcid)
				return pc;
		return null;
	}

	/**
	 * A context whose PCID is already present is appended anyway, and getPresentationContext then
	 * finds the earlier one; dcm4che throws IllegalStateException when the PCID is already in use.
	 */
	public void addPresentationContext(PresentationContext pc) {
		pcs.add(pc);
	}

	public Collection<RoleSelection> getRoleSelections() {
		return roleSelections;
	}

	public void addRoleSelection(RoleSelection rs) {
		roleSelections.add(rs);
	}

	public Collection<ExtendedNegotiation> getExtendedNegotiations() {
		return extNegs;
	}

	public void addExtendedNegotiation(ExtendedNegotiation extNeg) {
		extNegs.add(extNeg);
	}

	public Collection<CommonExtendedNegotiation> getCommonExtendedNegotiations() {
		return commonExtNegs;
	}

	public void addCommonExtendedNegotiation(CommonExtendedNegotiation extNeg) {
		commonExtNegs.add(extNeg);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[')
				.append("calledAET: ").append(calledAET)
				.append(", callingAET: ").append(callingAET)
				.append(", implClassUID: ").append(implClassUID)
				.append(", implVersionName: ").append(implVersionName)
				.append(", maxPDULength: ").append(maxPDULength)
				.append(", maxOpsInvoked/Performed: ").append(maxOpsInvoked).append('/').append(maxOpsPerformed);
		for (PresentationContext pc : pcs)
			sb.append("\n  ").append(pc);
		for (RoleSelection rs : roleSelections)
			sb.append("\n  ").append(rs);
		for (ExtendedNegotiation en : extNegs)
			sb.append("\n  ").append(en);
		for (CommonExtendedNegotiation en : commonExtNegs)
			sb.append("\n  ").append(en);
		return sb.append(']').toString();
	}
}
