/*
 * Contract for one metadata correction step: a handler compares an XDS document entry with the
 * study, KOS, series and forwarding rule, fixes the entry in place, and reports the change.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;

public interface ICorrectionHandler {
	
	String getName();
	
	/**
	 * Implementations shown return true only after changing doc, then increment their counter in
	 * stat and append a bracketed note to corrections.
	 */
	boolean correctDocument(ForwardRule rule, 
			                XdsDocument doc, 
			                Attributes sty, 
			                Attributes kos, 
			                List<Attributes> sers, 
			                Statistics.SiteStatistics stat, 
			                StringBuilder corrections) throws Exception;

}
