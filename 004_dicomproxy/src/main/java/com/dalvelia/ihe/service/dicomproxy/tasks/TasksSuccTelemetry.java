/*
 * Telemetry for successful tasks that counts entries in one subfolder of each success folder
 * reported by TasksManager. The subfolder's name is supplied by SpoolFiles.createSubDirName.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.ihe.service.dicomproxy.TasksManager;

import java.io.File;
import java.util.List;

public class TasksSuccTelemetry extends TasksTelemetry {

    @Override
    protected List<File> getFolders() {
        return TasksManager.getInstance().getSuccessFolders();
    }

    @Override
    protected File resolveSubfolder(File logFolder) {
        // The name is fetched again on every call, so each count or listing uses whatever
        // subfolder name createSubDirName returns at that moment.
        return new File(new StringBuilder().append(logFolder.getAbsolutePath())
                .append(File.separator)
                .append(SpoolFiles.createSubDirName()).toString());
    }

    @Override
    protected String getLogName() {
        return "success";
    }
}
