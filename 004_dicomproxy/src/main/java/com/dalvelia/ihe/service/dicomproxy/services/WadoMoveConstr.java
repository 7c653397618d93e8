/*
 * Builds the WADO move service. It locates an XML config under one of two candidate file names,
 * wraps it in a DicomConfiguration, adds the spool and WADO move extensions, and then creates the
 * service for the device "wadomove-device". A missing file or a missing device yields null rather
 * than an exception.
 */
package com.dalvelia.ihe.service.dicomproxy.services;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfiguration;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationSpool;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationWadoMove;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMove;

import java.io.File;

import org.dcm4che3.conf.api.ConfigurationNotFoundException;

public class WadoMoveConstr implements IheServiceConstr {

	protected static final String CfgFileNamePri = "config.xml";
	protected static final String CfgFileNameSec = "proxy-config.xml";

	@Override
	public WadoMove create() throws Exception {

		File configFile = ConfigResolver.detectConfig(CfgFileNamePri, CfgFileNameSec);
		if (configFile == null)
			return null;
		
		CfgNodeDicomConfiguration dcmConf = new CfgNodeDicomConfiguration(XmlNodeParser.readFile(configFile));
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationWadoMove());
		
		try {

			WadoMove move = new WadoMove(dcmConf, "wadomove-device");
			return move;
		}
		catch(ConfigurationNotFoundException cnf) {
			return null;
		}
	}

}
