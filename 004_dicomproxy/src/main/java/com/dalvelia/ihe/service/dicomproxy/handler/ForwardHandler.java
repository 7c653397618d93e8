package com.dalvelia.ihe.service.dicomproxy.handler;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.common.DcmStatusMapper;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.AutoRetry;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IForwardInfoSource;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosHandlerTrace;
import com.dalvelia.arc.handler.xdskos.SpoolFilesKos;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.utils.AetMapping;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the instances received per association and study into spool files. On schedule, it asks
 * the source AE to C-MOVE them to each destination AE, then writes success, retry or failure
 * files.
 */
public class ForwardHandler implements IArcHandler {

protected static final Logger Log = LoggerFactory.getLogger(ForwardHandler.class);

public static final String Id = "FORWARD";

protected static final String ProcessedData = "forward.processed";
protected static final String ErrLogSuppress = "forward.errlogsup";


/**
* Processes incoming STORE requests. Collects the received instance UIDs in a JSON object that is written
* to the spool folder when the study changes or the association is closed.
*
* @param asAccepted the association
* @param rule the configurations
* @param dcmObj the received dicom object
* @throws Exception the spool location is not available or the spool info could not be created.
*/
@Override
public void handleCStore(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dcmObj) throws Exception {
// The store is refused before any instance is recorded when the association carries this property.
if (asAccepted.containsProperty("spool.unavailable")) {
throw new DicomServiceException(Status.ProcessingFailure, "Spool location not available.");
}

String patId = dcmObj.getString(Tag.PatientID);
String styUid = dcmObj.getString(Tag.StudyInstanceUID);
String serUid = dcmObj.getString(Tag.SeriesInstanceUID);
String insUid = dcmObj.getString(Tag.SOPInstanceUID);
String clsUid = dcmObj.getString(Tag.SOPClassUID);

JSONObject processedData = (JSONObject)asAccepted.getProperty(ProcessedData);

if (processedData == null && Log.isDebugEnabled()) {
Log.debug("{} - {}: Association started.", rule.getCommonName(), styUid);
}

if (processedData != null) {
JSONObject dat = processedData.getJSONObject("dat");
if (!dat.has(styUid)) {
// A new structure is created whenever the study changes, so "dat" never holds more than one study
// and the first key is always the current one. Its first series names the spool file.
String styUidOld = dat.keys().next();
JSONObject styObjOld = dat.getJSONObject(styUidOld);
String serUidOld = styObjOld.keys().next();

if (Log.isInfoEnabled()) {
Log.info("{} - {}: FORWARD task finished. Different study sent in association (was {}) ", rule.getCommonName(), styUid, styUidOld);
}

// write processed data (status "processing") of the previous study to spool location
writeSpoolFile(asAccepted, rule, processedData, styUidOld, serUidOld);

processedData = null;
}
}
// Also reached after a study change, so the previous study's data is never mixed with the new one.
if (processedData == null) {
//create new JSON structure.
processedData = SpoolInfo.create(new PixPatientId[] { }, patId, null);

// .. dcm infos
createSpoolInfo(aeCache, asAccepted, processedData);
// .. fwd infos
createForwardInfo(rule.getInfoSource(IForwardInfoSource.class), processedData);

asAccepted.setProperty(ProcessedData, processedData);

if (Log.isDebugEnabled()) {
Log.debug("{} - {}: FORWARD task started for PACS Patient Id {}:", rule.getCommonName(), styUid, patId);
}
}

// Every received instance is appended, including the first one after a study change.
SpoolInfo.append(processedData, styUid, serUid, insUid, clsUid);
}

protected void createSpoolInfo(IApplicationEntityCache aeCache, Association asAccepted, JSONObject processedData) throws IncompatibleConnectionException, ConfigurationException {
CompatibleConnection rCon = asAccepted.getApplicationEntity().findCompatibleConnection(aeCache.get(asAccepted.getCalledAET()));
SpoolInfo.setDcm(processedData, asAccepted.getCalledAET(), rCon.getRemoteConnection().getHostname(), rCon.getRemoteConnection().getPort(), asAccepted.getCallingAET());
}

protected void createForwardInfo(IForwardInfoSource info, JSONObject processedData) {
SpoolInfo.setFwd(processedData, info.getDestinationAETitles());
}

/**
* Processes the response or a C-STORE request and logs all errors and failures.
*
* @param rule the configurations
* @param dcmCmd the C-STORE response dataset
* @param insUid the instanceUid
*/
@Override
public void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted, IArcHandlerInfoSource rule, Attributes dcmCmd, String insUid) {
// A response without a status reads as -1 and is treated as a failure.
int status = dcmCmd.getInt(Tag.Status, -1);
if (status == Status.Success) {
return;
}
IKosInfoSource ruleKos  = rule.getInfoSource(IKosInfoSource.class);

String errorComment = dcmCmd.getString(Tag.ErrorComment);

// avoid log flooding
if (errorComment != null && errorComment.equals("org.dcm4che.net.DcmServiceException: Storage would require forbi")) {
String logged = (String)asAccepted.getProperty(ErrLogSuppress);
if (logged == null) {
Log.warn("{}: C-STORE response returned \"{}\" for instance \"{}\" (suppressing these errors in this association).", rule.getCommonName(), errorComment, insUid);
asAccepted.setProperty(ErrLogSuppress, "logged");
}
}
else {
Log.warn("{}: C-STORE response returned \"{}\" for instance \"{}\"", rule.getCommonName(), errorComment, insUid);
}

// With failOnStoreError the whole spool entry is marked as an error. Otherwise the error is only
// added to the trace and the forward still runs.
if (ruleKos.getFailOnStoreError()) {
JSONObject processedData = (JSONObject)asAccepted.getProperty(ProcessedData);

if (processedData == null) {
Log.error("{}: No request associated with error response.", rule.getCommonName());
return;
}

SpoolInfo.setError(processedData, status, errorComment, insUid);
}
else {
JSONObject processedData = (JSONObject)asAccepted.getProperty(ProcessedData);

if (processedData == null) {
Log.error("{}: No request associated with error response.", rule.getCommonName());
return;
}

KosHandlerTrace.addDcmError(processedData, Integer.toHexString(status) + " - " + errorComment);
}
}

/**
* Called after association has been released from rule. Writes the processed data object to file (with status
* processing), if any data has been received.
*
* @param rule the configurations
*/
@Override
public void handleClose(Association asAccepted, IArcHandlerInfoSource rule) {
JSONObject processedData = (JSONObject)asAccepted.getProperty(ProcessedData);

// do not write empty log file.
if (processedData == null) {
return;
}

// The property is set only in handleCStore, which appends an instance right after storing it, so
// "dat" holds one study with at least one series.
JSONObject dat = processedData.getJSONObject("dat");
String styUid = dat.keys().next();
JSONObject sty = dat.getJSONObject(styUid);
String serUid = sty.keys().next();

writeSpoolFile(asAccepted, rule, processedData, styUid, serUid);

if (Log.isDebugEnabled()) {
Log.debug("{} - {}: Association closed.", rule.getCommonName(), styUid);
}
}

/**
* Persists a SPOOL JSON object.
*
* @param rule the configurations
* @param processedData the study instances received
* @param styUid the StudyInstanceUID of the study
* @param serUid the SeriesInstanceUID of the first series within the study
*/
protected void writeSpoolFile(Association asAccepted, IArcHandlerInfoSource rule, JSONObject processedData, String styUid, String serUid) {
try {
KosAEExtension kosAEE = asAccepted.getApplicationEntity().getAEExtension(KosAEExtension.class);
File spoolFile = SpoolFilesKos.createProcessing(Id, kosAEE, rule, styUid, serUid);
if (Log.isInfoEnabled()) {
Log.info("{} - {}: Writing spool file {}", rule.getCommonName(), styUid, spoolFile.getName());
}

// On an IOException nothing is rethrown. The store goes on and only handleFatalError is called.
OutputStream out = new FileOutputStream(spoolFile);
try {
out.write(processedData.toString().getBytes(ChS.UTF8));
}
finally {
out.close();
}
}
catch(IOException io) {
// fatal error, abort.
Log.error("Unable to store to spool folder.");
io.printStackTrace();
this.handleFatalError(asAccepted.getApplicationEntity());
}
}


/**
* Handle a request to schedule spooled entries that are ready to be processed.
*
* @param ae the owning AE that entered the schedule task.
* @param rule a virtual rule to store and forward to.
*/
@Override
public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource rule) {
SpoolDeviceExtension spoolDE = ae.getDevice().getDeviceExtension(SpoolDeviceExtension.class);
SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);

IKosInfoSource ruleKos  = rule.getInfoSource(IKosInfoSource.class);

try {
// Read the FORWARD spool files of this rule. A study is only handled when none of its
// spool files is younger than the schedule grace time.
if (Log.isTraceEnabled()) {
Log.trace("{}: Search in {} for entries to schedule.", rule.getCommonName(), ruleKos.getKOSCreationDirectoryPath(false));
}
File spoolFolder = ruleKos.getKOSCreationDirectoryPath(false);
if (!spoolFolder.exists()) {
return;
}

File[] spoolFiles = spoolFolder.listFiles(SpoolFilesKos.createRuleFilter(Id, rule));
if (spoolFiles.length == 0) {
return;
}

if (Log.isDebugEnabled()) {
Log.debug  ("{}: Found {} entries for scheduling in {}.", rule.getCommonName(), spoolFiles.length, spoolFolder.getAbsoluteFile());
}

File succFolder = spoolAEE.getSpoolSuccessDirectoryPath(true);
File failFolder = spoolAEE.getSpoolFailedDirectoryPath(true);

AutoRetry[] autoRetries = spoolDE.getAutoRetries();

long currTime = System.currentTimeMillis();
// The long literal keeps the product in long arithmetic.
long procTime = currTime - spoolDE.getScheduleGracetimeInSeconds() * 1000l;

// spool files older than the grace time, grouped by study
Map<String, List<File>> before = new HashMap<String, List<File>>();
// studies with spool files still within the grace time
Set<String> after = new HashSet<String>();

for (int i = 0; i < spoolFiles.length; i++) {
File file = spoolFiles[i];

SpoolFiles.Info inf = SpoolFilesKos.parseProcessing(Id, rule, file);
// Files that do not parse as processing files of this rule are skipped.
if (inf == null) {
continue;
}

if (Log.isTraceEnabled()) {
Log.trace("{}: Parsed spool file {} to {}.", rule.getCommonName(), file.getName(), inf);
}

// A study is forwarded only when every one of its spool files is older than the grace time. For
// example, with a grace time of 60 s, a file written 30 s ago puts its study into "after", and all
// of that study's older files wait for a later run.
if (inf.time < procTime) {
// before spool deadline, add to studyFiles
List<File> studyFiles = before.get(inf.styUid);
if (studyFiles == null) {
before.put(inf.styUid, studyFiles = new ArrayList<File>());
}
studyFiles.add(file);
}
else {
// after spool deadline, study will not be processed yet.
after.add(inf.styUid);
}
}

for (Iterator<Entry<String, List<File>>> itr = before.entrySet().iterator(); itr.hasNext();) {
Entry<String, List<File>> e = itr.next();

if (after.contains(e.getKey())) {
if (Log.isDebugEnabled()) {
Log.debug("{} - {}: Do not handle KOS yet.", rule.getCommonName(), e.getKey());
}
continue;
}
if (Log.isDebugEnabled()) {
Log.debug("{} - {}: Handle KOS now.", rule.getCommonName(), e.getKey());
}
handleStoreForward(ae, aeCache, e.getKey(), e.getValue(), succFolder, failFolder, autoRetries, rule, ruleKos);
}
}
catch(IOException io) {
Log.error("Unable to read from spool folder: " + io.toString());
io.printStackTrace();

this.handleFatalError(ae);
}
catch(Exception e) {
Log.error("Unhandled exception in NOEBIS handler: " + e.toString(), e);
e.printStackTrace();
}
}


/**
* Sends C-MOVE requests for a JSON spool object to the source AE, one per destination. Creates a JSON result
* object with the status information and persists the result to the spool folder. Deletes the source spool files.
*
* @param ae the owning AE that entered the schedule task.
* @param styUid the StudyInsUid of the study to be forwarded.
* @param styInfos the raw spool files.
* @param succFolder folder to write successful handling request log data to.
* @param failFolder folder to write failed handling request log data to.
* @param autoRetries info on auto retries
* @param rule a virtual rule to store and forward to.
* @throws Exception the result could not be written.
*/
protected void handleStoreForward(ApplicationEntity ae, IApplicationEntityCache aeCache, String styUid, List<File> styInfos, File succFolder, File failFolder, AutoRetry[] autoRetries, IArcHandlerInfoSource rule, IKosInfoSource ruleKos) throws Exception {
JSONObject cont = SpoolFiles.mergeInfos(styInfos);

// A study that already carries an error from its store responses is not moved. It goes straight to
// the failed folder, with no auto retry.
if (SpoolStatus.Error == SpoolStatus.fromString(cont.getString("sta"))) {
handleFailed(failFolder, rule, styUid, styInfos, cont, SpoolStatus.Error, cont.getString("rea"), null);
return;
}

JSONObject dat = cont.getJSONObject("dat");
JSONObject fwd = cont.getJSONObject("fwd");

String srcAET = fwd.getString("srcAET");
JSONArray dstAETs = fwd.getJSONArray("dstAETs");

if (Log.isInfoEnabled()) {
Log.info("{} - {}: FORWARD Handler forwarding to {}", rule.getCommonName(), styUid, dstAETs.toString());
}
if (Log.isDebugEnabled()) {
Log.debug("{} - {}: FORWARD Handler task info:\ndat:\n{}\nfwd:\n{}", rule.getCommonName(), styUid, dat.toString(2), fwd.toString(2));
}
ApplicationEntity locAE = ae;
ApplicationEntity remAE = aeCache.get(srcAET);

// C-MOVE association to the source AE.
AAssociateRQ rq = new AAssociateRQ();
// This is the Study Root Query/Retrieve MOVE SOP class, the same one used in the C-MOVE below.
rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelMOVE, UID.ImplicitVRLittleEndian));
rq.setCalledAET(srcAET);
rq.setCallingAET(ae.getAETitle());

List<Attributes> datas = createMoveRequest(dat);
JSONObject procInfo = new JSONObject();
String failedReason = null;
Set<String> failedDsts = null;

//TODO optimize multiple destinations
for (int i = 0; i < dstAETs.length(); i++) {
String dstAET = dstAETs.getString(i);

if (Log.isDebugEnabled()) {
Log.debug("{} - {}: FORWARD Handler forwarding to destination {}", rule.getCommonName(), styUid, dstAET);
}

Association as = null;

try {
as = locAE.connect(remAE, rq);

for (int d = 0; d < datas.size(); d++) {

DimseRSP rsp = as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, 0, datas.get(d), null, AetMapping.mapMoveAET((ForwardRule) rule, dstAET));

while (rsp.next()) {
Attributes cmd = rsp.getCommand();
Attributes inf = rsp.getDataset();
int status = cmd.getInt(Tag.Status, -1);

if (Log.isDebugEnabled()) {
Log.debug("{} - {}: Move response:\ndat:\n{}\nrsp:\n{}", rule.getCommonName(), styUid, cmd, inf);
}
// Only the final, non-pending response decides whether a request succeeded.
if (!Status.isPending(status)) {
if (!handleMoveResponse(cont, cmd, inf, status, styUid)) {
//failed
if (failedDsts == null) {
failedDsts = new HashSet<String>();
}
failedDsts.add(dstAET);
failedReason = Integer.toHexString(status);
}
}
}
}
}
catch(Throwable th) {
Log.error(rule.getCommonName() + " - " + styUid + ": Handle FORWARD task: Exception in C-MOVE operation.", th);

if (failedDsts == null) {
failedDsts = new HashSet<String>();
}
failedDsts.add(dstAET);
failedReason = th.toString();
}
finally {
try {
if (as != null) {
as.release();
}
}
catch(IOException io) {
Log.info(rule.getCommonName() + " - " + styUid + ": Handle FORWARD task: Exception releasing C-MOVE association.");
}
}
}

if (failedDsts != null) {
JSONArray arr = new JSONArray();
for (Iterator<String> itr = failedDsts.iterator(); itr.hasNext();) {
arr.put(itr.next());
}
// Only the destinations that failed stay in the result, so a retry of this file moves to just
// those AEs and not to those that already succeeded.
fwd.put("dstAETs", arr);
}

if (failedDsts != null) {
handleFailed(failFolder, rule, styUid, styInfos, cont, SpoolStatus.Failed, failedReason, autoRetries);
}
else {
handleSuccess(succFolder, rule, styUid, styInfos, cont, procInfo);
}
}

/**
 * Builds one IMAGE-level request per series, with all of that series' instance UIDs as a
 * multi-valued SOPInstanceUID. For example, a study with two series of 3 and 5 instances gives two
 * requests.
 */
protected static List<Attributes> createMoveRequest(JSONObject jsn) {
List<Attributes> dcms = new ArrayList<Attributes>();

for (Iterator<String> styItr = jsn.keys(); styItr.hasNext();) {
String styUid = styItr.next();
JSONObject styObj = jsn.getJSONObject(styUid);
for (Iterator<String> serItr = styObj.keys(); serItr.hasNext();) {
String serUid = serItr.next();
JSONObject serObj = styObj.getJSONObject(serUid);

Attributes dcm = new Attributes();
dcm.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
dcm.setString(Tag.StudyInstanceUID, VR.UI, styUid);
dcm.setString(Tag.SeriesInstanceUID, VR.UI, serUid);

List<String> insUids = new ArrayList<String>(serObj.length());
for (Iterator<String> insItr = serObj.keys(); insItr.hasNext();) {
String insUid = insItr.next();
insUids.add(insUid);
}
dcm.setString(Tag.SOPInstanceUID, VR.UI, insUids.toArray(new String[insUids.size()]));
dcms.add(dcm);
}
}

return dcms;
}

protected boolean handleMoveResponse(JSONObject result, Attributes cmd, Attributes rspData, int status, String styUid) {
String errorComment = null;

if (status != Status.Success) {
errorComment = Integer.toHexString(status);
String[] failedInstances = null;
if (rspData != null) {
failedInstances = rspData.getStrings(Tag.FailedSOPInstanceUIDList);
}
else {
// Without a response dataset, the study UID is recorded as the failed entry.
failedInstances = new String[] { styUid };
}
SpoolInfo.setStatus(result, DcmStatusMapper.toSpoolStatus(status), status, errorComment, failedInstances);
return false;
}

// A response with no completed count is taken as one completed operation and counts as success. An
// explicit 0 is recorded as failure 0xC200.
int compl = cmd.getInt(Tag.NumberOfCompletedSuboperations, 1);
if (compl <= 0) {
errorComment = "0xC200 - No instances transferred.";
SpoolInfo.setFailed(result, 0xC200, errorComment, new String[] { });
return false;
}

SpoolInfo.success(result);
return true;
}

/**
* Writes a success processing result file and deletes the processing files.
*
* @param succFolder folder to write successful handling request log data to.
* @param rule the rule to report result to.
* @param styUid the StudyInsUid of the study that was forwarded.
* @param styInfos the info objects to update and merge
* @param cont the JSON status file to be written.
* @param procInfo the processing info per Dcm service.
* @throws Exception couldn't write file.
*/
protected void handleSuccess(File succFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, JSONObject procInfo) throws Exception {
SpoolInfo.setTaskTime(cont);

cont.put("sta", SpoolStatus.Success);
cont.put("res", procInfo);
cont.remove("rea");

File succFile = SpoolFilesKos.createFileSucc(succFolder, Id, rule, styUid);
SpoolFiles.writeFile(succFile, cont);

// Success. Delete the source files.
handleCleanup(styInfos);

// report success to logger
KosHandlerTrace trace = (KosHandlerTrace)Monitor.getInstance().register(new KosHandlerTrace("FWD"));
trace.setRule(rule.getCommonName());
trace.setSty(styUid);
trace.setInfo(procInfo);
trace.setClosed();

if (Log.isInfoEnabled()) {
Log.info("{} - {}: Successfully handled FORWARD task.", rule.getCommonName(), styUid);
}
}

/**
* Writes a failure processing result file and deletes the processing files.
*
* @param failFolder folder to write failed handling request log data to.
* @param rule the rule to report result to.
* @param styUid the StudyInsUid of the study to be forwarded.
* @param styInfos the info objects to update and merge
* @param cont the JSON status file to be written.
* @param state the status to report
* @param reason the failure reason
* @param autoRetries info on auto retries
* @throws Exception couldn't write log file.
*/
protected void handleFailed(File failFolder, IArcHandlerInfoSource rule, String styUid, List<File> styInfos, JSONObject cont, SpoolStatus state, String reason, AutoRetry[] autoRetries) throws Exception {
if (Log.isTraceEnabled()) {
Log.trace("handleFailed {} - {}: {}-{} to ", rule.getCommonName(), styUid, state, reason, Arrays.toString(autoRetries));
}

int schedRetry = -1;
File destFolder = failFolder;

// Without auto retries, schedRetry stays -1 and the file goes straight to the failed folder with
// no retry log.
if (autoRetries != null) {
int currRetry = cont.optInt("ret");
// With three auto retries, "ret" runs 0, 1, 2 and the file goes to the folders of retries 0, 1 and
// 2. At "ret" 3 the counter is removed, the file goes to the failed folder and schedRetry 0 logs
// that retries are given up.
if (currRetry < autoRetries.length) {
destFolder = autoRetries[currRetry].folder;
cont.put("ret", currRetry + 1);
schedRetry = currRetry + 1;
}
else {
cont.remove("ret");
schedRetry = 0;
}
}

if (Log.isTraceEnabled()) {
Log.trace("retry counter: " +schedRetry);
}

SpoolInfo.setTaskTime(cont);

cont.put("sta", state);
cont.put("rea", reason);

File failFile = SpoolFilesKos.createFileFailed(destFolder, Id, rule, styUid);
SpoolFiles.writeFile(failFile, cont);

// Delete also failed source files. A maximum information has been written to the error file.
handleCleanup(styInfos);

KosHandlerTrace trace = (KosHandlerTrace)Monitor.getInstance().register(new KosHandlerTrace("FWD"));
trace.setRule(rule.getCommonName());
trace.setSty(styUid);
trace.setError(new TraceMessage("APP", "FORWARD task failed", reason));
trace.setClosed();

Log.warn("{} - {}: Error handling FORWARD task: {}", rule.getCommonName(), styUid, reason);

if (schedRetry == 0) {
Log.warn("{} - {}: Giving up FORWARD task retry", rule.getCommonName(), styUid);
}
else if (schedRetry > 0) {
Log.info("{} - {}: Schedule FORWARD task retry ({}/{})", rule.getCommonName(), styUid, schedRetry, autoRetries.length);
}
}

/**
 * Hook for subclasses. Here a fatal spool error only ends up logged.
 */
protected void handleFatalError(ApplicationEntity ae) {
//nop
}

protected static void handleCleanup(List<File> styInfos) {
for (int i = 0; i < styInfos.size(); i++) {
styInfos.get(i).delete();
}
}

protected Map<String, IKosInfoSource> getSpoolTargets(ApplicationEntity aeDev) {
Device device = aeDev.getDevice();

Map<String, IKosInfoSource> targets = new HashMap<String, IKosInfoSource>();

for (ApplicationEntity ae : device.getApplicationEntities()) {
ProxyAEExtension proxyAE = ae.getAEExtension(ProxyAEExtension.class);
if (proxyAE == null) continue;
KosAEExtension kosAE = ae.getAEExtension(KosAEExtension.class);

List<ForwardRule> rules = proxyAE.getForwardRules();
for (int i = 0; i < rules.size(); i++) {
targets.put(rules.get(i).getCommonName(), kosAE);
}
}

return targets;
}

/* (non-Javadoc)
* @see com.dalvelia.arc.handler.IArcHandler#handleRetry(com.dalvelia.arc.handler.config.spool.SpoolAEExtension)
*/
@Override
public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles) {
try {
// map forward rule names to their spool targets
Map<String, IKosInfoSource> targets = getSpoolTargets(spoolAEE.getApplicationEntity());

// move FORWARD spool files to appropriate locations. move to failed folder as last resort.
for (int i = 0; i < retryFiles.length; i++) {
File retryFile = retryFiles[i];

String ruleName = SpoolFiles.parseRuleName(Id, retryFile);
// Files whose rule name cannot be parsed are left where they are.
if (ruleName != null) {
// try to get the rule, otherwise use failed folder
IKosInfoSource destAE = targets.get(ruleName);
// Files of rules that no longer exist go to the failed folder.
File destFile = (destAE != null) ?
new File(destAE.getKOSCreationDirectoryPath(true), retryFile.getName()) :
new File(spoolAEE.getSpoolFailedDirectoryPath(true), retryFile.getName());

// File.renameTo can fail, for example across file systems, so the file is copied and the source
// deleted instead.
if (!retryFile.renameTo(destFile)) {
FileUtils.copy(retryFile, destFile);
retryFile.delete();
}
}
}
}
catch(Throwable th) {
th.printStackTrace();
}
}
}
