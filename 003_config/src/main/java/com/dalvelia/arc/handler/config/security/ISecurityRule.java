package com.dalvelia.arc.handler.config.security;

import org.dcm4che3.net.Dimse;

/**
 * Decides whether a peer may use a forward rule.
 */
public interface ISecurityRule {

	boolean isAllowed(String ip, Dimse dimse);
}
