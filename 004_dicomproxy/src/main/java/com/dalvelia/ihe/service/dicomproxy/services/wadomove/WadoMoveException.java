/*
 * Checked exception carrying only a message, thrown by WadoMove.asyncTask.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

@SuppressWarnings("serial")
public class WadoMoveException extends Exception {

    public WadoMoveException(String message) {
        super(message);
    }
}
