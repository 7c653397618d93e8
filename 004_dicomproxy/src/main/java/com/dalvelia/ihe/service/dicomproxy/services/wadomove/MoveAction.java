/*
 * Runs the DICOM network steps of a WADO move against remote application entities. These are a
 * three-level C-FIND that builds a FindResult, the choice of a C-MOVE level from that result, a
 * C-MOVE at study, series or image level, and a C-FIND that checks the patient ID in a
 * destination. Each step looks up the local and remote AEs in the ApplicationEntityCache, opens
 * its own association, tags it with trace data through applySTLInfo, and releases it in a finally
 * block. The public wrappers retry with a grace sleep and append each step's JSON record to the
 * shared WadoMoveStatus. determineMoveLevel reads the series lists held in the FindResult.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.monitor.DicomAssociationMonitor;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyConnectionMonitor;
import com.dalvelia.ihe.service.dicomproxy.utils.DcmCFindException;
import com.dalvelia.ihe.service.dicomproxy.utils.FindUtils;
import com.dalvelia.thirdparty.dcm4che3.LogFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4chee.arc.conf.Duration;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static steps; the only shared state is the caller-supplied WadoMoveStatus,
 * WadoMoveTrace, FindResult and MoveFeedback.
 */
public class MoveAction {
	protected final static Logger Log = LoggerFactory.getLogger(MoveAction.class);
    /**
     * Step labels of the form action:route, exposed as constants for callers.
     */
    public static final String ChkPatID 	= "check:->DST";
    public static final String FindRef      = "ref:->SRC";
    public static final String CompInt      = "comp:->INT";
    public static final String CompDst      = "comp:->DST";
    public static final String Src2Dst 		= "move:SRC->DST";
    public static final String Src2Int 		= "move:SRC->INT";
    public static final String Int2Dst 		= "move:INT->DST";
    
    /**
     * Transfer syntaxes offered in the single C-MOVE presentation context, in this order with
     * implicit VR little endian first; C-FIND offers implicit VR little endian alone.
     */
    private static final String[] IVR_LE_FIRST = {
            UID.ImplicitVRLittleEndian,
            UID.ExplicitVRLittleEndian,
            UID.ExplicitVRBigEndian
        };

    /**
     * Called before every connect so the local device has executors and monitors for the
     * association. Only a null executor triggers setup, so a device that already has an executor
     * keeps its own scheduled executor and monitors. The devices are shared through the cache, so
     * the setup happens once per device.
     */
    private static void assureExecutor(ApplicationEntity locAE) {
    	if (locAE.getDevice().getExecutor()==null) {
            locAE.getDevice().setExecutor(Executors.newSingleThreadScheduledExecutor());
            locAE.getDevice().setScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
            locAE.getDevice().setConnectionMonitor(new DicomProxyConnectionMonitor());
            locAE.getDevice().setAssociationMonitor(new DicomAssociationMonitor(null));
		}
    }
    
    /**
     * Skips the query when origSeriesList is already non-null, so a FindResult filled by an
     * earlier find is reused instead of queried again.
     */
    public static void assureFind(
            WadoMoveStatus status,
            ApplicationEntityCache aeCache, 
            WadoMoveTrace trace,
            String styUid, 
            String usage, 
            int retry, 
            Duration retryGraceTime, 
            FindResult fr, 
            String locAET, 
            String calAET, 
            String remAET,
            boolean retryOnEmptyFind,
            boolean retryOnMissingSeries
            ) throws Exception {
    	if (fr.origSeriesList!=null) return;
    	performFind(status, aeCache,trace, styUid, usage, retry, retryGraceTime, fr, locAET, calAET, remAET, retryOnEmptyFind, retryOnMissingSeries);
    }

    /**
     * Retry wrapper for the network C-FIND. retry counts extra attempts: retry=2 allows up to
     * three tries. A successful record is appended to status and ends the loop by setting retry to
     * -1.
     */
    public static void performFind(
            WadoMoveStatus status,
            ApplicationEntityCache aeCache, 
            WadoMoveTrace trace,
            String styUid, 
            String usage, 
            int retry, 
            Duration retryGraceTime, 
            FindResult fr, 
            String locAET, 
            String calAET, 
            String remAET,
            boolean retryOnEmptyFind,
            boolean retryOnMissingSeries) throws Exception {
        try {
            while (retry>=0) {
                try {
		            // The retry flags are passed as true only while attempts remain, so the last
		            // try always runs with them off and its result is accepted as it is.
		            status.append(performFind(aeCache, trace, styUid, usage, fr, locAET, calAET, remAET, retry>0 && retryOnEmptyFind, retry>0 && retryOnMissingSeries));
		            retry = -1;
                } catch (Throwable th) {
                    if (--retry>=0) {
                        Log.warn("WadoMove - {}: C-FIND failed. Retry {} more times...", styUid, retry+1);
                        // The pause adds whole seconds as milliseconds to the nanosecond part cut
                        // to milliseconds: a grace time of 2.5 s sleeps 2000 + 500 = 2500 ms. A
                        // null grace time retries at once.
                        Thread.sleep(retryGraceTime == null ? 0 : retryGraceTime.getSeconds()*1000 + retryGraceTime.getNano()/1000000);
                        continue;
                    }
                    // Once the tries are used up, the last failure reaches the outer handler.
                    throw th;
                }
            }
        } catch (Throwable th) {
        	// A DcmCFindException has already been logged with its DIMSE status by the inner find,
        	// so only other failures get a stack trace here.
        	if (!(th instanceof DcmCFindException)) {
                Log.error("WadoMove - "+styUid+": C-FIND to "+remAET +" failed fatal.", th);
        	}
        	// The failure record is appended before rethrowing, so the status shows a Severe
        	// 0xC000 C-FIND entry even though the caller also gets the exception. The patient is
        	// recorded as UNKNOWN because no find completed.
        	JSONObject result = new JSONObject();
        	result.put("act", "C-FIND");
        	result.put("des", "C-FIND: " + remAET);
        	result.put("use", usage);
        	result.put("patID", "UNKNOWN");
	    	SpoolInfo.setStatus(result,SpoolStatus.Severe, 0xC000, "0xC000 - " + th.toString());
        	status.append(result);
            throw th;
        }
    }

    /**
     * Queries the remote AE over one association in three levels. A STUDY query gives the patient
     * ID and name; if several studies match, the last response wins. A SERIES query lists the
     * series, and for each series an IMAGE query collects its SOP instance UIDs. The totals and
     * series list go to fr.check, and its JSON result becomes the step record.
     */
    protected static JSONObject performFind(
            ApplicationEntityCache aeCache, 
            WadoMoveTrace trace,
            String styUid, 
            String usage, 
            FindResult fr, 
            String locAET, 
            String calAET, 
            String remAET,
            boolean retryOnEmptyFind,
            boolean retryOnMissingSeries) throws Exception {
        AAssociateRQ req = new AAssociateRQ();
        req.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, UID.ImplicitVRLittleEndian));
        req.setCallingAET(calAET);
        ApplicationEntity locAE = aeCache.findApplicationEntity(locAET);
        ApplicationEntity remAE = aeCache.findApplicationEntity(remAET);
        LogFormat.logCFind(Log,"WadoMove - "+styUid+": Step ", locAE,remAE,calAET);
        // Must run before connect, because the association runs on the device's executors.
        assureExecutor(locAE);
        Association assoc = locAE.connect(remAE, req);
        try {
            int serCnt = 0;
            int insCnt = 0;
            String patId = null;
            String patNa = null;
            Attributes styKeys = new Attributes();
            styKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
            styKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
            styKeys.setNull(Tag.PatientID, VR.LO);
            styKeys.setNull(Tag.PatientName, VR.PN);
            // Each request and each response that has a dataset is recorded through
            // DicomTraceUtils against this association.
            if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Wadomove Step association", assoc);
            DicomTraceUtils.addDimseRQ(assoc, Dimse.C_FIND_RQ, null, styKeys);
            DicomTraceUtils.setStyUid(assoc, styUid);
            WadoMoveTraceUtils.setActor(assoc, "WadoMove");
            // The last argument is the auto-cancel threshold; Integer.MAX_VALUE means the query is
            // never cancelled after a fixed number of matches.
            DimseRSP styRsp = assoc.cfind(UID.StudyRootQueryRetrieveInformationModelFIND,0,styKeys,UID.ImplicitVRLittleEndian,Integer.MAX_VALUE);
            while (FindUtils.next(styRsp,styKeys)) {
                Attributes styRes = styRsp.getDataset();
                // Responses without a dataset carry no match and are skipped without being traced.
                if (styRes==null) continue;
                DicomTraceUtils.addDimseRSP(assoc, Dimse.C_FIND_RSP, styRsp.getCommand(), styRsp.getDataset());
                patId = styRes.getString(Tag.PatientID);
                patNa = styRes.getString(Tag.PatientName);
            }
            // The trace's patient ID must be set before applySTLInfo, which copies it onto the
            // association. applySTLInfo also replaces the actor set above with trace.getActor().
            trace.setPatId(patId);
            applySTLInfo(assoc,styUid,trace);
            List<FindResult.Series> sers = new ArrayList<>();
            Attributes serKeys = new Attributes();
            serKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
            serKeys.setString(Tag.StudyInstanceUID,VR.UI, styUid);
            serKeys.setNull(Tag.SeriesInstanceUID,VR.UI);
            serKeys.setNull(Tag.Modality,VR.CS);
            serKeys.setNull(Tag.SeriesDescription,VR.LO);
            DicomTraceUtils.addDimseRQ(assoc, Dimse.C_FIND_RQ, null, serKeys);
            DimseRSP serRsp = assoc.cfind(UID.StudyRootQueryRetrieveInformationModelFIND,0,serKeys,UID.ImplicitVRLittleEndian,Integer.MAX_VALUE);
            while (FindUtils.next(serRsp,serKeys)) {
                Attributes serRes = serRsp.getDataset();
                if (serRes==null) continue;
                DicomTraceUtils.addDimseRSP(assoc, Dimse.C_FIND_RSP, serRsp.getCommand(), serRsp.getDataset());
                // A fresh key set is built for each series, so the image query is bound to that
                // series' UID and returns only its instances.
                Attributes insKeys = new Attributes();
                insKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
                insKeys.setString(Tag.StudyInstanceUID,VR.UI, styUid);
                insKeys.setString(Tag.SeriesInstanceUID,VR.UI, serRes.getString(Tag.SeriesInstanceUID));
                insKeys.setNull(Tag.SOPInstanceUID,VR.UI);
                DicomTraceUtils.addDimseRQ(assoc, Dimse.C_FIND_RQ, null, insKeys);
                List<String> insUids = new LinkedList<>();
                DimseRSP insRsp = assoc.cfind(UID.StudyRootQueryRetrieveInformationModelFIND,0,insKeys,UID.ImplicitVRLittleEndian,Integer.MAX_VALUE);
                while (FindUtils.next(insRsp,insKeys)) {
                    if (insRsp.getDataset()==null) continue;
                    DicomTraceUtils.addDimseRSP(assoc, Dimse.C_FIND_RSP, insRsp.getCommand(), insRsp.getDataset());
                    insUids.add(insRsp.getDataset().getString(Tag.SOPInstanceUID));
                }
                // Example: two series with 3 and 4 instances give serCnt=2 and insCnt=7. A series
                // with no instances still counts and is added with an empty list.
                serCnt++;
                insCnt+=insUids.size();
                sers.add(new FindResult.Series(serRes.getString(Tag.SeriesInstanceUID),serRes.getString(Tag.SeriesDescription),serRes.getString(Tag.Modality),insUids));
            }
            Log.info("WadoMove - {}: C-FIND to {} Returned {} Series with {} Instances for PatientID "+patId, styUid, assoc.getCalledAET(), serCnt, insCnt);
            // Whether an empty result or missing series counts as a failure to retry is decided
            // inside fr.check, driven by the two flags.
            return fr.check( styUid, patId,patNa,remAET,sers,usage,retryOnEmptyFind, retryOnMissingSeries);
        } catch (DcmCFindException fe) {
            // Logs the failing status and query keys, then rethrows so the wrapper can retry or
            // record the failure.
            Log.warn("WadoMove - {}: C-FIND to {} with MsgID {} failed with status {}h\n{}", styUid, assoc.getCalledAET(), fe.getMsgId(),Integer.toHexString(fe.getStatus()), fe.getQueryKeys());
            throw fe;
        } finally {
            // A failed release is only logged at debug level, so it never hides the returned
            // record or a pending exception.
            try {
                assoc.release();
            } catch (IOException io) {
                if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Exception on association release: "+io.toString(), assoc);
            }
        }
    }

    
    /**
     * C-MOVE INFO STRUCTUR
     */
    protected static class MoveInfo {
    	/**
    	 * One of STUDY, SERIES or IMAGE, as set by determineMoveLevel; any value other than STUDY
    	 * sends performMove to the per-series path.
    	 */
    	public String level;
    	public String styUid;
    	/**
    	 * Left null at STUDY level; at SERIES and IMAGE level it holds one entry per series from
    	 * the find.
    	 */
    	public List<MoveInfo.Series> series;
    	public static class Series {
    		String serUid;
    		/**
    		 * Null at SERIES level, so no SOP instance key is sent; at IMAGE level it lists the
    		 * instances to move.
    		 */
    		String insUids[];
    		String serDesc;
    		String modality;
    		public Series(String serUid, String serDesc, String modality, String[] insUids) {
    			this.serUid = serUid;
    			this.insUids = insUids;
    			this.serDesc = serDesc;
    			this.modality = modality;
    		}
    	}
    	public MoveInfo(String styUid) {
    		this.styUid = styUid;
    	}
    }
    
    /**
     * Determinde correct Level for C-MOVE
     * <li> Study Level : no series information, or destination verification active
     * <li> Series Level: if series information are available and destination verification is not possible
     * <li> Image Level: if series information are available and additional images in intermediate archive 
     * @param fr - The FindResult
     * @param vmDest - Destination VerifyMode (may be null)
     * @return MoveInfo with feasible move informations
     */
    public static MoveInfo determineMoveLevel(FindResult fr, WadoMoveExtension.VerifyMode vmDest) {
    	// The branches are checked in order: the IMAGE case is taken before destination
    	// verification is looked at.
    	MoveInfo info = new MoveInfo(fr.styUid);
    	if (fr.origSeriesList==null) {
            Log.info("WadoMove - {}: No series information available, use STUDY level for C-MOVE", fr.styUid);
    		info.level="STUDY";
    	} else if(fr.intermAdditionalInsts!=null && !fr.intermAdditionalInsts.isEmpty()) {
            Log.info("WadoMove - {}: Additional instances in cache, use IMAGE level for C-MOVE", fr.styUid);
    		info.level = "IMAGE";
    		Set<String> invalidUids = new HashSet<>(fr.intermAdditionalInsts);
    		info.series = new ArrayList<>(fr.origSeriesList.size());
    		for (FindResult.Series s : fr.origSeriesList) {
    			List<String> validUids = new ArrayList<String>(s.insUids.size());
    			for (String i : s.insUids) {
    				if (!invalidUids.contains(i)) validUids.add(i);
    			}
        		info.series.add(new MoveInfo.Series(s.serUid, s.serDesc, s.modality, validUids.toArray(new String[validUids.size()])));
    		}
    	} else if(vmDest!= null && !vmDest.isActive()) {
            Log.info("WadoMove - {}: Destination verification is not possible, use SERIES level for C-MOVE", fr.styUid);
    		info.level = "SERIES";
    		info.series = new ArrayList<>(fr.origSeriesList.size());
    		for (FindResult.Series s : fr.origSeriesList) {
        		// The null instance array makes performMoveSer send a series-level key without SOP
        		// instance UIDs.
        		info.series.add(new MoveInfo.Series(s.serUid, s.serDesc, s.modality, null));
    		}
    	} else {
    		// Series are known but verification is active or not configured, so the whole study is
    		// moved.
    		info.level = "STUDY";
    	}
    	return info;
    }
    
    /**
     * Retry wrapper for the C-MOVE, with the same counting and grace sleep as the find wrapper.
     * The status's MoveFeedback is handed to every try.
     */
    public static void performMove(
    		WadoMoveStatus status, 
    		ApplicationEntityCache aeCache, 
    		WadoMoveTrace trace, 
    		String styUid,
    		String usage,
    		int retry, 
    		Duration retryGraceTime, 
    		FindResult fr, 
    		String locAET, 
    		String calAET, 
    		String remAET, 
    		String movAET,
    		String moveClass, 
    		JSONObject cont_,
    		MoveInfo moveInfo
            ) throws Exception {
        try {
        	while (retry>=0) {
        		try {
		            // Only a successful try's record is appended; a failed try adds nothing until
		            // every try is used up.
		            status.append(performMove(aeCache, trace, styUid, usage, moveClass, locAET, calAET, remAET, movAET, cont_, moveInfo, status.getMoveFeedback()));
		            retry = -1;
        		} catch (Throwable th) {
        			if (--retry>=0) {
        				// The count logged is the value of retry after the decrement, plus one.
        				Log.warn("WadoMove - {}: C-MOVE failed. Retry {} more times...", styUid, retry+1);
        				Thread.sleep(retryGraceTime == null ? 0 : retryGraceTime.getSeconds()*1000 + retryGraceTime.getNano()/1000000);
        				continue;
        			} else {
        				throw th;
        			}
        		}
            }
        } catch (Throwable th) {
        	// The final failure is recorded as a failed C-MOVE from remAET to movAET with code
        	// 0xC000 before the exception is rethrown.
        	JSONObject result = new JSONObject();
        	result.put("act", "C-MOVE");
        	result.put("des", "C-MOVE: " + remAET +" -> " + movAET);
        	result.put("use", usage);
        	SpoolInfo.setFailed(result, 0xC000, "0xC000 - " + th.toString());
        	status.append(result);
        	result.put("mov", new JSONObject());
        	throw th;
        }
    }
    
    protected static JSONObject performMove(
    		ApplicationEntityCache aeCache, 
    		WadoMoveTrace trace, 
    		String styUid, 
    		String usage,
    		String moveClass, 
    		String locAET, 
    		String calAET, 
    		String remAET, 
    		String movAET,	
    		JSONObject cont_,
    		MoveInfo moveInfo,
    		MoveFeedback fb
    		) throws Exception  {
    	// Dispatches on the level from determineMoveLevel; the per-series path iterates
    	// moveInfo.series, which is null for STUDY level.
    	if ( "STUDY".equals(moveInfo.level)) {
    		// STUDY LEVEL MOVE
    		return performMoveSty(aeCache, trace, styUid, usage, moveClass, locAET, calAET, remAET, movAET, cont_, fb);
    	} else {
    		// SERIES or IMAGE LEVEL
    		return performMoveSer(aeCache, trace, styUid, usage, moveInfo, moveClass, locAET, calAET, remAET, movAET, cont_, fb);
    	}
    }    
    
    
    /**
     * Sends one study-level C-MOVE to movAET, blocks on the response handler until the move ends,
     * logs the counts, and returns the handler's JSON record unchanged.
     */
    protected static JSONObject performMoveSty(
    		ApplicationEntityCache aeCache, 
    		WadoMoveTrace trace, 
    		String styUid, 
    		String usage,
    		String moveClass, 
    		String locAET, 
    		String calAET, 
    		String remAET, 
    		String movAET,	
    		JSONObject cont_,
    		MoveFeedback fb
    		) throws Exception  {
        Attributes keys = new Attributes();
        keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
        keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
        AAssociateRQ req = new AAssociateRQ();
        req.addPresentationContext(new PresentationContext(1,moveClass,IVR_LE_FIRST));
        req.setCallingAET(calAET);
        ApplicationEntity locAE = aeCache.findApplicationEntity(locAET);
        ApplicationEntity remAE = aeCache.findApplicationEntity(remAET);
        LogFormat.logCMove(Log,"WadoMove - "+styUid+": Step STUDY Level", locAE,remAE,movAET,calAET);
        assureExecutor(locAE);
        Association assoc = locAE.connect(remAE, req);
        try {
        	if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Wadomove Step association", assoc);
        	DicomTraceUtils.addDimseRQ(assoc, Dimse.C_MOVE_RQ, null, keys, movAET);
        	applySTLInfo(assoc,styUid,trace);
        	// The handler is built with a fresh message ID from this association, so the C-MOVE it
        	// answers is matched to it. It carries the feedback object and usage label into the
        	// record it builds.
        	WadoMoveResponseHandler respHandler = new WadoMoveResponseHandler(assoc.nextMessageID(),remAET,movAET,keys.getString(Tag.StudyInstanceUID),fb,usage);
        	assoc.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE,0,keys,null,movAET,respHandler);
        	JSONObject result = respHandler.waitForFinish();		
        	JSONObject movRes = result.optJSONObject("mov");
        	// -1 in the log means the handler's record had no mov section or no such count.
        	int succ = movRes!=null ? movRes.optInt("succ",-1) : -1;
        	int warn = movRes!=null ? movRes.optInt("warn",-1) : -1;
        	int fail = movRes!=null ? movRes.optInt("fail",-1) : -1;
        	int code = result.optInt("ecd",0);
        	String info = result.optString("rea","Success");
            // ecd is 0 when the record has none, which is logged as info; any other code is logged
            // as a warning, and the record is returned in both cases.
            if (code==0) {			                			
                Log.info("WadoMove - {}: C-MOVE (STUDY Level) from {} to {} Returned {} successes, {} warnings, {} failed Instances. C-MOVE Status is {} ({})", styUid, assoc.getCalledAET(), movAET, succ,warn,fail,Integer.toHexString(code),info);
            } else {
                Log.warn("WadoMove - {}: C-MOVE (STUDY Level) from {} to {} Returned {} successes, {} warnings, {} failed Instances. C-MOVE Status is {} ({})", styUid, assoc.getCalledAET(), movAET, succ,warn,fail,Integer.toHexString(code),info);
            }
            return result;
        } finally {
            try {
                assoc.release();
            } catch (IOException io) {
                if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Exception on association release: "+io.toString(), assoc);
            }
        }
    }


    /**
     * Sends one C-MOVE per series over a single association at the level in mi.level and merges
     * the series results into one record. Counts are summed, des and rea keep the first non-null
     * value, and ecd keeps the first non-zero code. ext maps are merged, with later series
     * overwriting equal keys. The overall status is folded with SpoolStatus.max. Example: series
     * with 5 successes and 0 failures and with 3 successes and 1 failure give succ=8 and fail=1.
     */
    protected static JSONObject performMoveSer(            
    		ApplicationEntityCache aeCache, 
    		WadoMoveTrace trace, 
    		String styUid, 
    		String usage,
    		MoveInfo mi, 
    		String moveClass, 
    		String locAET, 
    		String calAET, 
    		String remAET, 
    		String movAET,	
    		JSONObject cont_,
    		MoveFeedback fb
    		) throws Exception  {
    	
 	    AAssociateRQ req = new AAssociateRQ();
        req.addPresentationContext(new PresentationContext(1,moveClass,IVR_LE_FIRST));
        req.setCallingAET(calAET);
        ApplicationEntity locAE = aeCache.findApplicationEntity(locAET);
        ApplicationEntity remAE = aeCache.findApplicationEntity(remAET);
        LogFormat.logCMove(Log,"WadoMove - "+styUid+": Step "+mi.level+" Level", locAE,remAE,movAET,calAET);
        assureExecutor(locAE);
        Association assoc = locAE.connect(remAE, req);
        try {
	       	if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Wadomove Step association", assoc);
            String des = null;
            int ecd = 0;
            String rea = null;
            int fail = 0;
            int succ = 0;
            int warn = 0;
            JSONObject series = new JSONObject();
            JSONObject ext = new JSONObject();
            SpoolStatus resStatus = SpoolStatus.Success;
            for (MoveInfo.Series ms: mi.series) {
            	Attributes keys = new Attributes();
                keys.setString(Tag.QueryRetrieveLevel, VR.CS, mi.level);
                keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
	            keys.setString(Tag.SeriesInstanceUID, VR.UI, ms.serUid);
            	// At IMAGE level all of the series' SOP instance UIDs go into one multi-valued key
            	// of the same request.
            	if (ms.insUids!=null) {
            		keys.setString(Tag.SOPInstanceUID, VR.UI, ms.insUids);
            	}
	        	DicomTraceUtils.addDimseRQ(assoc, Dimse.C_MOVE_RQ, null, keys, movAET);
	        	// Re-applied before each series so every traced C-MOVE request carries the study,
	        	// actor and patient ID.
	        	applySTLInfo(assoc,styUid,trace);
	        	WadoMoveResponseHandler respHandler = new WadoMoveResponseHandler(assoc.nextMessageID(),remAET,movAET,keys.getString(Tag.StudyInstanceUID),fb,usage);
	        	assoc.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE,0,keys,null,movAET,respHandler);
	        	JSONObject serResult = respHandler.waitForFinish();		
	        	JSONObject serMov = serResult.optJSONObject("mov");
	        	int f = serMov!=null ? serMov.optInt("fail", 0) : 0;
	        	int s = serMov!=null ? serMov.optInt("succ", 0) : 0;
	        	int w = serMov!=null ? serMov.optInt("warn", 0) : 0;
	        	// JSONObject.getString throws when the handler's record has no sta entry. That
	        	// exception leaves the loop, releases the association and reaches the retry
	        	// wrapper.
	        	SpoolStatus status = SpoolStatus.fromString(serResult.getString("sta"));
	        	if (des==null) des = serResult.optString("des",null);
	        	if (ecd==0) ecd = serResult.optInt("ecd", 0);
	        	if (rea==null) rea = serResult.optString("rea", null);
	        	fail += f;
	        	succ += s;
	        	warn += w;
	        	JSONObject serExt = serResult.optJSONObject("ext");
	        	if (serExt!=null) {
	        		Iterator<String> itr = serExt.keys();
	        		while (itr.hasNext()) {
	        			String k = itr.next();
	        			ext.put(k, serExt.get(k));
	        		}
	        	}
	        	JSONObject ser = new JSONObject();
	        	ser.put("sds", ms.serDesc);
	        	ser.put("mod", ms.modality);
	        	// cnt is this series' own success count, while the logs below show the running
	        	// totals.
	        	ser.put("cnt", s);
	        	ser.put("sta", status);
	        	series.put(keys.getString(Tag.SeriesInstanceUID), ser);
	        	resStatus = SpoolStatus.max(resStatus, status);
	        	String info = serResult.optString("rea", "Success");
	            // The branch tests the accumulated ecd, so after one series returns a non-zero
	            // code every later series is logged as a warning.
	            if (ecd==0) {			                			
	                Log.info("WadoMove - {}: C-MOVE ({} Level) Series {} from {} to {} Returned {} successes, {} warnings, {} failed Instances. C-MOVE Status is {} ({})", styUid, mi.level,ms.serUid, assoc.getCalledAET(), movAET, succ,warn,fail, Integer.toHexString(ecd),info);
	            } else {
	                Log.warn("WadoMove - {}: C-MOVE ({} Level) Series {} from {} to {} Returned {} successes, {} warnings, {} failed Instances. C-MOVE Status is {} ({})", styUid, mi.level, ms.serUid, assoc.getCalledAET(), movAET, succ,warn,fail, Integer.toHexString(ecd),info);
	            }
            }
            JSONObject result = new JSONObject();
            result.put("act", "C-MOVE");
            result.put("des", des);
            // ecd and rea are left out when no series reported them, matching records where they
            // are absent.
            if (ecd!=0) result.put("ecd", ecd);
            if (rea!=null) result.put("rea", rea);
            if (ext.length()>0) result.put("ext", ext);
            JSONObject mov = new JSONObject();
            result.put("mov", mov);
            mov.put("fail", fail);
            mov.put("succ", succ);
            mov.put("warn", warn);
            result.put("sta", resStatus.toString());
            // Per-series entries are keyed by series instance UID and hold description, modality,
            // success count and status.
            result.put("series", series);
            return result;
        } finally {
            try {
                assoc.release();
            } catch (IOException io) {
                if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Exception on association release: "+io.toString(), assoc);
            }
        }
    }    

    /**
     * Queries dstAET at STUDY level for the study UID and compares each returned patient ID with
     * the source patient in fr through patEquals. A mismatch is not thrown. It appends a Warning
     * record with code 0xC204 and sets the feedback info, once per mismatching response. With no
     * mismatch, a single success record is appended. There is no retry loop here, and exceptions
     * other than DcmCFindException propagate without a status record.
     */
    public static void performChkPatID(
    		WadoMoveStatus status,
    		ApplicationEntityCache aeCache, 
    		WadoMoveTrace trace, 
    		String styUid, 
    		String usage,
    		int retry, 
    		Duration retryGraceTime, 
    		FindResult fr, 
    		String locAET, 
    		String calAET, 
    		String srcAET, 
    		String dstAET,
    		String[] ignorePatIDPrefixes, 
    		boolean canFail, 
    		String frAET,
    		String toAET, 
    		MoveFeedback fb) throws Exception {
        AAssociateRQ req = new AAssociateRQ();
        req.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, UID.ImplicitVRLittleEndian));
        req.setCallingAET(calAET);
        ApplicationEntity locAE = aeCache.findApplicationEntity(locAET);
        ApplicationEntity remAE = aeCache.findApplicationEntity(dstAET);
        LogFormat.logCFind(Log,"WadoMove - "+styUid+": Check sending possible:", locAE,remAE,calAET);
        assureExecutor(locAE);
        Association assoc = locAE.connect(remAE, req);
        try {
            Attributes styKeys = new Attributes();
            styKeys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
            styKeys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
            styKeys.setNull(Tag.PatientID, VR.LO);
            styKeys.setNull(Tag.PatientName, VR.PN);
            if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Wadomove Step association", assoc);
            DicomTraceUtils.addDimseRQ(assoc, Dimse.C_FIND_RQ, null, styKeys);
            applySTLInfo(assoc,styUid,trace);
            String patId = null,patName = null;
            boolean failed = false;
            DimseRSP styRsp = assoc.cfind(UID.StudyRootQueryRetrieveInformationModelFIND,0,styKeys,UID.ImplicitVRLittleEndian,Integer.MAX_VALUE);
            while (FindUtils.next(styRsp,styKeys)) {
                Attributes styRes = styRsp.getDataset();
                if (styRes==null) continue;
                DicomTraceUtils.addDimseRSP(assoc, Dimse.C_FIND_RSP, styRsp.getCommand(), styRsp.getDataset());
                patId = styRes.getString(Tag.PatientID);
                patName = styRes.getString(Tag.PatientName);
                // fr.patId and fr.patName must already be set by the find step; a null source ID
                // never matches a returned ID.
                if (!patEquals(fr.patId, patId, ignorePatIDPrefixes)) {
                	String errMsg = "WadoMove Sending not possible for Study "+styUid+". Source PACS Patient: "+fr.patId+" ("+fr.patName+") not matching destination PACS Patient: "+patId+" ("+patName+")";
                    Log.warn("WadoMove - {}: Sending not possible for Study. Source PACS Patient: {} ({}) not matching destination PACS Patient: {} ({})",styUid,fr.patId,fr.patName,patId,patName);
                    fb.setInfo("Local PACS Patient "+fr.patName+" ("+fr.patId+") does not match remote PACS Patient "+patName+" ("+patId+")");
                	JSONObject result = new JSONObject();
                	result.put("act", "C-FIND");
                	result.put("des", "WadoMove sending check: " + frAET +" -> " + toAET);
                	result.put("use", usage);
                	SpoolInfo.setStatus(result, SpoolStatus.Warning, 0xC204, errMsg);
            		status.append(result);
                	failed= true;
                }
            }
            // Finding no study in the destination counts as a pass, just like finding it under a
            // matching patient.
            if (!failed) {
            	if (patId!=null) {
                    Log.info("WadoMove - {}: Sending is possible for Study. Study found in destination PACS, but Patient {} ({}) matched.", styUid, patId, patName);
            	} else {
                    Log.info("WadoMove - {}: Sending is possible for Study. No such Study found in destination PACS.", styUid);                		
            	}
            	JSONObject result = new JSONObject();
            	result.put("act", "C-FIND");
            	result.put("des", "WadoMove sending check: " + frAET +" -> " + toAET);
            	result.put("use", usage);
            	SpoolInfo.success(result);
        		status.append(result);
            }
        } catch (DcmCFindException fe) {
            Log.warn("WadoMove - {}: C-FIND to {} with MsgID {} failed with status {}h\n"+fe.getQueryKeys(), styUid, assoc.getCalledAET(), fe.getMsgId(),Integer.toHexString(fe.getStatus()));
            throw fe;
        } finally {
            try {
                assoc.release();
            } catch (IOException io) {
                if (Log.isDebugEnabled()) LogFormat.logAssoc(Log, "Exception on association release: "+io.toString(), assoc);
            }
        }
    }


	/**
	 * Exact match first. Otherwise only the first prefix that toPatId starts with is stripped and
	 * compared again. Example: prefixes {"X-"}, from "123", to "X-123" gives true, while to
	 * "Y-123" gives false. A null toPatId never matches.
	 */
	private static boolean patEquals(String frPatId, String toPatId, String[] ignorePrefixes) {
		if (equals(frPatId,toPatId)) return true;
		if (toPatId==null) return false;
		for (int i=0; i<ignorePrefixes.length; i++) {
			if (toPatId.startsWith(ignorePrefixes[i])) {
				String toPatIdNoPrefix = toPatId.substring(ignorePrefixes[i].length());
				return equals(frPatId, toPatIdNoPrefix);
			}
		}
		return false;
	}

	/**
	 * Null-tolerant string comparison in which two nulls count as different; a single null
	 * compares false.
	 */
	private static boolean equals(String src, String dst) {
		if (src!=null) return src.equals(dst);
		if (dst!=null) return dst.equals(src);
		return false;
	}
	

	public static void performWait(Duration graceTime) {
		// Only whole seconds are waited; the sub-second part is ignored. A wait of under one
		// second, or none configured, returns at once.
		long ms = (graceTime == null) ? 0 : graceTime.getSeconds()*1000;
		if (ms==0) return;
		try {
			Thread.sleep(ms);
		} catch (Throwable e) {
			// Restores the interrupt flag so callers can still see the interruption; any other
			// throwable is swallowed and the method simply returns.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
		}
	}


	/**
	 * Copies the study UID, the trace's actor and the trace's patient ID onto the association, so
	 * the DIMSE trace entries recorded for it are attributed to this move.
	 */
	protected static void applySTLInfo(Association assoc, String styUid, WadoMoveTrace trace) {
    	DicomTraceUtils.setStyUid(assoc, styUid);
    	WadoMoveTraceUtils.setActor(assoc, trace.getActor());
    	WadoMoveTraceUtils.setPatId(assoc, trace.getPatId());
	}
	
}
