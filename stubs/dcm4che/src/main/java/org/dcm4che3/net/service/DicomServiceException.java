// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.service;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Commands;

/** A DIMSE request failed: the device answers it with this status and error comment. */
public class DicomServiceException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Error Comment is a LO: at most 64 characters. */
	private static final int MAX_ERROR_COMMENT = 64;

	private final int status;
	private final String errorComment;

	public DicomServiceException(int status) {
		this(status, (String) null);
	}

	public DicomServiceException(int status, String message) {
		this(status, message, false);
	}

	/** With truncate, the error comment is cut to the 64 characters Error Comment holds. */
	public DicomServiceException(int status, String message, boolean truncate) {
		super(message);
		this.status = status;
		this.errorComment = truncate && message != null && message.length() > MAX_ERROR_COMMENT
				? message.substring(0, MAX_ERROR_COMMENT) : message;
	}

	public DicomServiceException(int status, Throwable cause) {
		super(cause.getMessage(), cause);
		this.status = status;
		this.errorComment = cause.getMessage();
	}

	public int getStatus() {
		return status;
	}

	/** The response to the request command cmd, with this status and error comment. */
	public Attributes mkRSP(Attributes cmd) {
		Attributes rsp = Commands.mkRSP(cmd, status);
		if (errorComment != null)
			rsp.setString(Tag.ErrorComment, VR.LO, errorComment);
		return rsp;
	}
}
