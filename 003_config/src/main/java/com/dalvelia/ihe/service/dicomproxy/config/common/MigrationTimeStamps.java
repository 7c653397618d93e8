/*
 * Reads series timestamp records from every ".gz" file in a folder, either into one merged lookup
 * or as raw lines printed per file. Each record line is split at its first comma into a series UID
 * and the 14 characters after it. buildCreationLookup keeps one String instance per distinct
 * timestamp through a side map, so repeated values share storage. Both readers optionally wrap
 * each file in a gzip stream and close the file stream in a finally block. When the same UID
 * appears more than once, the last line read wins, and the file order comes from File.listFiles,
 * which guarantees no order.
 */
package com.dalvelia.ihe.service.dicomproxy.config.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Holds time stamp information about objects in the archive being managed.
 *
 */
public class MigrationTimeStamps {
    /**
     * Selects files only by the ".gz" suffix; whether their content is gunzipped is decided
     * separately by the compressTimeStamps flag.
     */
    protected static class GzFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".gz");
        }
        
    }

    /**
     * Reads in timestamps; keys are Series UIDs, values the 14 characters following the comma.
     */
    public static Map<String, String> buildCreationLookup(String timeStamps, boolean compressTimeStamps) throws IOException {
        File timeStampsFolder = new File(timeStamps);

        File[] timeStampsFiles = timeStampsFolder.listFiles(new GzFilter());
        // listFiles returns null when the path is not a readable directory; that case and an empty
        // folder both throw here.
        if (timeStampsFiles == null || timeStampsFiles.length == 0) {
            throw new RuntimeException("No timestamps files found at: " + timeStamps);
        }

        Map<String, String> creationLut = new HashMap<>();
        Map<String, String> memMap = new HashMap<>();

        for (int i = 0; i < timeStampsFiles.length; i++) {
            BufferedReader reader;

            File timeStampsFile = timeStampsFiles[i];

            InputStream in;

            FileInputStream fin = new FileInputStream(timeStampsFile);
            try {
                if (compressTimeStamps) {
                    in = new GZIPInputStream(fin);
                } else {
                    in = fin;
                }

                reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    // For the line "1.2.3,ABCDEFGHIJKLMNxyz", idxSep is 5, the key is "1.2.3" and
                    // the value is "ABCDEFGHIJKLMN". A line without a comma, or with fewer than 14
                    // characters after it, makes substring throw and ends the whole build.
                    int idxSep = line.indexOf(',');
                    String serUid = line.substring(0, idxSep);
                    String date = line.substring(idxSep + 1, idxSep + 1 + 14);

                    // Returns the first stored instance equal to date, so identical timestamps
                    // from different lines point to one object.
                    date = map(memMap, date);
                    // A later line or file with the same series UID replaces the value stored
                    // earlier.
                    creationLut.put(serUid, date);
                }

                // Closing the reader closes the whole stream chain; closing fin again in finally
                // then has no effect, but it releases the file if reading throws.
                reader.close();
            } finally {
                fin.close();
            }
        }

        return creationLut;
    }

    /**
     * Returns the instance already stored for an equal value, or stores val as its own entry on
     * first sight and returns it unchanged.
     */
    protected static String map(Map<String, String> memMap, String val) {
        String mapped = memMap.get(val);

        if (mapped == null) {
            mapped = val;

            memMap.put(val, val);
        }

        return mapped;
    }

    /**
     * Show retrieved timestamps.
     *
     * @param timeStamps Path to timestamp storage.
     * @param compressTimeStamps Are timestamps stored in compressed format?
     * @throws Exception Something went wrong
     */
    public static void showTimestamps(String timeStamps, boolean compressTimeStamps) throws Exception {
        File stampsFolder = new File(timeStamps);
        if (!stampsFolder.exists()) {
            throw new Exception("Timestamps folder not found: " + stampsFolder.getAbsolutePath());
        }

        // Besides a missing folder, an existing folder with no ".gz" files also fails here,
        // through buildCreationLookup.
        Map<String, String> creationDates = MigrationTimeStamps.buildCreationLookup(timeStamps, compressTimeStamps);
        Iterator<Map.Entry<String, String>> itr = creationDates.entrySet().iterator();
        Map.Entry<String, String> e;
        while (itr.hasNext()) {
            e = itr.next();
            System.out.println(e.getKey() + " " + e.getValue());
        }
    }

    /**
     * Dump the content of the time stamp storage.
     *
     * @param timeStamps Path to timestamp storage.
     * @param compressTimeStamps Are timestamps stored in compressed format?
     * @throws Exception Something went wrong
     */
    public static void dumpTimestamps(String timeStamps, boolean compressTimeStamps) throws Exception {
        File timeStampsFolder = new File(timeStamps);
        File[] timeStampsFiles = timeStampsFolder.listFiles(new GzFilter());
        // Only an unreadable path is rejected; an empty folder prints nothing.
        if (timeStampsFiles == null) {
            throw new Exception("Timestamps folder not readable: " + timeStampsFolder.getAbsolutePath());
        }
        for (int i = 0; i < timeStampsFiles.length; i++) {
            BufferedReader reader;

            File timeStampsFile = timeStampsFiles[i];
            InputStream in;

            FileInputStream fin = new FileInputStream(timeStampsFile);
            try {
                if (compressTimeStamps) {
                    in = new GZIPInputStream(fin);
                } else {
                    in = fin;
                }

                reader = new BufferedReader(new InputStreamReader(in));
                // Prints each file's absolute path as a header before its raw lines.
                System.out.println(timeStampsFile.getAbsolutePath());

                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }

                reader.close();
            } finally {
                fin.close();
            }
        }
    }
}
