/*
 * Checks that a trace closed through Monitor reaches the transaction log's file publisher as
 * exactly one JSON line. The singleton PublisherRegistry is configured from a
 * TransactionLogExtension whose single publisher url is a file path. After closing the trace, the
 * test polls up to 10 s for the file to appear. It then resets the registry so that later tests do
 * not inherit this publisher.
 */
package com.dalvelia.ihe.service.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.service.dicomproxy.config.TransactionLogExtension;
import com.dalvelia.tlog.PublisherRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorTest {

	@Test
	void closedTraceReachesFilePublisherAsOneLine(@TempDir Path dir) throws Exception {
		File log = dir.resolve("tlog.jsn").toFile();
		TransactionLogExtension ext = new TransactionLogExtension();
		ext.setPublishers(new JSONArray().put(new JSONObject().put("url", log.getPath())));
		ext.setQueueCapacity(10);
		PublisherRegistry reg = PublisherRegistry.getInstance();
		reg.setServiceName("proxy");
		reg.applyConfig(ext);
		try {
			Trace trace = Monitor.getInstance().create();
			trace.setCategory("COM");
			trace.setError(new TraceMessage("NET", "Rejected", "refused"));
			trace.setClosed();
			// If the file never appears, readAllLines below throws, and the test fails there
			// rather than on the line count.
			long end = System.currentTimeMillis() + 10000;
			while (!log.exists() && System.currentTimeMillis() < end)
				Thread.sleep(20);
		}
		finally {
			reg.close();
			// Configuring with null after close() leaves the shared singleton without this test's
			// publisher.
			reg.applyConfig(null);
		}
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		JSONObject j = new JSONObject(lines.get(0));
		assertEquals("COM", j.getString("cat"));
		assertEquals("proxy", j.getString("svc"));
		assertEquals("Rejected", j.getJSONObject("err").getString("txt"));
		assertTrue(j.getLong("end") >= j.getLong("beg"));
	}
}
