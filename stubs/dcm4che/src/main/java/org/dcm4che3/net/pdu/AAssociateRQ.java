// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

/** An A-ASSOCIATE-RQ PDU: the proposed presentation contexts and user information. */
public class AAssociateRQ extends AAssociateRQAC {

	public AAssociateRQ() {
	}
}
