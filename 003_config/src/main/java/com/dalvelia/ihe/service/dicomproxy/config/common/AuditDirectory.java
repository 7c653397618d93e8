/*
 * Gives each audit category a fixed lowercase subdirectory name, which callers read through
 * getDirectoryName rather than the constant name.
 */
package com.dalvelia.ihe.service.dicomproxy.config.common;

public enum AuditDirectory {
    TRANSFERRED("transferred"),
    DELETED("deleted"),
    FAILED("failed");

    private final String directoryName;

    public String getDirectoryName() {
        return directoryName;
    }

    AuditDirectory(String directoryName) {
        this.directoryName = directoryName;
    }
}
