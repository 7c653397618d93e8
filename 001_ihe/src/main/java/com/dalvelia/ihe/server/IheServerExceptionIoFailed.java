package com.dalvelia.ihe.server;

import java.io.IOException;

/** Signals that server communication failed */
public class IheServerExceptionIoFailed extends IOException {

    /** Creates the Exception */
    public IheServerExceptionIoFailed(String msg, Throwable cause) {
        super(msg, cause);
    }
}
