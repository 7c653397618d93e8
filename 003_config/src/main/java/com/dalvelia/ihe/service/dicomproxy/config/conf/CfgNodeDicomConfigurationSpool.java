/*
 * Loads a device's spool settings from its configuration node and writes a changed scheduler
 * interval back. loadFrom sets the scheduler interval first, then turns each spoolAutoRetry child,
 * in the order the node list gives, into an AutoRetry of a folder and a grace time in
 * milliseconds. storeDiffs compares two devices and stores only spoolSchedulerInterval.
 */
package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.arc.handler.config.JBossFileUtils;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.Device;
import org.dcm4chee.arc.conf.Duration;

/**
 * Gives a device its spool scheduler: spoolSchedulerInterval, and the automatic retry stages
 * spoolAutoRetry/&lt;name&gt; in their order, each with its folder and graceTime (a duration).
 */
public class CfgNodeDicomConfigurationSpool extends CfgNodeDicomConfigurationExtension {

	@Override
	protected void loadFrom(Device device, ICfgNode prefs) throws ConfigurationException {
		SpoolDeviceExtension spoolDE = SpoolDeviceExtension.assureSpool(device);
		// A missing key leaves the interval null.
		spoolDE.setSchedulerInterval(CfgNodeUtils.durationValue(prefs, "spoolSchedulerInterval", null));
		List<ICfgNode> nodes = prefs.getConfigsByClass("spoolAutoRetry");
		// Without stages, setAutoRetries is never called.
		if (nodes.isEmpty())
			return;
		AutoRetry[] autoRetries = new AutoRetry[nodes.size()];
		for (int i = 0; i < autoRetries.length; i++) {
			ICfgNode node = nodes.get(i);
			String folder = node.get("folder", null);
			Duration graceTime = CfgNodeUtils.durationValue(node, "graceTime", null);
			// One incomplete stage stops the load before setAutoRetries is reached, and the
			// message names the node and both values.
			if (folder == null || graceTime == null)
				throw new ConfigurationException("spoolAutoRetry incomplete: " + node.getKey() + " (folder=" + folder + ") (graceTime=" + graceTime + ")");
			try {
				// Seconds become milliseconds: 600 seconds gives 600000, the value the sample test
				// expects for the second stage.
				autoRetries[i] = new AutoRetry(JBossFileUtils.assureFile(folder, false), graceTime.getSeconds() * 1000L);
			} catch (IOException e) {
				throw new ConfigurationException(e.getMessage(), e);
			}
		}
		spoolDE.setAutoRetries(autoRetries);
	}

	@Override
	protected void storeDiffs(Device a, Device b, ICfgNode prefs) {
		SpoolDeviceExtension sa = a.getDeviceExtension(SpoolDeviceExtension.class);
		SpoolDeviceExtension sb = b.getDeviceExtension(SpoolDeviceExtension.class);
		// Nothing is written unless both devices carry the extension.
		if (sa != null && sb != null)
			CfgNodeUtils.storeDiff(prefs, "spoolSchedulerInterval", sa.getSchedulerInterval(), sb.getSchedulerInterval());
	}
}
