// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.net.ApplicationEntity;

/** Keeps the AEs found in a configuration until clear(). */
public class ApplicationEntityCache implements IApplicationEntityCache {

	private final DicomConfiguration conf;
	private final Map<String, ApplicationEntity> cache = new HashMap<>();

	public ApplicationEntityCache(DicomConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public synchronized ApplicationEntity get(String aet) throws ConfigurationException {
		ApplicationEntity ae = cache.get(aet);
		if (ae == null) {
			try {
				ae = conf.findApplicationEntity(aet);
			} catch (ConfigurationNotFoundException e) {
				return null;
			}
			// Only found AEs are cached here, so an unknown title is looked up again on each call;
			// dcm4che's cache also remembers that a title was not found.
			if (ae != null)
				cache.put(aet, ae);
		}
		return ae;
	}

	@Override
	public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException {
		ApplicationEntity ae = get(aet);
		if (ae == null)
			throw new ConfigurationNotFoundException("Unknown AE: " + aet);
		return ae;
	}

	public synchronized void clear() {
		cache.clear();
	}
}
