/*
 * Contract for opening C-FIND, C-MOVE and C-STORE associations to one peer and naming its called
 * AE title.
 */
package com.dalvelia.ihe.dicom.kos;

import org.dcm4che3.net.Association;

public interface IAssociationSource {
	public Association openFindAssociation() throws Exception;

	public Association openMoveAssociation() throws Exception;

	public Association openStoreAssociation() throws Exception;

	public String getCalledAET();
}
