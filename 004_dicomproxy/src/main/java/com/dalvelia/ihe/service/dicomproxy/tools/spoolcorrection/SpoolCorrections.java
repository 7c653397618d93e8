package com.dalvelia.ihe.service.dicomproxy.tools.spoolcorrection;

import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the registered ISpoolCorrection handlers in list order.
 */
public class SpoolCorrections {


	protected List<ISpoolCorrection> corrHandlers;
	
	//--------------------------------
	// Initialize the list of handlers
	//--------------------------------
	public SpoolCorrections() {
		corrHandlers = new ArrayList<ISpoolCorrection>();
		// The order of adding here is the order in which the handlers are checked and applied.
		corrHandlers.add(new MissingPidCorrection());
	}

	//----------------------------------------
	// Check the spool file for corrections.
	// Returns true as soon as one handler
	// reports a needed correction
	//----------------------------------------
	public boolean checkCorrections(	StringBuilder	sb,			// The output informations
										JSONObject		spoolContent)	// The json spool content
	{
		boolean needsCorrection = false;
		// Stops at the first handler reporting a needed correction; false only if none does.
		for (int c=0; !needsCorrection && (c<corrHandlers.size()); c++) {
			ISpoolCorrection han = corrHandlers.get(c);
			needsCorrection = han.checkCorrection(spoolContent);
			}
		return needsCorrection;
	}
	
	//----------------------------------------
	// Apply all needed corrections on the spool file
	// until one correction fails
	// Returns success of correction
	//----------------------------------------
	public boolean doCorrections(	StringBuilder	sb,				// The output informations
									JSONObject		spoolContent,	// The json spool content
									Map<String,CorrectionRule>	correctionRules,
									String			serviceName,	// Name of the service
									String			ruleName)		// The rule to select
	{
		boolean successCorrection = true;
		// Handlers whose check is false are skipped and count as success. After the first
		// doCorrection returning false no later handler runs. With no handlers the result is true.
		for (int c=0; successCorrection && (c<corrHandlers.size()); c++) {
			ISpoolCorrection han = corrHandlers.get(c);
			if (han.checkCorrection(spoolContent))
				successCorrection = han.doCorrection(sb, spoolContent, correctionRules, serviceName, ruleName);
			}
		return successCorrection;
	}

}
