/*
 * A task location source supplies the folder lists for success, failed, critical and spool tasks
 * under a short id.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import java.io.File;
import java.util.List;

public interface ITaskLocationSource {
	public String getId();
	public List<File> getSuccFolders();
	public List<File> getFailFolders();
	public List<File> getCritFolders();
	public List<File> getSpoolFolders();
}
