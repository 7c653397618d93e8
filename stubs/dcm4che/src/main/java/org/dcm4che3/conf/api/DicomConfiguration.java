// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;

/** Devices and their network AEs as a configuration holds them. */
public interface DicomConfiguration {

	/** @throws ConfigurationNotFoundException when there is no device of that name */
	Device findDevice(String name) throws ConfigurationException;

	/** The network AE of that title, with its device. @throws ConfigurationNotFoundException when there is none */
	ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException;

	String[] listRegisteredAETitles() throws ConfigurationException;

	/** Reads the configuration again. */
	void sync() throws ConfigurationException;

	void close();
}
