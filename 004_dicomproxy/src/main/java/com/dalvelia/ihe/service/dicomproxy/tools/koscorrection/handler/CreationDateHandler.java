/*
 * Sets the document entry's creation time to the study date and time converted from local time to
 * UTC. The comparison is on the formatted strings, so any textual difference from the existing
 * creation time, including a missing one, causes an overwrite.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.ihe.dicom.util.DcmValue;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;

public class CreationDateHandler implements ICorrectionHandler {
	
	public static final String Name = "CreationDateHandler";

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
		Date styDate = DcmValue.getStudyDateTimeD(sty);
		// The study date-time is taken as local time and shifted to UTC before formatting, so it
		// is comparable with the UTC creation time.
		String utcDate = DateUtil.formatDateTime(DateUtil.local2utc(styDate));
		String creaTime = doc.getCreationTime();
		// Plain string equality: the existing value must match the formatted output character for
		// character.
		if (utcDate.equals(creaTime)) return false; // all as expected
		doc.setCreationTime(utcDate);
		stat.inc(Statistics.CreationDate);
		corrections.append(" [Creation Date: " + utcDate + "(sty,utc) != " + creaTime + "(xds,utc)]");
		return true;
	}

}
