// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.util.TagUtils;

/**
 * A DICOM dataset: elements by tag in tag order, each with its VR and value. Values are held as set
 * (String/String[] for strings, int[] for numbers, Sequence for items) or, when read from a stream, as
 * the raw bytes (binary numbers little endian). Raw string bytes are decoded on access with the
 * Specific Character Set of this dataset or of the dataset holding it. Encapsulated pixel data is a
 * List of fragment byte arrays.
 */
public class Attributes {

	public interface Visitor {
		boolean visit(Attributes attrs, int tag, VR vr, Object value) throws Exception;
	}

	public interface SequenceVisitor extends Visitor {
		void startItem(int sqTag, int itemIndex);

		void endItem();
	}

	private static final class Element {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}
	}

	private static final byte[] EMPTY = {};

	private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
	Attributes parent;

	public Attributes() {
	}

	/**
	 * The capacity is ignored in this stub. dcm4che uses it to size its element arrays up front,
	 * though the resulting contents are the same.
	 */
	public Attributes(int initialCapacity) {
	}

	/** A deep copy: items and arrays are copied, not shared. */
	public Attributes(Attributes other) {
		addAll(other);
	}

	public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
		Attributes fmi = new Attributes();
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, Implementation.getClassUID());
		fmi.setString(Tag.ImplementationVersionName, VR.SH, Implementation.getVersionName());
		return fmi;
	}

	// ---- access ------------------------------------------------------------------------------

	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public int[] tags() {
		return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		Element e = elements.get(tag);
		return e != null ? e.vr : null;
	}

	public Object getValue(int tag) {
		Element e = elements.get(tag);
		return e != null ? e.value : null;
	}

	public Sequence getSequence(int tag) {
		Object value = getValue(tag);
		return value instanceof Sequence ? (Sequence) value : null;
	}

	public String getString(int tag) {
		return getString(tag, null);
	}

	public String getString(int tag, String defVal) {
		String[] values = getStrings(tag);
		return values != null && values.length > 0 && values[0] != null ? values[0] : defVal;
	}

	/** The values of an element, null when it is absent or holds no text (bytes, items). */
	public String[] getStrings(int tag) {
		Element e = elements.get(tag);
		return e != null ? strings(e.vr, e.value) : null;
	}

	public int getInt(int tag, int defVal) {
		Element e = elements.get(tag);
		if (e == null) return defVal;
		if (e.value instanceof int[]) return ((int[]) e.value).length > 0 ? ((int[]) e.value)[0] : defVal;
		String[] s = strings(e.vr, e.value);
		if (s == null || s.length == 0 || s[0].isEmpty()) return defVal;
		try {
			return e.vr == VR.DS ? (int) Double.parseDouble(s[0]) : (int) Long.parseLong(s[0]);
		} catch (NumberFormatException ex) {
			return defVal;
		}
	}

	public Date getDate(int tag) {
		Element e = elements.get(tag);
		String s = getString(tag);
		return s != null ? parseDate(e.vr, s) : null;
	}

	/** The date of the upper 32 bits' tag combined with the time of the lower 32 bits' tag. */
	public Date getDate(long tag) {
		Date date = getDate((int) (tag >>> 32));
		Date time = getDate((int) tag);
		if (date == null || time == null) return date;
		Calendar d = Calendar.getInstance();
		d.setTime(date);
		Calendar t = Calendar.getInstance();
		t.setTime(time);
		for (int f : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND })
			d.set(f, t.get(f));
		return d.getTime();
	}

	/** The value as encoded: strings in the character set, numbers little endian; null if absent. */
	public byte[] getBytes(int tag) {
		Element e = elements.get(tag);
		return e != null ? bytes(e.vr, e.value) : null;
	}

	// ---- setters -----------------------------------------------------------------------------

	public Object setString(int tag, VR vr, String value) {
		return put(tag, vr, value != null ? value : EMPTY);
	}

	public Object setString(int tag, VR vr, String... values) {
		if (values == null || values.length == 0) return put(tag, vr, EMPTY);
		return put(tag, vr, values.length == 1 ? (Object) values[0] : values.clone());
	}

	public Object setNull(int tag, VR vr) {
		return put(tag, vr, vr == VR.SQ ? new Sequence(this, 0) : EMPTY);
	}

	public Object setInt(int tag, VR vr, int... values) {
		if (!vr.isStringType()) return put(tag, vr, values.clone());
		String[] s = new String[values.length];
		for (int i = 0; i < s.length; i++) s[i] = Integer.toString(values[i]);
		return setString(tag, vr, s);
	}

	public Object setBytes(int tag, VR vr, byte[] value) {
		return put(tag, vr, value != null ? value : EMPTY);
	}

	public Object setDate(int tag, VR vr, Date... values) {
		String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		String[] s = new String[values.length];
		for (int i = 0; i < s.length; i++) s[i] = format.format(values[i]);
		return setString(tag, vr, s);
	}

	public Object setDate(int tag, Date value) {
		return setDate(tag, ElementDictionary.vrOf(tag, null), value);
	}

	/** Sets any value as held by this class; used by the stream readers for raw and fragment values. */
	public Object setValue(int tag, VR vr, Object value) {
		return put(tag, vr, value);
	}

	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence seq = new Sequence(this, initialCapacity);
		put(tag, VR.SQ, seq);
		return seq;
	}

	public Sequence ensureSequence(int tag, int initialCapacity) {
		Sequence seq = getSequence(tag);
		return seq != null ? seq : newSequence(tag, initialCapacity);
	}

	public Object remove(int tag) {
		Element e = elements.remove(tag);
		return e != null ? e.value : null;
	}

	private Object put(int tag, VR vr, Object value) {
		Element e = elements.put(tag, new Element(vr, value));
		return e != null ? e.value : null;
	}

	/** Copies every element of other into this dataset, replacing elements with the same tag. */
	public boolean addAll(Attributes other) {
		boolean sameCharset = isEmpty() || charset().equals(other.charset());
		for (Map.Entry<Integer, Element> en : other.elements.entrySet()) {
			int tag = en.getKey();
			VR vr = en.getValue().vr;
			Object value = en.getValue().value;
			if (value instanceof Sequence) {
				Sequence seq = newSequence(tag, ((Sequence) value).size());
				for (Attributes item : (Sequence) value) seq.add(new Attributes(item));
			} else if (value instanceof List) {
				List<byte[]> frags = new ArrayList<>();
				for (Object f : (List<?>) value) frags.add(((byte[]) f).clone());
				put(tag, vr, frags);
			} else if (value instanceof byte[] && vr.isStringType() && !sameCharset) {
				put(tag, vr, other.strings(vr, value));
			} else if (value instanceof byte[]) {
				put(tag, vr, ((byte[]) value).clone());
			} else if (value instanceof int[]) {
				put(tag, vr, ((int[]) value).clone());
			} else if (value instanceof String[]) {
				put(tag, vr, ((String[]) value).clone());
			} else {
				put(tag, vr, value);
			}
		}
		return !other.isEmpty();
	}

	/**
	 * The flag is ignored in this stub, which always does a plain addAll. In dcm4che, true gives
	 * the Original Attributes Sequence special merging.
	 */
	public boolean addAll(Attributes other, boolean mergeOriginalAttributesSequence) {
		return addAll(other);
	}

	// ---- traversal, text, equality -----------------------------------------------------------

	/** Visits each element in tag order, descending into items when visitNested; stops on false. */
	public boolean accept(Visitor visitor, boolean visitNested) throws Exception {
		for (int tag : tags()) {
			Element e = elements.get(tag);
			if (e == null) continue;
			if (!visitor.visit(this, tag, e.vr, e.value)) return false;
			if (visitNested && e.value instanceof Sequence) {
				Sequence seq = (Sequence) e.value;
				for (int i = 0; i < seq.size(); i++) {
					if (visitor instanceof SequenceVisitor) ((SequenceVisitor) visitor).startItem(tag, i);
					boolean go = seq.get(i).accept(visitor, true);
					if (visitor instanceof SequenceVisitor) ((SequenceVisitor) visitor).endItem();
					if (!go) return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return toString(50, 78);
	}

	/** One line per element (items indented with '>'), each cut at maxWidth, at most limit lines. */
	public String toString(int limit, int maxWidth) {
		StringBuilder sb = new StringBuilder();
		int lines = appendTo(sb, "", limit, maxWidth, 0);
		if (lines > limit) sb.append("...\n");
		return sb.toString();
	}

	private int appendTo(StringBuilder sb, String prefix, int limit, int maxWidth, int lines) {
		for (Map.Entry<Integer, Element> en : elements.entrySet()) {
			if (lines >= limit) return lines + 1;
			Element e = en.getValue();
			StringBuilder line = new StringBuilder(prefix).append(TagUtils.toString(en.getKey())).append(' ')
					.append(e.vr).append(" [");
			if (e.value instanceof Sequence) line.append(((Sequence) e.value).size()).append(" Items");
			else if (e.value instanceof List) line.append(((List<?>) e.value).size()).append(" Fragments");
			else appendValue(line, e, maxWidth);
			line.append("] ").append(ElementDictionary.keywordOf(en.getKey(), null));
			sb.append(line, 0, Math.min(line.length(), maxWidth)).append('\n');
			lines++;
			if (e.value instanceof Sequence) {
				Sequence seq = (Sequence) e.value;
				for (int i = 0; i < seq.size(); i++) {
					if (lines >= limit) return lines + 1;
					sb.append(prefix).append(">Item #").append(i + 1).append('\n');
					lines = seq.get(i).appendTo(sb, prefix + '>', limit, maxWidth, lines + 1);
				}
			}
		}
		return lines;
	}

	private void appendValue(StringBuilder line, Element e, int maxWidth) {
		String[] s = e.value instanceof byte[] && e.vr.numBytes() == 0 && !e.vr.isStringType() ? null
				: strings(e.vr, e.value);
		if (s != null) {
			line.append(String.join("\\", s));
			return;
		}
		byte[] b = (byte[]) e.value;
		for (int i = 0; i < b.length && line.length() < maxWidth; i++)
			line.append(i > 0 ? "\\" : "").append(String.format("%02X", b[i]));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attributes)) return false;
		Attributes other = (Attributes) o;
		if (!elements.keySet().equals(other.elements.keySet())) return false;
		for (Map.Entry<Integer, Element> en : elements.entrySet()) {
			Element a = en.getValue();
			Element b = other.elements.get(en.getKey());
			if (a.vr != b.vr) return false;
			if (a.value instanceof Sequence || b.value instanceof Sequence) {
				if (!a.value.equals(b.value)) return false;
			} else if (a.value instanceof List || b.value instanceof List) {
				if (!(b.value instanceof List) || !(a.value instanceof List)
						|| !Arrays.deepEquals(((List<?>) a.value).toArray(), ((List<?>) b.value).toArray()))
					return false;
			} else if (a.vr.isStringType()) {
				if (!Arrays.equals(strings(a.vr, a.value), other.strings(b.vr, b.value))) return false;
			} else if (!Arrays.equals(bytes(a.vr, a.value), other.bytes(b.vr, b.value))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return elements.keySet().hashCode();
	}

	// ---- value conversion --------------------------------------------------------------------

	/** The character set of this dataset, else of the dataset holding it, else the default. */
	SpecificCharacterSet charset() {
		Element e = elements.get(Tag.SpecificCharacterSet);
		if (e != null) return SpecificCharacterSet.valueOf(strings(VR.CS, e.value));
		return parent != null ? parent.charset() : SpecificCharacterSet.ASCII;
	}

	private static boolean usesCharset(VR vr) {
		return vr == VR.SH || vr == VR.LO || vr == VR.ST || vr == VR.LT || vr == VR.PN || vr == VR.UC
				|| vr == VR.UT;
	}

	private String[] strings(VR vr, Object value) {
		if (value instanceof String) return new String[] { (String) value };
		if (value instanceof String[]) return ((String[]) value).clone();
		if (value instanceof int[]) {
			int[] v = (int[]) value;
			String[] s = new String[v.length];
			for (int i = 0; i < v.length; i++)
				s[i] = vr == VR.UL || vr == VR.US ? Long.toString(v[i] & 0xFFFFFFFFL) : Integer.toString(v[i]);
			return s;
		}
		if (!(value instanceof byte[])) return null;
		byte[] b = (byte[]) value;
		if (vr.isStringType()) {
			String s = usesCharset(vr) ? charset().decode(b) : new String(b, StandardCharsets.ISO_8859_1);
			if (s.isEmpty()) return new String[0];
			String[] values = vr.isSingleText() ? new String[] { s } : s.split("\\\\", -1);
			for (int i = 0; i < values.length; i++)
				values[i] = vr.isSingleText() ? values[i].replaceAll("[ \\x00]+$", "")
						: values[i].replaceAll("^ +|[ \\x00]+$", "");
			return values;
		}
		int n = vr.numBytes();
		if (n == 0) return null;
		ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		String[] s = new String[b.length / n];
		for (int i = 0; i < s.length; i++) {
			switch (vr) {
			case US: s[i] = Integer.toString(buf.getShort() & 0xFFFF); break;
			case SS: s[i] = Short.toString(buf.getShort()); break;
			case UL: s[i] = Long.toString(buf.getInt() & 0xFFFFFFFFL); break;
			case SL: s[i] = Integer.toString(buf.getInt()); break;
			case FL: s[i] = Float.toString(buf.getFloat()); break;
			case FD: s[i] = Double.toString(buf.getDouble()); break;
			case AT: s[i] = String.format("%04X%04X", buf.getShort() & 0xFFFF, buf.getShort() & 0xFFFF); break;
			case UV: s[i] = Long.toUnsignedString(buf.getLong()); break;
			default: s[i] = Long.toString(buf.getLong());
			}
		}
		return s;
	}

	private byte[] bytes(VR vr, Object value) {
		if (value instanceof byte[]) return (byte[]) value;
		if (value instanceof String || value instanceof String[]) {
			String s = value instanceof String ? (String) value : String.join("\\", (String[]) value);
			return usesCharset(vr) ? charset().encode(s) : s.getBytes(StandardCharsets.ISO_8859_1);
		}
		if (value instanceof int[]) {
			int[] v = (int[]) value;
			int n = Math.max(vr.numBytes(), 2);
			ByteBuffer buf = ByteBuffer.allocate(v.length * n).order(ByteOrder.LITTLE_ENDIAN);
			for (int i : v) {
				if (n == 2) buf.putShort((short) i);
				else if (vr == VR.FL) buf.putFloat(i);
				else if (vr == VR.FD) buf.putDouble(i);
				else if (vr == VR.AT) buf.putShort((short) (i >>> 16)).putShort((short) i);
				else if (n == 4) buf.putInt(i);
				else buf.putLong(i);
			}
			return buf.array();
		}
		return null;
	}

	private static Date parseDate(VR vr, String s) {
		try {
			if (vr == VR.DT) s = s.replaceAll("[+-]\\d{4}$", "");
			String d = vr == VR.TM ? "" : vr == VR.DA ? s.replaceAll("[.-]", "") : s.substring(0, Math.min(8, s.length()));
			String t = vr == VR.DA ? "" : (vr == VR.TM ? s : s.length() > 8 ? s.substring(8) : "").replace(":", "");
			Calendar c = Calendar.getInstance();
			c.clear();
			if (!d.isEmpty())
				c.set(Integer.parseInt(d.substring(0, 4)), d.length() >= 6 ? Integer.parseInt(d.substring(4, 6)) - 1 : 0,
						d.length() >= 8 ? Integer.parseInt(d.substring(6, 8)) : 1);
			if (t.length() >= 2) c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t.substring(0, 2)));
			if (t.length() >= 4) c.set(Calendar.MINUTE, Integer.parseInt(t.substring(2, 4)));
			if (t.length() >= 6) c.set(Calendar.SECOND, Integer.parseInt(t.substring(4, 6)));
			if (t.length() > 7 && t.charAt(6) == '.')
				c.set(Calendar.MILLISECOND, Integer.parseInt((t.substring(7) + "00").substring(0, 3)));
			return c.getTime();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
