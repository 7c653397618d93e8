/*
 * Turns the per-step detail entries of a finished move (the "det" array of the content object)
 * into UI feedback: failure and warning messages, a per-series list and an overall SpoolStatus.
 * fillUiFeedback picks entries by their "use" tag through find. Depending on which sides were
 * verified, it then runs the verify-error analysers, a series comparison and one of the two move
 * analysers, all writing into the same MoveFeedback. Codes are grouped by side (0x0xx overall,
 * 0x1xx sending, 0x2xx receiving); a nonzero middle digit marks a failure and a low digit of 1 an
 * incomplete transfer. determineStatus runs last, after every series and message has been added.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;
import com.dalvelia.utils.IntHashtable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveFeedbackAnalysis {
    protected static final Logger Log = LoggerFactory.getLogger(MoveFeedbackAnalysis.class);

    // possible values
    protected final static int Successful             = 0x00;
    /**
     * TransferNone and TransferIncomplete are only produced by analyseDirectMove, where no side is
     * singled out.
     */
    protected final static int TransferNone           = 0x30;
    protected final static int TransferIncomplete     = 0x01;

    /**
     * Each receiving code is its sending twin plus 0x100, which analyseCachedMove relies on when
     * it shifts codes for receiving entries, e.g. SendingNone 0x130 becomes ReceivingNone 0x230.
     */
    protected final static int SendingUnavailable     = 0x110;
    protected final static int SendingConfigIssue     = 0x120;
    protected final static int SendingNone            = 0x130;
    protected final static int SendingIncomplete      = 0x101;

    protected final static int ReceivingUnavailable   = 0x210;
    protected final static int ReceivingConfigIssue   = 0x220;
    protected final static int ReceivingNone          = 0x230;
    /**
     * ReceivingPatIssue and ReceivingAdditional have no sending twin; they come only from the
     * verification analysers.
     */
    protected final static int ReceivingPatIssue      = 0x240;
    protected final static int ReceivingAdditional    = 0x250;
    protected final static int ReceivingIncomplete    = 0x201;

    // masks for the different levels
    protected final static int MaskFailed             = 0x0f0;


    /**
     * Text for each code; addFailed and addWarning always receive a code together with its entry
     * here, so a new code needs a line in this block.
     */
    protected final static IntHashtable<String> Meaning = new IntHashtable<String>();
    static {
        Meaning.put(Successful, "Successful transfer.");
        Meaning.put(TransferNone, "No images transfered.");
        Meaning.put(TransferIncomplete, "Not all images transfered.");

        Meaning.put(SendingUnavailable, "Sending archive not available.");
        Meaning.put(SendingConfigIssue, "Sending archive is not configured properly.");
        Meaning.put(SendingNone, "No images delivered by sending archive.");
        Meaning.put(SendingIncomplete, "Not all images sent by sending archive.");

        Meaning.put(ReceivingUnavailable, "Receiving archive not available.");
        Meaning.put(ReceivingConfigIssue, "Receiving archive is not configured properly.");
        Meaning.put(ReceivingNone, "No images accepted by receiving archive.");
        Meaning.put(ReceivingPatIssue, "The Study is linked to a different patient ID in the receiving archive.");
        Meaning.put(ReceivingAdditional, "There are additional instances in the receiving archive.");
        Meaning.put(ReceivingIncomplete, "Some images not accepted by receiving archive.");
    }

    /**
     * Entry point: cont must hold a "det" array because getJSONArray throws otherwise; fb is
     * filled and finally given its overall status. patIdChkFailed only changes the outcome when
     * the series results are mixed.
     */
    public static void fillUiFeedback(String styUid, MoveFeedback fb, JSONObject cont, SpoolStatus status) {
        int patIdChkFailed = MoveFeedbackAnalysis.Successful;
        JSONArray det = cont.getJSONArray("det");

        // Select the result feedback depending on the VerifyMode
        if (fb.vmSrc != WadoMoveExtension.VerifyMode.None) {
            // Both sides verified: the error analysis and move analysers run only when
            // processSeriesDiff reports a difference, otherwise the status is decided by the
            // series alone, all marked Success.
            if (fb.vmDst != WadoMoveExtension.VerifyMode.None) {
                // we did a verification of the move at both sides
                JSONObject ref = find(det, "ref:->SRC");
                JSONObject res = find(det, "comp:->DST");  // comparison with source
                JSONObject chk = find(det, "check:->DST"); // comparison with move object

                if (processSeriesDiff(fb, ref, res)) {
                    analyseVerifySndErr(fb, ref);
                    analyseVerifyDstErr(fb, res);
                    analyseVerifyChkErr(fb, chk);
                    // Tracked separately because analyseVerifyChkErr adds its failure only when
                    // failures already exist, while this flag reaches determineStatus regardless.
                    if (chk != null && chk.optInt("ecd", 0) == 0xC204)
                        patIdChkFailed = ReceivingPatIssue;

                    if (fb.directMove)
                        analyseDirectMove(fb, det);
                    else
                        analyseCachedMove(fb, det);
                }
            } else {
                // we did a verification only on the source archive.
                // then a series move was executed and some state was written here
                JSONObject ref = find(det, "ref:->SRC");
                // The direct source-to-destination move entry is preferred, with the
                // "move:INT->DST" entry as fallback.
                JSONObject res = find(det, "move:SRC->DST");
                if (res == null)
                    res = find(det, "move:INT->DST");

                analyseVerifySndErr(fb, ref);
                processSeriesMove(fb, ref, res);

                if (fb.directMove)
                    analyseDirectMove(fb, det);
                else
                    analyseCachedMove(fb, det);
            }
        } else {
            // we did not verify on both sides.
            // we may have move states if we did a series move.
            // only in this case we can do with them something
            if (fb.directMove)
                analyseDirectMove(fb, det);
            else
                analyseCachedMove(fb, det);
        }

        // Example: two series, one Success and one Failed, give Warning, or Failed when the check
        // entry carried ecd 0xC204.
        SpoolStatus allStat = determineStatus(fb, patIdChkFailed != Successful);
        fb.setStatus(allStat);

        if (Log.isDebugEnabled())
            Log.debug(new StringBuilder("WadoMove - ").append(styUid).append(": UI Feedback:\n").append(fb.getJson().toString(2)).toString());
    }


    /**
     * Linear scan returning the first entry whose "use" equals usage; entries without "use"
     * compare as "", and null comes back when nothing matches, which the verify analysers and
     * processSeriesMove accept.
     */
    protected static JSONObject find(JSONArray det, String usage) {
        for (int i=0; i<det.length(); i++)
            if (usage.equals(det.getJSONObject(i).optString("use", "")))
                return det.getJSONObject(i);

        return null;
    }


    // -------------------------------------------------------
    // answering to the Direct Move
    // -------------------------------------------------------

    protected static void analyseDirectMove(MoveFeedback fb, JSONArray det) {
        // every detail entry carrying a "mov" result is evaluated on its own

        for (int i=0; i<det.length(); i++) {
            JSONObject d = det.getJSONObject(i);
            JSONObject mov = d.optJSONObject("mov");
            if (mov == null)
                continue;

            int errCode = Successful;

            // An empty "mov" object carries no counters and is reported as SendingUnavailable.
            if (mov.length() == 0) {
                errCode = SendingUnavailable;
            } else {
                // A missing "ecd" on an entry with zero successes counts as 0.
                if (mov.getInt("succ") == 0) {
                    // Zero successes with detail code 0xA801 is a configuration failure; any other
                    // code gives TransferNone.
                    if (d.optInt("ecd") == 0xA801)
                        errCode = SendingConfigIssue;
                    else
                        errCode = TransferNone;
                } else {
                    // With at least one success, any failed or warned instance makes the transfer
                    // incomplete rather than failed.
                    if (mov.getInt("fail") > 0)
                        errCode = TransferIncomplete;
                    else if (mov.getInt("warn") > 0)
                        errCode = TransferIncomplete;
                }
            }

            if (errCode != Successful) {
                // Example: TransferNone 0x30 & 0x0f0 = 0x30, so it is a failure;
                // TransferIncomplete 0x01 & 0x0f0 = 0 and becomes a warning.
                if ((errCode & MaskFailed) > 0)
                    fb.addFailed(errCode, Meaning.get(errCode));
                else
                    fb.addWarning(errCode, Meaning.get(errCode));
            }
        }
    }


    // -------------------------------------------------------
    // answering to the Cached Move
    // -------------------------------------------------------

    protected static void analyseCachedMove(MoveFeedback fb, JSONArray det) {
        // Becomes true after the first entry that has a "mov" object, so entries skipped for
        // lacking one do not count as the sending side.
        boolean receiving = false;

        for (int i=0; i<det.length(); i++) {
            JSONObject d = det.getJSONObject(i);
            JSONObject mov = d.optJSONObject("mov");
            if (mov == null)
                continue;

            int errCode = Successful;

            // Same classification as the direct move, but expressed in sending codes so that they
            // can be shifted to receiving codes below.
            if (mov.length() == 0) {
                errCode = SendingUnavailable;
            } else {
                if (mov.getInt("succ") == 0) {
                    if (d.optInt("ecd") == 0xA801)
                        errCode = SendingConfigIssue;
                    else
                        errCode = SendingNone;
                } else {
                    if (mov.getInt("fail") > 0)
                        errCode = SendingIncomplete;
                    else if (mov.getInt("warn") > 0)
                        errCode = SendingIncomplete;
                }
            }

            // entries after the first one belong to the receiving side
            if (receiving && errCode != Successful)
                errCode = errCode + 0x100;

            // Example: a second "mov" entry with zero successes yields SendingNone 0x130, shifted
            // to ReceivingNone 0x230 and reported as a failure; third and later entries are
            // shifted the same way.
            receiving = true;

            if (errCode != Successful) {
                if ((errCode & MaskFailed) > 0)
                    fb.addFailed(errCode, Meaning.get(errCode));
                else
                    fb.addWarning(errCode, Meaning.get(errCode));
            }
        }
    }

    /**
     * Checks the reference query on the source: ecd 0 adds nothing, 0xC203 is reported as
     * SendingNone, 0xC201 adds nothing, and any other code as SendingUnavailable.
     */
    protected static void analyseVerifySndErr(MoveFeedback fb, JSONObject res) {
        if (res == null)
            return;

        int ecd = res.optInt("ecd", 0);
        if (ecd == 0)
            return;

        if (ecd == 0xC203)
            fb.addFailed(SendingNone, Meaning.get(SendingNone));
        else if (ecd != 0xC201)
            fb.addFailed(SendingUnavailable, Meaning.get(SendingUnavailable));

    }

    /**
     * Same mapping for the destination comparison, except that 0xC205 only adds the
     * ReceivingAdditional warning instead of a failure.
     */
    protected static void analyseVerifyDstErr(MoveFeedback fb, JSONObject res) {
        if (res == null)
            return;

        int ecd = res.optInt("ecd", 0);
        if (ecd == 0)
            return;

        if (ecd == 0xC203) {
            fb.addFailed(ReceivingNone, Meaning.get(ReceivingNone));
        }
        else if (ecd != 0xC201) {
            if (ecd == 0xC205) {
                fb.addWarning(ReceivingAdditional, Meaning.get(ReceivingAdditional));
            }
            else
                fb.addFailed(ReceivingUnavailable, Meaning.get(ReceivingUnavailable));
        }
    }

    /**
     * Handles the check against the move object; only ecd 0xC204 adds a message, and only when fb
     * already holds failures.
     */
    protected static void analyseVerifyChkErr(MoveFeedback fb, JSONObject res) {
        if (res == null)
            return;

        int ecd = res.optInt("ecd", 0);
        if (ecd == 0)
            return;

        if (fb.fails == null)
            return;

        if (ecd == 0xC204)
            fb.addFailed(ReceivingPatIssue, Meaning.get(ReceivingPatIssue));
    }

    /**
     * Builds the series list from the reference entry's "series" map (UID to description) and
     * marks each series from the destination comparison's "diff" map, returning whether anything
     * differed. A missing or empty reference map returns true with no series added, so the caller
     * still runs the error analysis.
     */
    protected static boolean processSeriesDiff(MoveFeedback fb, JSONObject ref, JSONObject res) {
        JSONObject refSers = ref.optJSONObject("series");
        if (refSers == null || refSers.length() == 0)
            return true;

        boolean hasDiffs = false;
        Map<String, String> errSers = null;

        // With no comparison entry, or one whose "sta" passes Failed.isEqualHigher, errSers stays
        // null and every reference series is marked Failed below.
        if (res == null || SpoolStatus.Failed.isEqualHigher(SpoolStatus.fromString(res.getString("sta")))) {
            hasDiffs = true;
        } else {
            errSers = new HashMap<String, String>();
            if (res.has("diff")) {
                JSONObject diffs = res.getJSONObject("diff");
                Iterator<String> itr = diffs.keys();
                while (itr.hasNext()) {
                    String serUid = itr.next();
                    errSers.put(serUid, diffs.getString(serUid));
                }
            }
        }

        // Sorted by series UID so the UI list comes out in a stable order.
        Iterator<String> itr = new TreeSet<String>(refSers.keySet()).iterator();
        while (itr.hasNext()) {
            String serUid = itr.next();
            String serDsc = refSers.getString(serUid);

            JSONObject ser = MoveFeedback.createSeries(serDsc);

            if (errSers == null) {
                ser.put("status", SpoolStatus.Failed);
                hasDiffs = true;
            } else {
                // Removing matched entries leaves in errSers only diff entries for series the
                // reference does not contain.
                String info = errSers.remove(serUid);
                if (info != null) {
                    // A diff text starting with "ADDITIONAL" only warns; any other text marks the
                    // series Failed.
                    if (info.startsWith("ADDITIONAL"))
                        ser.put("status", SpoolStatus.Warning);
                    else
                        ser.put("status", SpoolStatus.Failed);

                    hasDiffs = true;
                } else {
                    ser.put("status", SpoolStatus.Success);
                }
            }

            fb.addSeries(ser);
        }

        if (errSers != null && !errSers.isEmpty()) {
            Iterator<String> valItr = errSers.values().iterator();
            while (valItr.hasNext()) {
                String error = valItr.next();
                // Leftovers are taken as extra destination series; the 12 characters of
                // "ADDITIONAL: " are cut off to get the description for createSeries.
                String serDsc = error.substring("ADDITIONAL: ".length());

                JSONObject ser = MoveFeedback.createSeries(serDsc);
                ser.put("status", SpoolStatus.Warning);
                hasDiffs = true;

                fb.addSeries(ser);
            }
        }

        return hasDiffs;
    }

    /**
     * Used when only the source was verified: marks each reference series by the move entry's
     * moved-series map. Nothing is added when either entry or the reference "series" map is
     * missing; res must carry "series", as getJSONObject throws otherwise.
     */
    protected static void processSeriesMove(MoveFeedback fb, JSONObject ref, JSONObject res) {
        if (res == null || ref == null)
            return;

        JSONObject refSers = ref.optJSONObject("series");
        if (refSers == null)
            return;

        JSONObject movedSers = res.getJSONObject("series");

        Iterator<String> itr = new TreeSet<String>(refSers.keySet()).iterator();
        while (itr.hasNext()) {
            String serUid = itr.next();
            String serDsc = refSers.getString(serUid);

            JSONObject ser = MoveFeedback.createSeries(serDsc);

            // A series absent from the move result was not moved and is marked Failed.
            JSONObject info = movedSers.optJSONObject(serUid);
            if (info == null) {
                ser.put("status", SpoolStatus.Failed);
            } else {
                SpoolStatus sta = SpoolStatus.fromString(info.optString("sta", null));
                int oriCnt = ser.optInt("instances", 0);
                int movCnt = info.optInt("cnt", 0);

                // Example: the reference lists 12 instances and the move reports cnt 12 with sta
                // Success, so the series succeeds; cnt 11, or 0 on both sides, fails.
                boolean cntOk = (oriCnt == movCnt && movCnt > 0);
                boolean succ = (sta == SpoolStatus.Success && cntOk);

                if (succ) {
                    ser.put("status", SpoolStatus.Success);
                } else {
                    ser.put("status", SpoolStatus.Failed);
                }
            }

            fb.addSeries(ser);
        }
    }

    /**
     * With no series, the messages decide: any failure gives Failed, else any warning gives
     * Warning, else Success. Once series exist, only their statuses count and the messages are not
     * consulted.
     */
    protected static SpoolStatus determineStatus(MoveFeedback fb, boolean patIdChkFailed) {
        JSONArray series = fb.getSeries();
        if (series == null || series.length() == 0) {
            if (fb.fails != null)
                return SpoolStatus.Failed;
            if (fb.warns != null)
                return SpoolStatus.Warning;

            return SpoolStatus.Success;
        }

        // allSuccess holds when every series is Success or Notice, allFailed when none is; a
        // missing status clears allSuccess.
        boolean allSuccess = true;
        boolean allFailed = true;
        SpoolStatus maxStatus = SpoolStatus.Success;

        for (int i=0; i<series.length(); i++) {
            String status = series.getJSONObject(i).optString("status", null);
            if (status == null)
                allSuccess = false;

            SpoolStatus sp = SpoolStatus.fromString(status);
            if (SpoolStatus.Success != sp && SpoolStatus.Notice != sp)
                allSuccess = false;

            if (SpoolStatus.Success == sp || SpoolStatus.Notice == sp)
                allFailed = false;

            // maxStatus accumulates over all series through SpoolStatus.max and is returned only
            // when allFailed holds.
            maxStatus = SpoolStatus.max(maxStatus, sp);
        }

        // the Notice status ( in this context) does make no sense for the Proxy
        // so in those cases we trick a bit to have more sense
        if (maxStatus == SpoolStatus.Notice)
            maxStatus = SpoolStatus.Success;

        // Severe does only have sense in the target archive
        // however here we just receive an error
        if (maxStatus == SpoolStatus.Severe)
            maxStatus = SpoolStatus.Error;

        // When no series succeeded the adjusted worst status is returned, e.g. Error or Failed; a
        // mixed set falls to Warning, or to Failed when the patient ID check failed.
        if (allFailed)
            return maxStatus;

        if (allSuccess)
            return SpoolStatus.Success;

        if (patIdChkFailed)
            return SpoolStatus.Failed;

        return SpoolStatus.Warning;
    }
}
