/*
 * Supplies the DICOM network side of AppcEvaluatorBase: initialization opens one C-FIND
 * association to a remote application entity, and the two find methods query it at study and
 * series level. The association and its two single-thread executors are shared fields.
 * doInitialize must succeed before the find methods can use the association, and shutdown releases
 * the association and stops the executors.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import com.dalvelia.ihe.dicom.kos.KosCreator;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class AppcEvaluator extends AppcEvaluatorBase{
	
	/**
	 * Set only after a successful connect, so a failed initialization can be retried.
	 */
	protected boolean initialized = false;
	
	protected String deviceName = null;
	protected String callingAET = null;
	protected String calledAET = null;
	
	protected String host = null;
	protected int port = -1;
	
	public Association as = null;
	public ExecutorService executorService = null;
	public ScheduledExecutorService scheduledExecutorService = null;
		
	/**
	 * The file, limit, delay and folder options are passed to the base class. This class keeps
	 * only the network identity and target.
	 */
	public AppcEvaluator(File configFile, File tasksFolder, File resultsFolder, String deviceName, String callingAET, String calledAET, String host, int port, int limit, long delay, boolean useParentFolderForResult) {
		super(configFile, tasksFolder, resultsFolder, limit, delay, useParentFolderForResult);
		
		this.deviceName = deviceName;
		this.callingAET = callingAET;
		this.calledAET = calledAET;
				
		this.host = host;
		this.port = port;	
	}

	@Override
	protected void doInitialize() throws Exception {
		
		// The local device has one connection and one application entity named by callingAET. Both
		// are bound together, as dcm4che needs before connect.
		if( !initialized ){
			
			// create dcm4che device
			Device device = new Device(deviceName);
			Connection conn = new Connection();
			device.addConnection(conn);
			ApplicationEntity ae = new ApplicationEntity(callingAET);
			device.addApplicationEntity(ae);
			ae.addConnection(conn);
			 
						
			executorService = Executors.newSingleThreadExecutor();
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			device.setExecutor(executorService);
			device.setScheduledExecutor(scheduledExecutorService);
			
			// configure connection
			Connection remote = new Connection();
			remote.setHostname(host);
			remote.setPort(port);		
			
			AAssociateRQ rq = new AAssociateRQ();
			rq.setCallingAET(callingAET);
			rq.setCalledAET(calledAET);
			// Study Root Query/Retrieve Information Model - FIND
			rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, new String[]{ UID.ImplicitVRLittleEndian }));			
			try {
				as = ae.connect(remote, rq);
			} catch (Exception e) {
				// The executors are stopped before rethrowing, so a failed connect leaves no
				// running threads and initialized stays false.
				executorService.shutdown();
				scheduledExecutorService.shutdown();
				throw e;
			}
			
			initialized = true;	
		}
	}

	@Override
	protected List<Attributes> doFindStudy(String studyUid) throws Exception{
		
		// The study UID is the only matching key. Each setNull adds an empty attribute, which asks
		// the remote side to return that attribute in each match.
		Attributes qryStudy = new Attributes();
		qryStudy.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		qryStudy.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
		qryStudy.setNull(Tag.StudyDate, VR.DA);
		qryStudy.setNull(Tag.PatientName, VR.PN);
		qryStudy.setNull(Tag.ProcedureCodeSequence, VR.SQ);
		qryStudy.setNull(Tag.AdmissionID, VR.LT);
		qryStudy.setNull(Tag.AccessionNumber, VR.ST);
		
		List<Attributes> resStudy = KosCreator.find(as, qryStudy, null);	
		return resStudy;
	}
	
	@Override
	protected List<Attributes> doFindSeries(String studyUid) throws Exception{
		
		// Series-level query for all series of the study. It asks for each series' UID, performed
		// protocol codes, accession number and request attributes.
		Attributes qrySeries = new Attributes();
		qrySeries.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
		qrySeries.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
		qrySeries.setNull(Tag.SeriesInstanceUID, VR.UI);
		qrySeries.setNull(Tag.PerformedProtocolCodeSequence, VR.SQ);
		qrySeries.setNull(Tag.AccessionNumber, VR.ST);
		qrySeries.setNull(Tag.RequestAttributesSequence, VR.SQ);	
		
		List<Attributes> resSeries = KosCreator.find(as, qrySeries, null);	
		return resSeries;
	}
	
	@Override
	public void shutdown() throws Exception{
		
		// The base shutdown runs first. The association is then released and its socket close
		// awaited before its executors are shut down. Each step has its own try block, so one
		// failure does not skip the rest.
		super.shutdown();
			
		try {
			if( as != null ){
				as.release();
				as.waitForSocketClose();
			}
		} catch (Exception e) {
			System.out.println("There was a problem closing the BufferedWriter!");
			e.printStackTrace();
		}
		
		try {
			if( executorService != null ){
				executorService.shutdown();
			}
		} catch (Exception e) {
			System.out.println("There was a problem closing the ExecutorService!");
			e.printStackTrace();
		}
		
		try {
			if( scheduledExecutorService != null ){
				scheduledExecutorService.shutdown();
			}
		} catch (Exception e) {
			System.out.println("There was a problem closing the ScheduledExecutorService!");
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void printValues(){
		
		super.printValues();
		
		System.out.println("  deviceName: "+deviceName);
		System.out.println("  host: "+host);
		System.out.println("  port: "+port);
		System.out.println("  callingAET: "+callingAET);
		System.out.println("  calledAET: "+calledAET);		
	}
}
