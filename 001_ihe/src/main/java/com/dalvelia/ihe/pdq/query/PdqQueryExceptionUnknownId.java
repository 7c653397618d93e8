/*
 * Unknown-id exception for PDQ queries that only passes its message up.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;

public class PdqQueryExceptionUnknownId extends PixPdqQueryExceptionUnknownId
{
	public PdqQueryExceptionUnknownId(String msg)
	{
		super(msg);
	}
}
