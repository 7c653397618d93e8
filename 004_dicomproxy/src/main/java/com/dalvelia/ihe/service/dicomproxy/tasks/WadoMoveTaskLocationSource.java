/*
 * Builds the success, failed, critical and spool folder lists for one dcm4che Device from its
 * WadoMoveExtension and exposes them under the id "wmv". Unlike the per-entity spool source, it
 * reads a single device-level extension, so each list holds at most one folder. All the work is
 * done once in the constructor. A failure leaves all four lists empty.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.ihe.service.dicomproxy.TasksManager;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.Device;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoMoveTaskLocationSource implements ITaskLocationSource {
	protected static final Logger Log = LoggerFactory.getLogger(WadoMoveTaskLocationSource.class);
	
	/**
	 * Assigned only in the constructor, from TasksManager.conv or as empty lists after a failure,
	 * and returned directly by the getters.
	 */
	protected List<File> succFolders, failFolders, critFolders, spoolFolders;
	
	public WadoMoveTaskLocationSource(Device device) {
		try {
			Map<String, File> succs = new HashMap<String, File>();
			Map<String, File> fails = new HashMap<String, File>();
			Map<String, File> crits = new HashMap<String, File>();
			Map<String, File> spool = new HashMap<String, File>();
			
			if (Log.isTraceEnabled()) {
				Log.trace("  handle: " + device.getDeviceName());
			}
			
			// A device without a WadoMoveExtension gets four lists built from empty maps.
			WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
			if (wmDE != null) {
				File s = wmDE.getSpoolSuccessDirectoryPath(false);
				if (s != null) {
					succs.put(s.getAbsolutePath(), s);
				}
				File f = wmDE.getSpoolFailedDirectoryPath(false);
				if (f != null) {
					fails.put(f.getAbsolutePath(), f);
				}
				File c = wmDE.getSpoolCriticalDirectoryPath(false);
				if (c != null) {
					crits.put(c.getAbsolutePath(), c);
				}
				File p = wmDE.getSpoolDirectoryPath(false);
				if (p != null) {
					spool.put(p.getAbsolutePath(), p);
				}
			}
			this.succFolders = TasksManager.conv(succs);
			this.failFolders = TasksManager.conv(fails);
			this.critFolders = TasksManager.conv(crits);
			this.spoolFolders = TasksManager.conv(spool);
			if (Log.isDebugEnabled()) {
				Log.debug("Checking for success  tasks: " + this.succFolders);
				Log.debug("Checking for failed   tasks: " + this.failFolders);
				Log.debug("Checking for critical tasks: " + this.critFolders);
				Log.debug("Checking for spooled  tasks: " + this.spoolFolders);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			this.succFolders = new ArrayList<File>();
			this.failFolders = new ArrayList<File>();
			this.critFolders = new ArrayList<File>();
			this.spoolFolders = new ArrayList<File>();
		}
	}
	
	@Override
	public String getId() {
		return "wmv";
	}
	
	@Override
	public List<File> getSuccFolders() {
		return this.succFolders;
	}
	
	@Override
	public List<File> getFailFolders() {
		return this.failFolders;
	}
	
	@Override
	public List<File> getCritFolders() {
		return this.critFolders;
	}
	
	@Override
	public List<File> getSpoolFolders() {
		return this.spoolFolders;
	}
}
