package com.dalvelia.arc.handler.config.spool;

import org.dcm4che3.net.Device;
import org.dcm4che3.net.DeviceExtension;
import org.dcm4chee.arc.conf.Duration;

/**
 * When the spool scheduler runs, how long spooled tasks wait, and the automatic retry stages.
 */
public class SpoolDeviceExtension extends DeviceExtension {

	private Duration schedulerInterval;
	private Duration scheduleGracetime;
	private AutoRetry[] autoRetries;

	/** The device's spool extension, added when it has none yet. */
	public static SpoolDeviceExtension assureSpool(Device device) {
		SpoolDeviceExtension spool = device.getDeviceExtension(SpoolDeviceExtension.class);
		if (spool == null)
			device.addDeviceExtension(spool = new SpoolDeviceExtension());
		return spool;
	}

	/** Null: the scheduler does not run. */
	public Duration getSchedulerInterval() {
		return schedulerInterval;
	}

	public void setSchedulerInterval(Duration schedulerInterval) {
		this.schedulerInterval = schedulerInterval;
	}

	public Duration getScheduleGracetime() {
		return scheduleGracetime;
	}

	public void setScheduleGracetime(Duration scheduleGracetime) {
		this.scheduleGracetime = scheduleGracetime;
	}

	/** -1 when not configured. */
	public long getScheduleGracetimeInSeconds() {
		return scheduleGracetime != null ? scheduleGracetime.getSeconds() : -1;
	}

	/** Null when none are configured. */
	public AutoRetry[] getAutoRetries() {
		return autoRetries;
	}

	public void setAutoRetries(AutoRetry[] autoRetries) {
		this.autoRetries = autoRetries;
	}
}
