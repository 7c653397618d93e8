/*
 * Merges the A-ASSOCIATE-AC answers of two destinations into one and checks each presentation
 * context's result and transfer syntax in the combined answer.
 */
package com.dalvelia.ihe.service.dicomproxy.assoc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.junit.jupiter.api.Test;

class AssociationMergerTest {

	/**
	 * Two destinations: a context is accepted only with a transfer syntax both accepted.
	 */
	@Test
	void contextIsRefusedWithoutATransferSyntaxAllDestinationsAccepted() {
		AssociationMerger merge = new AssociationMerger(new AAssociateRQ());
		// Context 1 is accepted with explicit VR here and implicit VR by the second destination;
		// context 3 is accepted with implicit VR by both, so only context 3 shares a transfer
		// syntax.
		merge.merge(ac(UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian), 0, 0, 16384);
		merge.merge(ac(UID.ImplicitVRLittleEndian, UID.ImplicitVRLittleEndian), 0, 0, 16384);
		AAssociateAC ac = new AAssociateAC();
		merge.apply(ac);
		// Result 4 is the DICOM refusal for transfer syntaxes not supported, given to context 1; 0
		// is acceptance, and context 3 keeps the one syntax both accepted.
		assertEquals(4, ac.getPresentationContexts().get(0).getResult());
		assertEquals(0, ac.getPresentationContexts().get(1).getResult());
		assertArrayEquals(new String[] { UID.ImplicitVRLittleEndian }, ac.getPresentationContexts().get(1).getTransferSyntaxes());
	}

	private static AAssociateAC ac(String ts1, String ts3) {
		AAssociateAC ac = new AAssociateAC();
		ac.addPresentationContext(new PresentationContext(1, 0, UID.Verification, ts1));
		ac.addPresentationContext(new PresentationContext(3, 0, UID.KeyObjectSelectionDocumentStorage, ts3));
		return ac;
	}
}
