// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

import java.util.Arrays;

/** SOP class common extended negotiation sub-item (0x57) of the user information. */
public class CommonExtendedNegotiation {

	private final String cuid;
	private final String serviceClass;
	private final String[] relatedSOPClasses;

	public CommonExtendedNegotiation(String cuid, String serviceClass, String... relatedSOPClasses) {
		this.cuid = cuid;
		this.serviceClass = serviceClass;
		this.relatedSOPClasses = relatedSOPClasses;
	}

	public String getSOPClassUID() {
		return cuid;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public String[] getRelatedGeneralSOPClassUIDs() {
		return relatedSOPClasses;
	}

	@Override
	public String toString() {
		return "CommonExtendedNegotiation[" + cuid + ", " + serviceClass + ", " + Arrays.toString(relatedSOPClasses) + "]";
	}
}
