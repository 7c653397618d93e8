/*
 * Decides whether an accepted DICOM association may use a given DIMSE command by consulting named
 * security rules held in the device's SecurityDeviceExtension. The handler has no instance fields,
 * so the single shared instance from getInstance can serve any caller. Forward rules are scanned
 * in list order, and only the first one that names a security rule is evaluated against the
 * caller's IP address.
 */
package com.dalvelia.ihe.service.dicomproxy.security;

import com.dalvelia.arc.handler.config.security.ISecurityRule;
import com.dalvelia.arc.handler.config.security.SecurityDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityHandler {

	protected static final Logger Log = LoggerFactory.getLogger(SecurityHandler.class);
	private static final SecurityHandler instance = new SecurityHandler();

	public static SecurityHandler getInstance() {
		return instance;
	}

	/**
	 * Returns true when the list is empty or no forward rule names a security rule. An unknown
	 * rule name is thrown as a configuration error rather than treated as a denial.
	 */
	public boolean isAllowed(Association asAccepted, Dimse dimse, List<ForwardRule> rules) {

		SecurityDeviceExtension secDE = asAccepted.getDevice().getDeviceExtension(SecurityDeviceExtension.class);
		String remoteIP = null;

		// The first forward rule with a configured security rule decides
		for (ForwardRule rule : rules) {

			String secRuleName = rule.getSecurityRule();
			if (secRuleName != null) {

				if (Log.isDebugEnabled())
					Log.debug("{} Security rule '{}' configured for Forward rule '{}'.", asAccepted, secRuleName, rule.getCommonName());

				ISecurityRule secRule = secDE.getSecurityRule(secRuleName);

				if (secRule == null) {

					Log.error("{} Security rule '{}' does not exist.", asAccepted, secRuleName, rule.getCommonName());
					throw new RuntimeException("Configured security rule '" + secRuleName + "' does not exist.");
				}

				if (Log.isDebugEnabled())
					Log.debug("{} Security rule '{}' specifies {}.", asAccepted, secRuleName, secRule);

				// The remote address is resolved only when a rule actually needs it.
				if (remoteIP == null)
					remoteIP = getIP(asAccepted.getSocket().getRemoteSocketAddress());

				boolean allowed = secRule.isAllowed(remoteIP, dimse);
				if (!allowed)
					Log.warn("{} Security rule '{}' access denied to Forward rule '{}' from {} using {}.", asAccepted, secRuleName, rule.getCommonName(), remoteIP, dimse);

				else if (Log.isDebugEnabled())
					Log.debug("{} Security rule '{}' access granted to Forward rule '{}' from {} using {}.", asAccepted, secRuleName, rule.getCommonName(), remoteIP, dimse);

				return allowed;
			}
		}
		return true;
	}

	protected static String getIP(SocketAddress sa) {
		if (sa instanceof InetSocketAddress)
			return ((InetSocketAddress) sa).getAddress().getHostAddress();
		else
			return sa.toString();
	}

	public static final String NotAuthorized = "Not authorized";
}
