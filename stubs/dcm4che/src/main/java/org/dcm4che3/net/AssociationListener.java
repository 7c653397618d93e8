// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** Told when an association closes. */
public interface AssociationListener {

	void onClose(Association as);
}
