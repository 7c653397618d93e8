package com.dalvelia.tlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction log: entries wait in a bounded queue and one thread hands each to every
 * configured publisher. A publisher's "url" is an http(s) URL, to which the entry is POSTed as
 * JSON, or a file path, to which it is appended as one line. Without a configuration entries are
 * dropped, as are entries that find the queue full.
 */
public class PublisherRegistry {

	protected static final Logger Log = LoggerFactory.getLogger(PublisherRegistry.class);

	protected static final int DefaultCapacity = 1000;

	protected static final PublisherRegistry instance = new PublisherRegistry();

	public static PublisherRegistry getInstance() {
		return instance;
	}

	protected String serviceName;
	protected volatile JSONArray publishers;
	protected volatile BlockingQueue<String> queue = new ArrayBlockingQueue<String>(DefaultCapacity);
	protected Thread worker;

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Takes the publishers and the queue capacity of the configuration, none for null.
	 */
	public synchronized void applyConfig(IPublisherConfig config) {
		publishers = (config != null) ? config.getPublishers() : null;
		int capacity = (config != null && config.getQueueCapacity() > 0) ? config.getQueueCapacity() : DefaultCapacity;
		if (capacity != getQueueCapacity()) {
			BlockingQueue<String> q = new ArrayBlockingQueue<String>(capacity);
			queue.drainTo(q, capacity);
			queue = q;
		}
		if (publishers != null && worker == null) {
			worker = new Thread(this::run, "tlog-publisher");
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void publish(JSONObject entry) {
		if (publishers == null)
			return;
		entry.put("svc", serviceName);
		String line = entry.toString();
		boolean offered;
		synchronized (this) {
			offered = queue.offer(line);
		}
		if (!offered)
			Log.warn("Transaction log queue full, entry dropped.");
	}

	/**
	 * Stops the publishing thread after it has published the entries queued so far.
	 */
	public void close() {
		Thread w;
		synchronized (this) {
			w = worker;
			worker = null;
		}
		if (w == null)
			return;
		w.interrupt();
		try {
			w.join();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getQueueSize() {
		return queue.size();
	}

	public int getQueueCapacity() {
		return queue.size() + queue.remainingCapacity();
	}

	protected void run() {
		boolean stop = false;
		while (!stop) {
			List<String> entries = new ArrayList<String>();
			try {
				String entry = queue.poll(1, TimeUnit.SECONDS);
				if (entry != null)
					entries.add(entry);
			}
			catch (InterruptedException e) {
				stop = true;
			}
			queue.drainTo(entries);
			JSONArray pubs = publishers;
			for (int i = 0; pubs != null && i < pubs.length(); i++) {
				String url = pubs.getJSONObject(i).optString("url");
				try {
					if (url.startsWith("http://") || url.startsWith("https://")) {
						for (String entry : entries) {
							try {
								post(url, entry);
							}
							catch (IOException e) {
								Log.warn("Transaction log publisher {} failed: {}", url, e.toString());
							}
						}
					}
					else if (!entries.isEmpty())
						append(url, entries);
				}
				catch (IOException e) {
					Log.warn("Transaction log publisher {} failed: {}", url, e.toString());
				}
			}
		}
	}

	protected static void append(String path, List<String> entries) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String entry : entries)
			sb.append(entry).append('\n');
		// the file's folder (e.g. log/ under the working directory) is made on first use
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path, true)) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	protected static void post(String url, String entry) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		int code;
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(entry.getBytes(StandardCharsets.UTF_8));
			}
			code = con.getResponseCode();
		}
		finally {
			con.disconnect();
		}
		if (code >= 300)
			throw new IOException("HTTP " + code);
	}
}
