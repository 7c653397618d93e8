/*
 * Builds a rim:VersionInfo element whose versionName attribute carries the version. setVersion
 * overwrites that attribute and returns this for chaining.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

public class ReqSoapVersion extends XmlNode {

	public ReqSoapVersion(String version) {
		super("rim:VersionInfo");
		set("versionName", version);
	}
	
	public ReqSoapVersion setVersion(String version) { 
		set("versionName", version);
		return this;
	}

	public String getVersion() {
		return get("versionName");
	}

}
