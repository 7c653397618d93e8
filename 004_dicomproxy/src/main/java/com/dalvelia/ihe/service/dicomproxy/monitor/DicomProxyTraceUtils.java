/*
 * Records the common names of forward rules on the DICOM trace of an association. Both methods
 * ensure a trace exists before checking their argument, so a null rule or list still leaves a
 * trace without rules. Any failure is printed and swallowed so callers are never interrupted.
 */
package com.dalvelia.ihe.service.dicomproxy.monitor;

import com.dalvelia.arc.handler.monitor.DicomTrace;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;

import java.util.List;

import org.dcm4che3.net.Association;
import org.json.JSONArray;

public class DicomProxyTraceUtils
{
  public static void setRules (Association as, List <ForwardRule> rules)
  {
    DicomTrace trace;
    
    try
    {
      trace = DicomTraceUtils.assureTrace(as, null);
      // Returns only after assureTrace, so the trace is created even when there are no rules.
      if (rules == null) return;
      
      JSONArray arr = new JSONArray ();
      // Names are added in list order, so the trace shows the rules in the same order as the list.
      for (int i = 0; i < rules.size(); i++) arr.put(rules.get(i).getCommonName());
      trace.setRules (arr);
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }

  public static void setRule (Association as, ForwardRule rule)
  {
    DicomTrace trace;
    
    try
    {
      trace = DicomTraceUtils.assureTrace(as, null);
      if (rule == null) return;
      JSONArray arr = new JSONArray ();
      arr.put(rule.getCommonName());
      trace.setRules (arr);
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }

}
