package com.dalvelia.ihe.service.dicomproxy.config.conf;

/**
 * The HL7 part of a device's configuration. No HL7 application is configured for the proxy, so
 * it reads nothing.
 */
public class CfgNodeDicomConfigurationExtensionHL7 extends CfgNodeDicomConfigurationExtension {
}
