package com.dalvelia.arc.handler.pixpdq;

import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.ihe.pdq.query.PdqQuery;
import com.dalvelia.ihe.pix.query.PixQuery;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;

/**
 * The patient id query of an IHE environment: PIX when a PIX manager is configured, else PDQ.
 */
public class PixPdqQueryCreator {

	public static PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> create(IheEnvironment iheEnv) {
		if (iheEnv.srvPix != null)
			return new PixQuery(iheEnv.srvPix);
		return new PdqQuery(iheEnv.srvPdq);
	}
}
