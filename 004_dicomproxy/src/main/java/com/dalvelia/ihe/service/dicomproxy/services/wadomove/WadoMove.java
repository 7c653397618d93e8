/*
 * Runs the WADO move service as a DICOM device service with one process-wide instance. The
 * constructor loads the device and builds the handler; start adds log tracing, creates a fresh
 * feedback registry and scheduler, then starts the service and the scheduler. stop and reload halt
 * the scheduler around shutdown or reconfiguration. Tasks enter through scheduleTask, in the
 * caller's thread, or asyncTask, in a new thread, each with a MoveFeedback registered under the
 * task's feedback id.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.dicomproxy.Proxy;
import com.dalvelia.ihe.service.dicomproxy.ProxyMBean;
import com.dalvelia.ihe.service.dicomproxy.TasksManager;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;
import com.dalvelia.ihe.service.dicomproxy.tasks.WadoMoveTaskLocationSource;
import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;
import com.dalvelia.thirdparty.json.Msg;

import java.net.BindException;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.DeviceService;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoMove extends DeviceService implements  ProxyMBean, IheService {
	private static final Logger Log = LoggerFactory.getLogger(Proxy.class);
	/**
	 * Set by the constructor, so getInstance returns the latest constructed object even before
	 * start.
	 */
	private static WadoMove instance;   // only one per process allowed
	
	private final DicomConfiguration dicomConfiguration;
	private ApplicationEntityCache aeCache;
	protected WadoMoveHandler handler;
	private HandlerTraceLogAppender appender;
	protected WadoMoveScheduler scheduler;
	protected MoveFeedbackRegistry feedback;

	public static WadoMove getInstance() {
		return instance;
	}
	
	private final int restartTimeout = 10;  // number of retries to restart binding the port

	
    public WadoMove(DicomConfiguration dicomConfiguration, String deviceName) throws ConfigurationException {
    	this.dicomConfiguration = dicomConfiguration;
    	init(dicomConfiguration.findDevice(deviceName));
		aeCache = new ApplicationEntityCache(dicomConfiguration);
		handler = new WadoMoveHandler(device);
		instance = this;		// set before start
    }
    
	@Override
	public void start() throws Exception {
		if (isRunning())
			return;
		// The appender is assigned before the try so the failure path can remove it again.
		org.apache.log4j.Logger.getRootLogger().addAppender(appender = new HandlerTraceLogAppender("WadoMoveHandler"));
		TraceLogDeviceExtension traceExt = new TraceLogDeviceExtension(appender);
		try {
			handler.getDevice().addDeviceExtension(traceExt);
	        // A new registry on each start replaces the previous one, so feedback created before a
	        // stop is no longer found.
	        feedback = new MoveFeedbackRegistry(device);
			scheduler = new WadoMoveScheduler(aeCache, device, handler, feedback);
			super.start();
		} catch (Exception e) {
			org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
			// The trace extension is removed only if it is still the one added here.
			if (handler.getDevice().getDeviceExtension(TraceLogDeviceExtension.class) == traceExt)
				handler.getDevice().removeDeviceExtension(traceExt);
			throw e;
		}
		// The scheduler starts only after the device service started, outside the rollback block.
		scheduler.start();
		TasksManager.getInstance().updateTaskLocations(new WadoMoveTaskLocationSource(device));
	}

	public void pause() {
		// nothing to do
	}
	
	public void force() {
		// nothing to do
	}
	
	@Override
	public void stop() {
		if (!isRunning())
			return;
		org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		scheduler.stop();
		super.stop();
	}

	@Override
	public void restart() throws Exception {
		stop();
		reload();
		// Only BindException is retried, once a second; starting from 10, count first fails the
		// check at -1, allowing up to 12 start attempts before giving up with a log entry. Other
		// exceptions propagate.
		int count = restartTimeout; // try max N seconds to restart
		while (!isRunning()) {
			try {
				start();
			} catch (BindException e) {
				if (count < 0) {
					Log.error("Error restarting WadoMove service: {}", e.getMessage());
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
		// The scheduler (none before the first start) is stopped before reconfiguring. It is
		// restarted only when the service is running, after the connections are rebound.
		if (scheduler != null)
			scheduler.stop();
		dicomConfiguration.sync();
		device.reconfigure(dicomConfiguration.findDevice(device.getDeviceName()));
		// Cached AEs are dropped so later lookups see the reloaded configuration.
		aeCache.clear();	// flush ApplicationEntityCache
		if (isRunning()) {
			device.rebindConnections();
			scheduler.start();
		}
	}

	public void waitForIdle() throws InterruptedException {
		device.waitForNoOpenConnections();
	}

	public JSONObject scheduleTask(MoveTask task) {
	    // Without a WadoMoveExtension this returns a failed message, whereas asyncTask throws.
	    WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
	    if (wmDE == null)
	        return Msg.createFailed("WadoMove not configured");

	    // The feedback is registered before handling, so it can be looked up by id while the
	    // handler runs.
	    MoveFeedback fb = feedback.createFeedback(task.feedbackId);
		return handler.scheduleTask(wmDE, aeCache, task, fb);
	}

	public void asyncTask(MoveTask task) throws WadoMoveException {
	    final WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
	    if (wmDE == null)
	        throw new WadoMoveException("WadoMove not configured");

	    final MoveFeedback fb = feedback.createFeedback(task.feedbackId);
	    final Thread t = new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                handler.scheduleTask(wmDE, aeCache, task, fb);
	            } finally {
	                fb.endProcessing();
	            }
	        }
	    });

	    // The thread is attached to the feedback before it starts; endProcessing in the finally
	    // block runs even when the handler throws.
	    fb.beginProcessing(t);
        t.start();
	}

    public boolean isTianiMsg() {
        WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
        if (wmDE == null)
            return false;

        return wmDE.getTianiMsg();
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
		// Builds the JSON text by hand, quoting titles and descriptions; an AE missing from the
		// cache or lacking a description gets "", e.g. {"aeTitle": "A","description": ""}.
		String[] registeredAETitles = dicomConfiguration.listRegisteredAETitles();
		boolean separator = false;
		StringBuilder result = new StringBuilder();
		result.append("{\n\"registeredAETs\": [");
		for (String aet : registeredAETitles) {
			ApplicationEntity entity = aeCache.findApplicationEntity(aet);
	    	String description = "";
			if(entity != null && entity.getDescription() != null)
	    		description = entity.getDescription();
			result.append((separator ? "," : "") + "\n{\"aeTitle\": " + JSONObject.quote(aet) + ",");
	    	result.append("\"description\": " + JSONObject.quote(description) + "}");
	        separator = true;
		}
		result.append("\n]\n}");
		return result.toString();
	}

    public MoveFeedbackRegistry getFeedbackRegistry() {
        return feedback;
    }
}
