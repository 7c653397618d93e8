package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.config.nodes.ICfgNode;

import java.security.cert.CertificateException;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;

/**
 * One part of a device's configuration: it reads its extensions from the device and AE nodes
 * when a device is found, and writes them back when a device is merged. Each step does nothing
 * unless overridden.
 */
public abstract class CfgNodeDicomConfigurationExtension {

	/** The configuration this extension was added to. */
	protected CfgNodeDicomConfiguration config;

	protected void loadFrom(Device device, ICfgNode deviceNode) throws ConfigurationException, CertificateException {
	}

	protected void loadFrom(ApplicationEntity ae, ICfgNode aeNode, ICfgNode deviceNode) throws ConfigurationException {
	}

	/** Runs after every extension's loadFrom of the AE. */
	protected void loadChilds(ApplicationEntity ae, ICfgNode aeNode, ICfgNode deviceNode) throws ConfigurationException {
	}

	protected void storeTo(Device device, ICfgNode deviceNode) {
	}

	protected void storeTo(ApplicationEntity ae, ICfgNode aeNode) {
	}

	protected void storeChilds(ApplicationEntity ae, ICfgNode aeNode) {
	}

	/** Writes what b changed against a. */
	protected void storeDiffs(Device a, Device b, ICfgNode deviceNode) {
	}

	protected void storeDiffs(ApplicationEntity a, ApplicationEntity b, ICfgNode aeNode) {
	}

	protected void mergeChilds(ApplicationEntity prev, ApplicationEntity ae, ICfgNode aeNode) {
	}
}
