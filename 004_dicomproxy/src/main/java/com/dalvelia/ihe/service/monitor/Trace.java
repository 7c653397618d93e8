package com.dalvelia.ihe.service.monitor;

import java.net.Socket;

import org.json.JSONObject;

/**
 * One entry of the transaction log. It is filled while the transaction runs and published once,
 * when it is closed, if it was registered with the Monitor. Keys: cat category, beg/end time (ms),
 * net network, err error.
 */
public class Trace {

	protected JSONObject content = new JSONObject();

	protected Monitor monitor;
	protected boolean closed;

	public Trace() {
		this(System.currentTimeMillis());
	}

	public Trace(long time) {
		content.put("beg", time);
	}

	public synchronized void setCategory(String cat) {
		content.put("cat", cat);
	}

	/**
	 * @param dir "IN" or "OUT"
	 */
	public synchronized void setNetwork(String dir, Socket s, boolean tls) {
		JSONObject net = new JSONObject();
		net.put("dir", dir);
		if (s != null && s.getInetAddress() != null) {
			net.put("rip", s.getInetAddress().getHostAddress());
			net.put("rpt", s.getPort());
			net.put("lpt", s.getLocalPort());
		}
		net.put("tls", tls);
		content.put("net", net);
	}

	public synchronized void setError(TraceMessage msg) {
		content.put("err", msg.toJson());
	}

	public synchronized void setClosed() {
		if (closed)
			return;
		closed = true;
		content.put("end", System.currentTimeMillis());
		if (monitor != null)
			monitor.publish(this);
	}

	/**
	 * A copy of the content, safe to hand to other threads.
	 */
	public synchronized JSONObject toJson() {
		return new JSONObject(content.toString());
	}
}
