/*
 * Builds and runs one KOS task per study in three stages. First, the C-STORE callbacks
 * (handleCStore, handleCStoreResp, handleClose) collect a JSON task in the association property
 * "kos.processed" and write it as a spool file whenever the study changes or the association
 * closes. Second, handleSchedule groups the spool files by study and hands each settled study to
 * handleKos, which merges the files, calls registerKos, and then ends in handleSuccess or
 * handleFailed. Third, handleRetry moves retry files back for a later schedule run. Subclasses
 * supply the query associations and the rule targets, and may override the empty handleFatalError
 * hook.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.pixpdq.PixPdqQueryCreator;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSDocumentComposer;
import com.dalvelia.arc.handler.xdskos.xds.XdsClient;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.KosTool;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.DumpTarget;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.MultiplicityHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.MultiplicityHandler.XdsOp;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.delete.XdsDelete;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapReq;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdate;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the studies received through a rule as KOS documents in XDS. The instances of each
 * association and study are spooled into the rule's KOS creation folder. Once no spool file of a
 * study is younger than the schedule grace time, the study's KOS is built by C-FIND, the patient's
 * XDS id is found through PIX or PDQ, and the study's KOS entries in the registry decide whether
 * the KOS is registered, replaced by the merged KOS, updated, or surplus entries deleted. The
 * outcome goes to the success, retry or failed folders and to a KosHandlerTrace.
 */
public abstract class KosRegistrationHandler implements IArcHandler {

	protected static final Logger Log = LoggerFactory.getLogger(KosRegistrationHandler.class);

	/**
	 * Passed to every SpoolFiles and SpoolFilesKos naming call, so the files this handler writes,
	 * filters, parses and retries all share one name key.
	 */
	public static final String Id = "NOEBIS";

	/**
	 * Association property holding the task of the study currently being received; there is at
	 * most one task per association at a time.
	 */
	protected static final String ProcessedData = "kos.processed";

	/**
	 * Collects the received instance UIDs per association and study; a new study writes the spool
	 * file of the previous one.
	 */
	@Override
	public void handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dcmObj) throws Exception {
		// Rejects the instance with ProcessingFailure before anything is recorded for it.
		if (asAccepted.containsProperty("spool.unavailable"))
			throw new DicomServiceException(Status.ProcessingFailure, "Spool location not available.");

		String styUid = dcmObj.getString(Tag.StudyInstanceUID);
		JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
		// A different study on the same association flushes the previous task first, so each spool
		// file holds one study. With instances arriving as A, B, A, three files are written, and
		// handleSchedule later merges the two files of A.
		if (processedData != null && !processedData.getJSONObject("dat").has(styUid)) {
			writeSpoolFile(asAccepted, rule, processedData);
			processedData = null;
		}
		if (processedData == null) {
			// The new task starts with no PIX ids and takes the PatientID of the study's first
			// received instance as the PACS patient id.
			processedData = SpoolInfo.create(new PixPatientId[] { }, dcmObj.getString(Tag.PatientID), null);
			// The destination is filled in before the task is stored on the association. If the
			// lookup throws, no task is stored and the exception leaves handleCStore.
			createSpoolInfo(aeCache, asAccepted, processedData);
			asAccepted.setProperty(ProcessedData, processedData);
			Log.debug("{} - {}: KOS task started.", rule.getCommonName(), styUid);
		}
		// Records the instance under its study and series together with its SOP class.
		SpoolInfo.append(processedData, styUid, dcmObj.getString(Tag.SeriesInstanceUID), dcmObj.getString(Tag.SOPInstanceUID), dcmObj.getString(Tag.SOPClassUID));
	}

	protected void createSpoolInfo(IApplicationEntityCache aeCache, Association asAccepted, JSONObject processedData) throws IncompatibleConnectionException, ConfigurationException {
		// Resolves the called AET through the AE cache to a reachable host and port. They are
		// saved in the task's "dcm" part, which createAssociationSource later uses to query the
		// study.
		CompatibleConnection rCon = asAccepted.getApplicationEntity().findCompatibleConnection(aeCache.get(asAccepted.getCalledAET()));
		SpoolInfo.setDcm(processedData, asAccepted.getCalledAET(), rCon.getRemoteConnection().getHostname(), rCon.getRemoteConnection().getPort(), asAccepted.getCallingAET());
	}

	/**
	 * A failed store at the destination fails the task with failOnStoreError; otherwise it is only
	 * recorded.
	 */
	@Override
	public void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dcmCmd, String insUid) {
		int status = dcmCmd.getInt(Tag.Status, -1);
		JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
		// A missing Status reads as -1 and so counts as a failure. Responses on an association
		// with no task are ignored.
		if (status == Status.Success || processedData == null)
			return;
		String errorComment = dcmCmd.getString(Tag.ErrorComment);
		Log.warn("{}: C-STORE response returned \"{}\" for instance \"{}\"", rule.getCommonName(), errorComment, insUid);
		// With failOnStoreError, the error marks the whole task. handleKos then sends it straight
		// to the failed folder, without retries. Otherwise the error is only appended under "dce".
		if (rule.getInfoSource(IKosInfoSource.class).getFailOnStoreError())
			SpoolInfo.setError(processedData, status, errorComment, insUid);
		else
			KosHandlerTrace.addDcmError(processedData, Integer.toHexString(status) + " - " + errorComment);
	}

	@Override
	public void handleClose(Association asAccepted, IArcHandlerInfoSource rule) {
		// Flushes the last study of the association.
		JSONObject processedData = (JSONObject) asAccepted.getProperty(ProcessedData);
		if (processedData != null)
			writeSpoolFile(asAccepted, rule, processedData);
	}

	protected void writeSpoolFile(Association asAccepted, IArcHandlerInfoSource rule, JSONObject processedData) {
		JSONObject dat = processedData.getJSONObject("dat");
		// Only one study is in a task, so the first key is that study. Its first series UID goes
		// into the spool file name.
		String styUid = dat.keys().next();
		String serUid = dat.getJSONObject(styUid).keys().next();
		try {
			KosAEExtension kosAEE = asAccepted.getApplicationEntity().getAEExtension(KosAEExtension.class);
			// The file is placed in the rule's KOS creation folder, where handleSchedule lists it.
			File spoolFile = SpoolFilesKos.createProcessing(Id, kosAEE, rule, styUid, serUid);
			Log.info("{} - {}: Writing spool file {}", rule.getCommonName(), styUid, spoolFile.getName());
			SpoolFiles.writeFile(spoolFile, processedData);
		}
		catch (IOException io) {
			// No exception reaches the caller; the handleFatalError hook is called instead.
			Log.error("Unable to store to spool folder.", io);
			handleFatalError(asAccepted.getApplicationEntity());
		}
	}

	/**
	 * Handles each study of the rule whose spool files are all older than the schedule grace time.
	 */
	@Override
	public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource rule) {
		SpoolDeviceExtension spoolDE = ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class);
		SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
		try {
			File spoolFolder = rule.getInfoSource(IKosInfoSource.class).getKOSCreationDirectoryPath(false);
			File[] spoolFiles = (spoolFolder != null) ? spoolFolder.listFiles(SpoolFilesKos.createRuleFilter(Id, rule)) : null;
			if (spoolFiles == null || spoolFiles.length == 0)
				return;

			// Files stamped before this moment are settled. For example, with a 60 s grace time
			// and the clock at T, only files older than T - 60000 ms qualify. The long literal
			// makes the product long.
			long procTime = System.currentTimeMillis() - spoolDE.getScheduleGracetimeInSeconds() * 1000l;
			Map<String, List<File>> before = new HashMap<String, List<File>>();
			Set<String> after = new HashSet<String>();
			for (int i = 0; i < spoolFiles.length; i++) {
				SpoolFiles.Info inf = SpoolFilesKos.parseProcessing(Id, rule, spoolFiles[i]);
				// Files whose name this handler cannot parse are left in place.
				if (inf == null)
					continue;
				// Splits the files by study into settled files and studies that still have a young
				// file.
				if (inf.time < procTime)
					before.computeIfAbsent(inf.styUid, k -> new ArrayList<File>()).add(spoolFiles[i]);
				else
					after.add(inf.styUid);
			}
			for (Map.Entry<String, List<File>> e : before.entrySet()) {
				// A study with any young file waits as a whole, so it is never registered in part.
				// For example, with files at T-120 s and T-10 s and a 60 s grace time, the study
				// is skipped until the second file settles.
				if (after.contains(e.getKey()))
					continue;
				// Most failures are handled inside handleKos. An exception escaping it ends the
				// loop, so the remaining studies wait for the next run.
				handleKos(ae, aeCache, e.getKey(), e.getValue(), spoolAEE.getSpoolSuccessDirectoryPath(true),
						spoolAEE.getSpoolFailedDirectoryPath(true), spoolDE.getAutoRetries(), (ForwardRule) rule);
			}
		}
		catch (IOException io) {
			// Listing or reading problems call the fatal hook; any other exception is only logged.
			Log.error("Unable to read from spool folder: " + io.toString(), io);
			handleFatalError(ae);
		}
		catch (Exception e) {
			Log.error("Unhandled exception in NOEBIS handler: " + e.toString(), e);
		}
	}

	/**
	 * One study's task; a PIX failure is handled as the rule's PixFailureBehaviour says (Retry when
	 * unset), every other failure goes to the retry folders.
	 */
	protected void handleKos(ApplicationEntity ae, IApplicationEntityCache aeCache, String styUid, List<File> styInfos, File succFolder, File failFolder,
			AutoRetry[] autoRetries, ForwardRule rule) throws Exception {
		// All spool files of the study become one task. The files themselves are deleted only once
		// a success, retry or failed file has been written.
		JSONObject cont = SpoolFiles.mergeInfos(styInfos);
		if (SpoolStatus.Error == SpoolStatus.fromString(cont.getString("sta"))) {
			// A passing null for the retries sends the task directly to the failed folder.
			handleFailed(failFolder, rule, styUid, styInfos, cont, SpoolStatus.Error, cont.optString("rea"), null);
			return;
		}
		JSONObject procInfo = new JSONObject();
		try {
			if (registerKos(ae, aeCache, styUid, cont, rule, procInfo)) {
				handleSuccess(succFolder, rule, styUid, styInfos, cont, procInfo);
				return;
			}
			// Reached only when registerKos returned false, meaning PIX/PDQ gave no XDS patient
			// id.
			String reason = "PIX ID not found: id=" + SpoolInfo.getOptPacsPatId(cont.getJSONObject("pat")) + " dm=" + rule.getPatientIdDomain();
			if (rule.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Ignore) {
				// With Ignore, the task counts as a success and the reason is kept under "pix" in
				// the result.
				procInfo.put("pix", reason);
				handleSuccess(succFolder, rule, styUid, styInfos, cont, procInfo);
			}
			else
				handleFailed(failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, reason,
						rule.getPixFailureBehaviour() == KosAEExtension.PixFailureBehaviour.Fail ? null : autoRetries);
		}
		catch (Exception e) {
			Log.error(rule.getCommonName() + " - " + styUid + ": KOS registration failed.", e);
			// This includes exceptions from handleSuccess, so a task whose success file could not
			// be written goes to the retries instead.
			handleFailed(failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, e.toString(), autoRetries);
		}
	}

	/**
	 * Builds the study's KOS, finds the patient's XDS id and brings the registry's KOS entries of the
	 * study up to date (the operations are decided as the KOS correction tool does).
	 *
	 * @return false when PIX/PDQ gives no XDS id for the patient.
	 */
	protected boolean registerKos(ApplicationEntity ae, IApplicationEntityCache aeCache, String styUid, JSONObject cont, ForwardRule rule, JSONObject procInfo) throws Exception {
		String patId = SpoolInfo.getOptPacsPatId(cont.getJSONObject("pat"));
		// Without a PACS patient id neither PIX/PDQ nor the XDS query can run, so the task fails
		// and is retried.
		if (patId == null)
			throw new Exception("No PACS patient id in the task.");

		// KOS by C-FIND
		IAssociationSource assSrc = createAssociationSource(ae, aeCache, cont.getJSONObject("dcm"), rule);
		Attributes sty = new Attributes();
		List<Attributes> sers = new ArrayList<Attributes>();
		Attributes kos;
		// The association is released in the finally block even when building the KOS throws.
		Association as = assSrc.openFindAssociation();
		try {
			kos = KosCreator.createKosObj(as, styUid, rule.getUseKosRetrieveAET(), rule.getUseKosRetrieveLocUid(), sty, sers,
					rule.getKosAdditionalQueryTags(), rule.getKosObserverName(), null, rule.getKosAdditionalKosTags());
		}
		finally {
			as.release();
		}

		// XDS patient id by PIX/PDQ, in the XDS domain and the rule's namespace
		XDSDeviceExtension xdsDE = ae.getDevice().getDeviceExtension(XDSDeviceExtension.class);
		// Built for each task from the device's current XDS settings, so configuration changes
		// apply to the next task.
		IheEnvironment iheEnv = new IheEnvironment(xdsDE);
		PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> query = PixPdqQueryCreator.create(iheEnv);
		PixPdqQuerySoapReq req = query.createSoap(patId, rule.getPatientIdDomain());
		// The request asks only for ids in the XDS domain. The ids of the first patient returned
		// are then filtered again by that domain and by the rule's namespace.
		req.filterByDomainId(iheEnv.xdsPatientIdDomain);
		PixPdqPatient[] patients = query.querySave(req);
		PixPdqPatient patient = (patients != null && patients.length > 0) ? patients[0] : null;
		PixPatientId[] pixIds = PixPatientId.filterByDomainIds(patient != null ? patient.getPatientIds() : null, iheEnv.xdsPatientIdDomain);
		pixIds = PixPatientId.filterByAssigningAuthorityNames(pixIds, rule.getPatientIdNamespace());
		// An empty list makes handleKos apply the PixFailureBehaviour.
		if (pixIds.length == 0)
			return false;

		// the study's KOS entries decide the operations
		XdsClient.QueryHit hit = XdsClient.queryAll(iheEnv, null, pixIds, styUid, rule.isKosLegacyQuery());
		PixPatientId oriPid = new PixPatientId(patId, PixDomain.get(rule.getPatientIdDomain()));
		List<XdsOp> ops = new ArrayList<XdsOp>();
		// Fills ops, in the order they must run, with the operations decided from the registry's
		// KOS entries. It returns the document those operations concern.
		XdsDocument doc = new MultiplicityHandler().handleMultiplicity(hit.qryRes, ops, KosTool.Op.Auto, hit.xdsPid, patient.getDemographics(), xdsDE, iheEnv,
				rule, oriPid, sty, kos, sers, null, new Statistics.SiteStatistics(rule.getCommonName()), new StringBuilder(), new DumpTarget(null).createTarget(styUid), null);
		procInfo.put("xdsPid", hit.xdsPid.getId());
		for (int i = 0; i < ops.size(); i++) {
			XdsOp op = ops.get(i);
			// The operations run one by one. A failure stops the rest and ends in handleKos's
			// catch.
			switch (op.type) {
			case Create:
				new XdsStore(iheEnv.srvXdsRepSto).store((XdsStoreSoapReq) op.soap);
				break;
			case Delete:
				new XdsDelete(iheEnv.srvXdsRegDel).delete((XdsDeleteSoapReq) op.soap);
				break;
			case Update:
				// a changed KOS replaces the entry, an unchanged one gets its metadata updated
				if (doc instanceof XdsStoreSoapReq.XdsStoreDocument)
					new XdsStore(iheEnv.srvXdsRepSto).store((XdsStoreSoapReq) op.soap);
				else {
					// Otherwise the existing entry's metadata is recomposed from the rule, patient
					// and study before the update is sent to the registry.
					XDSDocumentComposer.updateExistingKos((XdsUpdateSoapReq.XdsUpdateDocument) doc, xdsDE, rule, oriPid, patient.getDemographics(), sty, kos, sers);
					new XdsUpdate(iheEnv.srvXdsRegUpd).update((XdsUpdateSoapReq) op.soap);
				}
				break;
			default:
				// Any other operation type means the query archive gave no study. The exception
				// ends in the retries.
				throw new Exception("Study not found at " + assSrc.getCalledAET() + ", nothing to register.");
			}
			// An operation's name is added only after that operation succeeded.
			procInfo.append("ops", op.type.name());
		}
		Log.info("{} - {}: KOS registered for XDS patient {}: {}", rule.getCommonName(), styUid, hit.xdsPid.getId(), procInfo.opt("ops"));
		return true;
	}

	protected void handleSuccess(File succFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, JSONObject procInfo) throws Exception {
		SpoolInfo.setTaskTime(cont);
		cont.put("sta", SpoolStatus.Success);
		cont.put("res", procInfo);
		// Clears the reason of an earlier failed attempt of the same task.
		cont.remove("rea");
		// The success file is written before the spool files are deleted. If writing fails, the
		// spool files remain and handleKos's catch handles the task.
		SpoolFiles.writeFile(SpoolFilesKos.createFileSucc(succFolder, Id, rule, styUid), cont);
		handleCleanup(styInfos);

		// Each finished task gets its own closed trace, with the result as info.
		KosHandlerTrace trace = (KosHandlerTrace) Monitor.getInstance().register(new KosHandlerTrace("KOS"));
		trace.setRule(rule.getCommonName());
		trace.setSty(styUid);
		trace.setInfo(procInfo);
		trace.setClosed();
		Log.info("{} - {}: Successfully handled KOS task.", rule.getCommonName(), styUid);
	}

	/**
	 * Writes the task to the next auto retry folder, or to the failed folder when there are no (more)
	 * retries.
	 */
	protected void handleFailed(File failFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, SpoolStatus state, String reason,
			AutoRetry[] autoRetries) throws Exception {
		File destFolder = failFolder;
		// "ret" counts the retries already taken. With two auto retries: the first failure goes to
		// folder 0 with ret 1, the second to folder 1 with ret 2, and the third to the failed
		// folder with ret removed.
		int currRetry = cont.optInt("ret");
		if (autoRetries != null && currRetry < autoRetries.length) {
			destFolder = autoRetries[currRetry].folder;
			cont.put("ret", currRetry + 1);
		}
		else
			cont.remove("ret");
		SpoolInfo.setTaskTime(cont);
		cont.put("sta", state);
		cont.put("rea", reason);
		// The retry or failed file is written before the spool files are deleted.
		SpoolFiles.writeFile(SpoolFilesKos.createFileFailed(destFolder, Id, rule, styUid), cont);
		handleCleanup(styInfos);

		KosHandlerTrace trace = (KosHandlerTrace) Monitor.getInstance().register(new KosHandlerTrace("KOS"));
		trace.setRule(rule.getCommonName());
		trace.setSty(styUid);
		trace.setError(new TraceMessage("APP", "KOS task failed", reason));
		trace.setClosed();
		Log.warn("{} - {}: Error handling KOS task: {} (to {})", rule.getCommonName(), styUid, reason, destFolder);
	}

	/**
	 * Empty by default; called when the spool folder cannot be written or read.
	 */
	protected void handleFatalError(ApplicationEntity ae) {
	}

	protected static void handleCleanup(List<File> styInfos) {
		for (int i = 0; i < styInfos.size(); i++) {
			// The result of delete is not checked.
			styInfos.get(i).delete();
		}
	}

	/**
	 * The source of the associations the study's KOS is queried on.
	 */
	protected abstract IAssociationSource createAssociationSource(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, IKosInfoSource rule);

	/**
	 * The spool target of each rule by its name.
	 */
	protected abstract Map<String, IKosInfoSource> getSpoolTargets(ApplicationEntity aeDev);

	/**
	 * Moves the retry files of the rules back into their KOS creation folder, those of rules that
	 * no longer exist into the failed folder.
	 */
	@Override
	public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles) {
		try {
			Map<String, IKosInfoSource> targets = getSpoolTargets(spoolAEE.getApplicationEntity());
			for (int i = 0; i < retryFiles.length; i++) {
				String ruleName = SpoolFiles.parseRuleName(Id, retryFiles[i]);
				// Files without a parsable rule name stay in the retry folder.
				if (ruleName == null)
					continue;
				IKosInfoSource target = targets.get(ruleName);
				// The file name is kept. A rule that no longer has a target sends its file to the
				// failed folder.
				File destFile = new File(target != null ? target.getKOSCreationDirectoryPath(true) : spoolAEE.getSpoolFailedDirectoryPath(true), retryFiles[i].getName());
				// Renaming can fail, for example across file systems, so the file is copied and
				// the original deleted instead.
				if (!retryFiles[i].renameTo(destFile)) {
					FileUtils.copy(retryFiles[i], destFile);
					retryFiles[i].delete();
				}
			}
		}
		catch (Throwable th) {
			// Any error stops the loop; the files not yet moved remain for a later call.
			Log.error("Unable to move retry files.", th);
		}
	}
}
