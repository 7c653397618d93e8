/*
 * Lists the failure kinds that can lead to a retry, each with a short dot-prefixed file suffix and
 * a readable note. Most constant names match exception class names, and Exception covers any other
 * unexpected error.
 */
package com.dalvelia.ihe.service.dicomproxy.config.common;

public enum RetryObject {
    AAssociateRJ(".rj", "Association Rejected"),
    AAbort(".aa", "Association Aborted"),
    ConfigurationException(".conf", "Configuration Error"),
    ConnectionException(".conn", "Connection Error"),
    GeneralSecurityException(".ssl", "SSL Error"),
    NoPresentationContextException(".npc", "No Presentation Context Error"),
    IncompatibleConnectionException(".ic", "Incompatible Connection Error"),
    AssociationStateException(".as", "Association I/O Error"),
    Exception(".err", "Unexpected Error");


    private final String suffix;

    public String getSuffix() {
        return suffix;
    }


    private final String retryNote;

    public String getRetryNote() {
        return retryNote;
    }


    RetryObject(String suffix, String note) {
        this.suffix = suffix;
        this.retryNote = note;
    }
}
