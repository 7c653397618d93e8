// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net.pdu;

/** User identity negotiation response (sub-item 0x59); the stand-in never negotiates one, so it carries nothing. */
public class UserIdentityAC {
}
