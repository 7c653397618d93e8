// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

/** Configuration a device carries, looked up by its class. */
public class DeviceExtension {

	protected Device device;

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}
}
