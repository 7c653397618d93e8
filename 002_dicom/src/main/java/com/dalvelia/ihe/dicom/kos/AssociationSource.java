/*
 * Abstract base holding the called and calling AE titles for association sources; subclasses
 * supply the three association openers.
 */
package com.dalvelia.ihe.dicom.kos;

public abstract class AssociationSource implements IAssociationSource {
	protected String calledAET;
	protected String callingAET;

	public AssociationSource(String calledAET, String callingAET) {
		super();
		this.calledAET = calledAET;
		this.callingAET = callingAET;
	}

	@Override
	public String getCalledAET() {
		return this.calledAET;
	}
}
