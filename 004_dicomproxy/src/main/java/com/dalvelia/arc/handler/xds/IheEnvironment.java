package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.delete.XdsDeleteServer;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.store.XdsStoreServer;
import com.dalvelia.ihe.xds.update.XdsUpdateServer;

/**
 * The IHE servers of the KOS registration, built from the device's XDS settings: stored query,
 * update and delete at the registry, provide and register and retrieve at the repository, and PIX
 * or PDQ (a server that is not configured stays null).
 */
public class IheEnvironment {

	public String xdsPatientIdDomain;
	public XdsQueryServer srvXdsRegQry;
	public XdsUpdateServer srvXdsRegUpd;
	public XdsDeleteServer srvXdsRegDel;
	public XdsStoreServer srvXdsRepSto;
	public XdsRetrieveServer srvXdsRepRet;
	public PixQueryServer srvPix;
	public PdqQueryServer srvPdq;

	public IheEnvironment(XDSDeviceExtension xdsDE) throws IheServerExceptionInvalidConfig {
		xdsPatientIdDomain = xdsDE.getXdsPatientIdDomain();
		if (xdsDE.getXdsRegistry() != null) {
			srvXdsRegQry = new XdsQueryServer(xdsDE.getXdsRegistry());
			srvXdsRegUpd = new XdsUpdateServer(xdsDE.getXdsRegistry());
			srvXdsRegDel = new XdsDeleteServer(xdsDE.getXdsRegistry());
		}
		if (xdsDE.getXdsRepository() != null) {
			srvXdsRepSto = new XdsStoreServer(xdsDE.getXdsRepository());
			srvXdsRepRet = new XdsRetrieveServer(xdsDE.getXdsRepository());
		}
		if (xdsDE.getPixManager() != null)
			srvPix = new PixQueryServer(xdsDE.getPixManager());
		if (xdsDE.getPdqSupplier() != null)
			srvPdq = new PdqQueryServer(xdsDE.getPdqSupplier());
	}

	@Override
	public String toString() {
		return "  XDS patient id domain: " + xdsPatientIdDomain
				+ "\n  XDS registry: " + (srvXdsRegQry != null ? srvXdsRegQry.getUrl() : null)
				+ "\n  XDS repository: " + (srvXdsRepSto != null ? srvXdsRepSto.getUrl() : null)
				+ "\n  PIX: " + (srvPix != null ? srvPix.getUrl() : null)
				+ "\n  PDQ: " + (srvPdq != null ? srvPdq.getUrl() : null);
	}
}
