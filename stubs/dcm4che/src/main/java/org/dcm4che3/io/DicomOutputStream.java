// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Writes DICOM datasets: with file meta information as a Part-10 file (preamble, "DICM", the meta
 * group in explicit VR little endian, then the dataset in the meta's transfer syntax), without it
 * as a bare dataset in the stream's transfer syntax. Sequences and items are written with
 * undefined length; a group length element (gggg,0000) is written with the length of its group.
 */
public class DicomOutputStream extends OutputStream {

	private OutputStream out;
	private String tsuid;
	private boolean part10;
	private boolean explicitVR = true;
	private boolean bigEndian;
	private boolean deflated;

	public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
		this.out = out;
		this.tsuid = tsuid;
		setTransferSyntax(tsuid);
	}

	/** A Part-10 file; without file meta information one is made from the dataset's UIDs. */
	public DicomOutputStream(File file) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(file)), UID.ExplicitVRLittleEndian);
		part10 = true;
	}

	private void setTransferSyntax(String tsuid) {
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
	}

	public void writeDataset(Attributes fmi, Attributes ds) throws IOException {
		if (fmi == null && part10)
			fmi = Attributes.createFileMetaInformation(ds.getString(Tag.SOPInstanceUID), ds.getString(Tag.SOPClassUID),
					tsuid);
		if (fmi != null) {
			out.write(new byte[128]);
			out.write("DICM".getBytes(StandardCharsets.US_ASCII));
			Attributes meta = new Attributes(fmi);
			meta.setInt(0x00020000, VR.UL, 0);
			setTransferSyntax(UID.ExplicitVRLittleEndian);
			writeElements(meta);
			tsuid = fmi.getString(Tag.TransferSyntaxUID);
		}
		setTransferSyntax(tsuid);
		if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid) && !deflated) {
			out = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			deflated = true;
		}
		writeElements(ds);
	}

	private void writeElements(Attributes attrs) throws IOException {
		int[] tags = attrs.tags();
		for (int i = 0; i < tags.length; i++) {
			int tag = tags[i];
			if ((tag & 0xFFFF) != 0 || attrs.getVR(tag) != VR.UL) {
				writeElement(attrs, tag);
				continue;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DicomOutputStream group = new DicomOutputStream(buf, tsuid);
			group.explicitVR = explicitVR;
			group.bigEndian = bigEndian;
			while (i + 1 < tags.length && tags[i + 1] >>> 16 == tag >>> 16)
				group.writeElement(attrs, tags[++i]);
			writeHeader(tag, VR.UL, 4);
			writeBinary(new byte[] { (byte) buf.size(), (byte) (buf.size() >> 8), (byte) (buf.size() >> 16),
					(byte) (buf.size() >> 24) }, VR.UL);
			buf.writeTo(out);
		}
	}

	private void writeElement(Attributes attrs, int tag) throws IOException {
		VR vr = attrs.getVR(tag);
		Object value = attrs.getValue(tag);
		if (value instanceof Sequence) {
			writeHeader(tag, VR.SQ, -1);
			for (Attributes item : (Sequence) value) {
				writeHeader(DicomInputStream.ITEM, null, -1);
				writeElements(item);
				writeHeader(DicomInputStream.ITEM_DELIMITATION, null, 0);
			}
			writeHeader(DicomInputStream.SEQUENCE_DELIMITATION, null, 0);
		} else if (value instanceof List) {
			writeHeader(tag, vr, -1);
			for (Object f : (List<?>) value) {
				byte[] b = (byte[]) f;
				writeHeader(DicomInputStream.ITEM, null, b.length + (b.length & 1));
				out.write(b);
				if ((b.length & 1) != 0) out.write(0);
			}
			writeHeader(DicomInputStream.SEQUENCE_DELIMITATION, null, 0);
		} else {
			byte[] b = attrs.getBytes(tag);
			if (b == null) b = new byte[0];
			int pad = b.length & 1;
			writeHeader(tag, vr, b.length + pad);
			writeBinary(b, vr);
			if (pad != 0) out.write(vr.isStringType() && vr != VR.UI ? ' ' : 0);
		}
	}

	/** Writes little endian bytes, swapping the numbers of a big endian stream. */
	private void writeBinary(byte[] b, VR vr) throws IOException {
		int n = bigEndian ? swapSize(vr) : 1;
		if (n == 1) {
			out.write(b);
			return;
		}
		byte[] s = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			s[i] = i - i % n + n - 1 - i % n < b.length ? b[i - i % n + n - 1 - i % n] : b[i];
		out.write(s);
	}

	/** Writes an element header; len -1 is undefined length. Item tags are written without VR. */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		writeShort(tag >>> 16);
		writeShort(tag);
		if ((tag >>> 16) == 0xFFFE || !explicitVR) {
			writeInt(len);
		} else {
			out.write(vr.name().getBytes(StandardCharsets.US_ASCII));
			if (hasLongLength(vr)) {
				writeShort(0);
				writeInt(len);
			} else {
				writeShort(len);
			}
		}
	}

	private void writeShort(int v) throws IOException {
		if (bigEndian) {
			out.write(v >>> 8);
			out.write(v);
		} else {
			out.write(v);
			out.write(v >>> 8);
		}
	}

	private void writeInt(int v) throws IOException {
		if (bigEndian) {
			writeShort(v >>> 16);
			writeShort(v);
		} else {
			writeShort(v);
			writeShort(v >>> 16);
		}
	}

	/** VRs whose explicit VR header has 2 reserved bytes and a 4-byte length. */
	static boolean hasLongLength(VR vr) {
		switch (vr) {
		case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV: case UC: case UN: case UR:
		case UT: case UV:
			return true;
		default:
			return false;
		}
	}

	/** Byte size of the numbers a big endian stream swaps, 1 for none. */
	static int swapSize(VR vr) {
		switch (vr) {
		case US: case SS: case OW: case AT: return 2;
		case UL: case SL: case FL: case OF: case OL: return 4;
		case FD: case OD: case SV: case UV: case OV: return 8;
		default: return 1;
		}
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
