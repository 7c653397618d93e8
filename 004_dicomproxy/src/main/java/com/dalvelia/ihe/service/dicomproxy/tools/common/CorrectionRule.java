/*
 * Pairs a proxy forward rule with the query connection details picked for it and a label saying
 * how they were found. Instances are named and sorted by the forward rule's common name. toString
 * lays a rule out as one row: rule name, calling AET, remote AE title, label.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.common;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.QueryInfo;

public class CorrectionRule implements Comparable<CorrectionRule>
{
	protected ForwardRule fwdRule;
	protected QueryInfo qryInfo;
	protected String typInfo;
	
	public CorrectionRule(ForwardRule fwdRule, QueryInfo qryInfo, String typInfo)
	{
		this.fwdRule = fwdRule;
		this.qryInfo = qryInfo;
		this.typInfo = typInfo; //ROUTER or PROXY
	}

	public ForwardRule getForwardRule() {
		return fwdRule;
	}

	public QueryInfo getQueryInfo() {
		return qryInfo;
	}

	public String getName() {
		return fwdRule.getCommonName();
	}

	@Override
	public int compareTo( CorrectionRule o ) {
		return fwdRule.getCommonName().compareTo(o.fwdRule.getCommonName());
	}
	
	@Override
	public String toString() 
	{
		// Shorter values are padded to 20 and 16 characters so rows line up; longer values push
		// the later columns to the right.
		return String.format("%-20s", fwdRule.getCommonName()) + " "
	          +String.format("%-16s", qryInfo.getCallingAET()) + " -> "
	          +String.format("%-16s", qryInfo.getRemoteAE().getAETitle()) + " "
	          +typInfo;
    }
}
