package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.config.nodes.ICfgNode;

import org.dcm4che3.net.Device;

/**
 * Gives a device flagged dcmXdsDevice its IHE peers: xdsPatientIdDomain and the child nodes
 * xdsRegistry, xdsRepository, pixManager, pdqSupplier (each with url and, for https, ksLoc,
 * ksPwd, ...).
 */
public class CfgNodeDicomConfigurationExtensionXDS extends CfgNodeDicomConfigurationExtension {

	@Override
	protected void loadFrom(Device device, ICfgNode prefs) {
		if (!prefs.getBoolean("dcmXdsDevice", false))
			return;

		XDSDeviceExtension xdsDE = new XDSDeviceExtension();
		device.addDeviceExtension(xdsDE);
		xdsDE.setXdsPatientIdDomain(prefs.get("xdsPatientIdDomain", null));
		xdsDE.setXdsRegistry(prefs.getConfig("xdsRegistry"));
		xdsDE.setXdsRepository(prefs.getConfig("xdsRepository"));
		xdsDE.setPixManager(prefs.getConfig("pixManager"));
		xdsDE.setPdqSupplier(prefs.getConfig("pdqSupplier"));
	}
}
