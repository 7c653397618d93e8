/*
 * Telemetry for spooled tasks that counts the entries of the "kos" subfolder in each spool folder
 * reported by TasksManager.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.ihe.service.dicomproxy.TasksManager;

import java.io.File;
import java.util.List;

public class TasksSpoolTelemetry extends TasksTelemetry {

    @Override
    protected List<File> getFolders() {
        return TasksManager.getInstance().getSpoolFolders();
    }

    @Override
    protected File resolveSubfolder(File logFolder) {
        // For example, a spool folder /data/spool resolves to /data/spool/kos, and only that
        // subfolder's entries are counted.
        return new File(new StringBuilder().append(logFolder.getAbsolutePath())
                .append(File.separator).append("kos").toString());
    }

    @Override
    protected String getLogName() {
        return "spool";
    }
}
