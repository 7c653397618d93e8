/*
 * Collects the success, failed, critical and spool directories for one dcm4che Device and exposes
 * them as four lists under the id "pxy". The directories come from the SpoolAEExtension of each of
 * the device's application entities. All the work happens once in the constructor, and the getters
 * only return the lists built there. Each directory is keyed by its absolute path, so application
 * entities that share a directory add it once. If building the lists throws, all four are reset to
 * empty.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.ihe.service.dicomproxy.TasksManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Device;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomProxyTaskLocationSource implements ITaskLocationSource {
	protected static final Logger Log = LoggerFactory.getLogger(DicomProxyTaskLocationSource.class);
	
	/**
	 * Assigned only in the constructor, either from TasksManager.conv or as empty lists after a
	 * failure, and returned as they are by the getters.
	 */
	protected List<File> succFolders, failFolders, critFolders, spoolFolders;
	
	public DicomProxyTaskLocationSource(Device device) {
		try {
			Map<String, File> succs = new HashMap<String, File>();
			Map<String, File> fails = new HashMap<String, File>();
			Map<String, File> crits = new HashMap<String, File>();
			Map<String, File> spool = new HashMap<String, File>();
			
			if (Log.isTraceEnabled()) {
				Log.trace("  handle: " + device.getDeviceName());
			}
			Collection<ApplicationEntity> aes = device.getApplicationEntities();
			if (aes != null) {
				Iterator<ApplicationEntity> itr = aes.iterator();
				
				while (itr.hasNext()) {
					ApplicationEntity ae = itr.next();
					// Application entities without a SpoolAEExtension add no folders.
					SpoolAEExtension spoolAEE = ae.getAEExtension(SpoolAEExtension.class);
					if (spoolAEE != null) {
						File s = spoolAEE.getSpoolSuccessDirectoryPath(false);
						if (s != null) {
							// The absolute path is the map key, so if two entities configure the
							// same success folder the second put replaces the first and the folder
							// is listed once.
							succs.put(s.getAbsolutePath(), s);
						}
						File f = spoolAEE.getSpoolFailedDirectoryPath(false);
						if (f != null) {
							fails.put(f.getAbsolutePath(), f);
						}
						File c = spoolAEE.getSpoolCriticalDirectoryPath(false);
						if (c != null) {
							crits.put(c.getAbsolutePath(), c);
						}
						File p = spoolAEE.getSpoolDirectoryPath(false);
						if (p != null) {
							spool.put(p.getAbsolutePath(), p);
						}
					}
				}
			}
			// Each map is passed to TasksManager.conv to build the list for that kind of folder.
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
			// Any Throwable, including one thrown after some lists were assigned, replaces all
			// four lists with empty ones so every getter still returns a list.
			th.printStackTrace();
			this.succFolders = new ArrayList<File>();
			this.failFolders = new ArrayList<File>();
			this.critFolders = new ArrayList<File>();
			this.spoolFolders = new ArrayList<File>();
		}
	}
	
	@Override
	public String getId() {
		return "pxy";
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
