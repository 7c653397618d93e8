/*
 * Holds one mutable set of strings, starting empty, for retries checked during a run.
 */
package com.dalvelia.ihe.service.dicomproxy.forward;

import java.util.HashSet;
import java.util.Set;

import org.dcm4che3.net.Device;

public class SchedulerRun {

	public Set<String> checkedRetries = new HashSet<String>();

	
	public SchedulerRun(Device device) {
	}
}
