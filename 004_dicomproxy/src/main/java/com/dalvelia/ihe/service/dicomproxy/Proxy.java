/*
 * Turns the configured device into a running DICOM proxy that shares one ApplicationEntityCache
 * among the association handler, the DIMSE services and the ForwardScheduler. start brings up the
 * device before the scheduler, and stop shuts them down in the reverse order. reload re-reads the
 * configuration, applies it to the device, clears the cache and renews the pre-store handlers.
 * restart is stop, then reload, then start again until the port can be bound. The remaining
 * methods report transfer-capability probing and the registered AE titles to the REST interface.
 */
package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.dicomproxy.assoc.TransferCapabilityProbe;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionHL7;
import com.dalvelia.ihe.service.dicomproxy.dimse.CStore;
import com.dalvelia.ihe.service.dicomproxy.dimse.Ian;
import com.dalvelia.ihe.service.dicomproxy.forward.ForwardScheduler;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyAllowNewTelemetry;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyAllowStoreTelemetry;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyAssociationTelemetry;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyLogQueueTelemetry;
import com.dalvelia.ihe.service.dicomproxy.tasks.DicomProxyTaskLocationSource;
import com.dalvelia.ihe.service.monitor.Monitor;

import java.net.BindException;

import javax.ws.rs.Path;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.DeviceService;
import org.dcm4che3.net.service.AbstractDicomService;
import org.dcm4che3.net.service.DicomServiceRegistry;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy service on the configured device: it accepts associations for its proxy AEs, forwards
 * them (ProxyAssociationHandler), answers C-ECHO, forwards C-STORE (CStore) and IAN N-CREATE (Ian)
 * through the pre-store handlers, and runs their scheduler. The last constructed instance is
 * reachable through getInstance.
 * Jersey takes a resource's @Path from its class only, hence ProxyMBean's here.
 */
@Path("/")
public class Proxy extends DeviceService implements ProxyMBean, IheService {
	private static final Logger Log = LoggerFactory.getLogger(Proxy.class);
	/**
	 * The constructor overwrites this, and ProxyMain serves the REST interface only when it is
	 * non-null.
	 */
	private static Proxy instance;   // only one per process allowed

	private final DicomConfiguration dicomConfiguration;
	private ApplicationEntityCache aeCache;
	private ProxyAssociationHandler assocHandler;
	protected ForwardScheduler scheduler;
	private final TransferCapabilityProbe autoConfig = new TransferCapabilityProbe();

	public static Proxy getInstance() {
		return instance;
	}

	private final int restartTimeout = 10;  // number of retries to restart binding the port

	public Proxy(DicomConfiguration dicomConfiguration, CfgNodeDicomConfigurationExtensionHL7 hl7Configuration,
			String deviceName) throws ConfigurationException {
		this.dicomConfiguration = dicomConfiguration;
		init(dicomConfiguration.findDevice(deviceName));
		aeCache = new ApplicationEntityCache(dicomConfiguration);
		// pause clears this handler's allow-new flag, and the two allow telemetry sources read it.
		device.setAssociationHandler(assocHandler = new ProxyAssociationHandler(aeCache));
		DicomServiceRegistry services = new DicomServiceRegistry();
		services.addDicomService(new AbstractDicomService(UID.Verification) {});	// answers C-ECHO
		services.addDicomService(new CStore(aeCache));
		services.addDicomService(new Ian(aeCache));
		device.setDimseRQHandler(services);
		// The scheduler uses the same cache, so the aeCache.clear in reload reaches it too.
		scheduler = new ForwardScheduler(aeCache, device);
		instance = this;		// set before start
	}

	@Override
	public void start() throws Exception {
		// Returning early keeps a second start from starting the scheduler or registering
		// telemetry twice.
		if (isRunning())
			return;
		super.start();
		scheduler.start();
		TasksManager.getInstance().updateTaskLocations(new DicomProxyTaskLocationSource(device));
		// Monitor keys sources by name, so registering again on a later start replaces the earlier
		// source instead of adding one.
		Monitor.getInstance().registerTelemetrySource("pxyAllowNew", new DicomProxyAllowNewTelemetry(assocHandler));
		Monitor.getInstance().registerTelemetrySource("pxyAllowStore", new DicomProxyAllowStoreTelemetry(assocHandler));
		Monitor.getInstance().registerTelemetrySource("pxyAssoc", new DicomProxyAssociationTelemetry(device));
		Monitor.getInstance().registerTelemetrySource("logQueue", new DicomProxyLogQueueTelemetry());
	}

	/**
	 * New associations are refused (transient congestion) from now on.
	 */
	public void pause() {
		assocHandler.setAllowNewAssociations(false);
	}

	public void force() {
		// nothing to do
	}

	@Override
	public void stop() {
		if (!isRunning())
			return;
		// The scheduler stops first, so it no longer uses the device's connections when they
		// close.
		scheduler.stop();
		super.stop();
	}

	@Override
	public void restart() throws Exception {
		stop();
		reload();
		int count = restartTimeout; // try max N seconds to restart
		// Only BindException is retried here; any other exception from start leaves restart.
		while (!isRunning()) {
			try {
				start();
			} catch (BindException e) {
				// count runs from 10 and is checked before each decrement, so 12 failed starts
				// with 11 one-second sleeps end in the error.
				if (count < 0) {
					Log.error("Error restarting Proxy service: {}", e.getMessage());
					return;
				} else {
					count--;
					Thread.sleep(1000);
				}
			}
		}
	}

	@Override
	public void reload() throws Exception {
		// The scheduler is stopped while the configuration changes and is restarted only when the
		// device is running; otherwise start will start it later.
		scheduler.stop();
		dicomConfiguration.sync();
		device.reconfigure(dicomConfiguration.findDevice(device.getDeviceName()));
		// Cached AEs would otherwise keep their old configuration after the device is
		// reconfigured.
		aeCache.clear();	// flush ApplicationEntityCache
		PreStoreHandlers.getInstance().renew();
		TasksManager.getInstance().updateTaskLocations(new DicomProxyTaskLocationSource(device));
		if (isRunning()) {
			// New connection settings apply to a running device only after its connections are
			// rebound.
			device.rebindConnections();
			scheduler.start();
		}
	}

	@Override
	public boolean isRunning() {
		return super.isRunning();	// declared here, so Jersey finds ProxyMBean's @GET on it
	}

	public void waitForIdle() throws InterruptedException {
		// ProxyMain calls this after pause, so it returns once the open associations have ended.
		device.waitForNoOpenConnections();
	}

	@Override
	public String setTransferCapabilities(String aeTitle) throws Exception {
		return autoConfig.run(device, aeTitle, aeCache);
	}

	@Override
	public String getAutoConfigProgress() {
		return autoConfig.getProgress();
	}

	@Override
	public String getRegisteredAETs() throws Exception {
		String[] registeredAETitles = dicomConfiguration.listRegisteredAETitles();
		boolean separator = false;
		StringBuilder result = new StringBuilder();
		// The JSON is built by hand, and JSONObject.quote escapes each value. For one title "A"
		// without a description, the result is one object with aeTitle "A" and description "".
		result.append("{\n\"registeredAETs\": [");
		for (String aet : registeredAETitles) {
			ApplicationEntity entity = aeCache.findApplicationEntity(aet);
			String description = "";
			// A title that the cache cannot resolve, or that has no description, still gets an
			// entry with an empty description.
			if(entity != null && entity.getDescription() != null)
				description = entity.getDescription();
			result.append((separator ? "," : "") + "\n{\"aeTitle\": " + JSONObject.quote(aet) + ",");
			result.append("\"description\": " + JSONObject.quote(description) + "}");
			// Set after the first entry, so a comma comes before every later one.
			separator = true;
		}
		result.append("\n]\n}");
		return result.toString();
	}
}
