/*
 * Telemetry for critical tasks that counts the entries directly inside each critical folder
 * reported by TasksManager and logs under the name "critical". The folder itself is listed, with
 * no subfolder added.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.ihe.service.dicomproxy.TasksManager;

import java.io.File;
import java.util.List;

public class TasksCritTelemetry extends TasksTelemetry {

    @Override
    protected List<File> getFolders() {
        return TasksManager.getInstance().getCriticalFolders();
    }

    @Override
    protected File resolveSubfolder(File logFolder) {
        return logFolder;
    }

    @Override
    protected String getLogName() {
        return "critical";
    }
}
