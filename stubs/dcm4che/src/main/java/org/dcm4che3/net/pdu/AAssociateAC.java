// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

/** An A-ASSOCIATE-AC PDU: the result of each proposed presentation context and the acceptor's user information. */
public class AAssociateAC extends AAssociateRQAC {

	public AAssociateAC() {
	}
}
