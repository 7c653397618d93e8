package com.dalvelia.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/** Copies everything from in to out; neither stream is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	/** Copies src to dst, replacing dst. */
	public static void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Reads in to its end. */
	public static byte[] readFile(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Deletes file, and a folder with everything in it. */
	public static void deleteRek(File file) {
		File[] childs = file.listFiles();
		if (childs != null) {
			for (File child : childs) {
				deleteRek(child);
			}
		}
		file.delete();
	}
}
