/*
 * Runs study move requests: it checks the requested AE titles, then either executes the move at
 * once (sync mode) or writes the request as a JSON spool file for later. handleSchedule polls the
 * move task directory, skips files younger than a grace time and runs handleMove on each remaining
 * file. handleMove maps the AE titles and runs find, patient ID check, move, wait and verify steps
 * through MoveAction, either directly or through an intermediate AE pair; a shared WadoMoveStatus
 * stops the chain at the first failure. The outcome is written by handleSuccess or handleFailed,
 * which may route failures into auto-retry folders that handleRetry later feeds back into the move
 * task directory.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.monitor.TraceLogDeviceExtension;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;
import com.dalvelia.ihe.service.dicomproxy.utils.DcmCFindException;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4chee.arc.conf.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only the device and the default local AE title; every other piece of state is passed in
 * per call or built inside handleMove.
 */
public class WadoMoveHandler {
	protected static final Logger Log = LoggerFactory.getLogger(WadoMoveHandler.class);

	/**
	 * Tags spool and result file names and filters them on reading, and prefixes log lines.
	 */
	public static final String Id = "WADOMOVE";

	protected Device device;
	/**
	 * Title of the first installed AE of the device, or null when no AE is installed; handleMove
	 * uses it when no explicit local AET is configured.
	 */
	protected String defaultLocalAET;

	public WadoMoveHandler(Device device)
	{
		this.device = device;
		Collection<ApplicationEntity> aes = device.getApplicationEntities();
		if (aes.isEmpty())
		{
			Log.warn("No AE for wadomove specified. Configure <dcmNetworkAE> for <wadomove-device>.");
			return;
		}
		Iterator<ApplicationEntity> itr = aes.iterator();
		// Stops at the first installed AE, so later installed AEs are never chosen as default.
		while (itr.hasNext() && this.defaultLocalAET == null)
		{
			ApplicationEntity ae = itr.next();
			if (ae.isInstalled())
				this.defaultLocalAET = ae.getAETitle();
		}
	}

	public Device getDevice() {
		return device;
	}
	
	/**
	 * Wraps the inner scheduleTask in a trace registered with Monitor; the finally block ends and
	 * closes the trace on every return path, including the early failure returns.
	 */
	public JSONObject scheduleTask(WadoMoveExtension wmDE, ApplicationEntityCache aeCache, MoveTask task, MoveFeedback fb)
	{
		WadoMoveTrace trace = (WadoMoveTrace) Monitor.getInstance().register(new WadoMoveTrace());
		TraceLogDeviceExtension tlDE = wmDE.getDevice().getDeviceExtension(TraceLogDeviceExtension.class);
		if (tlDE != null)
			trace.beginTask(tlDE.getAppender());
		try {
			return scheduleTask(wmDE, aeCache, task, fb, trace);
		}
		finally {
			trace.endTask();
			trace.setClosed();
		}
	}

	protected JSONObject scheduleTask(WadoMoveExtension wmDE, ApplicationEntityCache aeCache, MoveTask task, MoveFeedback fb, WadoMoveTrace trace)
	{
		// An empty resolution map makes mapAET use only the called-AET mapping, tried with the
		// move, called and calling AET in that order, falling back to the requested called AET.
		String mappedCalledAet = mapAET(Collections.<String, Map<String, String>>emptyMap(), wmDE.getCalledAetMapping(), 
				task.moveAET, task.calledAET, task.callingAET, task.calledAET);
		try
		{
			// The returned entity is not used; the lookup only serves to raise
			// ConfigurationException for an unknown title.
			aeCache.findApplicationEntity(mappedCalledAet);
		}
		catch (ConfigurationException th)
		{
			fb.setStatus(SpoolStatus.Error);
			traceError(trace, task, null, "Mapped Called-AET ", new StringBuilder(String.valueOf(mappedCalledAet)).append(" for ").append(task.calledAET).
					append(" not configured").toString());
			Log.error("{}: Mapped Called-AET {}({}) not configured.", Id, mappedCalledAet, task.calledAET);
			return Msg.createFailed(new StringBuilder("Called-AET ").append(mappedCalledAet).append("(").append(task.calledAET).append(") unknown.").toString());
		}

		String intermediateInDestAET = wmDE.getIntermediateInDestAET();
		String intermediateOutSrcAET = wmDE.getIntermediateOutSrcAET();
		// When either intermediate AET is configured, both are looked up, so configuring only one
		// of them leads to a lookup of the other as well.
		if (intermediateInDestAET != null || intermediateOutSrcAET != null)
		{
			try
			{
				aeCache.findApplicationEntity(intermediateInDestAET);
			}
			catch (ConfigurationException th)
			{
				fb.setStatus(SpoolStatus.Error);
				traceError(trace, task, null, "IntermediateInDest AET not recognized.", new StringBuilder(String.valueOf(intermediateInDestAET)).append(" not configured").toString());
				Log.error("{}: IntermediateInDest AET {} not recognized.", Id, intermediateInDestAET);
				return Msg.createFailed(th.toString());
			}
			try
			{
				aeCache.findApplicationEntity(intermediateOutSrcAET);
			}
			catch (ConfigurationException th)
			{
				fb.setStatus(SpoolStatus.Error);
				traceError(trace, task, null, "IntermediateOutSrc AET not recognized.", new StringBuilder(String.valueOf(intermediateOutSrcAET)).append(" not configured").toString());
				Log.error("{}: IntermediateOutSrc AET {} not recognized.", Id, intermediateOutSrcAET);
				return Msg.createFailed(th.toString());
			}
		}
		// Sync mode runs the whole move in the calling thread with no spool file, no success
		// folder and no auto-retries; only the error folder chosen by SyncErrorLogging receives a
		// failure file, and any other logging mode leaves it null so nothing is written.
		if (wmDE.getSyncMode())
		{
			try {
				File errFolder = null;
				WadoMoveExtension.SyncErrorLogging errLog = wmDE.getSyncModeErrorLogging();
				switch (errLog)
				{
				case Failed:
					errFolder = wmDE.getSpoolFailedDirectoryPath(true);
					break;
				case Critical:
					errFolder = wmDE.getSpoolCriticalDirectoryPath(true);
					break;
				default:
					errFolder = null;
				}
				// Passing null as the spool file means nothing is deleted afterwards, and a null
				// success folder means no success file is written.
				JSONObject res = handleMove(aeCache, wmDE, task, fb, trace, null, null, errFolder, null);
				return res;
			}
			catch (Throwable th)
			{
				Log.error(Id + ": Exception invoking sync WadoMove", th);
				return Msg.createFailed(th.toString());
			}
		}
		else
		{
			try {
				File spoolFolder = wmDE.getMoveTaskDirectory(true);
				
				// Prepare filename
				String fileName = new StringBuilder().append(System.currentTimeMillis()).append('-').append(Id).
						append('-').append(escapeAET(task.moveAET)).append('-').append(task.getName()).append(".jsn").toString();

				// Create file with content to schedule
				File schedFile = new File(spoolFolder.getAbsoluteFile() + File.separator + fileName);
				JSONObject cont = new JSONObject();
				// Only "req" is stored, so the retry counter read by handleSchedule starts at 0.
				cont.put("req", task.toJson());
				SpoolFiles.writeFile(schedFile, cont);
				// Success here only means the request was spooled; the move outcome is reported
				// later by handleSchedule.
				return Msg.createSuccess(task.toJson());
			}
			catch (Throwable th)
			{
				Log.error(Id + ": Exception scheduling WadoMove", th);
				return Msg.createFailed(th.toString());
			}
		}
	}

	/**
	 * A non-empty resolution map replaces the given mapping with the entry for the calling AET or,
	 * failing that, the "" entry; e.g. resolution {"X":{...}} with calling AET "Y" and no "" key
	 * yields null and thus aetDefault.
	 */
	protected String mapAET(Map<String, Map<String, String>> resolution, Map<String, String> mapping, 
			String moveAET, String calledAET, String callingAET, String aetDefault)
	{
		if (!resolution.isEmpty())
		{
			Map<String, String> m = resolution.get(callingAET);
			if (m == null)
				m = resolution.get("");
			mapping = m;
		}
		if (mapping == null)
			return aetDefault;
		String mapped = mapping.get(moveAET);
		if (mapped != null)
			return mapped;

		mapped = mapping.get(calledAET);
		if (mapped != null)
			return mapped;

		mapped = mapping.get(callingAET);
		if (mapped != null)
			return mapped;

		return aetDefault;
	}

	/**
	 * A missing or blank entry keeps the default; a non-blank value that is not a VerifyMode name
	 * makes valueOf throw IllegalArgumentException.
	 */
	protected WadoMoveExtension.VerifyMode getVerifyMode(Map<String, String> mapping, String aet, WadoMoveExtension.VerifyMode def)
	{
		WadoMoveExtension.VerifyMode vm = def;
		if (mapping != null && !mapping.isEmpty())
		{
			String found = mapping.get(aet);
			if (found != null && !found.trim().isEmpty())
				vm = WadoMoveExtension.VerifyMode.valueOf(found);
		}
		return vm;
	}
	/**
	 * Replaces each hyphen, e.g. "A-B-C" becomes "A_B_C"; a null title raises
	 * NullPointerException.
	 */
	protected static String escapeAET(String aet)
	{
		return aet.replace('-','_');
	}

	/**
	 * Polling pass over the move task directory; each eligible file is processed in turn and
	 * leaves the directory through handleMove's success or failure handling.
	 */
	public void handleSchedule(SpoolDeviceExtension spoolDE, WadoMoveExtension wmDE, ApplicationEntityCache aeCache, MoveFeedbackRegistry fbReg)
	{
		try
		{
			File spoolFolder = wmDE.getMoveTaskDirectory(false);
			if (!spoolFolder.exists())
				return;
			File[] spoolFiles = spoolFolder.listFiles(new SpoolFiles.JsonFilter(Id));
			if (spoolFiles.length == 0)
				return;
			if (Log.isDebugEnabled())
					Log.debug("{}: Found {} entries for scheduling in {}.", Id, spoolFiles.length, spoolFolder.getAbsoluteFile());
			File succFolder = wmDE.getSpoolSuccessDirectoryPath(true);
			File failFolder = wmDE.getSpoolFailedDirectoryPath(true);
			AutoRetry[] autoRetries = spoolDE.getAutoRetries();
			long currTime = System.currentTimeMillis();
			// Example: with a grace time of 30 s and current time T, only files whose name time is
			// below T-30000 are processed; newer ones stay for a later pass.
			long procTime = currTime - wmDE.getScheduleGracetimeInSeconds() * 1000L;
			for (int i = 0; i < spoolFiles.length; i++)
			{
				File file = spoolFiles[i];
				MoveTask task;
				try {
					JSONObject cont= SpoolFiles.readFile(file);
					// "ret" carries the auto-retry count of a file that came back through
					// handleRetry.
					task = MoveTask.fromJsn(fbReg, cont.getJSONObject("req"), cont.optInt("ret", 0));
				}
				catch (Exception e)
				{
					Log.error(Id + ": Unable to read spool file " + file.getAbsolutePath(), e);
					// An unreadable file is moved to the failed folder only once it is past the
					// grace time; younger unreadable files stay and are read again next pass.
					if (SpoolFiles.parseTime(file) < procTime && !file.renameTo(new File(failFolder, file.getName())))
						Log.error("{}: Unable to move spool file {} to {}.", Id, file.getAbsolutePath(), failFolder.getAbsolutePath());
					continue;
				}
				// A null task is skipped and its file left in place.
				if (task == null)
					continue;
				long time = SpoolFiles.parseTime(file);
				if (time >= procTime)
					continue;
				// Every file gets its own feedback entry and trace, so one file's state never
				// leaks into the next.
				String feedbackId = fbReg.allocatedFeedbackId();
				MoveFeedback fb = fbReg.createFeedback(feedbackId);
				WadoMoveTrace trace = (WadoMoveTrace) Monitor.getInstance().register(new WadoMoveTrace());
				TraceLogDeviceExtension tlDE = wmDE.getDevice().getDeviceExtension(TraceLogDeviceExtension.class);
				if (tlDE != null)
					trace.beginTask(tlDE.getAppender());
				try {
					// handleMove deletes the spool file itself and writes the result into the
					// success, failed or retry folder; the returned JSON is not used here.
					handleMove(aeCache, wmDE, task, fb, trace, file, succFolder, failFolder, autoRetries);
				}
				finally {
					trace.endTask();
					trace.setClosed();
				}
			}
		}
		catch (IOException io)
		{
			Log.error("Unable to read from spool folder: " + io.toString());
			io.printStackTrace();
		}
		catch (Exception e)
		{
			Log.error("Unhandled exception in NOEBIS handler: " + e.toString(), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A negative graceTime selects every Id-tagged JSON file; otherwise only files older than now
	 * minus graceTime are moved back.
	 */
	public void handleRetry(WadoMoveExtension wmDE, File retryFolder, long graceTime)
	{
		try
		{
			File[] retryFiles = retryFolder.listFiles((graceTime < 0) ? new SpoolFiles.JsonFilter(Id) 
					: (FileFilter) new SpoolFiles.OlderThanFilter(Id, System.currentTimeMillis() - graceTime));
			if (retryFiles == null || retryFiles.length == 0)
				return;
			try {
				// Pauses 500 ms before moving; an interrupt restores the interrupt flag and
				// returns without moving any file.
				Thread.sleep(500);
			} catch (Throwable th) {
				th.printStackTrace();
				if (th instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
			for (int i = 0; i < retryFiles.length; i++)
			{
				File retryFile = retryFiles[i];
				// The file name, including its time prefix, is kept so handleSchedule parses the
				// same time as before.
				File destFile = new File(wmDE.getMoveTaskDirectory(true), retryFile.getName());
				// File.renameTo can fail, for example between file systems, so a copy followed by
				// a delete is the fallback.
				if (!retryFile.renameTo(destFile))
				{
					FileUtils.copy(retryFile, destFile);
					retryFile.delete();
				}
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
	}

	/**
	 * Builds the result document cont with the request and retry count; MoveAction.performMove
	 * receives it, the success and failure handlers extend it, and it is returned as the response.
	 */
	protected JSONObject handleMove(ApplicationEntityCache aeCache, WadoMoveExtension wmDE, 
			MoveTask task, MoveFeedback fb, WadoMoveTrace trace, File file, File succFolder, File failFolder, AutoRetry[] autoRetries) throws Exception
	{
		JSONObject cont = new JSONObject();
		cont.put("req", task.toJson());
		cont.put("ret", task.getRetry());
		WadoMoveStatus status = new WadoMoveStatus(fb);
		
		try
		{
			// Get parameters for sending C-Move
			String styUid = task.uuIds[0];
			String useCallingAET = wmDE.getUseCallingAET();
			String useLocalAET = wmDE.getUseLocalAET();
			String locAET = (useLocalAET != null) ? useLocalAET : this.defaultLocalAET;
			// Only the move AET honours the per-caller resolution map; the other titles use flat
			// mappings, with the calling AET defaulting to the local AET and the intermediates to
			// the configured intermediate AETs.
			String mappedMoveAET = mapAET(wmDE.getMoveAetResolution(), wmDE.getMoveAetMapping(), 
					task.moveAET, task.calledAET, task.callingAET, task.moveAET);
			String mappedCalledAET = mapAET(Collections.<String, Map<String, String>>emptyMap(), wmDE.getCalledAetMapping(), 
					task.moveAET, task.calledAET, task.callingAET, task.calledAET);
			String mappedCallingAET = mapAET(Collections.<String, Map<String, String>>emptyMap(), wmDE.getCallingAetMapping(), 
					task.moveAET, task.calledAET, task.callingAET, locAET);
			String intermediateInDestAET = mapAET(Collections.<String, Map<String, String>>emptyMap(), wmDE.getIntermediateInDestAetMapping(), 
					task.moveAET, task.calledAET, task.callingAET, wmDE.getIntermediateInDestAET());
			String intermediateOutSrcAET = mapAET(Collections.<String, Map<String, String>>emptyMap(), wmDE.getIntermediateOutSrcAetMapping(), 
					task.moveAET, task.calledAET, task.callingAET, wmDE.getIntermediateOutSrcAET());
			// A configured calling AET overrides any mapping result.
			String calAET = (useCallingAET != null) ? useCallingAET : mappedCallingAET;
		
			WadoMoveExtension.VerifyMode vmSrc = wmDE.getVerifyMove();
			// Source verification always uses the global mode, while destination verification may
			// be overridden per requested move AET.
			WadoMoveExtension.VerifyMode vmDst = getVerifyMode(wmDE.getVerifyMoveAetMapping(), task.moveAET, wmDE.getVerifyMove());
			Duration verifyGraceTime = wmDE.getVerifyGracetime();
			int retry = wmDE.getOpRetryCount();
			Duration retryGraceTime = wmDE.getOpRetryGracetime();
			boolean retryOnEmptyFind = wmDE.getRetryOnEmptyFind();
			boolean retryOnMissingSers = wmDE.getRetryOnMissingSeries();
			// The patient ID check runs only when destination verification is active.
			boolean chkValidPatID = wmDE.getChkValidPatID() && vmDst.isActive();
			String ignorePatIDPrefixes[] = wmDE.getChkValidPatIDIgnorePrefixes();

			// State shared between steps
			FindResult fr = new FindResult();

			// Initialize trace
			fb.setStyUid(styUid);
			// A null mapped intermediate destination selects the direct path below.
			fb.setModes((intermediateInDestAET == null), vmSrc, vmDst);
			trace.setActor(new StringBuilder("WadoMove ").append(task.calledAET).append(" -> ").append(task.moveAET).toString());

			// Execute sequence, exit progressively in error branch ---------------------------------------------
			
			if (intermediateInDestAET == null)
			{
				// Perform FIND for source
				Log.info("WadoMove - {}: Request {}({}) -> {}({}) by {}({})", styUid, mappedCalledAET, task.calledAET, mappedMoveAET, task.moveAET, calAET, task.callingAET);
				// Direct path: four main steps, advanced with setCurrStep so the feedback shows
				// progress even when later steps are skipped.
				fb.setMainSteps(4);
				// Every step checks isGoOn, so the first failing step skips all following ones.
				if (status.isGoOn() && vmSrc.isActive())
					MoveAction.performFind(status, aeCache, trace, styUid, "ref:->SRC", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, retryOnEmptyFind, retryOnMissingSers);
			
				// Check pat ID
				if (status.isGoOn() && chkValidPatID)
					MoveAction.performChkPatID(status, aeCache, trace, styUid, "check:->DST", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, mappedMoveAET, ignorePatIDPrefixes, false, task.calledAET, task.moveAET, fb);

				// Perform MOVE from source to destination
				fb.setCurrStep(1);
				if (status.isGoOn())
					MoveAction.performMove(status, aeCache, trace, styUid, "move:SRC->DST", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, mappedMoveAET, task.moveUid, cont, MoveAction.determineMoveLevel(fr, vmDst));
	
				// Wait for server to process ---------------------------------------------------------------
				fb.setCurrStep(2);
				// The wait gives the destination time to store the objects before the verifying
				// find.
				if (status.isGoOn() && vmDst.isActive())
					MoveAction.performWait(verifyGraceTime);
	
				fb.setCurrStep(3);
				// Perform FIND to compare move at destination
				if (status.isGoOn() && vmDst.isActive())
					MoveAction.performFind(status, aeCache, trace, styUid, "comp:->DST", retry, retryGraceTime, fr, locAET, calAET, 
							mappedMoveAET, retryOnEmptyFind, retryOnMissingSers);
				fb.setCurrStep(4);
			}
			else
			{
				// Perform FIND for source
				Log.info("WadoMove - {}: Request {}({}) -> {}, {} -> {}({}) by {}({})", styUid, mappedCalledAET, task.calledAET, intermediateInDestAET, 
						intermediateOutSrcAET, mappedMoveAET, task.moveAET, calAET, task.callingAET);
				// Intermediate path: seven steps; the first hop is verified with the source mode
				// at the intermediate, the second hop with the destination mode at the
				// destination.
				fb.setMainSteps(7);
				if (status.isGoOn() && vmSrc.isActive())
					MoveAction.performFind(status, aeCache, trace, styUid, "ref:->SRC", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, retryOnEmptyFind, retryOnMissingSers);
			
				// Check pat ID
				if (status.isGoOn() && chkValidPatID)
					MoveAction.performChkPatID(status, aeCache, trace, styUid, "check:->DST", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, mappedMoveAET, ignorePatIDPrefixes, false, task.calledAET, task.moveAET, fb);

				fb.setCurrStep(1);
				// Perform MOVE from source to intermediate
				if (status.isGoOn())
					MoveAction.performMove(status, aeCache, trace, styUid, "move:SRC->INT", retry, retryGraceTime, fr, locAET, calAET, 
							mappedCalledAET, intermediateInDestAET, task.moveUid, cont, MoveAction.determineMoveLevel(fr, null));
	
				// Wait for server to process ---------------------------------------------------------------
				fb.setCurrStep(2);
				if (status.isGoOn() && vmSrc.isActive())
					MoveAction.performWait(verifyGraceTime);
	
				// Perform FIND to compare move at intermediate
				fb.setCurrStep(3);
				if (status.isGoOn() && vmSrc.isActive())
					MoveAction.performFind(status, aeCache, trace, styUid, "comp:->INT", retry, retryGraceTime, fr, locAET, calAET, 
							intermediateInDestAET, retryOnEmptyFind, retryOnMissingSers);
	
				fb.setCurrStep(4);
				// Perform MOVE from intermediate to destination
				if (status.isGoOn())
					MoveAction.performMove(status, aeCache, trace, styUid, "move:INT->DST", retry, retryGraceTime, fr, locAET, calAET, 
							intermediateOutSrcAET, mappedMoveAET, task.moveUid, cont, MoveAction.determineMoveLevel(fr, vmDst));
	
				// Wait for server to process ---------------------------------------------------------------
				fb.setCurrStep(5);
				if (status.isGoOn() && vmDst.isActive())
					MoveAction.performWait(verifyGraceTime);
	
				fb.setCurrStep(6);
				// Perform FIND to compare move at destination
				if (status.isGoOn() && vmDst.isActive())
					MoveAction.performFind(status, aeCache, trace, styUid, "comp:->DST", retry, retryGraceTime, fr, locAET, calAET, 
							mappedMoveAET, retryOnEmptyFind, retryOnMissingSers);
				fb.setCurrStep(7);
			}
				
			// The verification outcome, or the plain move outcome when nothing is verified,
			// decides between the success and failure handling.
			if (status.isSuccessOnVerifyOrAll())
				handleSuccess(trace, succFolder, file, cont, task, fb, null, status.getDetails()); 
			else
				handleFailed(trace, failFolder, file, cont, task, fb, status.getErrorStatus(), status.getErrorCode(), status.getErrorComment(), status.getErrorExtended(), status.getDetails(), autoRetries);
		}
		catch (DcmCFindException|AAbort e)
		{
			// C-FIND failures and association aborts are recorded as Failed, any other throwable
			// as Error, both with error code -1.
			Log.error(new StringBuilder("WadoMove - ").append(task.uuIds[0]).append(": Request failed.").toString(), e);
			handleFailed(trace, failFolder, file, cont, task, fb, SpoolStatus.Failed, -1, e.toString(), null, status.getDetails(), autoRetries);
		}
		catch (Throwable th)
		{
			Log.error(new StringBuilder("WadoMove - ").append(task.uuIds[0]).append(": Request failed.").toString(), th);
			handleFailed(trace, failFolder, file, cont, task, fb, SpoolStatus.Error, -1, th.toString(), null, status.getDetails(), autoRetries);
		}
		// By now cont also holds status, reason and details added by the success or failure
		// handler.
		return cont;
	}

	/**
	 * The stale "rea" from an earlier failed attempt is removed before writing; details are added
	 * only after the success file is written, so that file lacks them.
	 */
	protected void handleSuccess(WadoMoveTrace trace, File logFolder, File styInfo, JSONObject cont, 
			MoveTask task, MoveFeedback fb, JSONObject procInfo, JSONArray details) throws Exception
	{
		SpoolInfo.setTaskTime(cont);
		cont.put("sta", SpoolStatus.Success);
		cont.put("res", procInfo);
		cont.remove("rea");
		if (logFolder != null)
		{
			File succFile = SpoolFiles.createFileSucc(logFolder, Id, escapeAET(task.moveAET), task.getName());
			SpoolFiles.writeFile(succFile, cont);
		}
		if (styInfo != null)
			styInfo.delete();
		cont.put("det", details);
		MoveFeedbackAnalysis.fillUiFeedback(task.getName(), fb, cont, SpoolStatus.Success);
		traceSuccess(trace, task, cont, procInfo);
       	Log.info("WadoMove - {}: Successfully handled WadoMove to {}.", task.getName(), task.moveAET);
		Msg.addSuccess(cont);
	}

	/**
	 * Auto-retry example: with three retry entries and "ret" 0, the file goes to
	 * autoRetries[0].folder with "ret" 1; at "ret" 3 "ret" is removed, the file goes to logFolder
	 * and the give-up warning is logged. Null autoRetries means no retry handling at all.
	 */
	protected void handleFailed(WadoMoveTrace trace, File logFolder, File styInfo, JSONObject cont, 
			MoveTask task, MoveFeedback fb, SpoolStatus state, int code, String reason, JSONObject extended, JSONArray details, AutoRetry[] autoRetries) throws Exception
	{
		int schedRetry = -1; 
		File destFolder = logFolder;
		if (autoRetries != null)
		{
			int currRetry = cont.optInt("ret");
			if (currRetry < autoRetries.length)
			{
				destFolder = autoRetries[currRetry].folder;
				cont.put("ret", currRetry + 1);
				schedRetry = currRetry + 1;
			}
			else
			{
				cont.remove("ret");
				schedRetry = 0;
			}
		}
		SpoolInfo.setTaskTime(cont);
		cont.put("sta", state);
		cont.put("ecd", code);
		cont.put("rea", reason);
		cont.put("det", details);
		if (extended != null)
			cont.put("ext", extended);
		MoveFeedbackAnalysis.fillUiFeedback(task.getName(), fb, cont, state);
		// The feedback JSON is taken after fillUiFeedback so it includes the UI feedback just
		// filled in.
		cont.put("usr", fb.getJson());
		// A null logFolder suppresses the failure file even when a retry folder was selected.
		if (logFolder != null)
		{
			File failFile = SpoolFiles.createFileFailed(destFolder, Id, escapeAET(task.moveAET), task.getName());
			SpoolFiles.writeFile(failFile, cont);
		}
		// Deleting the spool file after writing the result keeps the request from being picked up
		// again.
		if (styInfo != null)
			styInfo.delete();
		traceError(trace, task, cont, "C-MOVE failed", reason);
		Log.warn("WadoMove - {}: Error in WadoMove to {} - {}.", task.getName(), task.moveAET, reason);
		if (schedRetry == 0)
			Log.warn("{} - {}: Giving up WadoMove retry", Id, task.getName());
		else if (schedRetry > 0)
			Log.info("{} - {}: Schedule WadoMove retry ({}/{})", Id, task.getName(), schedRetry, autoRetries.length );
		Msg.addFailed(cont, reason);
	}

	protected void traceSuccess(WadoMoveTrace trace, MoveTask task, JSONObject cont, JSONObject procInfo)
	{
		trace.setSty(task.getName());
		trace.addTaskFile(cont);
		trace.setInfo(procInfo);
	}

	/**
	 * Called with a null cont when validation fails before any task document exists.
	 */
	protected void traceError(WadoMoveTrace trace, MoveTask task, JSONObject cont, String failure, String reason)
	{
		trace.setSty(task.getName());
		trace.addTaskFile(cont);
		trace.setError(new TraceMessage("APP", failure, reason));
	}
}
