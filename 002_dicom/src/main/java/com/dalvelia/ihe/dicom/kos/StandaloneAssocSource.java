/*
 * Opens a C-FIND association to a DICOM server given by host and port, on behalf of the calling AE
 * title. Each call builds its own device with a new application entity, connection and
 * single-thread executors. Those executors are shut down either when connecting fails or when the
 * association later closes, so every association owns its threads. Move and store associations are
 * not opened by this source.
 */
package com.dalvelia.ihe.dicom.kos;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationListener;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class StandaloneAssocSource extends AssociationSource {
		
		/**
		 * Target of the remote connection used by openFindAssociation.
		 */
		protected String serverHost ;
		protected int serverPort ;
		
		public StandaloneAssocSource(final String calledAET, final String serverHost, final int serverPort, final String callingAET) {
			super(calledAET, callingAET) ;
			this.serverHost = serverHost ;
			this.serverPort = serverPort ;
		}
		
		@Override
		public Association openFindAssociation() throws Exception {
			ApplicationEntity ae = new ApplicationEntity(callingAET) ;
            Device device = new Device("findscu") ;
            Connection conn = new Connection() ;
            final ExecutorService executor = Executors. newSingleThreadExecutor() ;
            final ScheduledExecutorService scheduledExecutor = Executors. newSingleThreadScheduledExecutor() ;
            device.setExecutor(executor) ;
    		device.setScheduledExecutor(scheduledExecutor) ;
            device.addConnection(conn) ;
            device.addApplicationEntity(ae) ;
            ae.addConnection(conn) ;
            
            AAssociateRQ rq = new AAssociateRQ() ;
    		// Only one presentation context is proposed: Study Root FIND with Implicit VR Little
    		// Endian. The peer must accept it for queries to work.
    		rq.addPresentationContext(new PresentationContext(
    			1, 
    			UID.StudyRootQueryRetrieveInformationModelFIND,
    			UID.ImplicitVRLittleEndian
    		));
    		rq.setCalledAET(calledAET) ;
    		rq.setCallingAET(callingAET) ;
    		Connection remote = new Connection() ;
    		remote.setHostname(serverHost);
    		remote.setPort(serverPort) ;
    		Association as ;
    		try {
    			as = ae.connect(conn, remote, rq) ;
    		} catch (Exception e) {
    			// The executors were created just for this call, so on failure they are shut down
    			// before rethrowing.
    			executor.shutdown() ;
    			scheduledExecutor.shutdown() ;
    			throw e ;
    		}
    		// Ties the executors' lifetime to the association: closing it stops both threads.
    		as.addAssociationListener(new AssociationListener() {
    			@Override
    			public void onClose(Association a) {
    				executor.shutdown() ;
    				scheduledExecutor.shutdown() ;
    			}
    		}) ;
    		return as ;
		}
		
		@Override
		public Association openMoveAssociation() throws Exception {
			return null;
		}
		
		@Override
		public Association openStoreAssociation() throws Exception {
			return null;
		}
	}
