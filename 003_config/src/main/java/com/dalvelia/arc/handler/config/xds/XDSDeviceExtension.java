package com.dalvelia.arc.handler.config.xds;

import com.dalvelia.config.IConfig;

import java.util.Map;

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
	private Map<String, String> appcCodeServer;
	private Map<String, String> a2r2;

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

	/** The APPC code server settings (AppcCodeQueryServerCfg), or null. */
	public Map<String, String> getAppcCodeServer() {
		return appcCodeServer;
	}

	public void setAppcCodeServer(Map<String, String> appcCodeServer) {
		this.appcCodeServer = appcCodeServer;
	}

	/** The A2R2 audit client settings (A2R2ClientCfg), or null. */
	public Map<String, String> getA2R2() {
		return a2r2;
	}

	public void setA2R2(Map<String, String> a2r2) {
		this.a2r2 = a2r2;
	}
}
