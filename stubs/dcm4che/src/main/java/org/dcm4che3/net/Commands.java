// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/** Builds DIMSE command sets. The association sets Command Data Set Type when it sends them. */
public class Commands {

	static final int NO_DATASET = 0x0101;

	public static Attributes mkCEchoRQ(int msgId, String cuid) {
		return mkRQ(Dimse.C_ECHO_RQ, msgId, cuid);
	}

	static Attributes mkCStoreRQ(int msgId, String cuid, String iuid, int priority) {
		Attributes cmd = mkRQ(Dimse.C_STORE_RQ, msgId, cuid);
		cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
		cmd.setInt(Tag.Priority, VR.US, priority);
		return cmd;
	}

	static Attributes mkCFindRQ(int msgId, String cuid, int priority) {
		Attributes cmd = mkRQ(Dimse.C_FIND_RQ, msgId, cuid);
		cmd.setInt(Tag.Priority, VR.US, priority);
		return cmd;
	}

	static Attributes mkCMoveRQ(int msgId, String cuid, int priority, String destination) {
		Attributes cmd = mkRQ(Dimse.C_MOVE_RQ, msgId, cuid);
		cmd.setInt(Tag.Priority, VR.US, priority);
		cmd.setString(Tag.MoveDestination, VR.AE, destination);
		return cmd;
	}

	static Attributes mkNCreateRQ(int msgId, String cuid, String iuid) {
		Attributes cmd = mkRQ(Dimse.N_CREATE_RQ, msgId, cuid);
		if (iuid != null)
			cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
		return cmd;
	}

	/**
	 * The response to a request command: its command field with the response bit, the request's
	 * message id, its SOP class and instance, and the status.
	 */
	public static Attributes mkRSP(Attributes rq, int status) {
		Attributes rsp = new Attributes();
		rsp.setInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField, 0) | 0x8000);
		rsp.setInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID, 0));
		String cuid = rq.getString(Tag.AffectedSOPClassUID);
		if (cuid != null)
			rsp.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
		String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
		if (iuid != null)
			rsp.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
		rsp.setInt(Tag.Status, VR.US, status);
		return rsp;
	}

	private static Attributes mkRQ(Dimse dimse, int msgId, String cuid) {
		Attributes cmd = new Attributes();
		cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
		cmd.setInt(Tag.CommandField, VR.US, dimse.commandField());
		cmd.setInt(Tag.MessageID, VR.US, msgId);
		return cmd;
	}
}
