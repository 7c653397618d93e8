/*
 * Keeps the JSON results of a move's steps in append order and judges the move as a whole. Steps
 * may carry the keys sta, ecd, rea, ext and use. The error getters return the value from the first
 * step that has that key. getErrorStatus returns the highest status across all steps.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class WadoMoveStatus
{
	protected MoveFeedback fb;
	protected JSONArray steps = new JSONArray();
	public WadoMoveStatus (MoveFeedback fb)
	{
		this.fb = fb;
	}
	
	public void append (JSONObject resultStep)
	{
		steps.put(resultStep);
	}

	public boolean isSuccessOnVerifyOrAll()
	{
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject step = steps.getJSONObject(i);
			String usage = step.optString("use");
			// Only the first step with this usage decides. Success or Notice there passes, and any
			// other status fails, whatever later steps hold. Without such a step, every step must
			// be Success.
			if ("comp:->DST".equals(usage)) // status after verification
			{
				SpoolStatus status = SpoolStatus.fromString(step.optString("sta", null));
				if (SpoolStatus.Success == status || SpoolStatus.Notice == status)
					return true;
				else
					return false;
			}
		}

		SpoolStatus highest = getErrorStatus();
		if (SpoolStatus.Success == highest)
			return true;

		return false;
	}
	public boolean isSuccessOnLastStep()
	{
		if (steps.length() == 0)
			return false;
		JSONObject step = steps.getJSONObject(steps.length()-1);
		SpoolStatus status = SpoolStatus.fromString(step.optString("sta", null));
		if (SpoolStatus.Success == status)
			return true;
		return false;
	}
	
	public boolean isSuccess()
	{
		SpoolStatus highest = getErrorStatus();
		if (SpoolStatus.Success == highest)
			return true;
		
		return false;
	}
	
	public SpoolStatus getErrorStatus()	
	{
		// An empty list counts as Error, so isSuccess and isSuccessOnVerifyOrAll are false before
		// any step is appended.
		if (steps.length() == 0)
			return SpoolStatus.Error;
		
		SpoolStatus highest = null; 
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject step = steps.getJSONObject(i);
			highest = SpoolStatus.max(highest, SpoolStatus.fromString(step.optString("sta", null)));
		}
		return highest;
	}
	public int getErrorCode()
	{
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject step = steps.getJSONObject(i);
			// If ecd is present but not a number, optInt yields 0.
			if (step.optString("ecd", null) != null)
				return step.optInt("ecd");
		}
		return -1;
	}
	public String getErrorComment()
	{
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject step = steps.getJSONObject(i);
			if (step.optString("rea", null) != null)
				return step.optString("rea");
		}
		return null;
	}
	public JSONObject getErrorExtended()
	{
		for (int i = 0; i < steps.length(); i++)
		{
			JSONObject step = steps.getJSONObject(i);
			if (step.optJSONObject("ext") != null)
				return step.optJSONObject("ext");
		}
		return null;
	}
	
	public boolean isGoOn()
	{
		if (steps.length() == 0)
			return true;

		// Work goes on while there are no steps or while the latest step is not critical.
		return !SpoolInfo.isCritical(steps.getJSONObject(steps.length()-1));
	}

	public JSONArray getDetails()	
	{
		// The live array is returned, so changes made by the caller show up in later checks.
		return steps;
	}

	public MoveFeedback getMoveFeedback()	
	{
		return fb;
	}

}
