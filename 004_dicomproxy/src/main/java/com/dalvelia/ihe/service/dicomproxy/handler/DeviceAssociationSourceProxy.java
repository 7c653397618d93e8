/*
 * Supplies the associations a KOS creation run needs. The factories decide which of the JSON's
 * "calledAET" and "callingAET" values become this source's called and calling AETs. Each open
 * method builds an associate request with a single presentation context (FIND, MOVE or KOS
 * storage, Implicit VR Little Endian) and obtains the association from
 * ForwardConnectionUtils.connectVirtual under the label "KOS-Creation". The open methods record
 * each association in the trace as accepted, together with the DIMSE request it is about to carry.
 */
package com.dalvelia.ihe.service.dicomproxy.handler;

import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.dicom.kos.AssociationSource;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.service.dicomproxy.utils.ForwardConnectionUtils;
import com.dalvelia.thirdparty.dcm4che3.LogFormat;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Association source that does not configure a separate device. Instead
 * it opens virtual associations through the proxy's forward connection.
 */
public class DeviceAssociationSourceProxy extends AssociationSource {

	protected static final Logger Log = LoggerFactory.getLogger(DeviceAssociationSourceProxy.class);

	/**
	 * The local AE and the cache are passed to connectVirtual on every open call.
	 */
	protected ApplicationEntity ae;
	protected IApplicationEntityCache aeCache;

	/**
	 * Keeps the original direction: with JSON calledAET "A" and callingAET "B", associations go to
	 * A with B as caller.
	 */
	public static IAssociationSource createCalled( ApplicationEntity ae,
		IApplicationEntityCache aeCache, JSONObject dcm ) {

        if( Log.isTraceEnabled() ) 
        	Log.trace("DeviceAssociationSource.createCalled()");
		return new DeviceAssociationSourceProxy( ae, aeCache, 
			dcm.getString( "calledAET" ), dcm.getString( "callingAET" ) );
	}
	
	/**
	 * Reverses the direction: with JSON calledAET "A" and callingAET "B", associations go to B
	 * with A as caller.
	 */
	public static IAssociationSource createCalling( ApplicationEntity ae,
		IApplicationEntityCache aeCache, JSONObject dcm ) {

        if( Log.isTraceEnabled() ) 
        	Log.trace("DeviceAssociationSource.createCalling()");
		return new DeviceAssociationSourceProxy( ae, aeCache, 
			dcm.getString( "callingAET" ), dcm.getString( "calledAET" ) );
	}

	/**
	 * Non-null arguments override the JSON; a null argument falls back to the matching JSON field.
	 */
	public static IAssociationSource create( ApplicationEntity ae,
		IApplicationEntityCache aeCache, JSONObject dcm, String calledAET, String callingAET ) {

        if( Log.isTraceEnabled() ) 
        	Log.trace("DeviceAssociationSource.create()");
		return new DeviceAssociationSourceProxy( ae, aeCache, 
			calledAET != null ? calledAET : dcm.getString( "calledAET" ),
			callingAET != null ? callingAET : dcm.getString( "callingAET" ) );
	}

	public DeviceAssociationSourceProxy(
		final ApplicationEntity ae, IApplicationEntityCache aeCache,
		final String calledAET, final String callingAET ) {

		// The parent keeps both AETs in fields that every open method copies into its request.
		super( calledAET, callingAET );
		this.ae = ae;
		this.aeCache  = aeCache;

        if( Log.isTraceEnabled() ) 
        	Log.trace("DeviceAssociationSourceProxy: called=" + calledAET + " calling=" + callingAET );
    }

    @Override
    public Association openFindAssociation() throws Exception {
        AAssociateRQ rq = new AAssociateRQ();
        // Context ID 1 with the single transfer syntax; the request offers nothing else.
        rq.addPresentationContext( new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, UID.ImplicitVRLittleEndian) );
        rq.setCalledAET(this.calledAET);
        rq.setCallingAET(this.callingAET);
		Association as = ForwardConnectionUtils.connectVirtual( 
				this.ae, this.aeCache, rq, this.calledAET,
				"KOS-Creation" );
		// The association is marked accepted with its own A-ASSOCIATE-AC as soon as it opens.
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), null);
		if( Log.isDebugEnabled() ) LogFormat.logAssoc( Log, "KOS Creation association", as );
		// The C-FIND request is traced here, ahead of the actual query sent by the caller.
		DicomTraceUtils.addDimseRQ( as, Dimse.C_FIND_RQ, null, null );
		return as;
    }
    
	@Override
    public Association openMoveAssociation() throws Exception {
		AAssociateRQ rq = new AAssociateRQ();
        // Same steps as the FIND variant, but offering the Study Root MOVE model.
        rq.addPresentationContext( new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelMOVE, UID.ImplicitVRLittleEndian) );
        rq.setCalledAET(this.calledAET);
        rq.setCallingAET(this.callingAET);
		Association as = ForwardConnectionUtils.connectVirtual( 
				this.ae, this.aeCache, rq, this.calledAET,
				"KOS-Creation" );
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), null);
		if( Log.isDebugEnabled() ) LogFormat.logAssoc( Log, "KOS Creation association", as );
		// Traced as C-MOVE.
		DicomTraceUtils.addDimseRQ( as, Dimse.C_MOVE_RQ, null, null );
		return as;
    }
    
	@Override
    public Association openStoreAssociation() throws Exception {
		AAssociateRQ rq = new AAssociateRQ();
        // Offers only KOS document storage, so only KOS objects can be sent on this association.
        rq.addPresentationContext( new PresentationContext(1, UID.KeyObjectSelectionDocumentStorage, UID.ImplicitVRLittleEndian) );
        rq.setCalledAET(this.calledAET);
        rq.setCallingAET(this.callingAET);
		Association as = ForwardConnectionUtils.connectVirtual(
				this.ae, this.aeCache, rq, this.calledAET,
				"KOS-Creation" );
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), null);
		if( Log.isDebugEnabled() ) LogFormat.logAssoc( Log, "KOS Creation association", as );
		// Traced as C-STORE.
		DicomTraceUtils.addDimseRQ( as, Dimse.C_STORE_RQ, null, null );
		return as;
    }
}
