/*
 * Runs periodic move work on a single-thread scheduled executor. start reads the interval from the
 * device's spool extension and, if one is set, schedules a task. The task first retries each
 * configured auto-retry folder with its grace time, then the extension's retry directory with -1,
 * and last lets the handler schedule new moves. stop cancels the task and shuts the executor down.
 * A later start replaces the shut-down executor with a new one, because a shut-down executor
 * accepts no tasks.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;
import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.net.Device;
import org.dcm4chee.arc.conf.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoMoveScheduler
{
	private static final Logger Log =  LoggerFactory.getLogger(WadoMoveScheduler.class);

	private final Device device;
	private ApplicationEntityCache aeCache;
	private ScheduledExecutorService scheduledExecutor;
	private ScheduledFuture<?> timer;
    protected WadoMoveHandler handler;
    protected MoveFeedbackRegistry fbReg;

	protected HandlerTraceLogAppender appender;

	
	public WadoMoveScheduler (ApplicationEntityCache aeCache, Device device, WadoMoveHandler handler, MoveFeedbackRegistry fbReg)
	{
		this.aeCache = aeCache;
		this.device = device;
		this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		this.handler = handler;
		this.fbReg = fbReg;
	}
		
    public void start()
    {
		final WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
		final SpoolDeviceExtension spoolDE = device.getDeviceExtension(SpoolDeviceExtension.class);
		Duration period = spoolDE.getSchedulerInterval();
		// Without an interval nothing is scheduled and timer stays null, so stop() only shuts down the executor.
		if (period == null)
    	{
    		Log.info("Scheduling interval not configured for WadoMove. WadoMove scheduling disabled.");
    		return;
    	}
		if (scheduledExecutor.isShutdown())
			scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		timer = scheduledExecutor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					// Catching Throwable matters here: with scheduleAtFixedRate, a run that throws
					// cancels all later runs.
					try
					{
						AutoRetry[] autoRetries = spoolDE.getAutoRetries();
						if (autoRetries != null)
						{
							for (int i = 0; i < autoRetries.length; i++)
							{
								AutoRetry autoRetry = autoRetries[i];
								handler.handleRetry(wmDE, autoRetry.folder, autoRetry.graceTime);
							}
						}
						File retryFolder = wmDE.getSpoolRetryDirectoryPath(true);
						if (retryFolder != null)
							handler.handleRetry(wmDE, retryFolder, -1L);
					
						handler.handleSchedule(spoolDE, wmDE, aeCache, fbReg);
					}
					catch (Throwable th)
					{
						Log.error("Unhandled exception in scheduling",th);
					}
					
				}
			},
			period.getSeconds(),
			period.getSeconds(),
			TimeUnit.SECONDS);
    }
            

    public void stop()
    {
		if (timer != null)
		{
			Log.warn("WadoMove Scheduler stopped.");
			// Passing true interrupts a run in progress. The executor is shut down below.
			timer.cancel(true);
			timer = null;
		}
		scheduledExecutor.shutdown();
    }
}
