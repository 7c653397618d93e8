package com.dalvelia.arc.handler;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;

import java.io.File;
import java.io.InputStream;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * A handler the proxy runs on the associations and DIMSE messages of a forward rule. Each step
 * defaults to doing nothing, so a handler implements only the steps it takes part in.
 */
public interface IArcHandler {

	default AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq) {
		return rq;
	}

	default AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac) {
		return ac;
	}

	/**
	 * @return true if the handler responded to the N-CREATE.
	 */
	default boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc,
			Attributes cmd, Association asInvoked, IArcHandlerInfoSource rule, Attributes dcmObj) throws Exception {
		return false;
	}

	/**
	 * @return the stream to store in place of in.
	 */
	default InputStream handleCStore(IApplicationEntityCache aeCache, Association asAccepted,
			IArcHandlerInfoSource rule, InputStream in, String transferSyntax, Attributes rq) throws Exception {
		return in;
	}

	default void handleCStore(IApplicationEntityCache aeCache, Association asAccepted,
			IArcHandlerInfoSource rule, Attributes dcmObj) throws Exception {
	}

	default void handleCStoreResp(IApplicationEntityCache aeCache, Association asAccepted,
			IArcHandlerInfoSource rule, Attributes dcmCmd, String insUid) {
	}

	default void handleClose(Association asAccepted, IArcHandlerInfoSource rule) {
	}

	default void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource rule) {
	}

	default void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles) {
	}
}
