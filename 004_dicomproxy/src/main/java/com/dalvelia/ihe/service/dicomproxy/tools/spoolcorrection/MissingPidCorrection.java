/*
 * Fills a missing original patient ID in a JSON spool document by querying a DICOM peer for the
 * study listed under "dat". checkCorrection only reads the content. doCorrection expects
 * checkCorrection to have returned true first, because it reads "pat" with getJSONObject, which
 * throws when that key is absent. The peer to query comes from the CorrectionRule picked by name
 * from the map passed in.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.spoolcorrection;

import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ConnectionAssociationSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.json.JSONObject;

public class MissingPidCorrection implements ISpoolCorrection {

	protected static final String Name = "MissingPidCorreciton";
	
	@Override
	public boolean checkCorrection(JSONObject spoolContent) {
		
		// A correction is needed only when "pat" exists and its "oriPid" is absent or empty.
		JSONObject pat = spoolContent.optJSONObject("pat");
		if (pat == null) return false;

		String oriPid = pat.optString("oriPid");
		if ((oriPid != null) && !oriPid.isEmpty()) return false; 
		
		return true;	
		}

	@Override
	public boolean doCorrection(	StringBuilder	sb,				// The output informations
									JSONObject		spoolContent,	// The json spool content
									Map<String,CorrectionRule>	correctionRules,
									String			serviceName,	// Name of the service
									String			ruleName)		// The rule to select
	{
		JSONObject pat = spoolContent.getJSONObject("pat");
		
		// Correction scheme must be "NOEBIS"
		if (!"NOEBIS".equals(serviceName)) {
			sb.append(new StringBuilder(Name).append(": Spool file for service ").append(serviceName).append(" can not be corrected (only NOEBIS).").toString());
			return true;
			}

		CorrectionRule rule = correctionRules.get(ruleName);
		if (rule == null) {
			sb.append(new StringBuilder(Name).append(": Rule ").append(ruleName).append(" not found.").toString());
			return false;
			}

		JSONObject dat = spoolContent.optJSONObject("dat");
		if (dat == null) {
			sb.append(Name).append(": no Study data found.");
			return false;
			}

		// The StudyUID
		String styUid = dat.keys().next();
		String patId = queryPatId(new ConnectionAssociationSource(rule.getQueryInfo()), styUid);
		// When no ID is found or the query fails, "pat" stays unchanged and false is returned with
		// nothing appended to sb.
		if (patId == null) return false;

		pat.put("oriPid", patId);
		sb.append(new StringBuilder(Name).append(": oriPid set to ").append(patId).toString());
		return true;
	}

	// Query for a pat id for the given study
	protected String queryPatId(IAssociationSource assSrc, String styUid) {
        Association as = null;
	    try {
	    	as = assSrc.openFindAssociation();
		    // This is a study-level C-FIND keyed on the UID; the empty PatientName and PatientID
		    // attributes ask the peer to return those values.
		    Attributes qryStudies = new Attributes();
		    qryStudies.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		    qryStudies.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		    qryStudies.setNull(Tag.PatientName, VR.PN);
		    qryStudies.setNull(Tag.PatientID, VR.LO);
		    List<Attributes> qryResults = KosCreator.find( as, qryStudies, null);
		    // The first result with a non-empty PatientID wins, and later matches are ignored.
		    for (int i=0; i<qryResults.size(); i++) {
		    	Attributes qryResult = qryResults.get(i);
		    	String patId = qryResult.getString(Tag.PatientID);
		    	if ((patId != null) && (!patId.isEmpty())) return patId;
		    	}
		    System.out.println(new StringBuilder("PatId not found: ").append(as).toString());
		    return null;
	    } catch (Exception e) {
		    System.out.println(new StringBuilder("Error in query: ").append(as).toString());
	    	return null;
	    	}
	    finally {
	    	// An opened association is released on every path; a release error is only printed, so
	    	// it never replaces the returned value.
	    	try {
	    		if (as != null) as.release();
	    		}
	    	catch (IOException io) {
	    		System.out.println(new StringBuilder("IOException on release association: ").append(io.toString()).toString());
	    	}
	      }

	}
}
