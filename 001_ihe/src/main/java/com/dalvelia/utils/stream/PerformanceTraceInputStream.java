/*
 * Counts a stream's reads and the time spent in them. Each single-byte or buffered read is timed
 * with System.nanoTime, and the finally blocks also count and time calls that throw. read(byte[])
 * in FilterInputStream goes through the three-argument read, so it counts as a buffer access.
 */
package com.dalvelia.utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the reads on the wrapped stream and the time spent in them.
 */
public class PerformanceTraceInputStream extends FilterInputStream {

	protected long spentTimeNs;
	protected long singleAccesses;
	protected long bufferAccesses;

	public PerformanceTraceInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		long t = System.nanoTime();
		try {
			return in.read();
		} finally {
			singleAccesses++;
			spentTimeNs += System.nanoTime() - t;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		long t = System.nanoTime();
		try {
			return in.read(b, off, len);
		} finally {
			bufferAccesses++;
			spentTimeNs += System.nanoTime() - t;
		}
	}

	public long getSpentTimeMs() {
		// Integer division truncates, e.g. 1,999,999 ns gives 1 ms.
		return spentTimeNs / 1000000;
	}

	public long getSingleAccesses() {
		return singleAccesses;
	}

	public long getBufferAccesses() {
		return bufferAccesses;
	}
}
