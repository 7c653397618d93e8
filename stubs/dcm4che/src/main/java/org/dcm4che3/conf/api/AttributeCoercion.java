// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.conf.api;

import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.TransferCapability;

/** A configured coercion: the XSL at uri applies to the DIMSE, role, SOP classes and AE titles named. */
public class AttributeCoercion {

	private final String[] sopClasses;
	private final Dimse dimse;
	private final TransferCapability.Role role;
	private final String[] aeTitles;
	private final String uri;

	public AttributeCoercion(String[] sopClasses, Dimse dimse, TransferCapability.Role role, String[] aeTitles,
			String uri) {
		this.sopClasses = sopClasses;
		this.dimse = dimse;
		this.role = role;
		this.aeTitles = aeTitles;
		this.uri = uri;
	}

	public String[] getSOPClasses() {
		return sopClasses;
	}

	public Dimse getDIMSE() {
		return dimse;
	}

	public TransferCapability.Role getRole() {
		return role;
	}

	public String[] getAETitles() {
		return aeTitles;
	}

	public String getURI() {
		return uri;
	}
}
