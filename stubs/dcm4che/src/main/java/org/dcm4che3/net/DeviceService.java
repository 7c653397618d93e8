// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** A service running a device: start binds the device's connections, stop unbinds them. */
public class DeviceService {

	protected Device device;
	private volatile boolean running;

	protected void init(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() throws Exception {
		if (device == null)
			throw new IllegalStateException("Not initialized");
		if (running)
			return;
		device.bindConnections();
		running = true;
	}

	public void stop() {
		if (!running)
			return;
		device.unbindConnections();
		running = false;
	}
}
