package com.dalvelia.arc.handler.common;

import com.dalvelia.ihe.pix.query.PixPatientId;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the keys of a spool task (a JSON object), shared by the handlers and the tools:
 * <pre>
 * pat  {oriPid: PACS patient id, pids: [{id, dom, aan}], dem: demographics}
 * dat  {studyUid: {seriesUid: {instanceUid: sopClassUid}}}
 * dcm  {calledAET, host, port, callingAET}
 * fwd  {srcAET, dstAETs: []}
 * sta  SpoolStatus name, ecd status code, rea reason, fai failed instance UIDs
 * ret  retry counter, tim task time (ms)
 * </pre>
 */
public class SpoolInfo {

	/**
	 * A new task for a patient, status Success until a step says otherwise.
	 */
	public static JSONObject create(PixPatientId[] pids, String pacsPatId, JSONObject demographics) {
		JSONArray arr = new JSONArray();
		for (PixPatientId pid : pids) {
			JSONObject p = new JSONObject();
			p.put("id", pid.getId());
			if (pid.getDomain() != null)
				p.put("dom", pid.getDomain().getId());
			p.put("aan", pid.getAssigningAuthorityName());
			arr.put(p);
		}
		JSONObject pat = new JSONObject();
		pat.put("oriPid", pacsPatId);
		pat.put("pids", arr);
		pat.put("dem", demographics);

		JSONObject j = new JSONObject();
		j.put("pat", pat);
		j.put("dat", new JSONObject());
		j.put("sta", SpoolStatus.Success.name());
		setTaskTime(j);
		return j;
	}

	public static void setDcm(JSONObject j, String calledAET, String host, int port, String callingAET) {
		JSONObject dcm = new JSONObject();
		dcm.put("calledAET", calledAET);
		dcm.put("host", host);
		dcm.put("port", port);
		dcm.put("callingAET", callingAET);
		j.put("dcm", dcm);
	}

	/**
	 * The destinations to move the task's instances to. They are moved from the AE that sent them,
	 * the calling AE of "dcm", so setDcm comes first.
	 */
	public static void setFwd(JSONObject j, List<String> dstAETs) {
		JSONObject fwd = new JSONObject();
		JSONObject dcm = j.optJSONObject("dcm");
		if (dcm != null)
			fwd.put("srcAET", dcm.optString("callingAET", null));
		fwd.put("dstAETs", new JSONArray(dstAETs));
		j.put("fwd", fwd);
	}

	public static void append(JSONObject j, String styUid, String serUid, String insUid, String clsUid) {
		JSONObject dat = j.getJSONObject("dat");
		JSONObject sty = dat.optJSONObject(styUid);
		if (sty == null)
			dat.put(styUid, sty = new JSONObject());
		JSONObject ser = sty.optJSONObject(serUid);
		if (ser == null)
			sty.put(serUid, ser = new JSONObject());
		ser.put(insUid, clsUid);
	}

	/**
	 * Marks the task as Error for an instance the destination refused.
	 */
	public static void setError(JSONObject j, int status, String reason, String insUid) {
		j.put("sta", SpoolStatus.Error.name());
		j.put("ecd", status);
		j.put("rea", reason);
		j.append("fai", insUid);
	}

	public static void setStatus(JSONObject j, SpoolStatus status, int code, String reason) {
		j.put("sta", status.name());
		j.put("ecd", code);
		j.put("rea", reason);
	}

	public static void setStatus(JSONObject j, SpoolStatus status, int code, String reason, String[] failedInstances) {
		setStatus(j, status, code, reason);
		if (failedInstances != null)
			j.put("fai", new JSONArray(failedInstances));
	}

	public static void setFailed(JSONObject j, int code, String reason) {
		setStatus(j, SpoolStatus.Failed, code, reason);
	}

	public static void setFailed(JSONObject j, int code, String reason, String[] failedInstances) {
		setStatus(j, SpoolStatus.Failed, code, reason, failedInstances);
	}

	public static void success(JSONObject j) {
		j.put("sta", SpoolStatus.Success.name());
	}

	public static void setTaskTime(JSONObject j) {
		j.put("tim", System.currentTimeMillis());
	}

	public static Date getTaskTime(JSONObject j) {
		long tim = j.optLong("tim", -1);
		return (tim < 0) ? null : new Date(tim);
	}

	/**
	 * A step is critical when it is Failed or worse: the following steps are not run.
	 */
	public static boolean isCritical(JSONObject j) {
		return SpoolStatus.Failed.isEqualHigher(SpoolStatus.fromString(j.optString("sta", null)));
	}

	public static String getPacsPatId(JSONObject pat) {
		return pat.getString("oriPid");
	}

	/**
	 * The PACS patient id, null when it is missing or empty.
	 */
	public static String getOptPacsPatId(JSONObject pat) {
		String pid = pat.optString("oriPid", null);
		return (pid == null || pid.isEmpty()) ? null : pid;
	}

	/**
	 * The first (and only) study of "dat", null without one.
	 */
	public static String getStudyUid(JSONObject dat) {
		return (dat == null || dat.isEmpty()) ? null : dat.keys().next();
	}
}
