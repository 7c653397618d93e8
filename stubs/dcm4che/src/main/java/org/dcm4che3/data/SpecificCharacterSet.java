// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set a Specific Character Set (0008,0005) value names. Only single-byte sets, UTF-8
 * and GB18030/GBK are mapped (no ISO 2022 code extensions); anything else is the default repertoire.
 */
public class SpecificCharacterSet {

	static final SpecificCharacterSet ASCII = new SpecificCharacterSet(StandardCharsets.US_ASCII);

	private final Charset charset;

	private SpecificCharacterSet(Charset charset) {
		this.charset = charset;
	}

	public static SpecificCharacterSet valueOf(String... codes) {
		String code = null;
		if (codes != null)
			for (String c : codes)
				if (c != null && !c.trim().isEmpty()) {
					code = c.trim();
					break;
				}
		String name = code == null ? null : charsetName(code.replace("ISO 2022 IR ", "ISO_IR "));
		return name == null ? ASCII : new SpecificCharacterSet(Charset.forName(name));
	}

	private static String charsetName(String code) {
		switch (code) {
		case "ISO_IR 100": return "ISO-8859-1";
		case "ISO_IR 101": return "ISO-8859-2";
		case "ISO_IR 109": return "ISO-8859-3";
		case "ISO_IR 110": return "ISO-8859-4";
		case "ISO_IR 144": return "ISO-8859-5";
		case "ISO_IR 127": return "ISO-8859-6";
		case "ISO_IR 126": return "ISO-8859-7";
		case "ISO_IR 138": return "ISO-8859-8";
		case "ISO_IR 148": return "ISO-8859-9";
		case "ISO_IR 203": return "ISO-8859-15";
		case "ISO_IR 166": return "TIS-620";
		case "ISO_IR 192": return "UTF-8";
		case "GB18030": return "GB18030";
		case "GBK": return "GBK";
		default: return null;
		}
	}

	public String decode(byte[] val) {
		return new String(val, charset);
	}

	byte[] encode(String val) {
		return val.getBytes(charset);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SpecificCharacterSet && ((SpecificCharacterSet) o).charset.equals(charset);
	}

	@Override
	public int hashCode() {
		return charset.hashCode();
	}
}
