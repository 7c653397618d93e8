/*
 * Runs an ordered chain of named handlers over each stage of a proxied DICOM association. The
 * stages are request and accept mapping, C-STORE, N-CREATE, store responses, close and scheduling,
 * plus retry of spooled files and cleanup of old success folders. A single shared instance holds a
 * map from handler names to handler objects. For the per-association stages, the caller passes a
 * list of names, and the matching handlers run in list order, each getting the previous one's
 * output. The stream form of handleStore first lets handlers replace the stream, then parses the
 * header up to the series UID for the attribute chain, and finally rewinds the stream so the
 * caller reads it from the start.
 */
package com.dalvelia.ihe.service.dicomproxy.handler;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.ian2iocm.IAN2IOCMHandler;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.stream.ResetableInputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomStreamException;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreStoreHandlers
{
  public static PreStoreHandlers getInstance ()
  {
    return instance;
  }

  /**
   * Puts fresh instances under four fixed keys; put replaces any earlier instance under the same
   * key. These keys are the only names that handler lists can use.
   */
  public void renew ()
  {
    hans.put("NOEBIS",    new KosRegistrationHandlerProxy());
    hans.put("IAN2IOCM",  new IAN2IOCMHandler());
    hans.put("FORWARD",   new ForwardHandler());
    hans.put("MIGRATION", new MigrationHandler());
  }
  
  /**
   * Each handler gets the request returned by the one before it, so list order matters. An unknown
   * name throws only when it is reached, after the handlers before it have already run.
   */
  public AAssociateRQ mapAssociationRequest (Association asAccepted, AAssociateRQ rq, List <String> handlers) throws ConfigurationException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      if (han == null) throw new ConfigurationException("Unknown PreStorageHandler specified: " + handlers.get(i));
      rq = han.mapAssociationRequest(asAccepted, rq);
    }
    return rq;
  }
  
  public AAssociateAC mapAssociationAccept (Association asAccepted, AAssociateAC ac, List <String> handlers) throws ConfigurationException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      if (han == null) throw new ConfigurationException("Unknown PreStorageHandler specified: " + handlers.get(i));
      ac = han.mapAssociationAccept(asAccepted, ac);
    }
    return ac;
  }
  
  /**
   * Stream chain, then header parse, then attribute chain. Any failure other than
   * DicomServiceException is logged and turned into a ProcessingFailure DicomServiceException.
   */
  public InputStream handleStore (ApplicationEntityCache aeCache, Association asAccepted, String transferSyntax, ForwardRule rule, List <String> handlers, InputStream in, Attributes rq) throws DicomServiceException
  {
    InputStream cIn;

    ResetableInputStream dbg = null;
    try
    {
      in = handleStore(aeCache, asAccepted, rule, handlers, in, transferSyntax, rq);
      
      // The same wrapper is kept in dbg, so its debug info can still be logged if parsing fails.
      cIn = dbg = new ResetableInputStream(in, 8);
      // Marks the start so the later reset can rewind to it; 0x800 shifted left by 3 is 2048 × 8 =
      // 16384 bytes.
      cIn.mark(0x00000800 << 3); // 16k
      DicomInputStream dIn = new DicomInputStream(cIn, transferSyntax);
      // Reading stops at the SeriesInstanceUID header, before its value. The value is therefore
      // read and set explicitly on the next line, without the NUL that pads a UID to even length.
      Attributes dcmObj = dIn.readDataset(-1, attr -> (attr.tag() == Tag.SeriesInstanceUID));
      dcmObj.setString(Tag.SeriesInstanceUID, VR.UI, new String(dIn.readValue(), StandardCharsets.US_ASCII).trim());
      
      // The attribute chain sees only the elements read before the stop condition, plus the series
      // UID set just above.
      handleStore(aeCache, asAccepted, rule, handlers, dcmObj);
      // Rewinds to the mark, so the returned stream starts with the same bytes the stream chain
      // produced, and the header read here is not lost.
      cIn.reset();
      dbg.endDynamic ();
      return cIn;
    }
    catch (DicomServiceException de)
    {
      // Rethrown unchanged so a status chosen by a handler reaches the caller rather than being
      // replaced by ProcessingFailure.
      throw de;
    }
    catch (Throwable th)
    {
      if (Log.isInfoEnabled())
      {
        if (th instanceof DicomStreamException)
        {
          // dbg is still null when the failure happens in the stream chain, before the wrapper is
          // built.
          if (dbg != null)
          {
            Log.info("ResetableInputStream: " + dbg.getDebugInfo());  
          }
        }
      }
      Log.error("General exception", th);
      throw new DicomServiceException(Status.ProcessingFailure, th.getMessage(), true);
    }
  }
  
  /**
   * Every handler runs, because |= does not short-circuit. The result is true if any handler
   * responded: false, true, false gives true.
   */
  public boolean handleNCreate (IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc, Attributes cmd, Association asInvoked, ForwardRule rule, List <String> handlers, Attributes dcmObj) throws Exception
  {
    boolean responded = false;
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      if (han == null) throw new ConfigurationException("Unknown PreStorageHandler specified: " + handlers.get(i));
      responded |= han.handleNCreate(aeCache, asAccepted, pc, cmd, asInvoked, rule, dcmObj);
    }
    return responded;
  }
  
  /**
   * Each handler may return a different stream, and the next handler reads from that one. The last
   * stream returned is the one that gets parsed.
   */
  public InputStream handleStore (IApplicationEntityCache aeCache, Association asAccepted, ForwardRule rule, List <String> handlers, InputStream in, String transferSyntax, Attributes rq) throws Exception
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      if (han == null) throw new ConfigurationException("Unknown PreStorageHandler specified: " + handlers.get(i));
      in = han.handleCStore(aeCache, asAccepted, rule, in, transferSyntax, rq);
    }
    return in;
  }
  
  /**
   * All handlers receive the same Attributes object, so a change made by one is visible to those
   * after it.
   */
  public void handleStore (IApplicationEntityCache aeCache, Association asAccepted, ForwardRule rule, List <String> handlers, Attributes dcmObj) throws Exception
  {      
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      if (han == null) throw new ConfigurationException("Unknown PreStorageHandler specified: " + handlers.get(i));
      han.handleCStore(aeCache, asAccepted, rule, dcmObj);
    }
  }
    
  /**
   * Names are not checked here; each must be a key of the map, as the checked chains on the same
   * list already require.
   */
  public void handleStoreResp (IApplicationEntityCache aeCache, Association asAccepted, ForwardRule rule, List <String> handlers, Attributes cmd, String insUid)
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      han.handleCStoreResp(aeCache, asAccepted, rule, cmd, insUid);
    }
  }
  
  public void handleClose (Association asAccepted, ForwardRule rule, List <String> handlers)
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      han.handleClose(asAccepted, rule);
    }
  }

  public void handleSchedule (IApplicationEntityCache aeCache, ApplicationEntity ae, ForwardRule rule, List <String> handlers)
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      IArcHandler han = hans.get(handlers.get(i));
      han.handleSchedule(aeCache, ae, rule);
    }
  }

  /**
   * Goes over every registered handler rather than a given list, in HashMap order, which is
   * unspecified. For each key, a negative graceTime selects that key's JSON spool files. Otherwise
   * graceTime is taken as milliseconds and passed as a cutoff of now minus graceTime; for example,
   * 60000 gives now minus one minute.
   */
  public void handleRetry (SpoolAEExtension spoolAEE, File retryFolder, long graceTime)
  {
    try
    {
      Iterator <Map.Entry <String, IArcHandler>> itr = hans.entrySet().iterator();
      while (itr.hasNext ())
      {
        Map.Entry <String, IArcHandler> e = itr.next();
        File[] retryFiles = retryFolder.listFiles (graceTime < 0 ? new SpoolFiles.JsonFilter(e.getKey()) : (FileFilter) new SpoolFiles.OlderThanFilter(e.getKey(), System.currentTimeMillis() - graceTime));
        if (retryFiles != null && retryFiles.length != 0)
        {
          try 
          {
            // A 500 ms pause happens before each non-empty batch. On interrupt, the flag is
            // restored and the whole pass ends, so the remaining handlers are skipped.
            Thread.sleep (500);
          }
          catch (Throwable th)
          {
            th.printStackTrace();
            if (th instanceof InterruptedException)
            {
              Thread.currentThread().interrupt();
              return;
            }
          }
          e.getValue().handleRetry (spoolAEE, retryFiles);
        }
      }
    }
    catch (Throwable th)
    {
      // A failure from any handler is printed and swallowed, which ends the pass for all handlers
      // after it.
      th.printStackTrace();
    }
  }
  
  /**
   * A negative graceTime turns cleanup off. Here graceTime is in seconds: 3600 gives a limit of
   * now minus 3,600,000 ms. Each success folder path is handled at most once per caller-owned
   * cleanupChecked set.
   */
  public void handleCleanup (SpoolAEExtension spoolAEE, Set <String> cleanupChecked, long graceTime) throws IOException
  {
    if (graceTime < 0)
    {
      return;
    }
    
    File succFolder = spoolAEE.getSpoolSuccessDirectoryPath (false);
    if (succFolder != null && succFolder.exists())
    {
      String succPath = succFolder.getAbsolutePath();
      if (cleanupChecked.contains(succPath)) return;
      cleanupChecked.add(succPath);

      long limit = System.currentTimeMillis() - graceTime * 1000l;
      // The filter decides from the limit which subfolders count as obsolete; each one it returns
      // is deleted recursively.
      File[] succSubs = succFolder.listFiles (new SpoolFiles.ObsoleteFolderFilter (limit));
      for (int i = 0; i < succSubs.length; i++)
      {
        Log.info("Cleanup of spool folder: " + succSubs[i]);
        FileUtils.deleteRek (succSubs[i]);
      }
    }
  }
  
  protected static final Logger Log = LoggerFactory.getLogger(PreStoreHandlers.class);
  /**
   * Created when the class loads; the constructor builds the map and fills it through renew.
   */
  protected static final PreStoreHandlers instance = new PreStoreHandlers();
  
  protected Map <String, IArcHandler> hans;
  
  protected PreStoreHandlers ()
  {
    hans = new HashMap <> ();
    renew();
  }
}
