/*
 * The value is the log publisher queue fill ratio as a double: 250 queued of 1000 capacity gives
 * 0.25. A capacity of zero gives Infinity, or NaN when the queue is also empty. The extended info
 * gives the raw count and capacity.
 */
package com.dalvelia.ihe.service.dicomproxy.monitor;

import com.dalvelia.ihe.service.monitor.ITelemetrySource;
import com.dalvelia.tlog.PublisherRegistry;

import org.json.JSONObject;

public class DicomProxyLogQueueTelemetry implements ITelemetrySource
{
  @Override
  public double getValue () {return ((double)PublisherRegistry.getInstance().getQueueSize()) / PublisherRegistry.getInstance().getQueueCapacity();}

  @Override
  public JSONObject getExtendedInfo ()
  {
    JSONObject info = new JSONObject ();
    info.put ("cnt", PublisherRegistry.getInstance().getQueueSize());
    info.put ("cap", PublisherRegistry.getInstance().getQueueCapacity());
    
    return info;
  }
}
