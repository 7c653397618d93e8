// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

/** The configuration could not be read or holds no valid entry. */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
