/*
 * Runs the transaction-log publisher as a managed device service. The constructor binds it to a
 * named device, start applies the device's TransactionLogExtension to the process-wide
 * PublisherRegistry, and stop closes the registry and clears its config. A running flag turns
 * repeated start or stop calls into no-ops. Reload re-reads the configuration and pushes it to the
 * registry again, and the remaining MBean methods return fixed values.
 */
package com.dalvelia.ihe.service.dicomproxy.services.transactionlog;

import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.dicomproxy.ProxyMBean;
import com.dalvelia.ihe.service.dicomproxy.config.TransactionLogExtension;
import com.dalvelia.tlog.IPublisherConfig;
import com.dalvelia.tlog.PublisherRegistry;

import java.net.BindException;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.net.DeviceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLog extends DeviceService implements ProxyMBean, IheService {

	private static final Logger Log = LoggerFactory.getLogger(TransactionLog.class);

	private final DicomConfiguration dicomConfiguration;
	/**
	 * Sets the restart retry budget: the loop below makes up to twelve start attempts, with
	 * one-second pauses between them.
	 */
	private final int restartTimeout = 10;

	public TransactionLog(DicomConfiguration dicomConfiguration, String deviceName) throws ConfigurationException {
	
		this.dicomConfiguration = dicomConfiguration;
		init(dicomConfiguration.findDevice(deviceName));
	}

	protected boolean running = false;
	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void start() throws Exception {
		
		if (isRunning())
			return;
		
		DicomTraceUtils.setSystemType("COM");
		PublisherRegistry.getInstance().setServiceName("proxy");
		PublisherRegistry.getInstance().applyConfig(device.getDeviceExtension(TransactionLogExtension.class));

		// The flag is set only after the registry accepts the config, so a start that throws
		// leaves the service stopped and can be tried again.
		running = true;
	}

	public void pause() {}

	public void force() {}

	@Override
	public void stop() {
		
		if (!isRunning())
			return;
		
		PublisherRegistry.getInstance().close();
		PublisherRegistry.getInstance().applyConfig(null);
		
		running = false;
	}

	@Override
	public void restart() throws Exception {
		
		stop();
		reload();

		// Retry while the port is still bound
		int count = restartTimeout;
		while (!isRunning()) {
			try {

				start();
			} catch(BindException e) {

				// Exceptions other than BindException propagate out of restart. Once the budget is
				// spent, the method logs and returns with the service still stopped.
				if (count < 0) {
					Log.error("Error restarting Transactionlog service: {}", e.getMessage());
					return;
				}

				count--;
				Thread.sleep(1000);
			}
		}
	}

	@Override
	public void reload() throws Exception {
		
		dicomConfiguration.sync();
		device.reconfigure(dicomConfiguration.findDevice(device.getDeviceName()));
		
		PublisherRegistry.getInstance().applyConfig(device.getDeviceExtension(TransactionLogExtension.class));
	}

	@Override
	public String setTransferCapabilities(String aeTitle) throws Exception {
		return null;
	}

	@Override
	public String getAutoConfigProgress() {
		return null;
	}

	@Override
	public String getRegisteredAETs() throws Exception {
		return "";
	}

	public void waitForIdle() throws InterruptedException {}
}
