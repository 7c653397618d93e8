// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads a DICOM dataset: a Part-10 file (preamble, "DICM", file meta information in explicit VR
 * little endian) or a bare dataset in implicit/explicit VR little or big endian. Values are kept
 * as raw bytes (binary numbers turned little endian). After a read stops, tag(), vr() and length()
 * describe the last element header read and the stream stands at its value.
 */
public class DicomInputStream extends InputStream {

	static final int ITEM = 0xFFFEE000;
	static final int ITEM_DELIMITATION = 0xFFFEE00D;
	static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;

	private PushbackInputStream in;
	private boolean explicitVR;
	private boolean bigEndian;
	private long pos;
	private int tag;
	private VR vr;
	private int length;
	private Attributes fmi;

	public DicomInputStream(InputStream in) throws IOException {
		this.in = new PushbackInputStream(in, 132);
		byte[] b = new byte[132];
		int n = this.in.readNBytes(b, 0, 132);
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			readFileMetaInformation();
			return;
		}
		this.in.unread(b, 0, n);
		explicitVR = n >= 6 && Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]);
		if (n >= 2 && b[0] == 2 && b[1] == 0 && explicitVR) readFileMetaInformation();
	}

	public DicomInputStream(InputStream in, String tsuid) throws IOException {
		this.in = new PushbackInputStream(in, 132);
		setTransferSyntax(tsuid);
	}

	public DicomInputStream(File file) throws IOException {
		this(new BufferedInputStream(new FileInputStream(file)));
	}

	private void readFileMetaInformation() throws IOException {
		explicitVR = true;
		fmi = new Attributes();
		while (true) {
			byte[] b = new byte[2];
			int n = in.readNBytes(b, 0, 2);
			in.unread(b, 0, n);
			if (n < 2 || b[0] != 2 || b[1] != 0) break;
			readHeader();
			fmi.setBytes(tag, vr, readBytes(length));
		}
		setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID, UID.ImplicitVRLittleEndian));
	}

	private void setTransferSyntax(String tsuid) {
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
		if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid))
			in = new PushbackInputStream(new InflaterInputStream(in, new Inflater(true)), 132);
	}

	public int tag() {
		return tag;
	}

	public VR vr() {
		return vr;
	}

	public int length() {
		return length;
	}

	public Attributes readDataset() throws IOException {
		return readDataset(-1, null);
	}

	/** Reads the dataset up to the first top-level element whose header makes the predicate true. */
	public Attributes readDataset(int len, Predicate<DicomInputStream> stopPredicate) throws IOException {
		Attributes attrs = new Attributes();
		readItem(attrs, len, stopPredicate);
		return attrs;
	}

	public Attributes readDatasetUntilPixelData() throws IOException {
		return readDataset(-1, d -> d.tag == Tag.PixelData);
	}

	/** The value of the element whose header was read last. */
	public byte[] readValue() throws IOException {
		return readBytes(length);
	}

	/** Reads elements into attrs until len bytes, an item delimiter, the end or a stop. */
	private void readItem(Attributes attrs, int len, Predicate<DicomInputStream> stop) throws IOException {
		long end = len == -1 ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
		while (pos < end) {
			if (!readHeader()) return;
			if (tag == ITEM_DELIMITATION || tag == SEQUENCE_DELIMITATION) return;
			if (stop != null && stop.test(this)) return;
			if (vr == VR.SQ || length == -1 && vr == VR.UN) {
				readSequence(attrs.newSequence(tag, 0), length);
			} else if (length == -1) {
				attrs.setValue(tag, vr, readFragments());
			} else {
				attrs.setBytes(tag, vr, toLittleEndian(readBytes(length)));
			}
		}
	}

	private void readSequence(Sequence seq, int len) throws IOException {
		long end = len == -1 ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
		while (pos < end) {
			if (!readHeader() || tag == SEQUENCE_DELIMITATION) return;
			if (tag != ITEM) throw new DicomStreamException("Item expected at " + (pos - 8) + ", found " + tag());
			Attributes item = new Attributes();
			seq.add(item);
			readItem(item, length, null);
		}
	}

	private List<byte[]> readFragments() throws IOException {
		List<byte[]> frags = new ArrayList<>();
		while (readHeader() && tag == ITEM)
			frags.add(readBytes(length));
		return frags;
	}

	/** Reads a header into tag, vr and length (-1 for undefined); false at the end of the stream. */
	private boolean readHeader() throws IOException {
		int b0 = in.read();
		if (b0 < 0) return false;
		in.unread(b0);
		byte[] h = readBytes(8);
		tag = (readShort(h, 0) << 16) | readShort(h, 2);
		if (tag == ITEM || tag == ITEM_DELIMITATION || tag == SEQUENCE_DELIMITATION) {
			vr = null;
			length = readInt(h, 4);
		} else if (explicitVR) {
			try {
				vr = VR.valueOf(new String(h, 4, 2, "US-ASCII"));
			} catch (IllegalArgumentException e) {
				throw new DicomStreamException("Invalid VR at " + (pos - 4) + " for tag " + tag());
			}
			if (DicomOutputStream.hasLongLength(vr)) {
				length = readInt(readBytes(4), 0);
			} else {
				length = readShort(h, 6);
			}
		} else {
			vr = ElementDictionary.vrOf(tag, null);
			length = readInt(h, 4);
		}
		return true;
	}

	private int readShort(byte[] b, int off) {
		return bigEndian ? ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF) : ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
	}

	private int readInt(byte[] b, int off) {
		return bigEndian ? (readShort(b, off) << 16) | readShort(b, off + 2) : (readShort(b, off + 2) << 16) | readShort(b, off);
	}

	private byte[] readBytes(int len) throws IOException {
		byte[] b = in.readNBytes(len);
		pos += b.length;
		if (b.length < len) throw new EOFException("DICOM stream ended inside an element at " + pos);
		return b;
	}

	/** Byte-swaps binary numbers of a big endian stream. */
	private byte[] toLittleEndian(byte[] b) {
		int n = bigEndian ? DicomOutputStream.swapSize(vr) : 1;
		for (int i = 0; n > 1 && i + n <= b.length; i += n)
			for (int j = 0; j < n / 2; j++) {
				byte t = b[i + j];
				b[i + j] = b[i + n - 1 - j];
				b[i + n - 1 - j] = t;
			}
		return b;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
