/*
 * Runs two periodic jobs on one single-threaded executor. schedule passes the retry folders and
 * forward rules of each proxy AE to the pre-store handlers, and cleanup passes each proxy AE's
 * spool extension to the handlers' cleanup. start arms only the jobs whose interval is configured.
 * stop cancels both and shuts the executor down; a later start builds a fresh executor. Within a
 * run, a set made new for that run is shared across all AEs.
 */
package com.dalvelia.ihe.service.dicomproxy.forward;

import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.monitor.Monitor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.dcm4chee.arc.conf.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically runs the retries and the scheduling of the pre-store handlers of each proxy AE,
 * and the cleanup of their success folders. Both timers share one thread, so runs never overlap.
 */
public class ForwardScheduler
{
	private static final Logger Log =  LoggerFactory.getLogger(ForwardScheduler.class);

	private final Device device;
	private ApplicationEntityCache aeCache;
	private ScheduledExecutorService scheduledExecutor;
	/**
	 * Kept so stop can cancel it; null while the job is not armed.
	 */
	private ScheduledFuture<?> timer;
	private ScheduledFuture<?> cleaner;

	public ForwardScheduler (ApplicationEntityCache aeCache, Device device)
	{
		this.aeCache = aeCache;
		this.device = device;
		this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	public void start()
	{
		// stop calls shutdownNow, and a shut-down executor rejects new tasks, so start after stop
		// needs a new one.
		if (scheduledExecutor.isShutdown())
			scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		// The initial delay equals the period, so the first run comes one interval after start,
		// not at once.
		Duration period = device.getDeviceExtension(SpoolDeviceExtension.class).getSchedulerInterval();
		if (period == null)
			Log.info("Scheduling interval not configured for the proxy. Proxy scheduling disabled.");
		else
			timer = scheduledExecutor.scheduleAtFixedRate(this::schedule, period.getSeconds(), period.getSeconds(), TimeUnit.SECONDS);

		Duration cleanerPeriod = device.getDeviceExtension(ProxyDeviceExtension.class).getCleanerInterval();
		if (cleanerPeriod != null)
			cleaner = scheduledExecutor.scheduleAtFixedRate(this::cleanup, cleanerPeriod.getSeconds(), cleanerPeriod.getSeconds(), TimeUnit.SECONDS);
	}

	/**
	 * Per proxy AE: the auto-retry folders with their grace times, the AE's retry folder, then the
	 * scheduling of each forward rule. A folder shared by several AEs is retried once per run.
	 */
	protected void schedule()
	{
		// Everything is caught because scheduleAtFixedRate suppresses all later runs once a task
		// throws; logging instead keeps the timer alive.
		try
		{
			// the telemetry values go to the transaction log at the scheduler interval
			Monitor.getInstance().publishTelemetry();
			// Auto-retry folders are device-wide but are retried with the spool extension of
			// whichever proxy AE reaches them first in this run.
			AutoRetry[] autoRetries = device.getDeviceExtension(SpoolDeviceExtension.class).getAutoRetries();
			// Created fresh each run, so a folder skipped as a duplicate now is retried again next
			// interval.
			SchedulerRun run = new SchedulerRun(device);
			for (ApplicationEntity ae : device.getApplicationEntities())
			{
				ProxyAEExtension proxyAEE = ae.getAEExtension(ProxyAEExtension.class);
				if (proxyAEE == null)
					continue;
				SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
				if (autoRetries != null)
					for (AutoRetry autoRetry : autoRetries)
						retry(run, spoolAEE, autoRetry.folder, autoRetry.graceTime);
				// The AE's own retry folder is passed with -1 as grace time, unlike the auto-retry
				// folders.
				retry(run, spoolAEE, spoolAEE.getSpoolRetryDirectoryPath(true), -1L);

				// Handler scheduling runs after all retries of this AE.
				for (ForwardRule rule : proxyAEE.getForwardRules())
					PreStoreHandlers.getInstance().handleSchedule(aeCache, ae, rule, rule.getArcHandlers());
			}
		}
		catch (Throwable th)
		{
			Log.error("Unhandled exception in scheduling", th);
		}
	}

	private void retry(SchedulerRun run, SpoolAEExtension spoolAEE, File folder, long graceTime)
	{
		// Absolute paths make two spellings of the same folder count once. A null folder is
		// skipped without being recorded.
		if (folder != null && run.checkedRetries.add(folder.getAbsolutePath()))
			PreStoreHandlers.getInstance().handleRetry(spoolAEE, folder, graceTime);
	}

	/**
	 * Without a cleaner grace time the cleanup is off (-1).
	 */
	protected void cleanup()
	{
		// Caught for the same reason as in schedule: an escaping throwable would stop all later
		// cleanup runs.
		try
		{
			// Read each run, so a changed grace time applies from the next run without a restart.
			Duration graceTime = device.getDeviceExtension(ProxyDeviceExtension.class).getCleanerGracetime();
			Set<String> cleanupChecked = new HashSet<String>();
			for (ApplicationEntity ae : device.getApplicationEntities())
				if (ae.getAEExtension(ProxyAEExtension.class) != null)
					PreStoreHandlers.getInstance().handleCleanup(ae.getAEExtension(SpoolAEExtension.class),
							cleanupChecked, graceTime == null ? -1L : graceTime.getSeconds());
		}
		catch (Throwable th)
		{
			Log.error("Unhandled exception in cleanup", th);
		}
	}

	/**
	 * cancel(true) interrupts a job that is running at that moment. The executor is then shut
	 * down, and start must be called again to resume.
	 */
	public void stop()
	{
		if (timer != null)
		{
			Log.warn("Proxy Scheduler stopped.");
			timer.cancel(true);
			timer = null;
		}
		if (cleaner != null)
		{
			cleaner.cancel(true);
			cleaner = null;
		}
		scheduledExecutor.shutdownNow();
	}
}
