/*
 * Relays an incoming association request to the destinations chosen by the proxy's forward rules,
 * and answers the caller with one accept built from all of their replies. For each rule, the
 * request is passed through AssociationUtils.copyOf and the rule's handlers, and the result opens
 * a forward association. That association's accept is mapped back by the same handlers and folded
 * into an AssociationMerger. After the last rule, the merger fills the reply. Opened forward
 * associations are listed on the accepted association under "forward.assocs", and each one points
 * back to it through "forwarded.assoc" and "forwarded.rule".
 */
package com.dalvelia.ihe.service.dicomproxy.assoc;

import com.dalvelia.arc.handler.monitor.DicomTraceUtils;
import com.dalvelia.arc.handler.utils.AssociationUtils;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.common.RetryObject;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.dicomproxy.utils.AetMapping;
import com.dalvelia.ihe.service.dicomproxy.utils.ForwardConnectionUtils;
import com.dalvelia.thirdparty.dcm4che3.LogFormat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssociationForwarding {

	private static final Logger Log = LoggerFactory.getLogger(AssociationForwarding.class);

	/**
	 * The reply keeps the caller's called and calling AE titles. The first failing rule ends the
	 * whole negotiation by throwing an abort, so a reply is returned only when every rule opened
	 * its forward association.
	 */
	public static AAssociateAC forwardAAssociateRQ(ApplicationEntityCache aeCache, Association asAccepted, 
			AAssociateRQ rq, ProxyAEExtension proxyAEE) throws IOException {
		LogFormat.logAssocRQ(Log, "Received Association RQ", asAccepted);
		AAssociateAC ac = new AAssociateAC();
		ac.setCalledAET(rq.getCalledAET());
		ac.setCallingAET(rq.getCallingAET());		
		List<ForwardRule> forwardRules =proxyAEE.getCurrentForwardRules(asAccepted); 
		// A caller no rule admits has nowhere to go.
		if (forwardRules.isEmpty())
			throw new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT, AAssociateRJ.SOURCE_SERVICE_USER,
					AAssociateRJ.REASON_CALLING_AET_NOT_RECOGNIZED);
		List<Association> forwardAssociations = new ArrayList<>(forwardRules.size());
		// The list is attached before any destination is contacted, so associations opened before
		// a later rule fails can still be reached from the accepted association.
		asAccepted.setProperty("forward.assocs", forwardAssociations);
		// The merger starts from the operation limits the caller requested, not from any
		// destination's limits.
		AssociationMerger merge = new AssociationMerger(rq);
		for (int r=0; r<forwardRules.size(); r++) {
			ForwardRule forwardRule = forwardRules.get(r);
			Log.info("{}: directly forwarding to {} based on forward rule \"{}\"",
					LogFormat.toInfo(asAccepted), 
					forwardRule.getDestinationAETitles(),
					forwardRule.getCommonName());			
			String calledAET = null;
			try {
				// Only the first destination AE title of a rule is used as the called AET; a rule
				// without one fails like a destination that cannot be reached.
				calledAET = forwardRule.getDestinationAETitles().get(0);
				// The request sent to this destination is whatever the rule's handlers return, so
				// two rules can send different requests.
				AAssociateRQ forwardRq = PreStoreHandlers.getInstance().mapAssociationRequest(
						asAccepted, AssociationUtils.copyOf(rq), forwardRule.getArcHandlers());
				String callingAET = AetMapping.mapCallingAET(forwardRule, asAccepted.getCallingAET());
				Association asInvoked = ForwardConnectionUtils.openForwardAssociation(
						proxyAEE, asAccepted, forwardRule, callingAET, calledAET, forwardRq, aeCache);
				// These properties let later processing find the caller's association and the rule
				// that chose this destination.
				asInvoked.setProperty("forwarded.assoc", asAccepted);
				asInvoked.setProperty("forwarded.rule", forwardRule);
				// Only associations that actually opened are added, so the list never holds a
				// failed attempt.
				forwardAssociations.add(asInvoked);
				AAssociateAC acInvoked = PreStoreHandlers.getInstance().mapAssociationAccept(
						asAccepted, AssociationUtils.copyOf(asInvoked.getAAssociateAC()), forwardRule.getArcHandlers());
				// The limits of the forward association's own connection are merged together with
				// its mapped accept.
				merge.merge(acInvoked,
						asInvoked.getConnection().getMaxOpsInvoked(), 
						asInvoked.getConnection().getMaxOpsPerformed(), 
						asInvoked.getConnection().getReceivePDULength());
			} catch (AAssociateRJ e) {
				// handleNegotiateConnectException always throws, so none of these returns yields a
				// value. A reject or abort from the destination passes its own reason code on to
				// the caller, while other connection failures pass reason 0.
				return handleNegotiateConnectException(asAccepted, rq, ac, calledAET, e, 
						RetryObject.AAssociateRJ.getSuffix()+"0", e.getReason(), proxyAEE);	
			} catch (AAbort e) {
				return handleNegotiateConnectException(asAccepted, rq, ac, calledAET, e, 
						RetryObject.AAbort.getSuffix()+"0", e.getReason(), proxyAEE);	
			} catch (IOException e) {
				return handleNegotiateConnectException(asAccepted, rq, ac, calledAET, e, 
						RetryObject.ConnectionException.getSuffix()+"0", 0, proxyAEE);	
			} catch (IncompatibleConnectionException e) {
				return handleNegotiateConnectException(asAccepted, rq, ac, calledAET, e, 
						RetryObject.IncompatibleConnectionException.getSuffix()+"0", 0, proxyAEE);	
			} catch (GeneralSecurityException e) {
				return handleNegotiateConnectException(asAccepted, rq, ac, calledAET, e, 
						RetryObject.GeneralSecurityException.getSuffix()+"0", 0, proxyAEE);	
			} catch (ConfigurationException e) {
				// Configuration, interruption and any other failure are recorded on the accepted
				// association's trace and end it with an abort whose reason is not specified.
				Log.error("Unable to load configuration for destination AET: {}", e);
				DicomTraceUtils.setException(asAccepted, e);
				throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
			} catch (InterruptedException e) {
				Log.error("Unexpected exception: ", e);
				DicomTraceUtils.setException(asAccepted, e);
				throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
			} catch (Throwable e) {
				Log.error("Unexpected exception: ", e);
				DicomTraceUtils.setException(asAccepted, e);
				throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
			}
		}
		// This point is only reached when every rule succeeded, and the rule list was not empty,
		// so the merger has seen at least one accept.
		merge.apply(ac);
		LogFormat.logAssocAC(Log, "Forward Association AC", asAccepted, ac);		
		DicomTraceUtils.setAssociationAccepted(asAccepted, ac, null);
		return ac;
	}

	/**
	 * Clears "forwarded.assoc" on the given association and logs the destination that failed. It
	 * then always throws an abort whose source is the service provider and whose reason is the one
	 * passed in.
	 */
	private static AAssociateAC handleNegotiateConnectException(Association as, AAssociateRQ rq, AAssociateAC ac,
			String destinationAETitle, Exception e, String suffix, int reason, ProxyAEExtension proxyAEE) 
					throws IOException, AAbort {
		as.clearProperty("forwarded.assoc");
		Log.error("{}: unable to connect to {}: {}", as, destinationAETitle, e.getMessage());
		Log.error(e.getMessage(), e);
		throw new AAbort(AAbort.UL_SERIVE_PROVIDER, reason);
	}

}
