/*
 * Holds the device-wide proxy timings and forward thread count as plain fields, and caches
 * compiled XSL templates by URI for the attribute coercions. The cache fills lazily and is guarded
 * by synchronizing getTemplates, so concurrent callers asking for the same URI compile it once and
 * share the result.
 */
package com.dalvelia.ihe.service.dicomproxy.config;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dcm4che3.net.DeviceExtension;
import org.dcm4che3.util.StringUtils;
import org.dcm4chee.arc.conf.Duration;

/**
 * Device-wide settings of the proxy: the spool cleaner, part files, configuration staleness,
 * forward threads, and the XSL templates of the attribute coercions.
 */
public class ProxyDeviceExtension extends DeviceExtension {

	private Duration cleanerInterval;
	private Duration cleanerGracetime;
	private Duration maxTimeToKeepPartFiles;
	private Duration configurationStaleTimeout;
	/**
	 * Zero until set; no minimum is enforced here.
	 */
	private int forwardThreads;
	/**
	 * Keyed by the URI as given, before system properties are replaced, so two URIs that expand to
	 * the same location are compiled and cached separately.
	 */
	private final Map<String, Templates> templates = new HashMap<String, Templates>();

	public Duration getCleanerInterval() {
		return cleanerInterval;
	}

	public void setCleanerInterval(Duration cleanerInterval) {
		this.cleanerInterval = cleanerInterval;
	}

	/** Null: the spool is not cleaned up. */
	public Duration getCleanerGracetime() {
		return cleanerGracetime;
	}

	public void setCleanerGracetime(Duration cleanerGracetime) {
		this.cleanerGracetime = cleanerGracetime;
	}

	public Duration getMaxTimeToKeepPartFiles() {
		return maxTimeToKeepPartFiles;
	}

	public void setMaxTimeToKeepPartFiles(Duration maxTimeToKeepPartFiles) {
		this.maxTimeToKeepPartFiles = maxTimeToKeepPartFiles;
	}

	public Duration getConfigurationStaleTimeout() {
		return configurationStaleTimeout;
	}

	public void setConfigurationStaleTimeout(Duration configurationStaleTimeout) {
		this.configurationStaleTimeout = configurationStaleTimeout;
	}

	public int getForwardThreads() {
		return forwardThreads;
	}

	public void setForwardThreads(int forwardThreads) {
		this.forwardThreads = forwardThreads;
	}

	/**
	 * The compiled XSL stylesheet at uri (system properties in it replaced), compiled once.
	 */
	public synchronized Templates getTemplates(String uri) throws TransformerConfigurationException {
		Templates tpl = templates.get(uri);
		// A compile failure throws before put runs, so nothing is cached and the next call tries
		// again.
		if (tpl == null)
			templates.put(uri, tpl = TransformerFactory.newInstance().newTemplates(
					new StreamSource(StringUtils.replaceSystemProperties(uri))));
		return tpl;
	}
}
