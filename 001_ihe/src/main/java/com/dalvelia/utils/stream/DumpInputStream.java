/*
 * Copies a stream to a file as it is read. Each read passes the bytes through unchanged and also
 * writes them to the dump file, which the constructor opens and truncates.
 */
package com.dalvelia.utils.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the wrapped stream into a dump file; close closes both.
 */
public class DumpInputStream extends FilterInputStream {

	protected OutputStream dump;

	public DumpInputStream(InputStream in, File dumpFile) throws IOException {
		super(in);
		dump = new FileOutputStream(dumpFile);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			dump.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Only the count actually read is copied, so -1 at end of stream and 0 write nothing and
		// the dump holds exactly the bytes the caller received.
		int n = in.read(b, off, len);
		if (n > 0) {
			dump.write(b, off, n);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		// The finally closes the dump even when closing the wrapped stream throws.
		try {
			in.close();
		} finally {
			dump.close();
		}
	}
}
