// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.xml.sax.helpers.DefaultHandler;

/** Fills a dataset from SAX events of the DICOM Native XML model, as SAXWriter writes it. */
class ContentHandlerAdapter extends DefaultHandler {

	private final Deque<Attributes> items = new ArrayDeque<>();
	private final Deque<Sequence> seqs = new ArrayDeque<>();
	private final List<String> values = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();
	private String[][] pn;
	private int pnGroup;
	private byte[] bytes;
	private final Deque<Integer> tags = new ArrayDeque<>();
	private final Deque<VR> vrs = new ArrayDeque<>();

	ContentHandlerAdapter(Attributes attrs) {
		items.push(attrs);
	}

	@Override
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) {
		text.setLength(0);
		switch (qName) {
		case "DicomAttribute":
			int tag = Integer.parseUnsignedInt(atts.getValue("tag"), 16);
			// This stub ignores the privateCreator XML attribute and passes null, so a private tag
			// with no vr attribute resolves to UN, unlike dcm4che, which reads that attribute.
			VR vr = atts.getValue("vr") != null ? VR.valueOf(atts.getValue("vr")) : ElementDictionary.vrOf(tag, null);
			tags.push(tag);
			vrs.push(vr);
			values.clear();
			bytes = null;
			if (vr == VR.SQ) seqs.push(items.peek().newSequence(tag, 1));
			break;
		case "Item":
			Attributes item = new Attributes();
			seqs.peek().add(item);
			items.push(item);
			break;
		case "PersonName":
			pn = new String[3][5];
			break;
		// Other elements, such as BulkData and DataFragment, are ignored in this stub, unlike
		// dcm4che, which reads them into the dataset.
		default:
			int g = Arrays.asList(SAXWriter.PN_GROUPS).indexOf(qName);
			if (g >= 0) pnGroup = g;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		int c = Arrays.asList(SAXWriter.PN_COMPONENTS).indexOf(qName);
		if (c >= 0) pn[pnGroup][c] = text.toString();
		switch (qName) {
		case "Value":
			values.add(text.toString());
			break;
		case "InlineBinary":
			bytes = Base64.getMimeDecoder().decode(text.toString());
			break;
		case "PersonName":
			values.add(personName());
			break;
		case "Item":
			items.pop();
			break;
		case "DicomAttribute":
			int tag = tags.pop();
			VR vr = vrs.pop();
			if (vr == VR.SQ) seqs.pop();
			else if (bytes != null) items.peek().setBytes(tag, vr, bytes);
			else if (vr.isStringType()) items.peek().setString(tag, vr, values.toArray(new String[0]));
			else items.peek().setBytes(tag, vr, numbers(vr));
			break;
		default:
		}
	}

	private String personName() {
		String[] groups = new String[3];
		for (int g = 0; g < 3; g++) {
			String[] comps = pn[g];
			for (int i = 0; i < comps.length; i++) if (comps[i] == null) comps[i] = "";
			groups[g] = String.join("^", comps).replaceAll("\\^+$", "");
		}
		return String.join("=", groups).replaceAll("=+$", "");
	}

	/** Numbers of a binary VR as little endian bytes. */
	private byte[] numbers(VR vr) {
		ByteBuffer buf = ByteBuffer.allocate(values.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
		for (String v : values) {
			switch (vr) {
			case US: case SS: buf.putShort((short) Integer.parseInt(v.trim())); break;
			case UL: case SL: buf.putInt((int) Long.parseLong(v.trim())); break;
			case AT: int t = Integer.parseUnsignedInt(v.trim(), 16); buf.putShort((short) (t >>> 16)).putShort((short) t); break;
			case FL: buf.putFloat(Float.parseFloat(v.trim())); break;
			case FD: buf.putDouble(Double.parseDouble(v.trim())); break;
			default: buf.putLong(Long.parseLong(v.trim()));
			}
		}
		return Arrays.copyOf(buf.array(), buf.position());
	}
}
