package com.dalvelia.arc.handler.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Spool files are named "&lt;ms&gt;-&lt;service&gt;-&lt;rule or AET&gt;-&lt;name&gt;.jsn", e.g.
 * "1700000000000-FORWARD-RULE1-1.2.3.jsn": the time they were written, the handler that wrote them,
 * the rule (or an AET without '-') and the study. Success files go into a subfolder per day.
 */
public class SpoolFiles {

	public static final String Ext = ".jsn";

	protected static final String SubDirFormat = "yyyyMMdd";

	public static class Info {
		public long time;
		public String styUid;

		@Override
		public String toString() {
			return time + " " + styUid;
		}
	}

	/**
	 * Accepts the spool files of one service.
	 */
	public static class JsonFilter implements FileFilter {
		protected String id;

		public JsonFilter(String id) {
			this.id = id;
		}

		@Override
		public boolean accept(File f) {
			return f.isFile() && f.getName().endsWith(Ext) && id.equals(parseServiceName(f));
		}
	}

	/**
	 * Accepts the spool files of one service written before the given time (ms).
	 */
	public static class OlderThanFilter extends JsonFilter {
		protected long time;

		public OlderThanFilter(String id, long time) {
			super(id);
			this.time = time;
		}

		@Override
		public boolean accept(File f) {
			return super.accept(f) && parseTime(f) < time;
		}
	}

	/**
	 * Accepts the day subfolders (see createSubDirName) whose day ended before the given time (ms).
	 */
	public static class ObsoleteFolderFilter implements FileFilter {
		protected long limit;

		public ObsoleteFolderFilter(long limit) {
			this.limit = limit;
		}

		@Override
		public boolean accept(File f) {
			if (!f.isDirectory())
				return false;
			try {
				SimpleDateFormat df = new SimpleDateFormat(SubDirFormat);
				df.setLenient(false);
				return df.parse(f.getName()).getTime() + 24 * 3600 * 1000L <= limit;
			}
			catch (ParseException e) {
				return false;
			}
		}
	}

	/**
	 * Reads the spool files of one study into one task: the first file with the instances of all
	 * others added, and the most severe status of them all.
	 */
	public static JSONObject mergeInfos(List<File> files) throws IOException {
		JSONObject cont = readFile(files.get(0));
		for (int i = 1; i < files.size(); i++) {
			JSONObject other = readFile(files.get(i));
			mergeDat(cont.getJSONObject("dat"), other.getJSONObject("dat"));
			SpoolStatus sta = SpoolStatus.fromString(cont.optString("sta", null));
			SpoolStatus staOther = SpoolStatus.fromString(other.optString("sta", null));
			if (sta != SpoolStatus.max(sta, staOther)) {
				cont.put("sta", other.get("sta"));
				cont.put("ecd", other.opt("ecd"));
				cont.put("rea", other.opt("rea"));
			}
			if (other.optInt("ret") > cont.optInt("ret"))
				cont.put("ret", other.getInt("ret"));
		}
		return cont;
	}

	protected static void mergeDat(JSONObject dst, JSONObject src) {
		for (Iterator<String> itr = src.keys(); itr.hasNext();) {
			String key = itr.next();
			Object val = src.get(key);
			if (val instanceof JSONObject && dst.optJSONObject(key) != null)
				mergeDat(dst.getJSONObject(key), (JSONObject) val);
			else
				dst.put(key, val);
		}
	}

	public static void writeFile(File file, JSONObject cont) throws IOException {
		Files.write(file.toPath(), cont.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static JSONObject readFile(File file) throws IOException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	protected static String[] parseName(File file) {
		String name = file.getName();
		if (name.endsWith(Ext))
			name = name.substring(0, name.length() - Ext.length());
		return name.split("-");
	}

	public static long parseTime(File file) {
		return Long.parseLong(parseName(file)[0]);
	}

	public static String parseServiceName(File file) {
		String[] parts = parseName(file);
		return (parts.length > 1) ? parts[1] : null;
	}

	public static String parseRuleName(File file) {
		String[] parts = parseName(file);
		return (parts.length > 2) ? parts[2] : null;
	}

	/**
	 * The rule of a spool file of the given service, null for other files.
	 */
	public static String parseRuleName(String id, File file) {
		return id.equals(parseServiceName(file)) ? parseRuleName(file) : null;
	}

	/**
	 * The name of today's success subfolder.
	 */
	public static String createSubDirName() {
		return new SimpleDateFormat(SubDirFormat).format(new Date());
	}

	public static File createFileSucc(File folder, String id, String rule, String name) {
		return createFile(new File(folder, createSubDirName()), id, rule, name);
	}

	public static File createFileFailed(File folder, String id, String rule, String name) {
		return createFile(folder, id, rule, name);
	}

	protected static File createFile(File folder, String id, String rule, String name) {
		folder.mkdirs();
		return new File(folder, System.currentTimeMillis() + "-" + id + "-" + rule + "-" + name + Ext);
	}
}
