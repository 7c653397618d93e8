/*
 * Holds the local AE, the calling AET to present, the remote AE to query and the compatible
 * connection pair between them. CorrectionRules fills it and ConnectionAssociationSource uses it;
 * the values are stored without checks.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.CompatibleConnection;

//object to store connection properties used for querying
public class QueryInfo
{
	protected ApplicationEntity localAE;
	protected String callingAET;
	protected ApplicationEntity remoteAE;
	protected CompatibleConnection conn;
	
	public QueryInfo( ApplicationEntity localAE, String callingAET, ApplicationEntity remoteAE, CompatibleConnection conn )
	{
		this.localAE = localAE;
		this.callingAET = callingAET;
		this.remoteAE = remoteAE;
		this.conn = conn;
	}

	public ApplicationEntity getLocalAE() {
		return localAE;
	}

	public String getCallingAET( ) {
		return callingAET;
	}

	public ApplicationEntity getRemoteAE() {
		return remoteAE;
	}
	
	public CompatibleConnection getCompatibleConnection() {
		return conn;
	}
	
	@Override
	public String toString( )
	{
		// A missing calling AET prints as "null"; the local AE's title follows in parentheses.
		return callingAET + "(" + localAE.getAETitle() + ") -> " + remoteAE.getAETitle();
	}
}
