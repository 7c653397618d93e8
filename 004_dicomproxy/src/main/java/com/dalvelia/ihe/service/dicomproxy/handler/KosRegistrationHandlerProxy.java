/*
 * Adapts the generic KOS registration handler to the proxy. The spool destination is taken from
 * the single forward association, and a fatal error stops the whole device from accepting store
 * associations. The association source is chosen by the rule's KOS info query policy. Spool
 * targets map each forward rule's common name to the KOS extension of the AE that owns the rule.
 */
package com.dalvelia.ihe.service.dicomproxy.handler;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosRegistrationHandler;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.service.dicomproxy.ProxyAssociationHandler;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.json.JSONObject;

/**
 * KOS registration handler for the DICOM proxy. Spool information and
 * query associations are derived from the proxy's forward associations.
 */
public class KosRegistrationHandlerProxy extends KosRegistrationHandler {

	protected void createSpoolInfo( IApplicationEntityCache aeCache,	
		Association asAccepted, JSONObject processedData ) throws IncompatibleConnectionException, ConfigurationException {
		
		// At least one forward association must be present; two or more are rejected before any
		// lookup.
		List<Association> asFws = (List<Association>)asAccepted.getProperty( "forward.assocs" );
		if( asFws.size() > 1 ) throw new RuntimeException("Multiple Destinations not supported by KOS handler.");
		Association asFw = asFws.get(0);
		
		// Resolves the forward destination's AE from the cache to find the network connection that
		// gives the host and port.
		CompatibleConnection rCon = asAccepted.getApplicationEntity().findCompatibleConnection( 
			aeCache.get( asFw.getCalledAET() ) );
		// Writes the called AET, remote host, port and calling AET of the forward association into
		// processedData.
		SpoolInfo.setDcm( processedData, asFw.getCalledAET(), rCon.getRemoteConnection().getHostname(), rCon.getRemoteConnection().getPort(), asFw.getCallingAET() );
	}

	protected void handleFatalError( ApplicationEntity ae ) {
		// The device's association handler must be a ProxyAssociationHandler, and the switch
		// applies to every AE of the device.
		ProxyAssociationHandler han = (ProxyAssociationHandler) ae.getDevice().getAssociationHandler();
		han.setAllowStoreAssociations(false);
	}
	
	protected IAssociationSource createAssociationSource(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, IKosInfoSource rule) {
		String kosInfoPolicy = rule.getKosInfoQueryPolicy();
		
		// Accepted policies are "Calling", "Called" or "aet:X"; for example "aet:ARCH" makes ARCH
		// the called AET, with the calling AET taken from the JSON, and any other value throws.
		if( "Calling".equals( kosInfoPolicy ) ) 
			return DeviceAssociationSourceProxy.createCalling(ae, aeCache, dcm );
		else if( "Called".equals( kosInfoPolicy ) ) 
			return DeviceAssociationSourceProxy.createCalled(ae, aeCache, dcm );
		else if( kosInfoPolicy.startsWith( "aet:" ) ) 
			return DeviceAssociationSourceProxy.create(ae, aeCache, dcm, kosInfoPolicy.substring( "aet:".length() ), null );
		throw new RuntimeException( "Configuration error: xdsKosInfoQueryPolicy can be Calling, Called, or aet:<an AET>. But is: " + kosInfoPolicy );
	}
	
	protected Map<String, IKosInfoSource> getSpoolTargets( ApplicationEntity aeDev ) {
		Device device = aeDev.getDevice();
		Map<String, IKosInfoSource> targets = new HashMap<String, IKosInfoSource>();
		for( ApplicationEntity ae : device.getApplicationEntities() ) {
			ProxyAEExtension proxyAE = ae.getAEExtension(ProxyAEExtension.class);
			// AEs without a proxy extension contribute no targets.
			if( proxyAE == null ) continue;
			KosAEExtension kosAE = ae.getAEExtension(KosAEExtension.class);
			List<ForwardRule> rules = proxyAE.getForwardRules();
			// Keys are rule common names, so a name repeated in a later AE replaces the earlier
			// entry.
			for( int i = 0 ; i < rules.size() ; i++ )
				targets.put( rules.get(i).getCommonName(), kosAE );
		}
		return targets;
	}
}
