package com.dalvelia.arc.handler.xdskos.xds;

import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;

/**
 * Finds the KOS document entries of a study in the XDS registry.
 */
public class XdsClient {

	/**
	 * The patient id the entries were found under and the entries (none: an empty array).
	 */
	public static class QueryHit {
		public PixPatientId xdsPid;
		public XdsQueryResult[] qryRes;
	}

	/**
	 * Queries the registry under each of the patient's XDS ids in turn and returns the first that
	 * has KOS entries of the study; without any, the first id and no entries. legacy finds the
	 * study by its event code, otherwise by its referenceIdList entry.
	 */
	public static QueryHit queryAll(IheEnvironment iheEnv, RspSoapRef rspSoapRef, PixPatientId[] xdsPids, String styUid, boolean legacy) throws Exception {
		XdsQuery query = new XdsQuery(iheEnv.srvXdsRegQry);
		QueryHit hit = new QueryHit();
		hit.xdsPid = xdsPids[0];
		hit.qryRes = new XdsQueryResult[0];
		for (int i = 0; i < xdsPids.length; i++) {
			XdsQuerySoapReq req = legacy ? query.createSoapKos(xdsPids[i], styUid) : query.createSoapKosRefIdListEntry(xdsPids[i], styUid);
			XdsQueryResult[] res = query.queryKos(req, rspSoapRef, styUid);
			if (res != null && res.length > 0) {
				hit.xdsPid = xdsPids[i];
				hit.qryRes = res;
				return hit;
			}
		}
		return hit;
	}
}
