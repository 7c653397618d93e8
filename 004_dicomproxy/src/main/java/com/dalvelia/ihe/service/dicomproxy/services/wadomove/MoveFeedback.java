/*
 * Collects the progress and outcome of one move job and renders it as JSON for status queries.
 * While processing, it records the worker thread, the step counts and fractional progress, warning
 * and failure entries, per-series info and a final status; setStatus also stamps the stop time.
 * getJson reads whatever has been set so far, so "running" and "progress" reflect the job's
 * current state.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveFeedback {

	/**
	 * SimpleDateFormat is not thread-safe, so within this class the shared instance is used solely
	 * through the synchronized currentDate. Timestamps are UTC in yyyyMMddHHmmss form.
	 */
	protected static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	static {
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	protected static synchronized String currentDate() {
		return df.format(new Date());
	}
	
	public MoveFeedback(String fbId) {
		
		id = fbId;
		startDate = currentDate();
	}
	
	protected String id;
	protected Thread t;
	protected String startDate;
	protected String stopDate;
	protected String styUid;
	protected boolean directMove;
	protected WadoMoveExtension.VerifyMode vmSrc;
	protected WadoMoveExtension.VerifyMode vmDst;
	
	public void beginProcessing(Thread t) {
		this.t = t;
	}
	
	public void endProcessing() {
		t = null;
	}
	
	public void setStyUid(String styUid) {
		this.styUid = styUid;
	}
	
	public void setModes(boolean directMove, WadoMoveExtension.VerifyMode vmSrc, WadoMoveExtension.VerifyMode vmDst) {
		
		this.directMove = directMove;
		this.vmSrc = vmSrc;
		this.vmDst = vmDst;
	}
	
	/**
	 * Progress is counted as completed main steps plus a fraction of the current step. Setting the
	 * step count or the current step resets that fraction to zero.
	 */
	protected int mainSteps = 0;
	protected int currStep = 0;
	protected double progr;
	public void setMainSteps(int steps) {
		
		mainSteps = steps;
		progr = 0;
	}
	public void setCurrStep(int step) {
		
		currStep = step;
		progr = 0;
	}
	public void setProgress(double progr) {
		
		this.progr = progr;
	}
	
	protected JSONArray warns;
	public void addWarning(int code, String meaning) {
		
		if (warns == null) 
			warns = new JSONArray();
		warns.put(createEntry(code, meaning));
	}
	protected JSONArray fails;
	public void addFailed(int code, String meaning) {
		
		if (fails == null) 
			fails = new JSONArray();
		fails.put(createEntry(code, meaning));
	}
	/**
	 * The code is rendered as lowercase hex with a 0x prefix, e.g. 255 becomes "0xff".
	 */
	protected static JSONObject createEntry(int code, String meaning) {
		JSONObject obj = new JSONObject();
		obj.put("code", "0x"+Integer.toHexString(code));
		obj.put("meaning", meaning);
		
		return obj;
	}
	
	protected JSONArray infos;
	public void addSeries(JSONObject series) {
		
		if (infos == null)
			infos = new JSONArray();
		infos.put(series);
	}
	public JSONArray getSeries() {
		return infos;
	}
	// Parses a description of the form "<desc> - <modality>(<count>)"
	public static JSONObject createSeries(String description) {
		
		// Example: "CT Head - CT(12)" gives description "CT Head", modality "CT" and instances 12.
		// If any separator is missing, the whole string is kept as the description; a non-numeric
		// count throws NumberFormatException.
		JSONObject obj = new JSONObject();
		
		int idxCntEnd = description.lastIndexOf(')');
		// When there is no ')', idxCntEnd is -1 and this search starts at -2. That returns -1,
		// which leads to the fallback below.
		int idxCntBeg = description.lastIndexOf('(', idxCntEnd-1);
		
		int idxModSep = description.lastIndexOf(" - ", idxCntBeg-1);
		if (idxModSep < 0 || idxCntBeg < 0 || idxCntEnd < 0) {
			
			obj.put("description", description);
			return obj;
		}
		
		String dsc = description.substring(0, idxModSep);
		String mod = description.substring(idxModSep+" - ".length(), idxCntBeg);
		String cnt = description.substring(idxCntBeg+1, idxCntEnd);
		
		obj.put("description", dsc);
		obj.put("modality", mod);
		obj.put("instances", Integer.parseInt(cnt));
		
		return obj;
	}
	
	protected String info;
	public void setInfo(String info) {
		this.info = info;
	}
	
	protected SpoolStatus status;
	public void setStatus(SpoolStatus status) {
		
		this.status = status;
		stopDate = currentDate();
	}
	
	public JSONObject getJson() {
		
		JSONObject res = new JSONObject();
		
		res.put("fbId", id);
		// A thread is set between beginProcessing and endProcessing, and that is what "running"
		// reports.
		res.put("running", t != null);
		res.put("styUid", styUid);
		res.put("startDate", startDate);
		if (stopDate != null)
			res.put("stopDate", stopDate);
		
		// Example: mainSteps 4, currStep 1 and progr 0.5 give (1 + 0.5) / 4 = 0.375. progr is
		// clamped to 0..1, and reaching the last step reports exactly 1.
		if (mainSteps > 0) {
			
			if (currStep == mainSteps)
				res.put("progress", 1d);
			else {
				
				double p = Math.max(0, Math.min(1, progr));
				res.put("progress", (currStep + p) / (double)mainSteps);
			}
		}
		else
			res.put("progress", 0);
		
		if (warns != null)
			res.put("warning", warns);
		if (fails != null)
			res.put("failed", fails);
		if (infos != null)
			res.put("series", infos);
		if (info != null)
			res.put("info", info);
		if (status != null)
			res.put("status", status);
		
		return res;
	}
}
