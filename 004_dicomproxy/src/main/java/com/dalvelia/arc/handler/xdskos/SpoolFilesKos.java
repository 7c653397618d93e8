package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * The spool files of a rule in the KOS creation folder: processing files
 * "&lt;ms&gt;-&lt;service&gt;-&lt;rule&gt;-&lt;study&gt;-&lt;series&gt;.jsn", one per association and study,
 * and the result files "&lt;ms&gt;-&lt;service&gt;-&lt;rule&gt;-&lt;study&gt;.jsn" (these come back from the
 * retry folders as processing files).
 */
public class SpoolFilesKos extends SpoolFiles {

	public static File createProcessing(String id, KosAEExtension kosAEE, IArcHandlerInfoSource rule, String styUid, String serUid) throws IOException {
		return new File(kosAEE.getKOSCreationDirectoryPath(true),
				System.currentTimeMillis() + "-" + id + "-" + rule.getCommonName() + "-" + styUid + "-" + serUid + Ext);
	}

	public static FileFilter createRuleFilter(String id, IArcHandlerInfoSource rule) {
		return new JsonFilter(id) {
			@Override
			public boolean accept(File f) {
				return super.accept(f) && rule.getCommonName().equals(parseRuleName(f));
			}
		};
	}

	/**
	 * The time and study of a spool file of the service and rule, null for other files.
	 */
	public static Info parseProcessing(String id, IArcHandlerInfoSource rule, File file) {
		String[] parts = parseName(file);
		if (parts.length < 4 || !id.equals(parts[1]) || !rule.getCommonName().equals(parts[2]))
			return null;
		try {
			Info inf = new Info();
			inf.time = Long.parseLong(parts[0]);
			inf.styUid = parts[3];
			return inf;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	public static File createFileSucc(File folder, String id, IArcHandlerInfoSource rule, String styUid) {
		return createFileSucc(folder, id, rule.getCommonName(), styUid);
	}

	public static File createFileFailed(File folder, String id, IArcHandlerInfoSource rule, String styUid) {
		return createFileFailed(folder, id, rule.getCommonName(), styUid);
	}
}
