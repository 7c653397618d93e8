package com.dalvelia.ihe.service.dicomproxy.tools.spoolcorrection;

import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;

import java.util.Map;

import org.json.JSONObject;

/**
 * A handler whose doCorrection is only run after checkCorrection returned true; its result decides
 * whether later handlers still run.
 */
public interface ISpoolCorrection {

	// Checks if the content of a spool file needs to be corrected
	public boolean checkCorrection(JSONObject spoolContent) ;

	// Apply one correction for the content of a spool file.
	public boolean doCorrection(	StringBuilder	result,
									JSONObject		spoolContent,			// Content to correct
									Map<String,CorrectionRule> rules,		// All correction rules
									String			serviceName,			// Name of the service
									String			ruleName) ;
}
