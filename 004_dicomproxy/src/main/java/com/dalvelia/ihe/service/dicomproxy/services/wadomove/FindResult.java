/*
 * Compares C-FIND results for a study against the series and instances seen in the first result,
 * and builds a JSON report with a spool status. The first call to check stores the reference
 * series. Each later call diffs its series against that reference, first by series UID and then by
 * instance UID, collects missing and additional instances, and may throw to request a retry. An
 * instance therefore carries the reference across calls.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FindResult {

	/**
	 * Holds one series from a find result. Its toString form "description - modality(count)" is
	 * what MoveFeedback.createSeries parses back.
	 */
	public static class Series {
		
		String serUid;
		String serDesc;
		String modality;
		List<String> insUids;
		
		public Series(String serUid, String serDesc, String modality, List<String> insUids) {
			
			this.serUid = serUid;
			this.serDesc = serDesc;
			this.modality = modality;
			this.insUids = insUids;
		}
		
		@Override
		public String toString() {
			return serDesc + " - " + modality + "(" + insUids.size() + ")";
		}
	}
	
	protected String styUid;
	protected String patId;
	protected String patName;
	protected Map<String, Series> origSeriesMap = null;
	protected List<Series> origSeriesList = null;
	/**
	 * These keep the lists from the first comparison call; later calls build fresh lists and leave
	 * these unchanged.
	 */
	protected List<String> intermMissingInsts = null;
	protected List<String> intermAdditionalInsts = null;
	
	/**
	 * The two retry flags turn an empty result, or missing instances, into a RuntimeException
	 * instead of a Failed or Warning status. Status codes are passed through as they stand.
	 */
	public JSONObject check(String styUid, String patId, String patName, String remAET, List<Series> sers, String usage, boolean retryOnEmptyFind, boolean retryOnMissingSeries) {
		
		JSONObject res = new JSONObject();
		res.put("act", "C-FIND");
		res.put("des", "C-FIND: " + remAET);
		res.put("use", usage);
		
		// First call records the reference series set
		if (origSeriesMap == null) {
			
			origSeriesList = sers;
			
			JSONObject series = new JSONObject();
			this.patId = patId;
			this.patName = patName;
			this.styUid = styUid;
			origSeriesMap = new HashMap<String, Series>();
			for (int i=0; i<sers.size(); i++) {
				
				Series ser = sers.get(i);
				origSeriesMap.put(ser.serUid, ser);
				series.put(ser.serUid, ser.toString());
			}
			
			res.put("patID", patId);
			res.put("series", series);
			
			if (sers.isEmpty())
				SpoolInfo.setStatus(res, SpoolStatus.Failed, 49667, "Study not found", new String[]{styUid});
			else
				SpoolInfo.success(res);
			
			return res;
		}
		
		List<String> additional = new LinkedList<String>();
		List<String> missing = new LinkedList<String>();
		
		if (intermAdditionalInsts == null)
			intermAdditionalInsts = additional;
		
		if (intermMissingInsts == null)
			intermMissingInsts = missing;
		
		JSONObject diff = new JSONObject();
		
		// The copy lets matched series be removed, so whatever remains afterwards is the set of
		// reference series absent from this result.
		Map<String, Series> oris = new HashMap<String, Series>(origSeriesMap);
		for (int i=0; i<sers.size(); i++) {
			
			Series ser = sers.get(i);
			
			Series ori = oris.remove(ser.serUid);
			if (ori == null) {
				
				additional.addAll(ser.insUids);
				diff.put(ser.serUid, "ADDITIONAL: " + ser.toString());
			}
			else  {
				
				CompareResult di = compare(ser.insUids, ori.insUids, missing, additional); 
				if (di != null)
					diff.put(ser.serUid, "DIFF: missing=" + di.missing + " additional=" + di.additional);
			}
		}
		
		Iterator<Series> itr = oris.values().iterator();
		while (itr.hasNext()) {
			
			Series ser = itr.next();
			missing.addAll(ser.insUids);
			diff.put(ser.serUid, "MISSING: " + ser.toString());
		}
		
		res.put("diff", diff);
		
		// The first matching case sets the status: an empty result fails, then missing instances
		// warn, then additional ones give a notice, otherwise success.
		if (sers.isEmpty()) {
			
			if (retryOnEmptyFind)
				throw new RuntimeException("Trigger Re-try on empty find result.");
			
			SpoolInfo.setStatus(res, SpoolStatus.Failed, 49667, "Study not found", new String[]{styUid});
		}
		else if (!missing.isEmpty()) {
			
			if (retryOnMissingSeries)
				throw new RuntimeException("Trigger Re-try on empty find result.");
			
			SpoolInfo.setStatus(res, SpoolStatus.Warning, 49665, "Study content missmatch", missing.toArray(new String[missing.size()]));
		}
		else if (!additional.isEmpty())
			SpoolInfo.setStatus(res, SpoolStatus.Notice, 49669, "Additional Study content", additional.toArray(new String[additional.size()]));
		
		else
			SpoolInfo.success(res);
		
		return res;
	}
	
	protected class CompareResult {
		
		public int additional;
		public int missing;
		
		public CompareResult(int a, int m) {
			additional = a;
			missing = m;
		}
	}
	
	/**
	 * Appends to the shared missing and additional lists and returns only the counts added by this
	 * call, or null when nothing was added. Example: ref [a,b,c] and cur [b,c,d] append d to
	 * additional and a to missing, returning additional=1, missing=1. A UID repeated in cur counts
	 * as additional the second time, because its lookup entry is already removed.
	 */
	protected CompareResult compare(List<String> cur, List<String> ref, List<String> missing, List<String> additional) {
		
		int m = missing.size();
		int a = additional.size();
		
		Set<String> lookup = new HashSet<String>(ref.size());
		for (int i=0; i<ref.size(); i++)
			lookup.add(ref.get(i));
		
		for (int i=0; i<cur.size(); i++) 
			if (!lookup.remove(cur.get(i)))
				additional.add(cur.get(i));
		
		Iterator<String> itr = lookup.iterator();
		while (itr.hasNext())
			missing.add(itr.next());
		
		if (missing.size() == m && additional.size() == a)
			return null;
		
		return new CompareResult(additional.size() - a, missing.size() - m);
	}
}
