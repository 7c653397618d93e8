/*
 * Checks that each XDS flag slot configured on the forwarding rule exists on the document entry
 * with exactly the configured values, and has the composer append the custom flags when one does
 * not match. An exception from the append is printed and reported as no change.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;

public class CustomizableFlagsHandler implements ICorrectionHandler {
	
	public static final String Name = "CustomizableFlagsHandler";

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
		IKosInfoSource.XDSFlag[] xdsFlags = rule.getKosXDSFlags();
		if (xdsFlags == null) return false;
		List<ReqSoapSlot> additionalSlots = doc.getAdditionalSlots();
		boolean allCorrect = true;
		// Stops at the first flag whose slot is missing or whose values differ; an empty flag
		// array counts as correct.
		for (int i = 0; i < xdsFlags.length && allCorrect; i++) {
			IKosInfoSource.XDSFlag xdsFlag = xdsFlags[i];
			ReqSoapSlot slot = XDSListComposer.findSlot(additionalSlots, xdsFlag.slotName);
			if (slot == null)
				allCorrect = false;
			else {
				String[] values = slot.getValues();
				// The slot values are sorted before an element-wise comparison with the flag's
				// values, so a match needs the same values in the same order as the flag's array
				// after this sort.
				Arrays.sort(values);
				allCorrect = Arrays.equals(xdsFlag.getValues(), values);
			}
		}
		if (allCorrect) return false;
		// A failing append is only printed; the document is then not counted or reported as
		// corrected.
		try {
			XDSListComposer.appendCustomFlags(doc, rule, kos, sty, sers);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		stat.inc(Statistics.CustomFlags);
		corrections.append(" [Custom Flags]");
		return true;
	}
	
}
