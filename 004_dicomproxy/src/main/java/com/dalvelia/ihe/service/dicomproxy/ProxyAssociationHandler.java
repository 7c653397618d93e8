package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.ihe.service.dicomproxy.assoc.AssociationForwarding;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.handler.PreStoreHandlers;
import com.dalvelia.ihe.service.dicomproxy.monitor.DicomProxyTraceUtils;
import com.dalvelia.ihe.service.dicomproxy.utils.ForwardRuleUtils;
import com.dalvelia.thirdparty.dcm4che3.LogFormat;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationHandler;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.UserIdentityAC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DICOM protocol handler of the proxy service.
 * 
 * This class is implemented to control the acceptance of incoming network connections. 
 * Once new associations are disallowed, incoming association requests are rejected.  
 */
public class ProxyAssociationHandler extends AssociationHandler {

	private static final Logger Log = LoggerFactory.getLogger(ProxyAssociationHandler.class);

	private ApplicationEntityCache aeCache;
    
    /**
     * Both flags start true, so all associations are accepted until a setter changes them.
     */
    protected volatile boolean allowNewAssocs = true;
    protected volatile boolean allowStoreAssocs = true;
    
    public ProxyAssociationHandler(ApplicationEntityCache aeCache) {
		this.aeCache = aeCache;
    }
    
    /**
     * Rejects the request if new associations are not allowed and marks the
     * spool as unavailable if store associations are not allowed.
     */
    @Override
    protected AAssociateAC makeAAssociateAC(Association as, AAssociateRQ rq,
            UserIdentityAC userIdentity) throws IOException {
    	
    	// This check runs before any forwarding. A rejected request opens no downstream
    	// association, and the transient result tells the caller it may retry later.
    	if(!allowNewAssocs) {
    		AAssociateRJ aarj = new AAssociateRJ(
    				AAssociateRJ.RESULT_REJECTED_TRANSIENT, 
    				AAssociateRJ.SOURCE_SERVICE_PROVIDER_PRES,
    				AAssociateRJ.REASON_TEMPORARY_CONGESTION);
    		throw aarj;
    	}
    	
    	// Disabled store associations do not cause a rejection. The association is only flagged
    	// with "spool.unavailable" for later processing.
    	if(!allowStoreAssocs) {
    		as.setProperty("spool.unavailable", "true");
    	}

    	ProxyAEExtension proxyAEE = as.getApplicationEntity().getAEExtension(ProxyAEExtension.class);
    	
    	// Rules are filtered first so that "forward.rules" is already set on the association when
    	// the request is forwarded.
    	filterForwardRulesOnNegotiationRQ(as,rq,proxyAEE);
    	
		AAssociateAC ac = AssociationForwarding.forwardAAssociateRQ(this.aeCache,as,rq,proxyAEE);
		
		return ac;  	
    }
	
    /**
     * Filters the relevant rules on association establishment by the calling AET.
     * 
     * Property "forward.rules" is set.
     */
	private List<ForwardRule> filterForwardRulesOnNegotiationRQ(
			Association as, AAssociateRQ rq, ProxyAEExtension proxyAEE) {
		
		List<ForwardRule> returnList = ForwardRuleUtils.
				filterForwardRulesByCallingAET(proxyAEE, rq.getCallingAET());

		as.setProperty("forward.rules", returnList);
		
		DicomProxyTraceUtils.setRules(as,returnList);		
		return returnList;
	}

	@SuppressWarnings("unchecked")
    @Override
    protected void onClose(Association as) {

        // The base class cleanup runs before the forward associations are released.
        super.onClose(as);

        // log association release from sender end
    	if(!as.isRequestor())
            LogFormat.logAssocRelease(Log, "Received Association release", as);

    	// The handlers of the association's rules finish their work on it (e.g. write spool files).
    	List<ForwardRule> rules = (List<ForwardRule>) as.getProperty("forward.rules");
    	if(rules != null)
    		for(ForwardRule rule:rules)
    			PreStoreHandlers.getInstance().handleClose(as, rule, rule.getArcHandlers());

    	List<Association> forwardAssociations = 
        		(List<Association>) as.getProperty("forward.assocs");
    	
		// "forward.assocs" is absent when nothing was forwarded. Null entries in the list are
		// skipped.
		if(forwardAssociations == null)
			return;

    	for(Association assoc:forwardAssociations) {
    		if( assoc == null )
    			continue;
    		// Only associations this proxy opened as requestor are released here.
    		if(!assoc.isRequestor())
    			continue;
            LogFormat.logAssocRelease(Log, "Forward Association release", assoc);

    		try {
    			// Waiting for outstanding responses lets pending replies arrive before the
    			// release. A failure is only logged at debug level so the remaining associations
    			// are still released.
    			assoc.waitForOutstandingRSP();
    			assoc.release();
    		}catch(Exception ex) {
    			Log.debug("Failed to release {} ({})", 
    					new Object[]{assoc, ex.getMessage()});
    		}
    	}
    }
	
	
	public boolean getAllowNewAssociations() {
		return allowNewAssocs;
	}
	
	public void setAllowNewAssociations(boolean accept) {
		allowNewAssocs = accept;
	}
	
	public boolean getAllowStoreAssociations() {
		return allowStoreAssocs;
	}
	
	public void setAllowStoreAssociations(boolean accept) {
		allowStoreAssocs = accept;
	}
}
