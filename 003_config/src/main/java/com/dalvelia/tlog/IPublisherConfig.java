package com.dalvelia.tlog;

import org.json.JSONArray;

/**
 * Where the transaction log publishes its traces: one JSON object per publisher, its "url" a
 * file path or an http URL, and the capacity of the queue in front of them.
 */
public interface IPublisherConfig {

	JSONArray getPublishers();

	int getQueueCapacity();
}
