package com.dalvelia.utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream that can return to its mark however far it was read past it: from mark() on,
 * every byte read is kept in a buffer that grows as needed (dynamic mode), so reset() replays
 * them all. endDynamic() stops keeping bytes; the buffered bytes are still replayed, then the
 * stream reads straight from the underlying one.
 */
public class ResetableInputStream extends InputStream {

	protected final InputStream in;
	protected byte[] buf;
	protected int count; // bytes kept since the mark
	protected int pos; // read position in buf; == count when reading from in
	protected boolean marked;
	protected boolean dynamic = true;
	protected long read; // bytes delivered
	protected int resets;

	/**
	 * @param initialKB the initial size of the buffer in KB
	 */
	public ResetableInputStream(InputStream in, int initialKB) {
		this.in = in;
		this.buf = new byte[initialKB << 10];
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Starts keeping bytes here; {@code readlimit} only sizes the buffer, it grows beyond it.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		count -= pos;
		System.arraycopy(buf, pos, buf, 0, count);
		pos = 0;
		if (buf.length < readlimit)
			buf = Arrays.copyOf(buf, readlimit);
		marked = true;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (!marked)
			throw new IOException("Resetting to invalid mark");
		pos = 0;
		resets++;
	}

	/**
	 * Keeps no more bytes; after the buffered bytes, reads go straight to the underlying stream.
	 */
	public synchronized void endDynamic() {
		dynamic = false;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int n;
		if (pos < count) { // replay
			n = Math.min(len, count - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
		} else {
			n = in.read(b, off, len);
			if (n == -1)
				return -1;
			if (marked && dynamic) { // keep
				if (count + n > buf.length)
					buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
				System.arraycopy(b, off, buf, count, n);
				pos = count += n;
			}
		}
		if (!dynamic && pos == count && marked) { // all replayed: free the buffer
			marked = false;
			buf = new byte[0];
			count = pos = 0;
		}
		read += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return (count - pos) + in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/**
	 * The state of the buffer, for the logs.
	 */
	public synchronized String getDebugInfo() {
		return "read=" + read + " marked=" + marked + " dynamic=" + dynamic + " buffered=" + count + " pos=" + pos
				+ " capacity=" + buf.length + " resets=" + resets;
	}
}
