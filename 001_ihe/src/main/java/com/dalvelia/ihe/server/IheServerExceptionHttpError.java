package com.dalvelia.ihe.server;

/** Signals that the query failed */
public class IheServerExceptionHttpError extends Exception {

    /** Creates the Exception */
    public IheServerExceptionHttpError(String msg) {
        super(msg);
    }
}
