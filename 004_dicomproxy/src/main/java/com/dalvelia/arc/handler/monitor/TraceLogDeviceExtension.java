package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;

import org.dcm4che3.net.DeviceExtension;

/**
 * Gives the handlers of a device the appender that collects their task logs.
 */
public class TraceLogDeviceExtension extends DeviceExtension {

	protected HandlerTraceLogAppender appender;

	public TraceLogDeviceExtension(HandlerTraceLogAppender appender) {
		this.appender = appender;
	}

	public HandlerTraceLogAppender getAppender() {
		return appender;
	}
}
