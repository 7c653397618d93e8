/*
 * Ensures each study modality that belongs to the DICOM context group CID 29 appears as an event
 * code with coding scheme DCM on the document entry. Modalities outside that group are ignored. If
 * any listed modality lacks its event code, the composer appends the acquisition modalities from
 * the rule, study, KOS and series.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.sr.context.ContextGroup;
import com.dalvelia.arc.handler.sr.context.ContextGroupFactory;
import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class ModalitiesHandler implements ICorrectionHandler {
	
	public static final String Name = "ModalitiesHandler";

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
		String[] modalities = sty.getStrings(Tag.ModalitiesInStudy);
		// Without ModalitiesInStudy there is nothing to compare against.
		if (modalities == null) return false;
		List<ReqSoapClassification> eventCodes = doc.assureEventCodeList();
		ContextGroup ctxGrp = ContextGroupFactory.getInstance().getGroup("CID 29");
		boolean allCorrect = true;
		for (int i = 0; i < modalities.length && allCorrect; i++) {
			String modality = modalities[i];
			// Only modalities found in the group under scheme DCM are checked; for a study listing
			// CT and a value outside the group, only CT needs a matching event code.
			if (ctxGrp.contains("DCM", modality)) {
				boolean found = false;
				for (int e = 0; e < eventCodes.size() && !found; e++) {
					ReqSoapClassification eventCode = eventCodes.get(e);
					String schema = eventCode.getCodingScheme();
					String code = eventCode.getCodeValue();
					// A match needs both the DCM scheme and a code equal to the modality, so a
					// code with the same value under another scheme does not count.
					found = "DCM".equals(schema) && code.equals(modality); 
				}
				// The outer loop stops as soon as one required modality has no matching event
				// code.
				allCorrect = found;
			}
		}
		if (allCorrect) return false;
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		stat.inc(Statistics.Modalities);
		corrections.append(" [Modalities in Eventcodes]");
		return true;
	}
	
}
