/*
 * Device extension holding transaction-log publisher settings, a JSON array of publishers and a
 * queue capacity, served through IPublisherConfig; setPublishers rewrites each url without a
 * scheme to an absolute file path before storing the array.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import com.dalvelia.arc.handler.config.JBossFileUtils;
import com.dalvelia.tlog.IPublisherConfig;

import org.dcm4che3.net.DeviceExtension;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionLogExtension extends DeviceExtension implements IPublisherConfig {

	protected JSONArray publishers;
	protected int queueCapacity;
	
	public void setPublishers(JSONArray publishers) {
		// The JSONObjects are changed in place, so the caller's array sees the resolved paths too;
		// publishers must be non-null.
		for (int i=0; i<publishers.length(); i++) {
			JSONObject pub = publishers.getJSONObject(i);
			String url = pub.optString("url");
			// a url without a scheme is treated as a local file path
			if (url.indexOf(':')<0)
				try {
					pub.put("url", JBossFileUtils.assureFile(url, false).getAbsolutePath());
				} catch (Throwable t) {
					t.printStackTrace();
				}
		}
		this.publishers = publishers;
	}
	
	public JSONArray getPublishers() {
		return publishers;
	}
	
	public void setQueueCapacity(int queueCapacity) {
		this.queueCapacity = queueCapacity;
	}
	
	public int getQueueCapacity() {
		return queueCapacity;
	}
}
