/*
 * Ensures every reference id configured on the forwarding rule is present in the document entry's
 * reference id list. If any one is missing, the composer appends the custom reference ids built
 * from the rule, study, KOS and series.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;

public class CustomRefIdsHandler implements ICorrectionHandler {
	
	public static final String Name = "CustomRefIdsHandler";

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public boolean correctDocument(ForwardRule rule, 
			                       XdsDocument doc, 
			                       Attributes sty, 
			                       Attributes kos, 
			                       List<Attributes> sers, 
			                       Statistics.SiteStatistics stat, 
			                       StringBuilder corrections) throws Exception {
		String[] referenceIds = rule.getKosReferencedIds();
		// No configured ids means this correction does not apply.
		if (referenceIds == null) return false;
		boolean allCorrect = true;
		ReqSoapSlot refIds = doc.assureReferenceIdList();
		// The loop stops at the first missing id; an empty configured array leaves allCorrect true
		// and changes nothing.
		for (int i = 0; i < referenceIds.length && allCorrect; i++) {
			String referenceId = referenceIds[i];
			allCorrect = refIds.hasValue(referenceId);
		}
		if (allCorrect) return false;
		// The append is done by the composer as a whole, not just for the ids found missing.
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		stat.inc(Statistics.CustomRefIds);
		corrections.append(" [Custom ReferenceIds]");
		return true;
	}
	
}
