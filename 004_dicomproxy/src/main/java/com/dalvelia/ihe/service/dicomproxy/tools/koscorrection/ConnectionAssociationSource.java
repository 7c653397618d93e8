/*
 * Opens associations for the KOS tooling, using either a QueryInfo or an explicit AE, compatible
 * connection pair and pair of AE titles. Only C-FIND is supported. openFindAssociation proposes
 * the Study Root FIND model with Implicit VR Little Endian over the stored local and remote
 * connections. The move and store openers return null.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import com.dalvelia.ihe.dicom.kos.AssociationSource;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class ConnectionAssociationSource extends AssociationSource
{
	protected ApplicationEntity ae;
	protected Connection local;
	protected Connection remote;
	
	public ConnectionAssociationSource( QueryInfo qryInfo )
	{
		// The called AET is the remote AE's title; the calling AET is the one configured for the
		// rule and may be null.
		this( qryInfo.getLocalAE(),
			  qryInfo.getCompatibleConnection(),
			  qryInfo.getCallingAET(), qryInfo.getRemoteAE().getAETitle( ) );
	}
	
	public ConnectionAssociationSource(ApplicationEntity ae, CompatibleConnection conn, String callingAET, String calledAET)
	{
		// The superclass takes the called AET first and the calling AET second.
		super(calledAET, callingAET);
		this.ae = ae;
		this.local = conn.getLocalConnection();
		this.remote = conn.getRemoteConnection();
	}
	
	@Override
	public Association openFindAssociation( ) throws Exception
	{
		AAssociateRQ rq = new AAssociateRQ();
		try
		{
			//Study Root Query/Retrieve FIND, Implicit VR Little Endian
			rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, new String[] { UID.ImplicitVRLittleEndian }));
			rq.setCalledAET( calledAET );
			// If no calling AET is configured, the local AE's own title is sent instead.
			rq.setCallingAET( callingAET != null ? callingAET : ae.getAETitle() ); //may be null
			return ae.connect(local, remote, rq);
		}
		catch( Exception x )
		{
			// The request and both connections are printed before the exception is rethrown, so a
			// failed connect can be traced.
			System.out.println("Error opening association:\nReq:\n" + rq + "\nLocConn:\n" + local + "\nRemConn:\n" + remote);
			throw x;
		}
	}

	public Association openMoveAssociation( ) throws Exception {
		return null; //not implemented for ConnectionAssociationSource
	}
	

	public Association openStoreAssociation( ) throws Exception {
		return null; //not implemented for ConnectionAssociationSource
	}
}
