/*
 * Sends one audit value map through the client to an embedded stub server and checks the single
 * event it recorded. The metadata resource supplies the event type, and another resource's item
 * shows up as a typed entry with its value.
 */
package com.dalvelia.ihe.a2r2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.stubs.ihe.IheStubServer;

import org.junit.jupiter.api.Test;

class A2R2ClientTest {

	@Test
	void sendPostsTheAuditEventToTheReceiver() throws Exception {
		IheStubServer stub = new IheStubServer();
		// The URL is built from getPort(0) after start, because the port is chosen only when the
		// server starts.
		stub.start("127.0.0.1", 0);
		try {
			A2R2ClientCfg cfg = new A2R2ClientCfg();
			cfg.setUrl("http://127.0.0.1:" + stub.getPort(0) + "/a2r2/send");
			A2R2ValuesMap values = new A2R2ValuesMap();
			values.addResourceItem(A2R2Client.AuditEventEntryMetadata, A2R2Entry.EventType, "xx");
			values.addResourceItem("Transaction", "message_event", "C-Store");
			new A2R2Client(cfg).send(values, "ctx-1");

			assertEquals(1, stub.getAuditEvents().size());
			String event = stub.getAuditEvents().get(0);
			assertTrue(event.contains("eventType=\"xx\"") && event.contains("type=\"Transaction\"") && event.contains("value=\"C-Store\""), event);
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			stub.stop();
		}
	}
}
