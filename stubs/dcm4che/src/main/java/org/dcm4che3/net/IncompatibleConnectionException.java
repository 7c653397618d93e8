// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** No local connection can reach any of a remote AE's connections. */
public class IncompatibleConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleConnectionException(String message) {
		super(message);
	}
}
