/*
 * Writes diagnostic copies of the DICOM objects and SOAP messages of one correction task into a
 * subfolder named by the task id. A caller builds one DumpTarget per dump folder and one DumpTask
 * per task; each task method forwards to the shared dumpFile overloads with a fixed file name, so
 * repeated dumps for the same task id overwrite earlier files of that name. Write failures are
 * printed to standard output and never reach the caller.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.utils.xml.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dcm4che3.data.Attributes;

public class DumpTarget {
	
	/**
	 * Binds a task id to its DumpTarget so callers need not repeat the id; dumpResult writes the
	 * merged KOS plus either one request or a request/response pair.
	 */
	public static class DumpTask {
		protected DumpTarget d;
		protected String taskId;
		
		protected DumpTask(DumpTarget d, String taskId) {
			this.d      = d;
			this.taskId = taskId;
		}
		
		public void dumpQuery(Attributes kos) {
			d.dumpFile(taskId, kos, "kos_query.dcm");
		}
		public void dumpExisting(Attributes kos) {
			d.dumpFile(taskId, kos, "kos_existing.dcm");
		}
		public void dumpResult(Attributes kos, ReqSoap soap) {
			d.dumpFile(taskId, kos, "kos_merged.dcm");
			d.dumpFile(taskId, soap, "soap.xml");
		}
		public void dumpResult(Attributes kos, ReqSoap rq, RspSoap rsp) {
			d.dumpFile(taskId, kos, "kos_merged.dcm");
			d.dumpFile(taskId, rq, "xdsrq.xml");
			d.dumpFile(taskId, rsp, "xdsrsp.xml");
		}
		
	}
	
	public DumpTarget(File dumpFolder) {
		this.dumpFolder = dumpFolder;
	}
	
	public DumpTask createTarget(String taskId) {
		return new DumpTask(this, taskId);
	}
	
	/**
	 * The mkdir result is ignored, so an existing subfolder is reused as is.
	 */
	protected File assureFolder(String taskId) {
		File dumpFolderTask = new File(dumpFolder.getAbsolutePath() + File.separator + taskId);
		dumpFolderTask.mkdir();
		return dumpFolderTask;
	}

	protected void dumpFile(String taskId, Attributes dcm, String fileName) {
		// A null folder disables all dumping; a null object writes nothing and creates no
		// subfolder.
		if (dumpFolder == null) return;
		if (dcm == null) return;
		File dumpFolderTask = assureFolder(taskId);
		try {
			try (FileOutputStream fOut = new FileOutputStream(new File(dumpFolderTask.getAbsolutePath() + File.separator + fileName))) {
				fOut.write(KosCreator.convert(dcm));
			}
		}
		catch (IOException io) {
			System.out.println("Dump " + fileName + " failed: " + io);				
		}		
	}
	protected void dumpFile(String taskId, ReqSoap soap, String fileName) {
		// The cast selects the Object overload; without it overload resolution would pick this
		// same method and recurse.
		dumpFile(taskId, (Object)soap, fileName);
	}
	protected void dumpFile(String taskId, RspSoap soap, String fileName) {
		dumpFile(taskId, (Object)soap, fileName);
	}
	protected void dumpFile(String taskId, Object soap, String fileName) {
		if (dumpFolder == null) return;
		if (soap == null) return;
		File dumpFolderTask = assureFolder(taskId);
		try {
			byte[] soapBytes = null;
			// Only ReqSoap and RspSoap produce bytes; any other object leaves soapBytes null and
			// no file is written.
			if (soap instanceof ReqSoap) {
				ReqSoap soapRq = (ReqSoap)soap;
				soapBytes = soapRq.toXml().getBytes();
			}
			else if (soap instanceof RspSoap) {
				RspSoap soapRsp = (RspSoap)soap;
				soapBytes = XmlUtils.prettyPrintXml(soapRsp.getRawData()).getBytes("UTF-8");
			}
			if (soapBytes != null) {
				try (FileOutputStream fOut = new FileOutputStream(new File(dumpFolderTask.getAbsolutePath() + File.separator + fileName))) {
					fOut.write(soapBytes);
				}
			}
		}
		catch (Exception e) {
			System.out.println("Dump " + fileName + " failed: " + e);					
		}
	
	}
	protected File dumpFolder;

}
