package com.dalvelia.ihe.service.dicomproxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The rest interface of the proxy service.
 * 
 * Particular requests can be made on the following integration point:
 *  <interface-point>/<op>
 * 
 */
@Path("/")
public interface ProxyMBean {
	/**
	 * Tells if the server is running.
	 * 
	 * URI: <interface-point>/running
	 * 
	 * @return true if server is running, false otherwise.
	 */
	@GET
	@Path("running")
	boolean isRunning();
	
	/**
	 * Starts the proxy server.
	 * @throws Exception  if starting failed.
	 * 
	 *  No URI 
	 */
	public void start() throws Exception;

	/**
	 * Stops the proxy server.
	 *
	 * No URI 
	 */
	public void stop();

    /**
     * Reloads the configuration.
     * @throws Exception  if reloading failed.
     * 
	 * URI: <interface-point>/reload
     */
	@GET
	@Path("reload")
    public void reload() throws Exception;

    /**
     * Restart of proxy.
     * @throws Exception  if restart failed.
     * 
	 * URI: <interface-point>/restart
     */
	@GET
	@Path("restart")
    public void restart() throws Exception;
    
    /**
     * Webservice to query the list of currently registered application entities. 
     * 
	 * URI: <interface-point>/getRegisteredAETs
     */
	@GET
	@Path("getRegisteredAETs")
	public String getRegisteredAETs() throws Exception ;

	/**
	 * Modification of the transfer capabilities (SOP class & transfer syntaxes) of the Proxy.
	 * 
	 * URI: <interface-point>/setTransferCapabilities/{proxyAETitle}
	 * 
	 * @param proxyAETitle    AE-Title of the proxy.
	 * @return Representation of the new capabilities configuration.
	 */
	@SuppressWarnings("hiding")
	@GET
	@Path("setTransferCapabilities/{proxyAETitle}")
	String setTransferCapabilities(@PathParam("proxyAETitle") String proxyAETitle)
	throws Exception;
	
	
	/**
	 * URI: <interface-point>/getAutoConfigProgress. Unlike start() and stop(), this method has a
	 * path and is reachable over REST. The returned String is the response body.
	 */
	@GET
	@Path("getAutoConfigProgress")
	String getAutoConfigProgress()
	throws Exception;
}
