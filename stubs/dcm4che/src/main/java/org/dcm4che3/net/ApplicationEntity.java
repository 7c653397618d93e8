// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.pdu.AAssociateRQ;

/** A network AE of a device: its title, its connections and its extensions; it opens associations. */
public class ApplicationEntity {

	private final String aet;
	private String description;
	private final boolean installed = true;
	private Device device;
	private final List<Connection> conns = new ArrayList<>();
	private final Map<Class<?>, AEExtension> extensions = new LinkedHashMap<>();

	public ApplicationEntity(String aet) {
		this.aet = aet;
	}

	public String getAETitle() {
		return aet;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isInstalled() {
		return installed;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	public void addConnection(Connection conn) {
		conns.add(conn);
	}

	/** An extension of the same class replaces the earlier one. */
	public void addAEExtension(AEExtension ext) {
		ext.setApplicationEntity(this);
		extensions.put(ext.getClass(), ext);
	}

	public <T extends AEExtension> T getAEExtension(Class<T> clazz) {
		AEExtension ext = extensions.get(clazz);
		if (ext == null)
			for (AEExtension e : extensions.values())
				if (clazz.isInstance(e))
					ext = e;
		return clazz.cast(ext);
	}

	/** This AE's first connection, paired with the remote AE's first connection that listens on a port. */
	public CompatibleConnection findCompatibleConnection(ApplicationEntity remote) throws IncompatibleConnectionException {
		if (!conns.isEmpty())
			for (Connection rc : remote.conns)
				if (rc.isServer())
					return new CompatibleConnection(conns.get(0), rc);
		throw new IncompatibleConnectionException("No compatible connection to " + remote.getAETitle() + " available on " + aet);
	}

	/** Calls the remote AE by its title unless the request names another. */
	public Association connect(ApplicationEntity remote, AAssociateRQ rq)
			throws IOException, InterruptedException, IncompatibleConnectionException {
		CompatibleConnection cc = findCompatibleConnection(remote);
		if (rq.getCalledAET() == null)
			rq.setCalledAET(remote.getAETitle());
		return connect(cc.getLocalConnection(), cc.getRemoteConnection(), rq);
	}

	public Association connect(Connection remote, AAssociateRQ rq)
			throws IOException, InterruptedException, IncompatibleConnectionException {
		if (conns.isEmpty())
			throw new IncompatibleConnectionException("No connection configured on " + aet);
		return connect(conns.get(0), remote, rq);
	}

	/** Opens the TCP connection and negotiates the association; an A-ASSOCIATE-RJ is thrown as AAssociateRJ. */
	public Association connect(Connection local, Connection remote, AAssociateRQ rq)
			throws IOException, InterruptedException {
		if (rq.getCallingAET() == null)
			rq.setCallingAET(aet);
		rq.setMaxPDULength(local.getReceivePDULength());
		return Association.open(this, local, local.connect(device, remote), rq);
	}

	@Override
	public String toString() {
		return "ApplicationEntity[" + aet + "]";
	}
}
