/*
 * Gathers the responses to one C-MOVE request into a JSON result that another thread waits for.
 * Each response updates progress on the shared MoveFeedback. Only the final, non-pending response
 * records the sub-operation counts and the spool status, then sets finished and wakes waiters on
 * this object's monitor. waitForFinish blocks on that monitor until then, or marks the result
 * failed on timeout.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.DcmStatusMapper;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.json.JSONObject;

public class WadoMoveResponseHandler extends DimseRSPHandler
{
	protected boolean finished = false;
	protected JSONObject result = new JSONObject();
	protected String styUid;
	protected MoveFeedback fb;

	public WadoMoveResponseHandler (int msgId, String remAET, String movAET, String styUid, MoveFeedback fb, String usage)
	{
		super(msgId);
		this.styUid = styUid;
		this.fb = fb;
		result.put("act", "C-MOVE");
		result.put("des", "C-MOVE: " + remAET + " -> " + movAET);
		result.put("use", usage);
	}

	@Override
	public void onDimseRSP(Association asInvoked, Attributes cmd, Attributes rspData)
	{
		super.onDimseRSP(asInvoked, cmd, rspData);
		int succInst = cmd.getInt(Tag.NumberOfCompletedSuboperations, 0);
		int warnInst = cmd.getInt(Tag.NumberOfWarningSuboperations, 0);
		int failInst = cmd.getInt(Tag.NumberOfFailedSuboperations, 0);
		int remaInst = cmd.getInt(Tag.NumberOfRemainingSuboperations, 0);
		// The total drives the progress value. For example, 6 completed, 1 warning, 1 failed and 2
		// remaining give a total of 10 and progress (10-2)/10 = 0.8. A response without counts
		// gives a total of 0, and progress is set to 0 instead of dividing by zero.
		int totalInst = succInst + warnInst + failInst + remaInst;

		if (totalInst <= 0)
			fb.setProgress(0);
		else
			fb.setProgress((double)(totalInst-remaInst)/totalInst);
		

		// A missing Status reads as -1, which is not pending, so such a response is handled as the
		// final one.
		int status = cmd.getInt(Tag.Status, -1);
		if (Status.isPending(status))
			return;
		
		try
		{
			JSONObject mov = new JSONObject();
			mov.put("succ", succInst);
			mov.put("warn", warnInst);
			mov.put("fail", failInst);
			result.put("mov", mov);
			String errorComment = null;
	
			DicomTraceUtils.setDimseStatus(asInvoked, status, cmd.getString(Tag.ErrorComment));
			DicomTraceUtils.addDimseRSP(asInvoked, Dimse.C_MOVE_RSP, cmd, rspData);
			if (status != Status.Success)
			{
				errorComment = Integer.toHexString(status) + "-" + DicomTraceUtils.resolveMeaning(status);
				String[] failedInstances = null;
				// Without a response dataset, the study UID stands in as the failed list.
				if (rspData != null)
					failedInstances = rspData.getStrings(Tag.FailedSOPInstanceUIDList);
				else
					failedInstances = new String[]{styUid};
				
				SpoolStatus ss = DcmStatusMapper.toSpoolStatus(status);
				// a status below Failed with no completed instances is reported as Failed
				if (SpoolStatus.Failed.isEqualHigher(ss) || succInst != 0)
					SpoolInfo.setStatus(result, ss, status, errorComment, failedInstances);
				else
					SpoolInfo.setStatus(result, SpoolStatus.Failed, status, errorComment, failedInstances);
				return; 
			}	
			
			// The default of 1 lets a success response that lacks the completed count pass as
			// success. An explicit 0 is reported as failure 0xC200.
			int compl = cmd.getInt(Tag.NumberOfCompletedSuboperations, 1);
			if (compl <= 0)
			{
				errorComment = "0xC200 - No instances transferred.";
				SpoolInfo.setFailed(result, 0xC200, errorComment, new String[0]);
			}
			else
			{
				SpoolInfo.success(result);
			}
		}
		finally
		{
			// The finally block also runs on the early return for a non-success status and on
			// exceptions, so waiters are woken in every case.
			synchronized (this)
			{
				finished = true;
				this.notifyAll();
			}
		}
	}
	
	// waits up to 20 minutes for the final response
	public synchronized JSONObject waitForFinish()
	{
		if (finished)
			return result;
		
		long deadline = System.currentTimeMillis() + 1200000;
		while (!finished)
		{
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				break;
			try {this.wait(left);}
			catch (InterruptedException ie) {Thread.currentThread().interrupt(); break;}
			catch (Throwable th) {th.printStackTrace(); break;}
		}

		if (!finished)
			SpoolInfo.setFailed(result, 0xC100, "0xC100 - Timeout encountered", new String[0]);
			
		return result;
	}


}
