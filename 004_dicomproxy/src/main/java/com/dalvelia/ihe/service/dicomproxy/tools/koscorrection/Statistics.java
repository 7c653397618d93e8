/*
 * Counts correction outcomes per site and renders them as a fixed-width text table. Callers fetch
 * a site with getSite, which creates it on first use, and increment named counters on it. The
 * string constants serve both as counter keys and as column headers, so a counter only shows up in
 * the table if its key is one of these constants. Counts are plain ints in a HashMap with no
 * synchronization.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Statistics {
	
	/**
	 * Each key is padded to exactly seven characters, so under the %8s header format every column
	 * is eight wide with one leading space.
	 */
	public static final String TotalStudies  = "Studies";
	public static final String CorrectStudies= "Correct";
	public static final String MissingKos    = "  NoKOS";
	public static final String MultipleKos   = "Doublet";
	public static final String UpdateKos     = " Update";
	public static final String ErrorKos      = "  Error";	
	public static final String CreationDate  = "CreaDat";
	public static final String AccessionNr   = "  AccNr";
	public static final String CustomRefIds  = "CusRefs";
	public static final String CustomFlags   = "CusFlag";
	public static final String Modalities    = "Modalit";
	public static final String StyInsUid     = " StyUid";
	public static final String Author        = " Author";
	public static final String SndFac        = " SndFac";
	public static final String KosDiff       = "KosDiff";

	public static class SiteStatistics {
		
		public SiteStatistics(String name) {
			this.name = name;
		}

		/**
		 * A counter is created at zero on the first increment of a key, so any string works as a
		 * key and repeated calls simply add up.
		 */
		public void inc(String type) {
			Counter counter = counters.get(type);
			if (counter == null)
				counters.put(type, counter = new Counter());
			counter.c++;
		}
		
		/**
		 * Keys never incremented read as 0, which is what the table prints for them.
		 */
		public int getCount(String type) {
			Counter counter = counters.get(type);
			if (counter == null) return 0;
			return counter.c;
		}
		
		protected String name;
		protected Map<String, Counter> counters = new HashMap<String, Counter>();
		
	}
	
	protected static class Counter {
		public int c = 0;
	}

	/**
	 * Lookup by exact name; a new name creates an empty site that appears in the table with all
	 * zeros.
	 */
	public SiteStatistics getSite(String siteName) {
		SiteStatistics site = sites.get(siteName);
		if (site == null)
			sites.put(siteName, site = new SiteStatistics(siteName));
		return site;
	}
	
	@Override
	public String toString() {
		List<String> siteNames = new ArrayList<String>(sites.size());
		siteNames.addAll(sites.keySet());
		Collections.sort(siteNames);
		StringBuilder buf = new StringBuilder();
		buf.append(String.format("%-20s", "Site"));
		buf.append(String.format("%8s", TotalStudies));
		buf.append("  ");
		buf.append(String.format("%8s", CorrectStudies));
		buf.append(String.format("%8s", MissingKos));
		buf.append(String.format("%8s", MultipleKos));
		buf.append(String.format("%8s", UpdateKos));
		buf.append(String.format("%8s", ErrorKos));
		buf.append("  ");
		buf.append(String.format("%8s", CreationDate));
		buf.append(String.format("%8s", AccessionNr));
		buf.append(String.format("%8s", CustomRefIds));
		buf.append(String.format("%8s", CustomFlags));
		buf.append(String.format("%8s", Modalities));
		buf.append(String.format("%8s", StyInsUid));
		buf.append(String.format("%8s", Author));
		buf.append(String.format("%8s", SndFac));
		buf.append(String.format("%8s", KosDiff));
		buf.append("\n");
		buf.append("-------------------- -------   ------- ------- ------- ------- -------   ------- ------- ------- ------- ------- ------- ------- ------- -------\n");
		// Iterates the sorted name list rather than the map, so rows come out in name order.
		for (int i = 0; i < sites.size(); i++) {
			SiteStatistics site = sites.get(siteNames.get(i));
			buf.append(String.format("%-20s", site.name));
			buf.append(String.format("%8d", site.getCount(TotalStudies)));
			buf.append("  ");
			buf.append(String.format("%8d", site.getCount(CorrectStudies)));
			buf.append(String.format("%8d", site.getCount(MissingKos)));
			buf.append(String.format("%8d", site.getCount(MultipleKos)));
			buf.append(String.format("%8d", site.getCount(UpdateKos)));
			buf.append(String.format("%8d", site.getCount(ErrorKos)));
			buf.append("  ");
			buf.append(String.format("%8d", site.getCount(CreationDate)));
			buf.append(String.format("%8d", site.getCount(AccessionNr)));
			buf.append(String.format("%8d", site.getCount(CustomRefIds)));
			buf.append(String.format("%8d", site.getCount(CustomFlags)));
			buf.append(String.format("%8d", site.getCount(Modalities)));
			buf.append(String.format("%8d", site.getCount(StyInsUid)));
			buf.append(String.format("%8d", site.getCount(Author)));
			buf.append(String.format("%8d", site.getCount(SndFac)));
			buf.append(String.format("%8d", site.getCount(KosDiff)));
			buf.append("\n");
		}
		return buf.toString();
	}

	protected Map<String, SiteStatistics> sites = new HashMap<String, SiteStatistics>();

}
