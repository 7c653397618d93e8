// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

/** The configuration has no entry of that name. */
public class ConfigurationNotFoundException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConfigurationNotFoundException(String message) {
		super(message);
	}
}
