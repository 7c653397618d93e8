package com.dalvelia.ihe.service.monitor;

import com.dalvelia.tlog.PublisherRegistry;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the closed traces and the telemetry values to the transaction log (PublisherRegistry).
 */
public class Monitor {

	protected static final Logger Log = LoggerFactory.getLogger(Monitor.class);

	protected static final Monitor instance = new Monitor();

	public static Monitor getInstance() {
		return instance;
	}

	protected Map<String, ITelemetrySource> sources = new ConcurrentSkipListMap<String, ITelemetrySource>();

	public void registerTelemetrySource(String name, ITelemetrySource source) {
		sources.put(name, source);
	}

	/**
	 * The trace is published when it is closed.
	 */
	public Trace register(Trace trace) {
		trace.monitor = this;
		return trace;
	}

	public Trace create() {
		return register(new Trace());
	}

	protected void publish(Trace trace) {
		PublisherRegistry.getInstance().publish(trace.toJson());
	}

	/**
	 * Publishes one entry of category "TEL" with the value ("val") and the extended info ("ext") of
	 * every telemetry source by its name. A source that fails is left out.
	 */
	public void publishTelemetry() {
		JSONObject val = new JSONObject();
		JSONObject ext = new JSONObject();
		for (Iterator<Map.Entry<String, ITelemetrySource>> itr = sources.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, ITelemetrySource> e = itr.next();
			try {
				val.put(e.getKey(), e.getValue().getValue());
				ext.put(e.getKey(), e.getValue().getExtendedInfo());
			}
			catch (Throwable th) {
				val.remove(e.getKey());
				Log.warn("Telemetry {} not available: {}", e.getKey(), th.toString());
			}
		}
		JSONObject tel = new JSONObject();
		tel.put("cat", "TEL");
		tel.put("beg", System.currentTimeMillis());
		tel.put("val", val);
		tel.put("ext", ext);
		PublisherRegistry.getInstance().publish(tel);
	}
}
