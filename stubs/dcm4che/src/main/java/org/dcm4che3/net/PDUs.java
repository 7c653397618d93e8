// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.AAssociateRQAC;
import org.dcm4che3.net.pdu.CommonExtendedNegotiation;
import org.dcm4che3.net.pdu.ExtendedNegotiation;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.RoleSelection;

/** Encodes and decodes the variable fields of A-ASSOCIATE-RQ and -AC PDUs (PS3.8 9.3.2, 9.3.3). */
final class PDUs {

	static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

	private PDUs() {
	}

	static byte[] encodeRQ(AAssociateRQ rq) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = writeHeader(bout, rq.getCalledAET(), rq.getCallingAET());
		for (PresentationContext pc : rq.getPresentationContexts()) {
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			item.write(new byte[] { (byte) pc.getPCID(), 0, 0, 0 });
			writeItem(new DataOutputStream(item), 0x30, ascii(pc.getAbstractSyntax()));
			for (String ts : pc.getTransferSyntaxes())
				writeItem(new DataOutputStream(item), 0x40, ascii(ts));
			writeItem(out, 0x20, item.toByteArray());
		}
		writeUserInfo(out, rq, true);
		return bout.toByteArray();
	}

	/** Contexts the AC names without a transfer syntax (rejected ones) repeat the first one proposed. */
	static byte[] encodeAC(AAssociateAC ac, AAssociateRQ rq) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = writeHeader(bout,
				ac.getCalledAET() != null ? ac.getCalledAET() : rq.getCalledAET(),
				ac.getCallingAET() != null ? ac.getCallingAET() : rq.getCallingAET());
		for (PresentationContext pc : ac.getPresentationContexts()) {
			String ts = pc.getTransferSyntax();
			PresentationContext rqpc = rq.getPresentationContext(pc.getPCID());
			if (ts == null && rqpc != null)
				ts = rqpc.getTransferSyntax();
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			item.write(new byte[] { (byte) pc.getPCID(), 0, (byte) pc.getResult(), 0 });
			writeItem(new DataOutputStream(item), 0x40, ascii(ts != null ? ts : ""));
			writeItem(out, 0x21, item.toByteArray());
		}
		writeUserInfo(out, ac, false);
		return bout.toByteArray();
	}

	private static DataOutputStream writeHeader(ByteArrayOutputStream bout, String called, String calling)
			throws IOException {
		DataOutputStream out = new DataOutputStream(bout);
		out.writeShort(1); // protocol version
		out.writeShort(0);
		out.write(aet(called));
		out.write(aet(calling));
		out.write(new byte[32]);
		writeItem(out, 0x10, ascii(APPLICATION_CONTEXT));
		return out;
	}

	/**
	 * This stub never writes a user identity sub-item, which dcm4che's encoder adds when the RQ or
	 * AC carries one.
	 */
	private static void writeUserInfo(DataOutputStream out, AAssociateRQAC rqac, boolean rq) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream ui = new DataOutputStream(bout);
		writeItem(ui, 0x51, ByteBuffer.allocate(4).putInt(rqac.getMaxPDULength()).array());
		writeItem(ui, 0x52, ascii(rqac.getImplClassUID()));
		if (rqac.getMaxOpsInvoked() != 1 || rqac.getMaxOpsPerformed() != 1)
			writeItem(ui, 0x53, ByteBuffer.allocate(4).putShort((short) rqac.getMaxOpsInvoked())
					.putShort((short) rqac.getMaxOpsPerformed()).array());
		for (RoleSelection rs : rqac.getRoleSelections()) {
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			writeUID(new DataOutputStream(item), rs.getSOPClassUID());
			item.write(rs.isSCU() ? 1 : 0);
			item.write(rs.isSCP() ? 1 : 0);
			writeItem(ui, 0x54, item.toByteArray());
		}
		if (rqac.getImplVersionName() != null)
			writeItem(ui, 0x55, ascii(rqac.getImplVersionName()));
		for (ExtendedNegotiation en : rqac.getExtendedNegotiations()) {
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			writeUID(new DataOutputStream(item), en.getSOPClassUID());
			item.write(en.getInformation());
			writeItem(ui, 0x56, item.toByteArray());
		}
		if (rq)
			for (CommonExtendedNegotiation cen : rqac.getCommonExtendedNegotiations()) {
				ByteArrayOutputStream item = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(item);
				writeUID(d, cen.getSOPClassUID());
				writeUID(d, cen.getServiceClass());
				ByteArrayOutputStream related = new ByteArrayOutputStream();
				for (String uid : cen.getRelatedGeneralSOPClassUIDs())
					writeUID(new DataOutputStream(related), uid);
				d.writeShort(related.size());
				related.writeTo(d);
				writeItem(ui, 0x57, item.toByteArray());
			}
		writeItem(out, 0x50, bout.toByteArray());
	}

	private static void writeItem(DataOutputStream out, int type, byte[] content) throws IOException {
		out.write(type);
		out.write(0);
		out.writeShort(content.length);
		out.write(content);
	}

	private static void writeUID(DataOutputStream out, String uid) throws IOException {
		byte[] b = ascii(uid);
		out.writeShort(b.length);
		out.write(b);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] aet(String aet) {
		// Titles longer than 16 bytes are cut to 16 in this stub, while dcm4che throws
		// IllegalArgumentException when such a title is set on the RQ or AC.
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) ' ');
		byte[] a = ascii(aet != null ? aet : "");
		System.arraycopy(a, 0, b, 0, Math.min(16, a.length));
		return b;
	}

	static AAssociateRQ decodeRQ(byte[] pdu) throws IOException {
		AAssociateRQ rq = new AAssociateRQ();
		ByteBuffer bb = decodeHeader(pdu, rq);
		// Items other than presentation contexts and user information are skipped in this stub,
		// the application context item among them, while dcm4che's decoder stores the application
		// context name in the RQ.
		while (bb.hasRemaining()) {
			int type = bb.get() & 0xff;
			bb.get();
			ByteBuffer item = slice(bb, bb.getShort() & 0xffff);
			if (type == 0x20) {
				int pcid = item.get() & 0xff;
				item.position(4);
				String as = null;
				List<String> tss = new ArrayList<>();
				while (item.hasRemaining()) {
					int subType = item.get() & 0xff;
					item.get();
					String uid = string(item, item.getShort() & 0xffff);
					if (subType == 0x30)
						as = uid;
					else if (subType == 0x40)
						tss.add(uid);
				}
				rq.addPresentationContext(new PresentationContext(pcid, as, tss.toArray(new String[0])));
			} else if (type == 0x50) {
				decodeUserInfo(item, rq);
			}
		}
		return rq;
	}

	/** The abstract syntax of each accepted context is taken from the request. */
	static AAssociateAC decodeAC(byte[] pdu, AAssociateRQ rq) throws IOException {
		AAssociateAC ac = new AAssociateAC();
		ByteBuffer bb = decodeHeader(pdu, ac);
		while (bb.hasRemaining()) {
			int type = bb.get() & 0xff;
			bb.get();
			ByteBuffer item = slice(bb, bb.getShort() & 0xffff);
			if (type == 0x21) {
				int pcid = item.get() & 0xff;
				item.get();
				int result = item.get() & 0xff;
				item.get();
				List<String> tss = new ArrayList<>();
				while (item.hasRemaining()) {
					int subType = item.get() & 0xff;
					item.get();
					String uid = string(item, item.getShort() & 0xffff);
					if (subType == 0x40 && result == 0)
						tss.add(uid);
				}
				PresentationContext rqpc = rq.getPresentationContext(pcid);
				ac.addPresentationContext(new PresentationContext(pcid, result,
						rqpc != null ? rqpc.getAbstractSyntax() : null, tss.toArray(new String[0])));
			} else if (type == 0x50) {
				decodeUserInfo(item, ac);
			}
		}
		return ac;
	}

	private static ByteBuffer decodeHeader(byte[] pdu, AAssociateRQAC rqac) {
		ByteBuffer bb = ByteBuffer.wrap(pdu);
		// The protocol version and the reserved field are skipped unread in this stub, while
		// dcm4che's decoder keeps the protocol version in the RQ or AC.
		bb.position(4);
		rqac.setCalledAET(string(bb, 16));
		rqac.setCallingAET(string(bb, 16));
		bb.position(68);
		return bb;
	}

	private static void decodeUserInfo(ByteBuffer bb, AAssociateRQAC rqac) {
		rqac.setImplVersionName(null);
		while (bb.hasRemaining()) {
			int type = bb.get() & 0xff;
			bb.get();
			ByteBuffer item = slice(bb, bb.getShort() & 0xffff);
			switch (type) {
			case 0x51:
				rqac.setMaxPDULength(item.getInt());
				break;
			case 0x52:
				rqac.setImplClassUID(string(item, item.remaining()));
				break;
			case 0x53:
				rqac.setMaxOpsInvoked(item.getShort() & 0xffff);
				rqac.setMaxOpsPerformed(item.getShort() & 0xffff);
				break;
			case 0x54:
				rqac.addRoleSelection(new RoleSelection(string(item, item.getShort() & 0xffff),
						item.get() != 0, item.get() != 0));
				break;
			case 0x55:
				rqac.setImplVersionName(string(item, item.remaining()));
				break;
			case 0x56: {
				String cuid = string(item, item.getShort() & 0xffff);
				byte[] info = new byte[item.remaining()];
				item.get(info);
				rqac.addExtendedNegotiation(new ExtendedNegotiation(cuid, info));
				break;
			}
			case 0x57: {
				String cuid = string(item, item.getShort() & 0xffff);
				String serviceClass = string(item, item.getShort() & 0xffff);
				ByteBuffer rel = slice(item, item.getShort() & 0xffff);
				List<String> related = new ArrayList<>();
				while (rel.hasRemaining())
					related.add(string(rel, rel.getShort() & 0xffff));
				rqac.addCommonExtendedNegotiation(new CommonExtendedNegotiation(cuid, serviceClass,
						related.toArray(new String[0])));
				break;
			}
			// User identity sub-items are skipped in this stub, like any other unknown type, while
			// dcm4che decodes them into the RQ or AC.
			default:
				break;
			}
		}
	}

	private static ByteBuffer slice(ByteBuffer bb, int len) {
		ByteBuffer item = bb.slice();
		item.limit(len);
		bb.position(bb.position() + len);
		return item;
	}

	/** ASCII without the padding (spaces, NUL) around it. */
	private static String string(ByteBuffer bb, int len) {
		byte[] b = new byte[len];
		bb.get(b);
		return new String(b, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
	}
}
