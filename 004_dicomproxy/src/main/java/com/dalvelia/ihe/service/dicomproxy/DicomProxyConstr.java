/*
 * Builds a Proxy from an XML configuration file. It locates the file, parses it into a
 * configuration node tree, attaches the HL7, spool, proxy, XDS, security and audit extensions,
 * then constructs the proxy and installs connection and association monitors on its device. It
 * returns null instead of a proxy when no file is detected or when construction throws
 * ConfigurationNotFoundException; any other failure propagates to the caller.
 */
package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.arc.handler.monitor.DicomAssociationMonitor;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfiguration;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionAudit;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionHL7;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionProxy;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionSecurity;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionXDS;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationSpool;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyConnectionMonitor;

import java.io.File;

import org.dcm4che3.conf.api.ConfigurationNotFoundException;

/**
 * Creates a proxy using the detected configuration file (config.xml or proxy-config.xml).
 */
public class DicomProxyConstr implements IheServiceConstr {
	protected static final String CfgFileNamePri = "config.xml";
	protected static final String CfgFileNameSec = "proxy-config.xml";
	
	@Override
	public Proxy create() throws Exception {
	
		// find config file 
		File configFile = ConfigResolver.detectConfig(CfgFileNamePri, CfgFileNameSec);
	    // A null result from detectConfig means neither file was found, so the caller gets null
	    // rather than an exception.
	    if(configFile==null) 
	    	return null;
	    
	    // create configuration nodes
	    CfgNodeDicomConfiguration dcmConf = new CfgNodeDicomConfiguration( 
	    		XmlNodeParser.readFile(configFile) );
	    
	    // add node extensions
	    CfgNodeDicomConfigurationExtensionHL7 hl7Conf = 
	    		new CfgNodeDicomConfigurationExtensionHL7();
	    // hl7Conf is kept in a local because the same instance is also passed to the Proxy
	    // constructor below.
	    dcmConf.addDicomConfigurationExtension(hl7Conf);
	    // All extensions are attached before the Proxy is constructed, since the constructor
	    // receives dcmConf.
	    dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
	    dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionProxy());
	    dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionXDS());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionSecurity());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionAudit());
		
		// creates the proxy
	    try {
			Proxy proxy = new Proxy(dcmConf, hl7Conf, "dcm4chee-proxy");
			// The monitors are installed only after construction succeeds, on the device the proxy
			// exposes.
			proxy.getDevice().setConnectionMonitor(new DicomProxyConnectionMonitor());
			proxy.getDevice().setAssociationMonitor(
				new DicomAssociationMonitor(null));
			return proxy;
	    }
	    catch(ConfigurationNotFoundException cnf) {
	    	// Missing configuration during construction is handled like a missing file, so the
	    	// caller gets null here too.
	    	return null;
	    }
	}
}
