package com.dalvelia.ihe.service.dicomproxy.utils;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the proxy's associations to other AEs. The proxy AE connects, but the request keeps the
 * AE titles it is given, so the destination sees the original (or mapped) calling AE.
 */
public class ForwardConnectionUtils {

	private static final Logger Log = LoggerFactory.getLogger(ForwardConnectionUtils.class);

	/**
	 * Opens the forward association of a rule: from the proxy AE to calledAET as callingAET.
	 */
	public static Association openForwardAssociation(ProxyAEExtension proxyAEE, Association asAccepted,
			ForwardRule rule, String callingAET, String calledAET, AAssociateRQ rq, ApplicationEntityCache aeCache)
			throws IOException, IncompatibleConnectionException, GeneralSecurityException, InterruptedException,
			ConfigurationException {
		rq.setCallingAET(callingAET);
		rq.setCalledAET(calledAET);
		return proxyAEE.getApplicationEntity().connect(aeCache.findApplicationEntity(calledAET), rq);
	}

	/**
	 * Opens an association from ae to calledAET with the request as given (its calling AE is not
	 * ae's own). label names the purpose in the log.
	 */
	public static Association connectVirtual(ApplicationEntity ae, IApplicationEntityCache aeCache, AAssociateRQ rq,
			String calledAET, String label) throws Exception {
		Association as = ae.connect(aeCache.findApplicationEntity(calledAET), rq);
		Log.debug("{}: {} association to {} opened", as, label, calledAET);
		return as;
	}
}
