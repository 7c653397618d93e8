/*
 * Holds one move request (AE titles, query level, SOP class UID, target UIDs, feedback flag) and
 * converts it to and from JSON for storage. Each construction draws a feedback id from the
 * registry; fromJsn then replaces it with the stored one, so a restored task keeps the id it was
 * saved with.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.thirdparty.json.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che3.data.UID;
import org.json.JSONObject;

public class MoveTask {
    /**
     * One static formatter shared by all tasks, both for writing and for parsing "schedTime".
     */
    protected static SimpleDateFormat df =  new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

    protected String calledAET;
    protected String callingAET;
    protected String moveAET;
    protected String qrLevel;
    protected String moveUid;
    protected String feedback;
    protected String feedbackId;
    protected String useFetchToLocal;

    protected String[] uuIds;

    protected Date scheduledTime;
    protected int  retry       = 0;

    public MoveTask(MoveFeedbackRegistry fbReg, String calledAET, String callingAET, String moveAET, String qrLevel, String moveUid, String useFetchToLocal, String feedback, String uuIds) {
        // Takes comma-separated UIDs, e.g. "1.2.3,1.2.4" gives two entries.
        this(fbReg, calledAET, callingAET, moveAET, qrLevel, moveUid, useFetchToLocal, feedback, uuIds.split(","));
    }

    public MoveTask(MoveFeedbackRegistry fbReg, String calledAET, String callingAET, String moveAET, String qrLevel, String moveUid, String useFetchToLocal, String feedback, String[] uuIds) {
        // Only a null moveUid gets the Study Root MOVE default; fromJsn passes "" for a missing
        // key, since optString returns an empty string.
        if (moveUid == null)
            moveUid = UID.StudyRootQueryRetrieveInformationModelMOVE;

        this.calledAET  = calledAET;
        this.callingAET = callingAET;
        this.moveAET    = moveAET;
        this.qrLevel    = qrLevel;
        this.moveUid    = moveUid;

        this.useFetchToLocal = useFetchToLocal;
        this.feedback   = feedback;
        // Every construction allocates a fresh feedback id; fromJsn then keeps a stored "fbId".
        this.feedbackId = fbReg.allocatedFeedbackId();

        this.uuIds      = uuIds;
    }

    public JSONObject toJson() {
        JSONObject jsn = new JSONObject();

        jsn.put("calledAET", calledAET);
        jsn.put("callingAET", callingAET);
        jsn.put("moveAET", moveAET);
        jsn.put("qrLevel", qrLevel);
        jsn.put("moveUid", moveUid);
        jsn.put("useFetchLoc", useFetchToLocal);
        jsn.put("feedback", feedback);
        jsn.put("fbId", feedbackId);
        jsn.put("uuIds", JSONUtil.asJsonArray(uuIds));
        // Stamps the time of serialisation, not scheduledTime.
        jsn.put("schedTime", df.format(new Date()));

        return jsn;
    }

    public static MoveTask fromJsn(MoveFeedbackRegistry fbReg, JSONObject jsn, int retry) {
        // "useFetchLoc" is read first, with "useFetchToLoc" as fallback.
        MoveTask mt = new MoveTask(
                fbReg,
                jsn.optString("calledAET"),
                jsn.optString("callingAET"),
                jsn.optString("moveAET"),
                jsn.optString("qrLevel"),
                jsn.optString("moveUid"),
                jsn.optString("useFetchLoc", jsn.optString("useFetchToLoc")),
                jsn.optString("feedback"),
                JSONUtil.asStringArray(jsn.optJSONArray("uuIds")));
        // The freshly allocated id is kept only when the JSON has no "fbId".
        mt.feedbackId = jsn.optString("fbId", mt.feedbackId);
        try {
            mt.scheduledTime = MoveTask.df.parse(jsn.getString("schedTime"));
            // retry is set after parsing, so a missing or unparsable "schedTime" leaves
            // scheduledTime null and retry 0.
            mt.retry = retry;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return mt;
    }

    public String getName() {
        // The task is named after its first target UID.
        return uuIds[0];
    }

    public int getRetry() {
        return retry;
    }

    public boolean isFeedback() {
        // Accepts "true" in any letter case with surrounding whitespace; null or any other text is
        // false.
        if (feedback != null && Boolean.parseBoolean(feedback.trim()))
            return true;

        return false;
    }

}
