/*
 * Reports 1 when the association handler refuses store associations and 0 when it allows them,
 * with no extended info. The value is read on every call.
 */
package com.dalvelia.ihe.service.dicomproxy.monitor;

import com.dalvelia.ihe.service.dicomproxy.ProxyAssociationHandler;
import com.dalvelia.ihe.service.monitor.ITelemetrySource;

import org.json.JSONObject;

public class DicomProxyAllowStoreTelemetry implements ITelemetrySource
{
  @Override
  public double getValue () {return assocHan.getAllowStoreAssociations() ? 0 : 1;}

  @Override
  public JSONObject getExtendedInfo () {return new JSONObject ();}
  
  public DicomProxyAllowStoreTelemetry (ProxyAssociationHandler assocHan)
  {
    this.assocHan = assocHan;
  }
  
  protected ProxyAssociationHandler assocHan;
}
