/*
 * Reads an external identifier element in its constructor. Five attributes are copied as they
 * stand, the name comes from the Name child's LocalizedString, and an optional version comes from
 * VersionInfo. The getters and toString only return these stored values.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.w3c.dom.Element;

public class RspSoapExternalIdentifier extends RspSoapNode {
	
	private String identificationScheme;
	private String id;
	private String lid;
	private String registryObject;
	private String value;
	private String name;
	private String version;
	
	public RspSoapExternalIdentifier(Element elem) throws RspSoapException {
		super(elem);
	
		// DOM getAttribute returns missing attributes as empty strings rather than null.
		identificationScheme = elem.getAttribute("identificationScheme");
		id = elem.getAttribute("id");
		lid = elem.getAttribute("lid");
		registryObject = elem.getAttribute("registryObject");
		value = elem.getAttribute("value");

		// The Name child is read through RspSoapName, so name is null when it has no
		// LocalizedString child.
		name = new RspSoapName(getElement("Name")).getName();
	
		// VersionInfo is optional, and without it version stays null.
		Element versionInfoElem = optElement("VersionInfo");
		if (versionInfoElem != null) {
			RspSoapVersionInfo versionInfoNode = createVersionInfo(versionInfoElem);
			version = versionInfoNode.getVersion();
		}
	}

	public String getIdentificationScheme() {
		return identificationScheme;
	}

	public String getId() {
		return id;
	}

	public String getLid() {
		return lid;
	}

	public String getRegistryObject() {
		return registryObject;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [identificationScheme=" + identificationScheme + "] [id=" + id
				+ "] [lid=" + lid + "] [registryObject=" + registryObject + "] [value=" + value + "] [name=" + name
				+ "] [version=" + version + "]";
	}

}
