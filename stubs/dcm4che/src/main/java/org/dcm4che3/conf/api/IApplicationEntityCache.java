// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

import org.dcm4che3.net.ApplicationEntity;

/** Network AEs by title. */
public interface IApplicationEntityCache {

	/** null when the configuration has no such AE. */
	ApplicationEntity get(String aet) throws ConfigurationException;

	/** @throws ConfigurationNotFoundException when the configuration has no such AE */
	ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException;
}
