package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.arc.handler.config.security.ISecurityRule;
import com.dalvelia.arc.handler.config.security.SecurityDeviceExtension;
import com.dalvelia.config.nodes.ICfgNode;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;

/**
 * Gives a device its security rules, dcmSecurityRules/&lt;name&gt;, which forward rules name in
 * dcmSecurityRule. A rule lets the peers at its allowedIP addresses use its allowedDimse
 * requests; a rule without one of the two does not restrict by it.
 */
public class CfgNodeDicomConfigurationExtensionSecurity extends CfgNodeDicomConfigurationExtension {

	/** Peers by IP address and requests by DIMSE. */
	protected static class SecurityRule implements ISecurityRule {
		private final List<String> ips;
		private final List<String> dimses;

		protected SecurityRule(String[] ips, String[] dimses) {
			this.ips = Arrays.asList(ips);
			this.dimses = Arrays.asList(dimses);
		}

		@Override
		public boolean isAllowed(String ip, Dimse dimse) {
			return (ips.isEmpty() || ips.contains(ip)) && (dimses.isEmpty() || dimses.contains(dimse.toString()));
		}

		@Override
		public String toString() {
			return "allowedIP=" + ips + " allowedDimse=" + dimses;
		}
	}

	@Override
	protected void loadFrom(Device device, ICfgNode prefs) {
		SecurityDeviceExtension secDE = new SecurityDeviceExtension();
		device.addDeviceExtension(secDE);
		for (ICfgNode node : prefs.getConfigsByClass("dcmSecurityRules"))
			secDE.addSecurityRule(node.getKey(), new SecurityRule(CfgNodeUtils.stringArray(node, "allowedIP"),
					CfgNodeUtils.stringArray(node, "allowedDimse")));
	}
}
