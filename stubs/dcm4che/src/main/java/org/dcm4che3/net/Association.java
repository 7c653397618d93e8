// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.dcm4che3.net.service.DicomServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DICOM association over one TCP connection, requested (ApplicationEntity.connect) or accepted
 * (a bound Connection). One reader thread per association reads the PDUs: it hands responses to
 * the handler registered for their message id and requests to the device's services, which run on
 * that thread. Commands go in implicit VR little endian, data sets in the context's transfer
 * syntax, in P-DATA-TF PDUs no longer than the peer accepts.
 */
public class Association {

	private static final Logger LOG = LoggerFactory.getLogger(Association.class);
	private static final AtomicInteger prevSerialNo = new AtomicInteger();
	private static final int MAX_PDU_LENGTH = 16378;

	private final int serialNo = prevSerialNo.incrementAndGet();
	private final Device device;
	private final Connection conn;
	private final Socket sock;
	private final boolean requestor;
	private final DataInputStream in;
	private final OutputStream out;
	private final Object writeLock = new Object();
	private final Map<String, Object> properties = new HashMap<>();
	private final Map<Integer, DimseRSPHandler> rspHandlers = new HashMap<>();
	private final List<AssociationListener> listeners = new CopyOnWriteArrayList<>();
	private final CountDownLatch socketClosed = new CountDownLatch(1);
	private final AtomicInteger msgId = new AtomicInteger();
	private ApplicationEntity ae;
	private AAssociateRQ rq;
	private AAssociateAC ac;
	private int maxPDULength = MAX_PDU_LENGTH;
	private Thread reader;
	private volatile boolean closed;

	private Association(ApplicationEntity ae, Device device, Connection conn, Socket sock, boolean requestor)
			throws IOException {
		this.ae = ae;
		this.device = device;
		this.conn = conn;
		this.sock = sock;
		this.requestor = requestor;
		this.in = new DataInputStream(sock.getInputStream());
		this.out = new BufferedOutputStream(sock.getOutputStream());
	}

	/** Sends the A-ASSOCIATE-RQ on a connected socket and reads the answer. */
	static Association open(ApplicationEntity ae, Connection local, Socket sock, AAssociateRQ rq) throws IOException {
		Association as = new Association(ae, ae.getDevice(), local, sock, true);
		as.rq = rq;
		AssociationMonitor monitor = as.device.getAssociationMonitor();
		try {
			as.writePDU(1, PDUs.encodeRQ(rq));
			int type = as.in.readUnsignedByte();
			byte[] pdu = as.readPDUBody();
			switch (type) {
			case 2:
				as.ac = PDUs.decodeAC(pdu, rq);
				break;
			case 3:
				throw new AAssociateRJ(pdu[1] & 0xff, pdu[2] & 0xff, pdu[3] & 0xff);
			case 7:
				throw new AAbort(pdu[2] & 0xff, pdu[3] & 0xff);
			default:
				throw new IOException("Unexpected PDU type " + type + " in answer to A-ASSOCIATE-RQ");
			}
		} catch (AAssociateRJ e) {
			sock.close();
			if (monitor != null)
				monitor.onAssociationRejected(as, e);
			throw e;
		} catch (IOException e) {
			sock.close();
			if (monitor != null)
				monitor.onAssociationFailed(as, e);
			throw e;
		}
		as.setMaxPDULength(as.ac.getMaxPDULength());
		as.device.addAssociation(as);
		LOG.info("{}: A-ASSOCIATE-AC received", as);
		if (monitor != null)
			monitor.onAssociationEstablished(as);
		as.startReader(as::readPDUs);
		return as;
	}

	/** Starts an association on a socket a bound connection accepted: negotiation and reading run on its reader thread. */
	static void accept(Device device, Connection conn, Socket sock) throws IOException {
		Association as = new Association(null, device, conn, sock, false);
		as.startReader(() -> {
			if (as.negotiate())
				as.readPDUs();
		});
	}

	private void startReader(Runnable r) {
		reader = new Thread(() -> {
			try {
				r.run();
			} finally {
				close();
			}
		}, "assoc-" + serialNo);
		reader.setDaemon(true);
		reader.start();
	}

	private boolean negotiate() {
		AssociationMonitor monitor = device.getAssociationMonitor();
		try {
			int type = in.readUnsignedByte();
			byte[] pdu = readPDUBody();
			if (type != 1)
				throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.UNEXPECTED_PDU);
			rq = PDUs.decodeRQ(pdu);
		} catch (IOException e) {
			LOG.info("{}: no A-ASSOCIATE-RQ: {}", this, e.getMessage());
			if (device.getConnectionMonitor() != null)
				device.getConnectionMonitor().onConnectionRejected(conn, sock, e);
			writeAbort(e);
			return false;
		}
		LOG.info("{}: A-ASSOCIATE-RQ received", this);
		ae = device.getApplicationEntity(rq.getCalledAET());
		try {
			if (ae == null || !ae.isInstalled())
				throw new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT, AAssociateRJ.SOURCE_SERVICE_USER,
						AAssociateRJ.REASON_CALLED_AET_NOT_RECOGNIZED);
			device.addAssociation(this);
			// The user identity argument is null in this stub, whereas dcm4che first negotiates
			// user identity and passes its result here.
			ac = device.getAssociationHandler().makeAAssociateAC(this, rq, null);
			setMaxPDULength(rq.getMaxPDULength());
			writePDU(2, PDUs.encodeAC(ac, rq));
		} catch (AAssociateRJ e) {
			LOG.info("{}: {}", this, e.getMessage());
			if (monitor != null)
				monitor.onAssociationRejected(this, e);
			try {
				writePDU(3, new byte[] { 0, (byte) e.getResult(), (byte) e.getSource(), (byte) e.getReason() });
			} catch (IOException e2) {
				LOG.debug("{}: sending A-ASSOCIATE-RJ failed: {}", this, e2.getMessage());
			}
			return false;
		} catch (IOException | RuntimeException e) {
			LOG.info("{}: negotiation failed: {}", this, e.toString());
			writeAbort(e);
			return false;
		}
		if (monitor != null)
			monitor.onAssociationAccepted(this);
		return true;
	}

	private void writeAbort(Exception e) {
		AAbort aa = e instanceof AAbort ? (AAbort) e : new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
		try {
			writePDU(7, new byte[] { 0, 0, (byte) aa.getSource(), (byte) aa.getReason() });
		} catch (IOException e2) {
			LOG.debug("{}: sending A-ABORT failed: {}", this, e2.getMessage());
		}
	}

	/**
	 * Unlike dcm4che, which bounds the peer's maximum by the connection's send PDU length and
	 * reads zero as that bound, this stub turns zero or less into the fixed 16378 and caps other
	 * values at 1 MiB, so a peer offering 0 gets PDUs of at most 16378 bytes.
	 */
	private void setMaxPDULength(int peerMax) {
		maxPDULength = peerMax <= 0 ? MAX_PDU_LENGTH : Math.min(peerMax, 1 << 20);
	}

	private byte[] readPDUBody() throws IOException {
		in.readUnsignedByte();
		int len = in.readInt();
		if (len < 0 || len > (64 << 20))
			throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private void writePDU(int type, byte[] body) throws IOException {
		synchronized (writeLock) {
			out.write(type);
			out.write(0);
			writeInt(body.length);
			out.write(body);
			out.flush();
		}
	}

	private void writeInt(int v) throws IOException {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/** Reads PDUs until the association ends. */
	private void readPDUs() {
		ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
		Attributes cmd = null;
		try {
			while (!closed) {
				int type = in.read();
				if (type < 0)
					return;
				byte[] pdu = readPDUBody();
				switch (type) {
				case 4:
					for (int off = 0; off < pdu.length;) {
						int len = ((pdu[off] & 0xff) << 24) | ((pdu[off + 1] & 0xff) << 16)
								| ((pdu[off + 2] & 0xff) << 8) | (pdu[off + 3] & 0xff);
						int pcid = pdu[off + 4] & 0xff;
						int mch = pdu[off + 5];
						if ((mch & 1) != 0) {
							cmdBuf.write(pdu, off + 6, len - 2);
							if ((mch & 2) != 0) {
								cmd = readCommand(cmdBuf.toByteArray());
								cmdBuf.reset();
								if (cmd.getInt(Tag.CommandDataSetType, 0) == Commands.NO_DATASET)
									onDIMSE(pcid, cmd, null);
							}
						} else {
							if (cmd == null)
								throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.UNEXPECTED_PDU);
							dataBuf.write(pdu, off + 6, len - 2);
							if ((mch & 2) != 0) {
								byte[] data = dataBuf.toByteArray();
								dataBuf.reset();
								onDIMSE(pcid, cmd, data);
								cmd = null;
							}
						}
						off += 4 + len;
					}
					break;
				case 5:
					LOG.info("{}: A-RELEASE-RQ received", this);
					writePDU(6, new byte[4]);
					return;
				case 6:
					LOG.info("{}: A-RELEASE-RP received", this);
					return;
				case 7:
					LOG.info("{}: A-ABORT received (source {}, reason {})", this, pdu[2], pdu[3]);
					return;
				default:
					throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.UNEXPECTED_PDU);
				}
			}
		} catch (AAbort e) {
			LOG.info("{}: aborting: {}", this, e.getMessage());
			writeAbort(e);
		} catch (IOException e) {
			if (!closed)
				LOG.info("{}: connection lost: {}", this, e.getMessage());
		}
	}

	private static Attributes readCommand(byte[] b) throws IOException {
		try (DicomInputStream din = new DicomInputStream(new ByteArrayInputStream(b), UID.ImplicitVRLittleEndian)) {
			return din.readDataset();
		}
	}

	private Attributes readDataset(PresentationContext pc, byte[] data) throws IOException {
		try (DicomInputStream din = new DicomInputStream(new ByteArrayInputStream(data), pc.getTransferSyntax())) {
			return din.readDataset();
		}
	}

	private void onDIMSE(int pcid, Attributes cmd, byte[] data) throws IOException {
		Dimse dimse = Dimse.valueOf(cmd.getInt(Tag.CommandField, -1));
		PresentationContext pc = ac.getPresentationContext(pcid);
		if (dimse == null || pc == null || !pc.isAccepted())
			throw new AAbort(AAbort.UL_SERIVE_PROVIDER, AAbort.UNEXPECTED_PDU);
		if (dimse.isRSP()) {
			int status = cmd.getInt(Tag.Status, -1);
			DimseRSPHandler h;
			synchronized (rspHandlers) {
				h = rspHandlers.get(cmd.getInt(Tag.MessageIDBeingRespondedTo, -1));
			}
			if (h == null) {
				LOG.warn("{}: response to unknown message id: {}", this, cmd);
				return;
			}
			h.onDimseRSP(this, cmd, data != null ? readDataset(pc, data) : null);
			if (!Status.isPending(status))
				synchronized (rspHandlers) {
					rspHandlers.remove(h.getMessageID());
					rspHandlers.notifyAll();
				}
		} else if (dimse != Dimse.C_CANCEL_RQ) {
			onDimseRQ(pc, dimse, cmd, data);
		}
	}

	/** Hands a request to the device's services; a failure is answered with its status. */
	private void onDimseRQ(PresentationContext pc, Dimse dimse, Attributes cmd, byte[] data) throws IOException {
		DicomServiceRegistry services = device.getDimseRQHandler();
		try {
			if (services == null)
				throw new DicomServiceException(Status.UnrecognizedOperation);
			services.onDimseRQ(this, pc, dimse, cmd, data != null ? new ByteArrayInputStream(data) : null);
		} catch (AAbort e) {
			throw e;
		} catch (DicomServiceException e) {
			LOG.info("{}: {} failed: {}", this, dimse, e.getMessage());
			writeDimseRSP(pc, e.mkRSP(cmd), null);
		} catch (Exception e) {
			LOG.warn("{}: {} failed", this, dimse, e);
			writeDimseRSP(pc, new DicomServiceException(Status.ProcessingFailure, String.valueOf(e.getMessage()), true).mkRSP(cmd), null);
		}
	}

	private void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			sock.close();
		} catch (IOException e) {
			LOG.debug("{}: closing the socket failed: {}", this, e.getMessage());
		}
		device.removeAssociation(this);
		DimseRSPHandler[] pending;
		synchronized (rspHandlers) {
			pending = rspHandlers.values().toArray(new DimseRSPHandler[0]);
			rspHandlers.clear();
			rspHandlers.notifyAll();
		}
		for (DimseRSPHandler h : pending)
			h.onClose(this);
		if (ae != null)
			device.getAssociationHandler().onClose(this);
		if (ac != null && device.getAssociationMonitor() != null)
			device.getAssociationMonitor().onAssociationClosed(this);
		for (AssociationListener l : listeners)
			l.onClose(this);
		socketClosed.countDown();
		LOG.info("{}: closed", this);
	}

	// -- DIMSE --

	/** Sends a command and its data set, if any, on a context; every response goes to rspHandler. */
	public void invoke(PresentationContext pc, Attributes cmd, DataWriter data, DimseRSPHandler rspHandler,
			int sendTimeout, int rspTimeout) throws IOException, InterruptedException {
		// sendTimeout and rspTimeout are ignored in this stub, whereas dcm4che uses the response
		// timeout to stop waiting for a peer that does not answer. Here only the association
		// closing ends the wait for a silent peer.
		synchronized (rspHandlers) {
			rspHandlers.put(rspHandler.getMessageID(), rspHandler);
		}
		try {
			writeDIMSE(pc, cmd, data);
		} catch (IOException e) {
			synchronized (rspHandlers) {
				rspHandlers.remove(rspHandler.getMessageID());
			}
			throw e;
		}
	}

	/** Sends a response (pending or final) to a request this association received. */
	public void writeDimseRSP(PresentationContext pc, Attributes cmd, Attributes data) throws IOException {
		writeDIMSE(pc, cmd, data == null ? null : (out, tsuid) -> writeDataset(out, tsuid, data));
	}

	private void writeDIMSE(PresentationContext pc, Attributes cmd, DataWriter data) throws IOException {
		if (closed)
			throw new IOException(this + " is closed");
		cmd.setInt(Tag.CommandDataSetType, VR.US, data == null ? Commands.NO_DATASET : 0);
		cmd.remove(Tag.CommandGroupLength);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writeDataset(bout, UID.ImplicitVRLittleEndian, cmd);
		cmd.setInt(Tag.CommandGroupLength, VR.UL, bout.size());
		synchronized (writeLock) {
			PDVOutputStream pdv = new PDVOutputStream(pc.getPCID(), 1);
			writeDataset(pdv, UID.ImplicitVRLittleEndian, cmd);
			pdv.close();
			if (data != null) {
				pdv = new PDVOutputStream(pc.getPCID(), 0);
				data.writeTo(pdv, pc.getTransferSyntax());
				pdv.close();
			}
			out.flush();
		}
	}

	private static void writeDataset(OutputStream out, String tsuid, Attributes ds) throws IOException {
		DicomOutputStream dout = new DicomOutputStream(out, tsuid);
		dout.writeDataset(null, ds);
		dout.flush();
	}

	/** Cuts what is written into PDVs that fit the peer's maximum PDU length; close() sends the last one. */
	private class PDVOutputStream extends OutputStream {

		private final int pcid;
		private final int command;
		private final byte[] buf = new byte[maxPDULength - 6];
		private int count;

		PDVOutputStream(int pcid, int command) {
			this.pcid = pcid;
			this.command = command;
		}

		@Override
		public void write(int b) throws IOException {
			if (count == buf.length)
				writePDV(false);
			buf[count++] = (byte) b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (count == buf.length)
					writePDV(false);
				int n = Math.min(len, buf.length - count);
				System.arraycopy(b, off, buf, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		@Override
		public void close() throws IOException {
			writePDV(true);
		}

		private void writePDV(boolean last) throws IOException {
			out.write(4);
			out.write(0);
			writeInt(count + 6);
			writeInt(count + 2);
			out.write(pcid);
			out.write(command | (last ? 2 : 0));
			out.write(buf, 0, count);
			count = 0;
		}
	}

	public int nextMessageID() {
		return msgId.updateAndGet(i -> i >= 0xFFFF ? 1 : i + 1);
	}

	/** The accepted context for a SOP class, with the transfer syntax if one is given and accepted. */
	public PresentationContext pcFor(String cuid, String tsuid) throws IOException {
		PresentationContext any = null;
		for (PresentationContext pc : ac.getPresentationContexts()) {
			if (pc.isAccepted() && cuid.equals(pc.getAbstractSyntax())) {
				if (tsuid == null || tsuid.equals(pc.getTransferSyntax()))
					return pc;
				if (any == null)
					any = pc;
			}
		}
		if (any == null)
			throw new IOException("No presentation context for " + cuid + " accepted by " + getRemoteAET());
		return any;
	}

	public void cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid,
			DimseRSPHandler rspHandler) throws IOException, InterruptedException {
		PresentationContext pc = pcFor(cuid, tsuid);
		invoke(pc, Commands.mkCStoreRQ(rspHandler.getMessageID(), cuid, iuid, priority), data, rspHandler,
				conn.getSendTimeout(), conn.getResponseTimeout());
	}

	/** autoCancel is not acted on: every caller lets all responses come. */
	public DimseRSP cfind(String cuid, int priority, Attributes keys, String tsuid, int autoCancel)
			throws IOException, InterruptedException {
		FutureDimseRSP rsp = new FutureDimseRSP(nextMessageID());
		invoke(pcFor(cuid, tsuid), Commands.mkCFindRQ(rsp.getMessageID(), cuid, priority), dataWriter(keys), rsp,
				conn.getSendTimeout(), conn.getResponseTimeout());
		return rsp;
	}

	public DimseRSP cmove(String cuid, int priority, Attributes keys, String tsuid, String destination)
			throws IOException, InterruptedException {
		FutureDimseRSP rsp = new FutureDimseRSP(nextMessageID());
		cmove(cuid, priority, keys, tsuid, destination, rsp);
		return rsp;
	}

	public void cmove(String cuid, int priority, Attributes keys, String tsuid, String destination,
			DimseRSPHandler rspHandler) throws IOException, InterruptedException {
		invoke(pcFor(cuid, tsuid), Commands.mkCMoveRQ(rspHandler.getMessageID(), cuid, priority, destination),
				dataWriter(keys), rspHandler, conn.getSendTimeout(), conn.getResponseTimeout());
	}

	public DimseRSP ncreate(String cuid, String iuid, Attributes data, String tsuid)
			throws IOException, InterruptedException {
		FutureDimseRSP rsp = new FutureDimseRSP(nextMessageID());
		invoke(pcFor(cuid, tsuid), Commands.mkNCreateRQ(rsp.getMessageID(), cuid, iuid), dataWriter(data), rsp,
				conn.getSendTimeout(), conn.getResponseTimeout());
		return rsp;
	}

	private static DataWriter dataWriter(Attributes ds) {
		return ds == null ? null : (out, tsuid) -> writeDataset(out, tsuid, ds);
	}

	// -- teardown --

	/** Sends A-RELEASE-RQ and, unless called on the reader thread, waits until the peer answered and the socket closed. */
	public void release() throws IOException {
		writePDU(5, new byte[4]);
		if (Thread.currentThread() != reader) {
			try {
				waitForSocketClose();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void waitForOutstandingRSP() throws InterruptedException {
		synchronized (rspHandlers) {
			while (!rspHandlers.isEmpty())
				rspHandlers.wait();
		}
	}

	public void waitForSocketClose() throws InterruptedException {
		socketClosed.await();
	}

	// -- accessors --

	public boolean isRequestor() {
		return requestor;
	}

	public String getCalledAET() {
		return rq != null ? rq.getCalledAET() : null;
	}

	public String getCallingAET() {
		return rq != null ? rq.getCallingAET() : null;
	}

	public String getRemoteAET() {
		return requestor ? getCalledAET() : getCallingAET();
	}

	public ApplicationEntity getApplicationEntity() {
		return ae;
	}

	public Device getDevice() {
		return device;
	}

	/** The local connection. */
	public Connection getConnection() {
		return conn;
	}

	public Socket getSocket() {
		return sock;
	}

	public AAssociateAC getAAssociateAC() {
		return ac;
	}

	public void addAssociationListener(AssociationListener listener) {
		listeners.add(listener);
	}

	public Object getProperty(String key) {
		synchronized (properties) {
			return properties.get(key);
		}
	}

	public <T> T getProperty(Class<T> clazz) {
		return clazz.cast(getProperty(clazz.getName()));
	}

	public Object setProperty(String key, Object value) {
		synchronized (properties) {
			return properties.put(key, value);
		}
	}

	public <T> Object setProperty(Class<T> clazz, Object value) {
		return setProperty(clazz.getName(), value);
	}

	public boolean containsProperty(String key) {
		synchronized (properties) {
			return properties.containsKey(key);
		}
	}

	public Object clearProperty(String key) {
		synchronized (properties) {
			return properties.remove(key);
		}
	}

	@Override
	public String toString() {
		return (requestor ? getCallingAET() + "->" + getCalledAET() : getCalledAET() + "<-" + getCallingAET())
				+ "(" + serialNo + ")";
	}
}
