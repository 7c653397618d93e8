/*
 * Gives PIX queries their own unknown-id exception type, passing the message unchanged to the
 * shared parent.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;

public class PixQueryExceptionUnknownId extends PixPdqQueryExceptionUnknownId {

    public                                          PixQueryExceptionUnknownId(String msg) {
        super(msg);
    }

}
