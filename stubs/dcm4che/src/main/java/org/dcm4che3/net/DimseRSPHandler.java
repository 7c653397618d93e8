// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

/** Receives the responses to the request sent with its message id. */
public class DimseRSPHandler {

	private final int msgId;

	public DimseRSPHandler(int msgId) {
		this.msgId = msgId;
	}

	public int getMessageID() {
		return msgId;
	}

	/** Called on the association's reader thread for each response, pending ones included. */
	public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
	}

	/** Called when the association closes before the final response arrived. */
	void onClose(Association as) {
	}
}
