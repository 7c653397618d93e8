package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.ihe.service.dicomproxy.tasks.ITaskLocationSource;
import com.dalvelia.ihe.service.dicomproxy.tasks.TasksCritTelemetry;
import com.dalvelia.ihe.service.dicomproxy.tasks.TasksFailTelemetry;
import com.dalvelia.ihe.service.dicomproxy.tasks.TasksSpoolTelemetry;
import com.dalvelia.ihe.service.dicomproxy.tasks.TasksSuccTelemetry;
import com.dalvelia.ihe.service.monitor.Monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers queries for task folders based on the registered sources.
 */
public class TasksManager {
	
	protected static final Logger Log = 
			LoggerFactory.getLogger(TasksManager.class);

	/**
	 * The singleton is created eagerly. Its construction registers the four task telemetry sources
	 * with Monitor exactly once.
	 */
	protected static final TasksManager instance = new TasksManager();
	public static TasksManager getInstance() { return instance; }
	
	protected Map<String,ITaskLocationSource> sources = new HashMap<String, ITaskLocationSource>() ;
	
	/**
	 * These lists stay null until the first updateTaskLocations call, so the getters return null
	 * before then.
	 */
	protected List<File> succFolders;
	protected List<File> failFolders;
	protected List<File> critFolders;
	protected List<File> spoolFolders;
	
	protected TasksManager() { 
		Monitor.getInstance().registerTelemetrySource("tSucc", new TasksSuccTelemetry() );
		Monitor.getInstance().registerTelemetrySource("tFail", new TasksFailTelemetry() );
		Monitor.getInstance().registerTelemetrySource("tCrit", new TasksCritTelemetry() );
		Monitor.getInstance().registerTelemetrySource("tSpool", new TasksSpoolTelemetry() );
	}
	
	/**
	 * Registers the given source and rebuilds the cache of task folders of all sources.
	 * Should happen after an update of the source's configuration, or creation.
	 * 
	 * @param source   The source whose task folders should be cached.
	 */
	public synchronized  
	void updateTaskLocations(ITaskLocationSource source) {
		
		// A source registered again under the same id replaces the earlier one, so its old folders
		// drop out on rebuild.
		sources.put( source.getId(), source );
		// Keying by absolute path merges folders shared by several sources into one entry.
		Map<String,File> succs = new HashMap<String, File>();
		Map<String,File> fails = new HashMap<String, File>();
		Map<String,File> crits = new HashMap<String, File>();
		Map<String,File> spool = new HashMap<String, File>();
		
		Iterator<ITaskLocationSource> itr = sources.values().iterator();
		while(itr.hasNext()) {
			ITaskLocationSource src = itr.next();
			
			List<File> s = src.getSuccFolders();
			for(int i=0; i<s.size(); i++)
				succs.put( s.get(i).getAbsolutePath(), s.get(i) );

			List<File> f = src.getFailFolders();
			for(int i=0; i<f.size(); i++)
				fails.put( f.get(i).getAbsolutePath(), f.get(i) );
			
			List<File> c = src.getCritFolders();
			for(int i=0; i<c.size(); i++)
				crits.put( c.get(i).getAbsolutePath(), c.get(i) );
			
			List<File> p = src.getSpoolFolders();
			for(int i=0; i<p.size(); i++)
				spool.put( p.get(i).getAbsolutePath(), p.get(i) );
		}
		
		// The lists are replaced, not modified. A list returned earlier keeps its old contents.
		succFolders = 
				TasksManager.conv(succs);
		failFolders = 
				TasksManager.conv(fails);
		critFolders = 
				TasksManager.conv(crits);
		spoolFolders = 
				TasksManager.conv(spool);
	}
	
	/**
	 * Converts map to list.
	 * @param lookup
	 */
	public static List<File> conv(Map<String,File> lookup) {

		// The order follows HashMap iteration and is not stable between rebuilds.
		List<File> folders = new ArrayList<File>(lookup.size());
		Iterator<File> itr = lookup.values().iterator();
		while(itr.hasNext()) {
			folders.add( itr.next() );
		}
		return folders;
	}
	
	/**
	 * Returns all success folders found for registered sources.
	 * Folders shared by several sources appear once (keyed by absolute path).
	 */
	public List<File> getSuccessFolders() {
		return succFolders;
	}
	
	/**
	 * The same as getSuccessFolders(), but delivers the failed tasks folders.
	 */
	public List<File> getFailedFolders() {
		return failFolders;
	}
	
	
	/**
	 * The same as getSuccessFolders(), but critical tasks folders.
	 */
	public List<File> getCriticalFolders() {
		return critFolders;
	}
	
	/**
	 * The same as getSuccessFolders(), but spool folders.
	 */
	public List<File> getSpoolFolders() {
		return spoolFolders;
	}	
}
