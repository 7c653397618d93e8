// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.util.Arrays;

/** A presentation context of an A-ASSOCIATE-RQ (proposed) or A-ASSOCIATE-AC (result). */
public class PresentationContext {

	public static final int ACCEPTANCE = 0;
	public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;

	private final int pcid;
	private final int result;
	private final String as;
	private final String[] tss;

	public PresentationContext(int pcid, String as, String... tss) {
		this(pcid, 0, as, tss);
	}

	public PresentationContext(int pcid, int result, String as, String... tss) {
		this.pcid = pcid;
		this.result = result;
		this.as = as;
		this.tss = tss;
	}

	public int getPCID() {
		return pcid;
	}

	public int getResult() {
		return result;
	}

	public boolean isAccepted() {
		return result == ACCEPTANCE;
	}

	public String getAbstractSyntax() {
		return as;
	}

	public String[] getTransferSyntaxes() {
		return tss;
	}

	/** The first (for an accepted context: the negotiated) transfer syntax, null when none. */
	public String getTransferSyntax() {
		return tss.length > 0 ? tss[0] : null;
	}

	@Override
	public String toString() {
		return "pc-" + pcid + "[result=" + result + ", as=" + as + ", ts=" + Arrays.toString(tss) + "]";
	}
}
