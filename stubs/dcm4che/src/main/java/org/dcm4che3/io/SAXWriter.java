// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import java.util.Base64;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a dataset as SAX events of the DICOM Native XML model (PS3.19): NativeDicomModel holding
 * DicomAttribute elements (tag, vr, keyword) with numbered Value, PersonName or Item children, or
 * InlineBinary for bytes.
 */
public class SAXWriter {

	static final String[] PN_GROUPS = { "Alphabetic", "Ideographic", "Phonetic" };
	static final String[] PN_COMPONENTS = { "FamilyName", "GivenName", "MiddleName", "NamePrefix", "NameSuffix" };

	private final ContentHandler ch;
	private boolean includeKeyword = true;

	SAXWriter(ContentHandler ch) {
		this.ch = ch;
	}

	public void setIncludeKeyword(boolean includeKeyword) {
		this.includeKeyword = includeKeyword;
	}

	public void write(Attributes attrs) throws SAXException {
		ch.startDocument();
		start("NativeDicomModel", "xml:space", "preserve");
		writeItem(attrs);
		ch.endElement("", "NativeDicomModel", "NativeDicomModel");
		ch.endDocument();
	}

	private void writeItem(Attributes attrs) throws SAXException {
		for (int tag : attrs.tags()) {
			VR vr = attrs.getVR(tag);
			String keyword = includeKeyword ? ElementDictionary.keywordOf(tag, null) : "";
			if (keyword.isEmpty())
				start("DicomAttribute", "tag", String.format("%08X", tag), "vr", vr.name());
			else
				start("DicomAttribute", "tag", String.format("%08X", tag), "vr", vr.name(), "keyword", keyword);
			Object value = attrs.getValue(tag);
			String[] values = attrs.getStrings(tag);
			if (value instanceof Sequence) {
				Sequence seq = (Sequence) value;
				for (int i = 0; i < seq.size(); i++) {
					start("Item", "number", Integer.toString(i + 1));
					writeItem(seq.get(i));
					ch.endElement("", "Item", "Item");
				}
			} else if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (vr == VR.PN) writePersonName(i + 1, values[i]);
					else text("Value", values[i], "number", Integer.toString(i + 1));
				}
			} else if (value instanceof byte[] && ((byte[]) value).length > 0) {
				// Only a non-empty byte array is written, as InlineBinary; this stub has no branch
				// for bulk data references, which the dcm4che SAXWriter writes as BulkData
				// elements.
				text("InlineBinary", Base64.getEncoder().encodeToString((byte[]) value));
			}
			ch.endElement("", "DicomAttribute", "DicomAttribute");
		}
	}

	private void writePersonName(int number, String value) throws SAXException {
		start("PersonName", "number", Integer.toString(number));
		String[] groups = value.split("=", -1);
		for (int g = 0; g < groups.length && g < PN_GROUPS.length; g++) {
			if (groups[g].isEmpty()) continue;
			start(PN_GROUPS[g]);
			String[] comps = groups[g].split("\\^", -1);
			for (int c = 0; c < comps.length && c < PN_COMPONENTS.length; c++)
				if (!comps[c].isEmpty()) text(PN_COMPONENTS[c], comps[c]);
			ch.endElement("", PN_GROUPS[g], PN_GROUPS[g]);
		}
		ch.endElement("", "PersonName", "PersonName");
	}

	private void text(String name, String text, String... atts) throws SAXException {
		start(name, atts);
		ch.characters(text.toCharArray(), 0, text.length());
		ch.endElement("", name, name);
	}

	private void start(String name, String... atts) throws SAXException {
		AttributesImpl a = new AttributesImpl();
		for (int i = 0; i < atts.length; i += 2)
			a.addAttribute("", atts[i], atts[i], "CDATA", atts[i + 1]);
		ch.startElement("", name, name, a);
	}
}
