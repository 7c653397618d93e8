// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.io.IOException;

/** An A-ASSOCIATE-RJ PDU, sent or received, as an exception. */
public class AAssociateRJ extends IOException {

	private static final long serialVersionUID = 1L;

	public static final int RESULT_REJECTED_PERMANENT = 1;
	public static final int RESULT_REJECTED_TRANSIENT = 2;
	public static final int SOURCE_SERVICE_USER = 1;
	public static final int SOURCE_SERVICE_PROVIDER_PRES = 3;
	public static final int REASON_CALLING_AET_NOT_RECOGNIZED = 3;
	public static final int REASON_CALLED_AET_NOT_RECOGNIZED = 7;
	/** With source SOURCE_SERVICE_PROVIDER_PRES. */
	public static final int REASON_TEMPORARY_CONGESTION = 1;

	private final int result;
	private final int source;
	private final int reason;

	public AAssociateRJ(int result, int source, int reason) {
		super("A-ASSOCIATE-RJ[result: " + result + ", source: " + source + ", reason: " + reason + "]");
		this.result = result;
		this.source = source;
		this.reason = reason;
	}

	public int getResult() {
		return result;
	}

	public int getSource() {
		return source;
	}

	public int getReason() {
		return reason;
	}
}
