package com.dalvelia.ihe.service;

/**
 * Creates a service from its configuration; null when the service is not configured.
 */
public interface IheServiceConstr {

	public IheService create() throws Exception;
}
