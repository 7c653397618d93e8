/*
 * Ensures the accession number derived from the study and rule is present among the document
 * entry's reference ids. Only the first derived accession number is checked; if it is absent, the
 * composer appends the accession numbers to the entry.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;

public class AccessionNumbersHandler implements ICorrectionHandler {
	
	public static final String Name = "AccessionNumbersHandler";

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
			                       StringBuilder corrections) {
		List<AccessionNumber> accNrs = XDSListComposer.createAccessionNumbers(rule, sty);
		// A null list means no accession number could be derived for this study, so nothing is
		// corrected.
		if (accNrs == null) return false;
		ReqSoapSlot refIds = doc.assureReferenceIdList();
		// Only the first entry, in its reference-id encoding, decides whether the document already
		// carries the accession numbers.
		String accessionNr = accNrs.get(0).encodeAsReferenceId();
		if (refIds.hasValue(accessionNr)) return false;
		// Appends via the composer rather than adding accessionNr directly, so its own encoding of
		// the rule and study applies.
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		stat.inc(Statistics.AccessionNr);
		corrections.append(" [AccNr]");
		return true;
	}

}
