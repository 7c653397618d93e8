// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** A local connection paired with a remote AE's connection it can reach. */
public class CompatibleConnection {

	private final Connection local;
	private final Connection remote;

	CompatibleConnection(Connection local, Connection remote) {
		this.local = local;
		this.remote = remote;
	}

	public Connection getLocalConnection() {
		return local;
	}

	public Connection getRemoteConnection() {
		return remote;
	}
}
