// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.io.IOException;

/** An A-ABORT PDU, sent or received, as an exception. */
public class AAbort extends IOException {

	private static final long serialVersionUID = 1L;

	public static final int UL_SERIVE_USER = 0;
	public static final int UL_SERIVE_PROVIDER = 2;
	public static final int REASON_NOT_SPECIFIED = 0;
	public static final int UNEXPECTED_PDU = 2;

	private final int source;
	private final int reason;

	public AAbort(int source, int reason) {
		super("A-ABORT[source: " + source + ", reason: " + reason + "]");
		this.source = source;
		this.reason = reason;
	}

	public int getSource() {
		return source;
	}

	public int getReason() {
		return reason;
	}
}
