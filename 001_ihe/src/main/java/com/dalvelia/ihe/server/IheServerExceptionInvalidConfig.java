package com.dalvelia.ihe.server;

/**
 * Signals an invalid Server configuration
 *
 */
public class IheServerExceptionInvalidConfig
                extends Exception {

    /** Creates the Exception */
    public IheServerExceptionInvalidConfig(String msg) {
        super(msg);
    }

    /** Creates the Exception */
    public IheServerExceptionInvalidConfig(Throwable cause) {
        super(cause);
    }

    /** Creates the Exception */
    public IheServerExceptionInvalidConfig(String msg, Throwable cause) {
        super(msg, cause);
    }
}
