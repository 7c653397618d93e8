/*
 * Handles DICOM Instance Availability Notification requests for the proxy, where only N-CREATE is
 * served and any other DIMSE command gets UnrecognizedOperation. An N-CREATE is first recorded in
 * the DICOM trace and then checked by the security handler against the AE's current forward rules.
 * It is then passed, together with the single forward association from the accepted association's
 * "forward.assocs" property, to the pre-store handlers named by the first rule. If nothing handles
 * it, the request fails with ProcessingFailure "NOT IMPLEMENTED".
 */
package com.dalvelia.ihe.service.dicomproxy.dimse;

import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.dicomproxy.security.SecurityHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.AbstractDicomService;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ian extends AbstractDicomService {

    protected static final Logger Log = LoggerFactory.getLogger(Ian.class);

    /**
     * Passed unchanged to the pre-store handlers on each N-CREATE.
     */
    private ApplicationEntityCache aeCache;

    public Ian(ApplicationEntityCache aeCache) {
        // Binds this service to the Instance Availability Notification SOP class.
        super(UID.InstanceAvailabilityNotificationSOPClass);
        this.aeCache = aeCache;
    }

    @Override
    public void onDimseRQ(Association asAccepted, PresentationContext pc,
            Dimse dimse, Attributes cmd, Attributes data) throws IOException {

        // N-CREATE is the only operation dispatched; N-SET or anything else is rejected here
        // before any tracing.
        switch (dimse) {
        case N_CREATE_RQ :
            onNCreateRQ(asAccepted, pc, dimse, cmd, data);
            break;
        default:
            throw new DicomServiceException(Status.UnrecognizedOperation);
        }
    }

    private void onNCreateRQ(Association asAccepted, PresentationContext pc,
            Dimse dimse, Attributes cmd, Attributes data) throws IOException
    {
        try {
            // The request is added to the trace before handling, so the failure branches below
            // have an entry to mark as failed.
            DicomTraceUtils.addDimseRQ( asAccepted, Dimse.N_CREATE_RQ, null, data );
            handleNCreateRQ(asAccepted, pc, dimse, cmd, data);
        } catch( DicomServiceException de ) {
            DicomTraceUtils.setDimseFailed(asAccepted, de);
            throw de;
        } catch( IOException ioe ) {
            // IOExceptions pass through as they are and, unlike the other failures, are not marked
            // failed in the trace.
            throw ioe;
        } catch( Throwable t ) {
            // Any other error is marked failed and wrapped, so the peer receives a
            // ProcessingFailure status rather than an aborted association.
            DicomTraceUtils.setDimseFailed(asAccepted, t);
            throw new DicomServiceException( Status.ProcessingFailure, t );
        }
    }

    private void handleNCreateRQ(Association asAccepted, PresentationContext pc,
        Dimse dimse, Attributes cmd, Attributes data) throws Exception {

        ApplicationEntity ae = asAccepted.getApplicationEntity();
        ProxyAEExtension proxyAEE = ae.getAEExtension(ProxyAEExtension.class);
        // These rules feed both the authorization check and the choice of handlers below.
        List<ForwardRule> rules = proxyAEE.getCurrentForwardRules(asAccepted);
        
        if( !SecurityHandler.getInstance().isAllowed( asAccepted, dimse, rules ) )
            throw new DicomServiceException(Status.NotAuthorized, "Not authorized");

        // A null list skips straight to the NOT IMPLEMENTED failure at the end.
        List<Association> forwardAssociations = (List<Association>)asAccepted.getProperty( "forward.assocs" );
        if( null != forwardAssociations ) {
            // With two or more forward associations there is no single destination to hand over,
            // so the request is refused.
            if(forwardAssociations.size() > 1 ){
                Log.error("Multiple forward destinations for N-CREATE not supported: {}", forwardAssociations);
                throw new DicomServiceException(Status.ProcessingFailure, "Multiple forward destinations for N-CREATE not supported");
            }

            // Only the first rule's handler list counts; with no rules the list is empty and no
            // handler runs.
            List<String> preHandler = rules.isEmpty() ? Collections.<String>emptyList() : rules.get(0).getArcHandlers();
            if( !preHandler.isEmpty() ) {
                ForwardRule rule = rules.get(0);
                Association asInvoked = forwardAssociations.get(0);
                boolean handled = PreStoreHandlers.getInstance().handleNCreate( this.aeCache, asAccepted, pc, cmd, asInvoked, rule, preHandler, data );
                // A true result ends the request; false falls through to the failure below.
                if( handled ) {
                    return;
                }
            }
        }
        // Reached when there is no forward list, no handlers, or the handlers decline.
        throw new DicomServiceException(Status.ProcessingFailure, "NOT IMPLEMENTED");
    }
}
