package com.dalvelia.arc.handler.config;

import java.io.File;
import java.io.IOException;

/**
 * Turns configured paths into files; a relative path is taken from the working directory.
 */
public class JBossFileUtils {

	/**
	 * The absolute file of the path, its directory created when create is set; null for a null
	 * path.
	 */
	public static File assureFile(String path, boolean create) throws IOException {
		if (path == null)
			return null;
		File file = new File(path).getAbsoluteFile();
		if (create && !file.mkdirs() && !file.isDirectory())
			throw new IOException("Cannot create path " + file);
		return file;
	}

	public static File assureFile(String parent, String sub, boolean create) throws IOException {
		return assureFile(new File(parent, sub).getPath(), create);
	}
}
