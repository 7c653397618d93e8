/*
 * Reads a device's WADO-move settings from a configuration node tree into a WadoMoveExtension
 * attached to that device, but only when the enabling flag is true. loadFrom copies scalar values,
 * durations and string arrays, with defaults where given, and then builds AET tables.
 * resolveMapping builds each flat table, and resolveComplex builds nested tables by calling
 * resolveMapping once per child node. A missing table node yields an empty map, while an entry
 * lacking either parameter aborts loading with a ConfigurationException.
 */
package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;

import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.Device;
import org.dcm4chee.arc.conf.Duration;

public class CfgNodeDicomConfigurationWadoMove extends CfgNodeDicomConfigurationExtension {

	public static final int DEFAULT_SCHEDULER_INTERVAL = 30;

	@Override
	protected void loadFrom(Device device, ICfgNode prefs) throws ConfigurationException, CertificateException {
		
		// With the flag absent or false, no extension is added at all, so the device carries no
		// WadoMoveExtension.
		if( !prefs.getBoolean("dcmWadoMoveService", false) ) return;

		WadoMoveExtension wmDev = new WadoMoveExtension();
		device.addDeviceExtension(wmDev);
		// Absent keys default to 60 seconds here, whereas the verify and op-retry grace times
		// below default to null.
		wmDev.setScheduleGracetime(CfgNodeUtils.durationValue(prefs, "spoolSchedulerGracetime", Duration.valueOf("PT60S")));
		wmDev.setSpoolDirectory(prefs.get("spoolProcessDirectory", null));
		wmDev.setSpoolSuccessDirectory(prefs.get("spoolSuccessDirectory", null));
		wmDev.setSpoolFailedDirectory(prefs.get("spoolFailedDirectory", null));
		wmDev.setSpoolCriticalDirectory(prefs.get("spoolCriticalDirectory", null));
		wmDev.setSpoolRetryDirectory(prefs.get("spoolRetryDirectory", null));
		wmDev.setSyncMode(prefs.getBoolean("syncMode", false));
		wmDev.setSyncModeErrorLogging(prefs.getString("syncModeErrorLogging"));
		wmDev.setTianiMsg( prefs.getBoolean("tianiMsg", false) );
		wmDev.setVerifyMove(prefs.getString("verifyMove"));
		wmDev.setVerifyGracetime(CfgNodeUtils.durationValue(prefs, "verifyGracetime", null));
		wmDev.setChkValidPatID(prefs.getBoolean("checkValidPatientID", false));
		wmDev.setChkValidPatIDIgnorePrefixes(CfgNodeUtils.stringArray(prefs, "checkValidPatientIDIgnorePrefix"));
		// The retry count defaults to 3 when the key is absent.
		wmDev.setOpRetryCount(prefs.getInt("opRetryCount", 3));
		wmDev.setOpRetryGracetime(CfgNodeUtils.durationValue(prefs, "opRetryGracetime", null));
		wmDev.setRetryOnEmptyFind(prefs.getBoolean("retryOnEmptyFind", false));
		wmDev.setRetryOnMissingSeries(prefs.getBoolean("retryOnMissingSeries", false));
		
		wmDev.setIntermediateInDestAET(prefs.get("intermediateInDestAET", null));
		wmDev.setIntermediateOutSrcAET(prefs.get("intermediateOutSrcAET", null));
		// An absent mapping node gives an empty map rather than null.
		wmDev.setIntermediateInDestAetMapping(resolveMapping( prefs, "intermediateInDestAetMapping" ));
		wmDev.setIntermediateOutSrcAetMapping(resolveMapping( prefs, "intermediateOutSrcAetMapping" ));
		
		wmDev.setUseCallingAET( prefs.get("dcmUseCallingAET", null));
		wmDev.setUseLocalAET( prefs.get("dcmUseLocalAET", null));
		wmDev.setMaxFeedbackHistory( prefs.getInt("maxFeedbackHistory", 100) );

		wmDev.setCalledAetMapping( resolveMapping(prefs, "calledAetMapping") );
		wmDev.setCallingAetMapping( resolveMapping(prefs, "callingAetMapping") );
		wmDev.setMoveAetMapping( resolveMapping(prefs, "moveAetMapping") );
		// Each child of moveAetResolution becomes a key holding its own table; for example, child
		// X with an entry f=A, t=B gives {X={A=B}}.
		wmDev.setMoveAetResolution( resolveComplex(prefs, "moveAetResolution") );
		// The node to read is named by the value stored under dcmMapVerifyMoveAET, not by a fixed
		// child name.
		wmDev.setVerifyMoveAetMapping( CfgNodeUtils.resolveMap(prefs, prefs.get("dcmMapVerifyMoveAET", null) ) );
	}

	/**
	 * Children are read in childrenNames order, so if two entries share the same f, the later
	 * entry's t overwrites the earlier one.
	 */
	private Map<String, String> resolveMapping( ICfgNode prefs, String type ) throws ConfigurationException {

		Map<String, String> aetMapping = new HashMap<String, String>();
		ICfgNode aetsNode = prefs.node(type);
		if( aetsNode==null ) return aetMapping;
	
		String[] aets = aetsNode.childrenNames();
		for (int i = 0; i < aets.length; i++) {

			ICfgNode aetNode = aetsNode.node(aets[i]);
			String f = aetNode.get("f", null);
			String t = aetNode.get("t", null);
			// The message names the offending child so the bad entry can be found.
			if (f == null) throw new ConfigurationException("aetMapping node " + aets[i] + " is missing the parameter f");
			if (t == null) throw new ConfigurationException("aetMapping node " + aets[i] + " is missing the parameter t");
			
			aetMapping.put(f, t);
		}
		
		return aetMapping;
	}

	/**
	 * Two levels deep: each child of the named node is passed back to resolveMapping as a table
	 * node, so its own children must carry f and t.
	 */
	private Map<String, Map<String, String>> resolveComplex(ICfgNode prefs, String type) throws ConfigurationException {
		
		Map<String, Map<String, String>> aetResolution = new HashMap<String, Map<String, String>>();
		ICfgNode ressNode = prefs.node(type);
		if( ressNode==null ) return aetResolution;
		
		String[] ress = ressNode.childrenNames();
		for (int i = 0; i < ress.length; i++) {
			String r = ress[i];
			aetResolution.put( r, resolveMapping(ressNode, r) );
		}
		
		return aetResolution;
	}
}
