/*
 * Reports the device's count of open associations as the value. The extended info is a JSON object
 * whose "open" array holds one entry per open association: "out" tells whether this side requested
 * it, "ced" is the called AE title and "cin" the calling AE title.
 */
package com.dalvelia.ihe.service.dicomproxy.monitor;

import com.dalvelia.ihe.service.monitor.ITelemetrySource;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.Device;
import org.json.JSONArray;
import org.json.JSONObject;

public class DicomProxyAssociationTelemetry implements ITelemetrySource
{
  @Override
  public double getValue () {return device.getNumberOfOpenAssociations();}

  @Override
  public JSONObject getExtendedInfo ()
  {
    // The list and the count come from separate calls, so they can differ if associations open or
    // close in between.
    Association[] assocs = device.listOpenAssociations ();
    JSONObject info = new JSONObject ();
    JSONArray open = new JSONArray ();
    info.put ("open", open);
    for (int i = 0; i < assocs.length; i++)
    {
      Association assoc = assocs[i];
      JSONObject o = new JSONObject ();
      o.put ("out", assoc.isRequestor());
      o.put ("ced", assoc.getCalledAET());
      o.put ("cin", assoc.getCallingAET());
      open.put (o);
    }
    
    return info;
  } 
  
  public DicomProxyAssociationTelemetry (Device device)
  {
    this.device = device;    
  }
  
  protected Device device;
}
