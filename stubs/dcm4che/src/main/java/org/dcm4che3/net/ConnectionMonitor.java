// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.net.Socket;

/** Told of each TCP connection a device opens or accepts. */
public interface ConnectionMonitor {

	void onConnectionEstablished(Connection conn, Connection remoteConn, Socket s);

	void onConnectionFailed(Connection conn, Connection remoteConn, Socket s, Throwable e);

	void onConnectionAccepted(Connection conn, Socket s);

	void onConnectionRejectedBlacklisted(Connection conn, Socket s);

	void onConnectionRejected(Connection conn, Socket s, Throwable e);
}
