package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.ihe.service.dicomproxy.config.TransactionLogExtension;

import java.util.Iterator;
import java.util.List;

import org.dcm4che3.net.Device;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives a device with publishers its TransactionLogExtension: each publisher/&lt;name&gt; node's
 * values become one publisher object ("url": a file path or an http URL); queueCapacity (1000)
 * bounds the queue in front of them.
 */
public class CfgNodeDicomConfigurationPublisher extends CfgNodeDicomConfigurationExtension {

	@Override
	protected void loadFrom(Device device, ICfgNode prefs) {
		List<ICfgNode> nodes = prefs.getConfigsByClass("publisher");
		if (nodes.isEmpty())
			return;

		JSONArray publishers = new JSONArray();
		for (ICfgNode node : nodes) {
			JSONObject pub = new JSONObject();
			for (Iterator<String> keys = node.getValueKeys(); keys.hasNext();) {
				String key = keys.next();
				pub.put(key, node.get(key, null));
			}
			publishers.put(pub);
		}
		TransactionLogExtension tlDE = new TransactionLogExtension();
		device.addDeviceExtension(tlDE);
		tlDE.setPublishers(publishers);
		tlDE.setQueueCapacity(prefs.getInt("queueCapacity", 1000));
	}
}
