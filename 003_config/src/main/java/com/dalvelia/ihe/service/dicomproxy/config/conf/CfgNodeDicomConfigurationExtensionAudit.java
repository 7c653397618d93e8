package com.dalvelia.ihe.service.dicomproxy.config.conf;

/**
 * The audit logger part of a device's configuration. The proxy's audit switch is the AE's
 * dcmEnableAuditLog (read with the proxy settings), so it reads nothing.
 */
public class CfgNodeDicomConfigurationExtensionAudit extends CfgNodeDicomConfigurationExtension {
}
