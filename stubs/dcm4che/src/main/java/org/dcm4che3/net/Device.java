// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.net.service.DicomServiceRegistry;

/**
 * A DICOM device: its connections, application entities and extensions, the handler that
 * negotiates incoming associations, the services that answer DIMSE requests, and its open
 * associations.
 */
public class Device {

	private String deviceName;
	private final List<Connection> conns = new ArrayList<>();
	private final Map<String, ApplicationEntity> aes = new LinkedHashMap<>();
	private final Map<Class<?>, DeviceExtension> extensions = new LinkedHashMap<>();
	private final List<Connection> bound = new ArrayList<>();
	private final List<Association> openAssociations = new ArrayList<>();
	private Executor executor;
	private ScheduledExecutorService scheduledExecutor;
	private AssociationHandler associationHandler = new AssociationHandler();
	private DicomServiceRegistry dimseRQHandler;
	private ConnectionMonitor connectionMonitor;
	private AssociationMonitor associationMonitor;

	public Device(String name) {
		this.deviceName = name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void addConnection(Connection conn) {
		conns.add(conn);
	}

	public void addApplicationEntity(ApplicationEntity ae) {
		ae.setDevice(this);
		aes.put(ae.getAETitle(), ae);
	}

	public Collection<ApplicationEntity> getApplicationEntities() {
		return aes.values();
	}

	public ApplicationEntity getApplicationEntity(String aet) {
		return aes.get(aet);
	}

	/** An extension of the same class replaces the earlier one. */
	public void addDeviceExtension(DeviceExtension ext) {
		ext.setDevice(this);
		extensions.put(ext.getClass(), ext);
	}

	public void removeDeviceExtension(DeviceExtension ext) {
		extensions.remove(ext.getClass(), ext);
	}

	public <T extends DeviceExtension> T getDeviceExtension(Class<T> clazz) {
		DeviceExtension ext = extensions.get(clazz);
		if (ext == null)
			for (DeviceExtension e : extensions.values())
				if (clazz.isInstance(e))
					ext = e;
		return clazz.cast(ext);
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}

	public AssociationHandler getAssociationHandler() {
		return associationHandler;
	}

	public void setAssociationHandler(AssociationHandler associationHandler) {
		this.associationHandler = associationHandler;
	}

	/** The services that answer the DIMSE requests of the associations this device accepts. */
	public DicomServiceRegistry getDimseRQHandler() {
		return dimseRQHandler;
	}

	public void setDimseRQHandler(DicomServiceRegistry dimseRQHandler) {
		this.dimseRQHandler = dimseRQHandler;
	}

	public ConnectionMonitor getConnectionMonitor() {
		return connectionMonitor;
	}

	public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
		this.connectionMonitor = connectionMonitor;
	}

	public AssociationMonitor getAssociationMonitor() {
		return associationMonitor;
	}

	public void setAssociationMonitor(AssociationMonitor associationMonitor) {
		this.associationMonitor = associationMonitor;
	}

	public int getNumberOfOpenAssociations() {
		synchronized (openAssociations) {
			return openAssociations.size();
		}
	}

	public Association[] listOpenAssociations() {
		synchronized (openAssociations) {
			return openAssociations.toArray(new Association[0]);
		}
	}

	void addAssociation(Association as) {
		synchronized (openAssociations) {
			openAssociations.add(as);
		}
	}

	void removeAssociation(Association as) {
		synchronized (openAssociations) {
			if (openAssociations.remove(as))
				openAssociations.notifyAll();
		}
	}

	public void waitForNoOpenConnections() throws InterruptedException {
		synchronized (openAssociations) {
			while (!openAssociations.isEmpty())
				openAssociations.wait();
		}
	}

	/**
	 * Takes the configuration of another device (as found again in the configuration): its
	 * connections, application entities and extensions. Extensions of classes the other device has
	 * not are kept. Bound connections stay bound until rebindConnections().
	 */
	public void reconfigure(Device from) {
		deviceName = from.deviceName;
		conns.clear();
		conns.addAll(from.conns);
		aes.clear();
		for (ApplicationEntity ae : from.aes.values())
			addApplicationEntity(ae);
		for (DeviceExtension ext : from.extensions.values())
			addDeviceExtension(ext);
	}

	/** Listens on each connection that has a port. */
	synchronized void bindConnections() throws IOException {
		for (Connection conn : conns) {
			if (conn.isServer() && !bound.contains(conn)) {
				conn.bind(this);
				bound.add(conn);
			}
		}
	}

	synchronized void unbindConnections() {
		for (Connection conn : bound)
			conn.unbind();
		bound.clear();
	}

	public void rebindConnections() throws IOException {
		unbindConnections();
		bindConnections();
	}

	@Override
	public String toString() {
		return "Device[" + deviceName + "]";
	}
}
