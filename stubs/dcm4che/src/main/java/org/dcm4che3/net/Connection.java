// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP endpoint: host and port. A device binds the connections that have a port and accepts
 * associations on them; a connection without a port only opens associations. No TLS.
 */
public class Connection {

	private static final Logger LOG = LoggerFactory.getLogger(Connection.class);

	private String hostname;
	private int port = -1;
	private ServerSocket server;
	private Thread acceptor;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isTls() {
		return false;
	}

	/** No asynchronous operations window: one operation at a time each way. */
	public int getMaxOpsInvoked() {
		return 1;
	}

	public int getMaxOpsPerformed() {
		return 1;
	}

	public int getReceivePDULength() {
		return 16378;
	}

	/** 0: no timeout. */
	public int getSendTimeout() {
		return 0;
	}

	/** 0: no timeout. */
	public int getResponseTimeout() {
		return 0;
	}

	boolean isServer() {
		return port > 0;
	}

	/** Listens on host:port (all interfaces without a host) and hands each accepted socket to a new association. */
	synchronized void bind(Device device) throws IOException {
		if (server != null || !isServer())
			return;
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
		server = ss;
		LOG.info("Start TCP Listener on {}", ss.getLocalSocketAddress());
		acceptor = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					if (ss.isClosed()) {
						s.close();
						return;
					}
					if (device.getConnectionMonitor() != null)
						device.getConnectionMonitor().onConnectionAccepted(this, s);
					Association.accept(device, this, s);
				} catch (IOException e) {
					if (!ss.isClosed())
						LOG.warn("Accept on {} failed: {}", ss.getLocalSocketAddress(), e.getMessage());
				}
			}
		}, "accept-" + port);
		acceptor.start();
	}

	synchronized void unbind() {
		if (server == null)
			return;
		LOG.info("Stop TCP Listener on {}", server.getLocalSocketAddress());
		try {
			server.close();
		} catch (IOException e) {
			LOG.warn("Closing {} failed: {}", server.getLocalSocketAddress(), e.getMessage());
		}
		// the port is free only once the thread blocked in accept() has returned
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
	}

	/** Opens a TCP connection from this connection to the remote one. */
	Socket connect(Device device, Connection remote) throws IOException {
		Socket s = new Socket();
		ConnectionMonitor monitor = device != null ? device.getConnectionMonitor() : null;
		try {
			s.connect(new InetSocketAddress(remote.getHostname() == null ? "localhost" : remote.getHostname(), remote.getPort()));
		} catch (IOException e) {
			if (monitor != null)
				monitor.onConnectionFailed(this, remote, s, e);
			s.close();
			throw e;
		}
		if (monitor != null)
			monitor.onConnectionEstablished(this, remote, s);
		return s;
	}

	@Override
	public String toString() {
		return "Connection[" + hostname + ":" + port + "]";
	}
}
