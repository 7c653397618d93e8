/*
 * Static helpers that attach move details to an association's DICOM trace. Each one makes sure a
 * trace exists even when the value is null, then sets either the actor as a one-element rules
 * array or the patient ID. Any Throwable is printed and not rethrown.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.monitor.DicomTrace;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;

import org.dcm4che3.net.Association;
import org.json.JSONArray;

public class WadoMoveTraceUtils
{
	public static void setActor (Association as, String actor)
	{
    	try 
    	{
    		DicomTrace trace = DicomTraceUtils.assureTrace(as,null);
    		if (actor == null)
    			return;
    		
    		JSONArray arr = new JSONArray();
    		arr.put(actor);
    		
    		trace.setRules(arr);
    	} 
    	catch (Throwable th2) 
		{th2.printStackTrace();}
				
	}
	public static void setPatId (Association as, String patId)
	{
    	try 
    	{
    		DicomTrace trace = DicomTraceUtils.assureTrace(as,null);
    		if (patId == null)
    			return;
    		
    		trace.setPatId(patId);
    	} 
    	catch (Throwable th2) 
		{th2.printStackTrace();}
				
	}
}
