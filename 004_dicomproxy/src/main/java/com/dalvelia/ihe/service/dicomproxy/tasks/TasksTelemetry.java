/*
 * Base for the task telemetry sources: getValue and getExtendedInfo both ask the subclass for
 * folders, map each one through resolveSubfolder and list its entries. getValue returns the number
 * of entries. getExtendedInfo returns the entry names under "files". Subclasses only choose the
 * folder list, the subfolder and the name used in trace logs.
 */
package com.dalvelia.ihe.service.dicomproxy.tasks;

import com.dalvelia.ihe.service.monitor.ITelemetrySource;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TasksTelemetry implements ITelemetrySource {
    protected static final Logger Log = LoggerFactory
            .getLogger(TasksTelemetry.class);

    protected abstract List<File> getFolders();

    protected abstract File resolveSubfolder(File logFolder);

    protected abstract String getLogName();

    @Override
    public double getValue() {
        List<File> folders = this.getFolders();
        File f;
        // A long is used for the total, which is widened to double on return.
        long count = 0;
        for (int i = 0; i < folders.size(); i++) {
            f = this.resolveSubfolder(folders.get(i));
            // File.list returns null when the path is missing or is not a directory, so such a
            // folder adds nothing. For example, folders with 3 and 0 entries plus one missing
            // folder give 3.
            String[] fn = f.list();
            if (fn != null) {
                count += fn.length;
            }
        }
        if (Log.isTraceEnabled()) {
            Log.trace("Checking " + this.getLogName() + " folders: " + folders + " -> " + count);
        }
        return count;
    }

    @Override
    public JSONObject getExtendedInfo() {
        List<File> folders = this.getFolders();
        File f;
        JSONObject info = new JSONObject();
        JSONArray files = new JSONArray();
        // The array is placed in the object before it is filled, so org.json's reference makes the
        // names added below visible under "files".
        info.put("files", files);
        for (int i = 0; i < folders.size(); i++) {
            f = this.resolveSubfolder(folders.get(i));
            // Names from all folders go into one flat array without their folder path, so the same
            // name from two folders appears twice. Unreadable or missing folders are skipped.
            String[] fn = f.list();
            if (fn != null) {
                for (int f0 = 0; f0 < fn.length; f0++) {
                    files.put(fn[f0]);
                }
            }
        }
        return info;
    }
}
