package com.dalvelia.ihe.server;

/** Signals that the connection to server failed */
public class IheServerExceptionConnectFailed extends Exception {

    /** Creates the Exception */
    public IheServerExceptionConnectFailed(String msg, Throwable cause) {
        super(msg, cause);
    }
}
