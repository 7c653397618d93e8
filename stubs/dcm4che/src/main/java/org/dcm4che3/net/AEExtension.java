// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** Configuration an application entity carries, looked up by its class. */
public class AEExtension {

	protected ApplicationEntity ae;

	public ApplicationEntity getApplicationEntity() {
		return ae;
	}

	void setApplicationEntity(ApplicationEntity ae) {
		this.ae = ae;
	}
}
