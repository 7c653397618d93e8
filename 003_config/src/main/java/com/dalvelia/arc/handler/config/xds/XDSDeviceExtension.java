package com.dalvelia.arc.handler.config.xds;

import com.dalvelia.config.IConfig;

import org.dcm4che3.net.DeviceExtension;

/**
 * The IHE peers of the KOS registration: each server's settings (url, ksLoc, ksPwd, ...) as the
 * 001 servers read them, and the XDS patient id domain.
 */
public class XDSDeviceExtension extends DeviceExtension {

	private String xdsPatientIdDomain;
	private IConfig xdsRegistry;
	private IConfig xdsRepository;
	private IConfig pixManager;
	private IConfig pdqSupplier;

	public String getXdsPatientIdDomain() {
		return xdsPatientIdDomain;
	}

	public void setXdsPatientIdDomain(String xdsPatientIdDomain) {
		this.xdsPatientIdDomain = xdsPatientIdDomain;
	}

	/** Stored query, update, deprecation and delete. */
	public IConfig getXdsRegistry() {
		return xdsRegistry;
	}

	public void setXdsRegistry(IConfig xdsRegistry) {
		this.xdsRegistry = xdsRegistry;
	}

	/** Provide and register, retrieve. */
	public IConfig getXdsRepository() {
		return xdsRepository;
	}

	public void setXdsRepository(IConfig xdsRepository) {
		this.xdsRepository = xdsRepository;
	}

	/** Null when the patient ids are found through PDQ. */
	public IConfig getPixManager() {
		return pixManager;
	}

	public void setPixManager(IConfig pixManager) {
		this.pixManager = pixManager;
	}

	public IConfig getPdqSupplier() {
		return pdqSupplier;
	}

	public void setPdqSupplier(IConfig pdqSupplier) {
		this.pdqSupplier = pdqSupplier;
	}
}
