/*
 * Builds the transaction-log service from an XML config file. It returns null instead of a service
 * when no config file is found or the config holds no device named "transactionlog-device".
 */
package com.dalvelia.ihe.service.dicomproxy.services;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfiguration;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationPublisher;
import com.dalvelia.ihe.service.dicomproxy.services.transactionlog.TransactionLog;

import java.io.File;

import org.dcm4che3.conf.api.ConfigurationNotFoundException;

public class TransactionLogConstr implements IheServiceConstr {

	protected static final String CfgFileNamePri = "config.xml";

	@Override
	public TransactionLog create() throws Exception {

		File configFile = ConfigResolver.detectConfig(CfgFileNamePri);
		if (configFile == null)
			return null;
		
		CfgNodeDicomConfiguration dcmConf = new CfgNodeDicomConfiguration(XmlNodeParser.readFile(configFile));
		// The publisher extension is registered before the TransactionLog constructor looks up the
		// device in this configuration.
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationPublisher());
		
		try {

			return new TransactionLog(dcmConf, "transactionlog-device");
		}
		catch(ConfigurationNotFoundException cnf) {
			return null;
		}
	}

}
