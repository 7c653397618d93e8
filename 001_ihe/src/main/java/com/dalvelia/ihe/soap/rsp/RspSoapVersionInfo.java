/*
 * Wraps a VersionInfo element and caches its versionName attribute, which reads as "" under DOM
 * when absent.
 */
package com.dalvelia.ihe.soap.rsp;

import org.w3c.dom.Element;

public class RspSoapVersionInfo extends RspSoapNode {
	private String version;
	
	public RspSoapVersionInfo(Element elem) {
		super(elem);
		version = elem.getAttribute("versionName");
	}
	
	public String getVersion() {
		return version;
	}
	
	public String toString()  {
		return super.getClass().getSimpleName() + " [version=" + version + "]";
	}
}
