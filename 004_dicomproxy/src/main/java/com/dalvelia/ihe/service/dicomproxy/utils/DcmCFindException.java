/*
 * Exception for a failed C-FIND that keeps the response status, the message ID it answered and the
 * query keys.
 */
package com.dalvelia.ihe.service.dicomproxy.utils;

import org.dcm4che3.data.Attributes;

public class DcmCFindException extends Exception {

	protected int status;
	protected int msgId;

	protected Attributes keys;
	
	public DcmCFindException(int status, int msgId, Attributes keys) {
		// The status appears in lowercase hex, so 0xA700 gives "C-FIND failed (a700h)".
		super(new StringBuilder("C-FIND failed (").append(Integer.toHexString(status)).append("h)").toString());
        this.status = status;
        this.msgId =msgId;
        this.keys = keys;
	}

	public int getStatus() {
		return status;
	}
	
	public int getMsgId() {
		return msgId;
	}
	
	public Attributes getQueryKeys() {
		return keys;
	}
	
};
