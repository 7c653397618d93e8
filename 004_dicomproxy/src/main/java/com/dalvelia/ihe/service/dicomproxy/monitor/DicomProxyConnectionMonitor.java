/*
 * Listens to connection events and ignores established, accepted and failed connections. For an
 * inbound connection that is rejected, or rejected as blacklisted, it creates a monitor trace with
 * category COM, direction IN and the socket and TLS flag, sets an NET error, and closes the trace
 * straight away. Any failure while building the trace is printed and swallowed, so it does not
 * reach the networking code that raised the event.
 */
package com.dalvelia.ihe.service.dicomproxy.monitor;

import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.Trace;
import com.dalvelia.ihe.service.monitor.TraceMessage;

import java.net.Socket;

import org.dcm4che3.net.Connection;
import org.dcm4che3.net.ConnectionMonitor;

public class DicomProxyConnectionMonitor implements ConnectionMonitor
{
  @Override
  public void onConnectionEstablished (Connection conn, Connection remoteConn, Socket s)
  {
  }

  @Override
  public void onConnectionAccepted (Connection conn, Socket s)
  {
  }

  @Override
  public void onConnectionFailed (Connection conn, Connection remoteConn, Socket s, Throwable e)
  {
  }
  
  @Override
  public void onConnectionRejectedBlacklisted (Connection conn, Socket s)
  {
    try
    {
      Trace trace = Monitor.getInstance().create ();
      trace.setCategory("COM");
      trace.setNetwork("IN", s, conn.isTls ());
      // No throwable comes with a blacklist rejection, so the detail text is empty.
      trace.setError(new TraceMessage("NET", "Blacklisted", ""));
      trace.setClosed ();
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }

  @Override
  public void onConnectionRejected (Connection conn, Socket s, Throwable e)
  {
    try
    {
      Trace trace = Monitor.getInstance().create ();
      trace.setCategory("COM");
      trace.setNetwork("IN", s, conn.isTls ());
      // The detail is the exception's toString, so it carries both its class and its message.
      trace.setError(new TraceMessage("NET", "Rejected", e.toString()));
      trace.setClosed ();
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
    
  }
}
