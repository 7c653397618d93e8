package com.dalvelia.ihe.service.dicomproxy.config;

import com.dalvelia.arc.handler.config.JBossFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che3.net.DeviceExtension;
import org.dcm4che3.util.StringUtils;
import org.dcm4chee.arc.conf.Duration;

/**
 * A bunch of parameters for WADO to DICOM move conversion.
 *
 */
public class WadoMoveExtension extends DeviceExtension {
    /**
     * Unset means getScheduleGracetimeInSeconds reports -1 rather than failing.
     */
    private Duration graceTime;

    /**
     * Holds the configured path with the WADOMOVE subdirectory already appended by
     * setSpoolDirectory, so the task directory resolves below it.
     */
    private String spoolDirectory;

    private String spoolSuccessDirectory;

    private String spoolFailedDirectory;

    private String spoolCriticalDirectory;

    private String spoolRetryDirectory;

    /**
     * Do we want the move to be synchronous or not?
     */
    private boolean syncMode;

    /**
     * How much information do we want to be logged if we are in synchronous move mode?
     */
    private SyncErrorLogging syncModeErrorLogging;

    /**
     * Enables the Tiani specific message handling.
     */
    private boolean tianiMsg;

    
    /**
     * Store verification mode.
     */
    public enum VerifyMode {
        /**
         * Only None is inactive. Verify and Correction both report isActive as true, so a caller
         * that checks only isActive treats them alike.
         */
        None(false),
        Verify(true),
        Correction(true);

        protected boolean active;

        VerifyMode(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }

    
    /**
     * Logging verbosity using synchronous move mode.
     */
    public enum SyncErrorLogging {
        /**
         * setSyncModeErrorLogging parses these names with valueOf, so configured values must match
         * them exactly, including case.
         */
        None,
        Failed,
        Critical;
    }

    /**
     * Should this destination verify the store response?
     */
    private VerifyMode verifyMode;

    /**
     * Delay before checking the response.
     */
    private Duration verifyGracetime;

    /**
     * Should we check validity of the patient ID against the internal database?
     */
    private boolean chkValidPatID;

    /**
     * Optional simple way of disabling the validation for some patient IDs.
     */
    protected String[] chkValidPatIDIgnorePrefixes = StringUtils.EMPTY_STRING;
    
    /**
     * How many times should an operation be retried in case of communication errors.
     */
    private int opRetryCount;
    
    /**
     * How long should we wait for the next attempt after a send failure?
     */
    private Duration retryGraceTime;

    /**
     * Retry query (move verification) if the first attempt fails to find the matching series?
     */
    private boolean retryOnEmptyFind;

    /**
     * Retry query (move verification) if the first attempt shows that all the required series haven't been migrated yet?
     */
    private boolean retryOnMissingSeries;

    /**
     * A default destination AET for intermediate association.
     */
    private String intermediateInDestAET;

    /**
     * A default source AET for intermediate association.
     */
    private String intermediateOutSrcAET;

    /**
     * Mode of using the calling AET of the incoming request for intermediate association.
     */
    private String useCallingAET;

    /**
     * Local AET setting for intermediate association.
     */
    private String useLocalAET;

    /**
     * Maximum number of old received status messages.
     */
    private int maxFeedbackHistory;

    /**
     * Maps incoming AETs to intermediate destination AETs.
     */
    private Map<String, String> intermediateInDestAetMapping;

    /**
     * Maps incoming AETs to intermediate outgoing source AETs.
     */
    private Map<String, String> intermediateOutSrcAetMapping;

    /**
     * Maps a requested called AET to where we will do the move from (a symbolic name resolvable by moveAetMapping).
     */
    private Map<String, String> calledAetMapping;

    /**
     * Maps a requested AET to where we will move data to - we may mark systems using their calling name.
     */
    private Map<String, String> callingAetMapping;

    /**
     * Standard sources of all study data.
     */
    private Map<String, String> moveAetMapping;

    /**
     * Special move source of resync operations.
     */
    private Map<String, String> verifyMoveAetMapping;

    /**
     * Maps symbolic service class names to AET pairs.
     */
    private Map<String, Map<String, String>> moveAetResolution;

    /**
     * Schedule the next verification in grace time, at least.
     *
     * @param graceTime Time to wait before checking for the move to have completed
     */
    public void setScheduleGracetime(Duration graceTime) {
        // The value is stored as given. A null value makes the seconds getter return -1.
        this.graceTime = graceTime;
    }

    public Duration getScheduleGracetime() {
        return graceTime;
    }

    public long getScheduleGracetimeInSeconds() {
        // Returns -1 as the "not configured" marker. Otherwise it returns whole seconds, so a 90
        // second Duration gives 90.
        return this.graceTime != null ? graceTime.getSeconds() : -1;
    }

    /**
     * Set mappings for called AETs.
     *
     * @param calledAetMapping Destination AET mappings
     */
    public final void setCalledAetMapping(Map<String, String> calledAetMapping) {
        // The map is stored by reference, not copied, so later changes by the caller show through
        // here. The other map setters behave the same way.
        this.calledAetMapping = calledAetMapping;
    }

    public final Map<String, String> getCalledAetMapping() {
        return calledAetMapping;
    }

    /**
     * Set mappings for calling AETs.
     *
     * @param callingAetMapping Source AET mappings
     */
    public final void setCallingAetMapping(Map<String, String> callingAetMapping) {
        this.callingAetMapping = callingAetMapping;
    }

    public final Map<String, String> getCallingAetMapping() {
        return callingAetMapping;
    }

    /**
     * Set mappings for operational move AETs.
     *
     * @param moveAetMapping Source AET mappings
     */
    public final void setMoveAetMapping(Map<String, String> moveAetMapping) {
        this.moveAetMapping = moveAetMapping;
    }

    public final Map<String, String> getMoveAetMapping() {
        return moveAetMapping;
    }

    /**
     * Set resolution mapping for service class and move AET pair.
     *
     * @param moveAetResolution mapping of service class to source and verify AETs for move
     */
    public final void setMoveAetResolution(Map<String, Map<String, String>> moveAetResolution) {
        this.moveAetResolution = moveAetResolution;
    }

    public final Map<String, Map<String, String>> getMoveAetResolution() {
        return moveAetResolution;
    }

    /**
     * Set mappings for verification move AETs.
     *
     * @param verifyMoveAetMapping Source AET mappings
     */
    public final void setVerifyMoveAetMapping(Map<String, String> verifyMoveAetMapping) {
        this.verifyMoveAetMapping = verifyMoveAetMapping;
    }

    public final Map<String, String> getVerifyMoveAetMapping() {
        return verifyMoveAetMapping;
    }

    /**
     * Do we want the move to be synchronous or not?
     *
     * @param syncMode Do we use synchronous move mode?
     */
    public final void setSyncMode(boolean syncMode) {
        this.syncMode = syncMode;
    }

    public final boolean getSyncMode() {
        return syncMode;
    }

    /**
     * Set the synchronous move mode error level.
     *
     * @param syncErrLog LOGLEVEL
     */
    public final void setSyncModeErrorLogging(String syncErrLog) {
        // valueOf is case-sensitive. An unknown name throws IllegalArgumentException and null
        // throws NullPointerException, leaving the previous value unchanged.
        this.syncModeErrorLogging = SyncErrorLogging.valueOf(syncErrLog);
    }

    public final SyncErrorLogging getSyncModeErrorLogging() {
        return syncModeErrorLogging;
    }

    /**
     * Do we want to use the Tiani specific handling?
     *
     * @param tianiMsg Do we activate the workaround for Tiani?
     */
    public final void setTianiMsg(boolean tianiMsg) {
        this.tianiMsg = tianiMsg;
    }

    public final boolean getTianiMsg() {
        return tianiMsg;
    }

    /**
     * Do we plan to verify the move?
     *
     * @param findVerify VerifyMode
     */
    public final void setVerifyMove(String findVerify) {
        // Same parsing rule as the logging level: the string must be exactly None, Verify or
        // Correction, or valueOf throws.
        this.verifyMode = VerifyMode.valueOf(findVerify);
    }

    public final VerifyMode getVerifyMove() {
        return verifyMode;
    }

    /**
     * Set verification gracetime.
     *
     * @param verifyGracetime Verification gracetime
     */
    public final void setVerifyGracetime(Duration verifyGracetime) {
        this.verifyGracetime = verifyGracetime;
    }

    public final Duration getVerifyGracetime() {
        return verifyGracetime;
    }

    /**
     * Set whether we want to verify patient IDs against the internal database.
     *
     * @param chkValidPatID true or false
     */
    public final void setChkValidPatID(boolean chkValidPatID) {
        this.chkValidPatID = chkValidPatID;
    }

    public final boolean getChkValidPatID() { return chkValidPatID; }

    /**
     * A whitelist for exceptions from patient IDs validation.
     *
     * @param chkValidPatIDIgnorePrefixes Prefixes to allow
     */
    public final void setChkValidPatIDIgnorePrefixes(String[] chkValidPatIDIgnorePrefixes) {
        // The field starts as an empty array, so by default no patient ID is exempted. Passing
        // null replaces that default with null.
        this.chkValidPatIDIgnorePrefixes = chkValidPatIDIgnorePrefixes;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this configuration.
     */
    public final String[] getChkValidPatIDIgnorePrefixes() { return chkValidPatIDIgnorePrefixes; }
    
    /**
     * Set the retry operation count in case of network errors.
     *
     * @param opRetryCount How many times do we retry?
     */
    public final void setOpRetryCount(int opRetryCount) { this.opRetryCount = opRetryCount; }

    /**
     * The retry count is passed through unchecked, so zero or negative values are kept as given.
     */
    public final int getOpRetryCount() { return this.opRetryCount; }
    
    /**
     * Set send failure grace time
     * @param retryGraceTime Time to wait for next attempt
     */
    public void setOpRetryGracetime(Duration retryGraceTime) {
        this.retryGraceTime = retryGraceTime;
    }

    public final Duration getOpRetryGracetime() {
        return retryGraceTime;
    }

    /**
     * Set the flag whether to retry verification on failure.
     *
     * @param retryOnEmptyFind Do we wish to repeat the find step if it fails?
     */
    public void setRetryOnEmptyFind(boolean retryOnEmptyFind) {
        this.retryOnEmptyFind = retryOnEmptyFind;
    }

    /**
     * Get the flag whether to retry verification on failure.
     *
     * @return Boolean flag
     */
    public boolean getRetryOnEmptyFind() {
        return retryOnEmptyFind;
    }

    /**
     * Set the flag whether to retry verification for missing series.
     *
     * @param retryOnMissingSeries Do we wish to repeat the find step if it finds an incomplete list of series?
     */
    public void setRetryOnMissingSeries(boolean retryOnMissingSeries) {
        this.retryOnMissingSeries = retryOnMissingSeries;
    }

    /**
     * Get the flag whether to retry verification for missing series.
     *
     * @return Boolean flag
     */
    public boolean getRetryOnMissingSeries() {
        return retryOnMissingSeries;
    }

    /**
     * Set the default destination AET for the intermediate association holding to the received data.
     *
     * @param intermediateInDestAET Intermediate destination AET
     */
    public final void setIntermediateInDestAET(String intermediateInDestAET) {
        this.intermediateInDestAET = intermediateInDestAET;
    }

    public final String getIntermediateInDestAET() {
        return intermediateInDestAET;
    }

    /**
     * Get the incoming AETs mapping with intermediate destinations.
     *
     * @return Configured destination mapping
     */
    public final Map<String, String> getIntermediateInDestAetMapping() {
        return intermediateInDestAetMapping;
    }

    public final void setIntermediateInDestAetMapping(Map<String, String> intermediateInDestAetMapping) {
        this.intermediateInDestAetMapping = intermediateInDestAetMapping;
    }

    /**
     * Set the default source AET for the intermediate association again from which to move data.
     *
     * @param intermediateOutSrcAET Intermediate out-source AET
     */
    public final void setIntermediateOutSrcAET(String intermediateOutSrcAET) {
        this.intermediateOutSrcAET = intermediateOutSrcAET;
    }

    public final String getIntermediateOutSrcAET() {
        return intermediateOutSrcAET;
    }

    /**
     * Get the incoming AETs mapping with intermediate outgoing source AETs.
     *
     * @return Configured source mapping
     */
    public final Map<String, String> getIntermediateOutSrcAetMapping() {
        return intermediateOutSrcAetMapping;
    }

    public final void setIntermediateOutSrcAetMapping(Map<String, String> intermediateOutSrcAetMapping) {
        this.intermediateOutSrcAetMapping = intermediateOutSrcAetMapping;
    }

    /**
     * Set common mode of determining which AET should be invoked on intermediate association.
     *
     * @param useCallingAET Calling AET mode
     */
    public final void setUseCallingAET(String useCallingAET) {
        this.useCallingAET = useCallingAET;
    }

    public final String getUseCallingAET() {
        return useCallingAET;
    }


    /**
     * Set AET to be configured as the source initiator of the move.
     *
     * @param useLocalAET Local AET setting
     */
    public final void setUseLocalAET(String useLocalAET) {
        this.useLocalAET = useLocalAET;
    }

    public final String getUseLocalAET() { return useLocalAET; }


    /**
     * Maximum number of status messages to be saved.
     *
     * @param maxFeedbackHistory Number of messages to be stored
     */
    public final void setMaxFeedbackHistory(int maxFeedbackHistory) {
        // The value is stored unchecked, so zero or negative limits are kept as given.
        this.maxFeedbackHistory = maxFeedbackHistory;
    }

    public final int getMaxFeedbackHistory() {
        return maxFeedbackHistory;
    }

    
    /**
     * Set the spool directory; a WADOMOVE subdirectory is appended.
     *
     * @param spoolDir Directory path
     */
    public final void setSpoolDirectory(String spoolDir) {
        // The suffix is built from the argument, not the current value, so calling this twice does
        // not nest. For example "/var/spool" becomes "/var/spool/WADOMOVE" where the separator is
        // "/".
        this.spoolDirectory = spoolDir + File.separator + "WADOMOVE";
    }

    public final File getSpoolDirectoryPath(boolean create) throws IOException {
        // No spool directory configured yields null, not an exception. Callers must check for it.
        if (spoolDirectory == null) {
            return null;
        }

        return JBossFileUtils.assureFile(this.spoolDirectory, create);
    }

    public final void setSpoolSuccessDirectory(String spoolDir) {
        this.spoolSuccessDirectory = spoolDir;
    }

    public File getSpoolSuccessDirectoryPath(boolean create) throws IOException {
        // Same null-when-unset rule as the main spool directory.
        if (spoolSuccessDirectory == null) {
            return null;
        }

        return JBossFileUtils.assureFile(spoolSuccessDirectory, create);
    }

    public final void setSpoolFailedDirectory(String spoolDir) {
        this.spoolFailedDirectory = spoolDir;
    }

    public File getSpoolFailedDirectoryPath(boolean create) throws IOException {
        return JBossFileUtils.assureFile(this.spoolFailedDirectory, create);
    }

    public final void setSpoolCriticalDirectory(String spoolDir) {
        this.spoolCriticalDirectory = spoolDir;
    }

    public File getSpoolCriticalDirectoryPath(boolean create) throws IOException {
        return JBossFileUtils.assureFile(this.spoolCriticalDirectory, create);
    }

    public final void setSpoolRetryDirectory(String spoolDir) {
        this.spoolRetryDirectory = spoolDir;
    }

    public File getSpoolRetryDirectoryPath(boolean create) throws IOException {
        // Same null-when-unset rule as the main spool directory.
        if (spoolRetryDirectory == null) {
            return null;
        }

        return JBossFileUtils.assureFile(this.spoolRetryDirectory, create);
    }
    
    /**
     * Relative path to allocate task files.
     *
     * @param create Should this dir be created?
     * @return File dir where entries are stored
     * @throws IOException A directory could not be created.
     */
    public File getMoveTaskDirectory(boolean create) throws IOException {
        // Resolves "tasks" beneath the spool directory, for example "/var/spool/WADOMOVE/tasks".
        // It is null when no spool directory is set.
        return assureAbsolutePath(create, "tasks");
    }

    /**
     * The spool directory is resolved, and created when asked, before the subdirectory is built
     * from its path. The result is null when no spool directory is configured.
     */
    protected File assureAbsolutePath(boolean create, String sub) throws IOException {
        File spool = this.getSpoolDirectoryPath(create);
        if (spool == null) {
            return null;
        }

        return JBossFileUtils.assureFile(spool.getPath(), sub, create);
    }

    public static void makeDirs(File path) throws IOException {
        // mkdirs also returns false when the directory already exists, including when another
        // thread created it first. The exists check tells that case apart from a real failure.
        if (!path.mkdirs() && !path.exists()) {
            throw new IOException("Cannot create path " + path);
        }
    }
}
