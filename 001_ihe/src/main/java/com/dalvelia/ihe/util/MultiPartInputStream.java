/*
 * Reads a MIME multipart body one part at a time from an underlying stream and exposes each part's
 * content as a stream that ends at the next boundary. Callers call nextPart to reach a part and
 * load its header lines, then read until -1 (or call skipContent), then call nextPart again. The
 * content must be fully consumed first, or nextPart throws "boundary expected". nextPart returns
 * false at the closing "--" delimiter. All reading shares one buffer (buf, pos, len) refilled by
 * fill, and the boundary, line-end and end checks only peek at it without moving pos.
 */
package com.dalvelia.ihe.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiPartInputStream extends InputStream {

	private InputStream in;
	private byte[] boundary;
	
	private boolean isCloseEnabled = true;
	/**
	 * The opening boundary may have no line break before it, so it is matched bare; every later
	 * boundary must be preceded by CRLF or LF.
	 */
	private boolean isFirstBoundary = true;
	
	private byte[] buf = new byte[10*1024];
	private int pos;
	private int len;
	
	private boolean eos;
	private byte[] tmp = new byte[4*1024];
	
	private ArrayList<String> header = new ArrayList<String>();
	
	public MultiPartInputStream(URLConnection conn) throws IOException {
		this(conn.getInputStream(), getBoundary(conn));
	}
	
	/**
	 * A boundary "abc" is stored as the bytes of "--abc", encoded with the platform default
	 * charset.
	 */
	public MultiPartInputStream(InputStream in, String boundary) {
		this.in = in;
		boundary = "--" + boundary;
		this.boundary = boundary.getBytes();
	}
	
	/**
	 * If the first bytes are not a boundary, the flag is cleared and the preamble is skipped up to
	 * a boundary preceded by a line break; the method then recurses once.
	 */
	public boolean nextPart() throws IOException {
		boolean isFirstBoundary = this.isFirstBoundary;
		
		int boundaryLen = isAtBoundary();
		if (boundaryLen == -1) {
			if (isFirstBoundary) {
				this.isFirstBoundary = false;
				skipContent();
				return nextPart();
			}
			else {
				throw new IOException("boundary expected");
			}
		}
		// After the boundary, "--" marks the closing delimiter and the rest of the underlying
		// stream is drained. Otherwise a line break must follow, and header lines are read up to
		// the blank line.
		pos += boundaryLen;
		this.isFirstBoundary = false;
		
		if (isAtEnd()) {
			drainInputStream();
			return false;
		}
		
		int eolLen = isAtEOL();
		if (eolLen == -1) {
			throw new IOException("crlf expected");
		}
		pos += eolLen;
		
		readPartHeader();
		return true;
	}
	
	public int getHeaderCount() {
		return header.size();
	}
	
	public String getHeader(int index) {
		return header.get(index);
	}
	
	/**
	 * Matches the exact prefix "Key: " case-sensitively and returns the first match;
	 * "Content-Type: text/xml" with key "Content-Type" gives "text/xml".
	 */
	public String getHeaderValue(String key) {
		key = key + ": ";
		
		String s;
		for (int i=0; i<header.size(); i++) {
			s = header.get(i);
			if (s.startsWith(key)) {
				return s.substring(key.length());
			}
		}
		return null;
	}

	public String getHeaderValueIgnoreCase(String key) {
	    key = key.toUpperCase();
		key = key + ": ";
		
		String s;
		for (int i=0; i<header.size(); i++) {
			s = header.get(i);
			if (s.toUpperCase().startsWith(key)) {
				return s.substring(key.length());
			}
		}
		return null;
	}
	

	/**
	 * Reads through this stream's own read, so it stops at the next boundary and leaves pos on the
	 * line break before it.
	 */
	public int skipContent() throws IOException {
		int nRead = 0;
		
		int n;
		while ((n = read(tmp)) != -1) {
			nRead += n;
		}
		
		return nRead;
	}
	
	/**
	 * Reads from the underlying stream directly, so bytes already in buf are not counted.
	 */
	private int drainInputStream() throws IOException {
		int nRead = 0;
		int n;
		while ((n = in.read(tmp)) != -1) {
			nRead += n;
		}
		return nRead;
	}
	
	public void setCloseEnabled(boolean isCloseEnabled) {
		this.isCloseEnabled = isCloseEnabled;
	}
	
	@Override
	public void close() throws IOException {
		if (isCloseEnabled) {
			in.close();
		}
	}

	@Override
	public int read() throws IOException {
		if (pos == len) {
			if (!fill()) {
				return -1;
			}
		}
		
		byte b = buf[pos];
		if (b == 13 || b == 10) {
			if (isAtBoundary() != -1) {
				return -1;
			}
		}
		
		pos++;
		return (b & 0xff);
	}

	@Override
	public int read(byte[] out) throws IOException {
		return read(out, 0, out.length);
	}

	@Override
	public int read(byte[] out, int off, int len) throws IOException {
		if (pos == this.len) {
			if (!fill()) {
				return -1;
			}
		}
		
		byte b = buf[pos];
		if (b == 13 || b == 10) {
			if (isAtBoundary() != -1) {
				return -1;
			}
		}
		
		// stop at the next line break so a boundary is never read past
		int avail = Math.min((this.len - pos), len);
		// A chunk holds a line-break byte only at its start, so every CR and LF gets a boundary
		// check. Content "ab\r\ncd" is returned as "ab", then "\r", then "\ncd".
		for (int i=1; i<avail; i++) {
			b = buf[pos+i];
			if (b == 13 || b == 10) {
				avail = i;
				break;
			}
		}
		
		System.arraycopy(buf, pos, out, off, avail);
		pos += avail;
		
		return avail;
	}
	
	/**
	 * Moves unread bytes to the front, then reads until the buffer is full or the stream ends.
	 * Returns false when no bytes are left to read.
	 */
	private boolean fill() throws IOException {
		if (eos) {
			return false;
		}
		
		if (pos > 0 && pos < len) {
			int remain = len - pos;
			System.arraycopy(buf, pos, buf, 0, remain);
			len = remain;
		}
		if (pos == len) {
			len = 0;
		}
		pos = 0;
		
		int read;
		int space = (buf.length - len);
		// The loop keeps reading because in.read may return fewer bytes than requested.
		while (space > 0) {
			read = in.read(buf, len, space);
			if (read == -1) {
				eos = true;
				break;
			}
			
			len += read;
			space -= read;
		}
		
		return len > 0;
	}

	private void readPartHeader() throws IOException {
		header.clear();
		String s = null;
		while ((s = readLine()) != null) {
			header.add(s);
		}
	}
	
	/**
	 * Bytes are decoded with the platform default charset. An empty line returns null, which ends
	 * the header loop in readPartHeader.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int eolLen = -1;
		while ((eolLen = isAtEOL()) == -1) {
			if (pos >= len) {
				throw new IOException("crlf expected");
			}
			line.write(buf[pos++]);
		}
		pos += eolLen;
		
		if (line.size() == 0) {
			return null;
		}
		
		return line.toString();
	}

	/**
	 * Returns the delimiter length, including any leading CRLF or LF, or -1. It refills first so a
	 * delimiter split across reads is still seen. For boundary "XYZ" the bytes are "--XYZ" (5), or
	 * 7 with a CRLF before them.
	 */
	private int isAtBoundary() throws IOException {
		int avail = (len - pos);
		if (avail < (boundary.length + 2)) {
			fill();
		}
		avail = (len - pos);
		
		if (avail < boundary.length) {
			return -1;
		}
		
		if (isFirstBoundary) {
			for (int i=0; i<boundary.length; i++) {
				if (buf[pos+i] != boundary[i]) {
					return -1;
				}
			}
			return boundary.length;
		}
		
		byte b = buf[pos];
		if (b == 13) {
			if (avail < (boundary.length + 2)) {
				return -1;
			}
			
			b = buf[pos+1];
			if (b != 10) {
				return -1;
			}
			
			for (int i=0; i<boundary.length; i++) {
				if (buf[pos+i+2] != boundary[i]) {
					return -1;
				}
			}
			
			return (boundary.length + 2);
		}
		else if (b == 10) {
			if (avail < (boundary.length + 1)) {
				return -1;
			}
			
			for (int i=0; i<boundary.length; i++) {
				if (buf[pos+i+1] != boundary[i]) {
					return -1;
				}
			}
			
			return (boundary.length + 1);
		}
		
		return -1;
	}
	
	/**
	 * Returns 2 for CRLF, 1 for a bare LF, and -1 otherwise, leaving pos unchanged.
	 */
	private int isAtEOL() throws IOException {
		int avail = (len - pos);
		if (avail < 2) {
			fill();
		}
		avail = (len - pos);
		
		if (avail >= 2
				&& buf[pos] == 13 && buf[pos+1] == 10) {
			return 2;
		}
		else if (avail >= 1 && buf[pos] == 10) {
			return 1;
		}
		
		return -1;
	}
	
	private boolean isAtEnd() throws IOException {
		int avail = (len - pos);
		if (avail < 2) {
			fill();
		}
		
		if (buf[pos] == '-' && buf[pos+1] == '-')
			return true;
		return false;
	}
	
	public static final String getBoundary(URLConnection conn) {
		Map<String, List<String>> header = conn.getHeaderFields();
		return getBoundary(header);
	}
	
	/**
	 * Tries three spellings of the header name. The boundary is the text between 'boundary="' and
	 * the next quote, so 'multipart/related; boundary="abc"' gives "abc".
	 */
	public static final String getBoundary(Map<String, List<String>> header) {
		List<String> contentTypes = header.get("Content-Type");
		if (contentTypes == null) {
			contentTypes = header.get("Content-type");
		}
		if (contentTypes == null) {
			contentTypes = header.get("content-type");
		}
		
		String contentType = contentTypes.get(0);
		
		int from = contentType.indexOf("boundary=\"") + ("boundary=\"").length();
		int to = contentType.indexOf("\"", from);
		
		return contentType.substring(from, to);
	}
}
