/*
 * Copies written bytes to a file. Each write goes first to the wrapped stream and then to the
 * dump, so a write that throws on the wrapped stream leaves those bytes out of the dump.
 */
package com.dalvelia.utils.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies every byte written to the wrapped stream into a dump file; close closes both.
 */
public class DumpOutputStream extends FilterOutputStream {

	protected OutputStream dump;

	public DumpOutputStream(OutputStream out, File dumpFile) throws IOException {
		super(out);
		dump = new FileOutputStream(dumpFile);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		dump.write(b);
	}

	/**
	 * The override passes the block to each stream in one call instead of using
	 * FilterOutputStream's byte-by-byte default.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		dump.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			// super.close flushes and closes the wrapped stream, and the finally still closes the
			// dump if that throws.
			super.close();
		} finally {
			dump.close();
		}
	}
}
