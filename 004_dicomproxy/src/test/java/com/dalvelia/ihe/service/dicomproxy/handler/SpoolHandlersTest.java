/*
 * Runs the proxy and the transaction log in-process from a config.xml written to the temp dir,
 * beside a dcmqrscp serving QRSCP and QRSCP2, a storescp as ARCHIVE and an in-process C-FIND SCP
 * as FINDSCP. start brings the external servers up first and only then creates the services,
 * because the config needs their ports; stop shuts them down in reverse. Tests send with storescu
 * or an in-process IAN SCU, then poll spool folders, the archive directory and the log file until
 * the handler's result appears. All tests share one proxy, spool and archive, so each uses its own
 * study UID below STY, except the MIGRATION and IAN tests, which use STY itself.
 */
package com.dalvelia.ihe.service.dicomproxy.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.dicom.Dcmqrscp;
import com.dalvelia.ihe.service.dicomproxy.DicomProxyConstr;
import com.dalvelia.ihe.service.dicomproxy.Proxy;
import com.dalvelia.ihe.service.dicomproxy.services.TransactionLogConstr;
import com.dalvelia.ihe.service.dicomproxy.services.transactionlog.TransactionLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DeviceService;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.AbstractDicomService;
import org.dcm4che3.net.service.DicomServiceRegistry;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handlers FORWARD, MIGRATION and IAN2IOCM, a security rule and the transaction log, in the
 * proxy and transaction log as the program creates them from config.xml. A dcmqrscp (QRSCP, QRSCP2)
 * is FORWARD's C-MOVE source, a storescp (ARCHIVE) the destination of every rule.
 */
class SpoolHandlersTest {

	/**
	 * Root UID: tests append their own suffix, while the FINDSCP instances and the IAN use STY
	 * itself.
	 */
	static final String STY = "1.2.826.0.1.3680043.2.1125.9";

	@TempDir
	static Path dir;
	static Process qr, archive;
	/**
	 * Serves FINDSCP, the AE that MIGRATION's migAttributesCoercionAET names.
	 */
	static DeviceService findScp;
	static Proxy proxy;
	static TransactionLog tlog;
	/**
	 * proxyPort is read again by sendIan, qrPort by the forward test's storescu to dcmqrscp.
	 */
	static int proxyPort, qrPort;

	@BeforeAll
	static void start() throws Exception {
		proxyPort = Dcmqrscp.freePort();
		qrPort = Dcmqrscp.freePort();
		int archivePort = Dcmqrscp.freePort(), findPort = Dcmqrscp.freePort();
		// archived reads the files storescp writes into dir/archive.
		archive = listening(archivePort, "storescp", "-aet", "ARCHIVE", "-od", Files.createDirectories(dir.resolve("archive")).toString(), "" + archivePort);
		// ARCHIVE in the HostTable lets dcmqrscp C-MOVE to the storescp; QRSCP and QRSCP2 each get
		// their own storage folder, so an instance stored to QRSCP is not found through QRSCP2.
		Files.writeString(dir.resolve("qr.cfg"), "NetworkTCPPort = " + qrPort + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nARCHIVE = (ARCHIVE, 127.0.0.1, " + archivePort + ")\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\nQRSCP " + Files.createDirectories(dir.resolve("QRSCP")) + " RW (100, 100mb) ANY\n"
				+ "QRSCP2 " + Files.createDirectories(dir.resolve("QRSCP2")) + " RW (100, 100mb) ANY\nAETable END\n");
		qr = listening(qrPort, "dcmqrscp", "-c", dir.resolve("qr.cfg").toString(), "" + qrPort);
		// FINDSCP holds STY.1.1 twice, in series STY.1 and STY.2, plus STY.2.2 in STY.2: the
		// duplicate UID that the migration test relies on.
		findScp = startFindScp(findPort, instance(STY + ".1", STY + ".1.1", "Doe^John"),
				instance(STY + ".2", STY + ".1.1", "Doe^John"), instance(STY + ".2", STY + ".2.2", "Doe^John"));

		String spool = dir.resolve("spool").toString();
		Files.writeString(dir.resolve("config.xml"), "<config>\n"
				+ " <node name=\"dcm4chee-proxy\">\n"
				+ "  <dcmProxyDevice>true</dcmProxyDevice>\n"
				+ "  <spoolSchedulerInterval>PT1S</spoolSchedulerInterval>\n"
				+ "  <spoolSchedulerGracetime>PT1S</spoolSchedulerGracetime>\n"
				+ "  <dcmSecurityRule>localOnly</dcmSecurityRule>\n"
				+ "  <node name=\"dcmSecurityRules\"><node name=\"localOnly\"><allowedIP>127.0.0.1</allowedIP></node>\n"
				+ "   <node name=\"otherHost\"><allowedIP>127.0.0.2</allowedIP></node></node>\n"
				+ "  <node name=\"spoolAutoRetry\"><node name=\"1\"><folder>" + spool + "/retry1</folder><graceTime>PT1S</graceTime></node></node>\n"
				+ "  <node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + proxyPort + "</dicomPort></node></node>\n"
				+ "  <node name=\"dcmNetworkAE\"><node name=\"PROXY\">\n"
				+ "   <dcmProxyNetworkAE>true</dcmProxyNetworkAE>\n"
				+ "   <spoolProcessDirectory>" + spool + "</spoolProcessDirectory>\n"
				+ "   <spoolSuccessDirectory>" + spool + "/success</spoolSuccessDirectory>\n"
				+ "   <spoolFailedDirectory>" + spool + "/failed</spoolFailedDirectory>\n"
				+ "   <spoolCriticalDirectory>" + spool + "/critical</spoolCriticalDirectory>\n"
				+ "   <spoolRetryDirectory>" + spool + "/retry</spoolRetryDirectory>\n"
				+ "   <node name=\"dcmForwardRule\">\n"
				+ "    <node name=\"FORWARD\"><dcmFilterCallingAET>QRSCP</dcmFilterCallingAET><dcmFilterCallingAET>QRSCP2</dcmFilterCallingAET>"
				+ "<forwardDestination>aet:ARCHIVE</forwardDestination><preStoreHandler>FORWARD</preStoreHandler></node>\n"
				+ "    <node name=\"MIGRATION\"><dcmFilterCallingAET>MIGSCU</dcmFilterCallingAET><forwardDestination>aet:ARCHIVE</forwardDestination>"
				+ "<preStoreHandler>MIGRATION</preStoreHandler><migDoInstanceUIDCoercion>true</migDoInstanceUIDCoercion>"
				+ "<migAttributesCoercionAET>FINDSCP</migAttributesCoercionAET><migOriginalFileBase>" + dir.resolve("orig") + "</migOriginalFileBase>"
				+ "<migStampsFileBase>" + dir.resolve("stamps") + "</migStampsFileBase></node>\n"
				+ "    <node name=\"IAN2IOCM\"><dcmFilterCallingAET>IANSCU</dcmFilterCallingAET><forwardDestination>aet:ARCHIVE</forwardDestination>"
				+ "<preStoreHandler>IAN2IOCM</preStoreHandler></node>\n"
				+ "    <node name=\"LOCKED\"><dcmFilterCallingAET>LOCKEDSCU</dcmFilterCallingAET><forwardDestination>aet:ARCHIVE</forwardDestination>"
				+ "<preStoreHandler>IAN2IOCM</preStoreHandler><dcmSecurityRule>otherHost</dcmSecurityRule></node>\n"
				+ "   </node>\n"
				// an AE without the proxy extension beside PROXY
				+ "  </node><node name=\"LOCAL\"/></node>\n"
				+ " </node>\n"
				+ peer("ARCHIVE", archivePort) + peer("QRSCP", qrPort) + peer("QRSCP2", qrPort) + peer("FINDSCP", findPort)
				+ " <node name=\"transactionlog-device\"><node name=\"publisher\"><node name=\"file\"><url>" + dir.resolve("log/tlog.jsn")
				+ "</url></node></node></node>\n"
				+ "</config>\n");
		// The constructors read config.xml from the directory this property names; stop clears it
		// so later classes in the same JVM do not pick it up.
		System.setProperty(ConfigResolver.ConfigDirProperty, dir.toString());
		// Transaction log and proxy are separate services built from the same config; the forward
		// test reads the log's file publisher output at log/tlog.jsn.
		tlog = new TransactionLogConstr().create();
		tlog.start();
		proxy = new DicomProxyConstr().create();
		proxy.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// In-process services stop first, then the external servers; waitFor makes sure each
		// process is gone before the temp dir is deleted.
		proxy.stop();
		tlog.stop();
		findScp.stop();
		for (Process p : new Process[] { qr, archive }) {
			p.destroy();
			p.waitFor();
		}
		System.clearProperty(ConfigResolver.ConfigDirProperty);
	}

	static String peer(String aet, int port) {
		return " <node name=\"" + aet.toLowerCase() + "\"><node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + port + "</dicomPort></node></node><node name=\"dcmNetworkAE\"><node name=\"" + aet + "\"/></node></node>\n";
	}

	/** Starts a dcmtk server and polls until it listens. */
	static Process listening(int port, String... cmd) throws Exception {
		// Output goes to <tool>.log in dir, named after cmd[0].
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(cmd[0] + ".log").toFile()).start();
		// The socket only serves as a non-null marker, already closed by try-with-resources; after
		// 30 s poll gives null and the assertion fails.
		assertNotNull(poll(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return s;
			} catch (IOException e) {
				return null;
			}
		}), cmd[0] + " does not listen");
		return p;
	}

	/** Polls (at most 30 s) until get returns a value. */
	static <T> T poll(Supplier<T> get) throws InterruptedException {
		// Sleeps 50 ms between tries and gives null on timeout, so callers must assert non-null;
		// exceptions thrown by get are not caught here.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T t = get.get();
			if (t != null)
				return t;
		}
		return null;
	}

	/** The spool result file of the study below the spool folder, read once it is there. */
	static JSONObject awaitFiled(String folder, String styUid) throws InterruptedException {
		// Walks the whole spool tree on every try; an IOException while walking, as when a file
		// moves away mid-walk, just counts as not there yet, and among several matches the first
		// found is read.
		return poll(() -> {
			try (Stream<Path> files = Files.walk(dir.resolve("spool"))) {
				// Path.startsWith compares whole name elements, so folder "retry" would not match
				// "retry1"; the name must end in -FORWARD-FORWARD-<study>.jsn.
				List<Path> found = files.filter(p -> p.startsWith(dir.resolve("spool").resolve(folder)) && p.toString().endsWith("-FORWARD-FORWARD-" + styUid + ".jsn"))
						.collect(Collectors.toList());
				return found.isEmpty() ? null : SpoolFiles.readFile(found.get(0).toFile());
			} catch (IOException e) {
				return null;
			}
		});
	}

	/**
	 * Only the study, series and SOP instance UIDs take part in the FINDSCP's matching.
	 */
	static Attributes instance(String serUid, String insUid, String patName) {
		Attributes ins = new Attributes();
		ins.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		ins.setString(Tag.SOPInstanceUID, VR.UI, insUid);
		ins.setString(Tag.Modality, VR.CS, "CT");
		ins.setString(Tag.PatientName, VR.PN, patName);
		ins.setString(Tag.StudyInstanceUID, VR.UI, STY);
		ins.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
		return ins;
	}

	/** A DICOM file from dump2dcm lines, written in the given charset. */
	static File dcm(String name, java.nio.charset.Charset cs, String... lines) throws Exception {
		// dump2dcm reads the bytes as written, so the charset decides how non-ASCII text reaches
		// the file: the migration test makes one ISO 8859-1 original and one UTF-8 copy.
		Path dump = Files.write(dir.resolve(name + ".txt"), String.join("\n", lines).getBytes(cs));
		File f = dir.resolve(name + ".dcm").toFile();
		Dcmqrscp.run("dump2dcm", "+te", dump.toString(), f.toString());
		return f;
	}

	/**
	 * A CT instance with the given UIDs, patient ID PID1 and ASCII content only.
	 */
	static File ct(String name, String styUid, String serUid, String insUid) throws Exception {
		return dcm(name, StandardCharsets.US_ASCII, "(0008,0016) UI =CTImageStorage", "(0008,0018) UI [" + insUid + "]", "(0008,0060) CS [CT]",
				"(0010,0020) LO [PID1]", "(0020,000d) UI [" + styUid + "]", "(0020,000e) UI [" + serUid + "]");
	}

	/** Runs storescu -v; its exit code and output. */
	static String storescu(String aet, String aec, int port, File... files) throws Exception {
		// -v makes storescu log each file's status, which the security test searches for its
		// status code.
		List<String> cmd = new ArrayList<String>(List.of("storescu", "-v", "-aet", aet, "-aec", aec, "127.0.0.1", "" + port));
		for (File f : files)
			cmd.add(f.toString());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to its end before waitFor so the process never blocks on a full pipe;
		// the result begins with the exit code, so startsWith("0") means success.
		String out = new String(p.getInputStream().readAllBytes());
		return p.waitFor() + "\n" + out;
	}

	/**
	 * storescp names files by SOP class abbreviation and SOP instance UID, as in CT.<iuid> or
	 * KO.<iuid>.
	 */
	static Attributes archived(String name) throws IOException {
		try (DicomInputStream in = new DicomInputStream(dir.resolve("archive").resolve(name).toFile())) {
			return in.readDataset();
		}
	}

	/**
	 * A C-FIND SCP on the stand-in network classes answering SERIES and IMAGE queries from the
	 * instances it holds: unlike dcmqrscp it keeps one SOP instance UID in two series, as the
	 * archives MIGRATION reads from may.
	 */
	static DeviceService startFindScp(int port, Attributes... held) throws Exception {
		Device device = new Device("findscp");
		Connection conn = new Connection();
		conn.setHostname("127.0.0.1");
		conn.setPort(port);
		device.setExecutor(Executors.newCachedThreadPool());
		device.setScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
		device.addConnection(conn);
		ApplicationEntity ae = new ApplicationEntity("FINDSCP");
		ae.addConnection(conn);
		device.addApplicationEntity(ae);
		DicomServiceRegistry services = new DicomServiceRegistry();
		// Only Study Root FIND is registered for this device.
		services.addDicomService(new AbstractDicomService(UID.StudyRootQueryRetrieveInformationModelFIND) {
			@Override
			public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes keys) throws IOException {
				// Any level but IMAGE is answered like SERIES: matched by study only, returning
				// series UIDs.
				boolean image = "IMAGE".equals(keys.getString(Tag.QueryRetrieveLevel));
				Set<String> sent = new HashSet<String>();
				for (Attributes ins : held) {
					// Skips instances of another study and, at IMAGE level, of another series.
					if (!ins.getString(Tag.StudyInstanceUID).equals(keys.getString(Tag.StudyInstanceUID))
							|| image && !ins.getString(Tag.SeriesInstanceUID).equals(keys.getString(Tag.SeriesInstanceUID)))
						continue;
					// Each match carries only the series UID and, at IMAGE level, the SOP instance
					// UID.
					Attributes match = new Attributes();
					match.setString(Tag.SeriesInstanceUID, VR.UI, ins.getString(Tag.SeriesInstanceUID));
					if (image)
						match.setString(Tag.SOPInstanceUID, VR.UI, ins.getString(Tag.SOPInstanceUID));
					// At SERIES level STY.1.1 and STY.2.2 both yield series STY.2, so the set of
					// sent match strings drops the second: a study query gives Pending for STY.1
					// and STY.2, then Success.
					if (sent.add(match.toString()))
						as.writeDimseRSP(pc, Commands.mkRSP(cmd, Status.Pending), match);
				}
				// A Success response without a dataset ends the C-FIND response stream.
				as.writeDimseRSP(pc, Commands.mkRSP(cmd, Status.Success), null);
			}
		});
		device.setDimseRQHandler(services);
		// The instance initializer calls init with the FINDSCP device, so start opens its
		// connection.
		DeviceService scp = new DeviceService() {
			{
				init(ae.getDevice());
			}
		};
		scp.start();
		return scp;
	}

	/** Sends an IAN of two instances of the study to the proxy; the status of its N-CREATE. */
	static int sendIan(String aet) throws Exception {
		Device device = new Device("ianscu");
		Connection conn = new Connection();
		device.setExecutor(Executors.newSingleThreadExecutor());
		device.setScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
		device.addConnection(conn);
		ApplicationEntity ae = new ApplicationEntity(aet);
		ae.addConnection(conn);
		device.addApplicationEntity(ae);
		// One presentation context, IAN with implicit VR little endian, called AET PROXY, calling
		// AET the rule-selecting aet.
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContext(new PresentationContext(1, UID.InstanceAvailabilityNotificationSOPClass, UID.ImplicitVRLittleEndian));
		rq.setCalledAET("PROXY");
		rq.setCallingAET(aet);
		Connection remote = new Connection();
		remote.setHostname("127.0.0.1");
		remote.setPort(proxyPort);
		// The local connection has no host or port and serves only to open the association.
		Association as = ae.connect(conn, remote, rq);
		Attributes ian = new Attributes();
		ian.setString(Tag.StudyInstanceUID, VR.UI, STY);
		Attributes ser = new Attributes();
		ser.setString(Tag.SeriesInstanceUID, VR.UI, STY + ".1");
		// One series STY.1 referencing two instances, STY.1.1 and STY.1.2, each retrievable from
		// QRSCP.
		Sequence refs = ser.newSequence(Tag.ReferencedSOPSequence, 2);
		for (int i = 1; i <= 2; i++) {
			Attributes ref = new Attributes();
			ref.setString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
			ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, STY + ".1." + i);
			ref.setString(Tag.RetrieveAETitle, VR.AE, "QRSCP");
			refs.add(ref);
		}
		ian.newSequence(Tag.ReferencedSeriesSequence, 1).add(ser);
		// N-CREATE with SOP instance UID STY.99; next waits for the single response before
		// release.
		DimseRSP rsp = as.ncreate(UID.InstanceAvailabilityNotificationSOPClass, STY + ".99", ian, null);
		rsp.next();
		as.release();
		// -1 if the response command carries no Status.
		return rsp.getCommand().getInt(Tag.Status, -1);
	}

	@Test
	void forwardMovesTheSpooledStudyAndLogsTheTraceAndTelemetry() throws Exception {
		String sty = STY + ".10";
		File f1 = ct("f1", sty, sty + ".1", sty + ".1.1"), f2 = ct("f2", sty, sty + ".1", sty + ".1.2");
		// Storing the files in QRSCP first lets the FORWARD handler's C-MOVE from QRSCP find them;
		// then they go to PROXY with calling AET QRSCP.
		assertTrue(storescu("QRSCP", "QRSCP", qrPort, f1, f2).startsWith("0"));
		assertTrue(storescu("QRSCP", "PROXY", proxyPort, f1, f2).startsWith("0"));

		// Spool content: sta is the final status, fwd.srcAET the calling AE, and dat maps study to
		// series to one entry per instance, here 2.
		JSONObject cont = awaitFiled("success", sty);
		assertNotNull(cont, "no success file");
		assertEquals("Success", cont.getString("sta"));
		assertEquals("QRSCP", cont.getJSONObject("fwd").getString("srcAET"));
		assertEquals(2, cont.getJSONObject("dat").getJSONObject(sty).getJSONObject(sty + ".1").length());
		Path log = dir.resolve("log/tlog.jsn");
		// Log lines are JSON: act FWD with the study UID marks the forward trace, cat TEL a
		// telemetry record whose val must hold pxyAssoc.
		assertNotNull(poll(() -> lines(log).stream().filter(l -> l.contains("\"act\":\"FWD\"") && l.contains(sty)).findFirst().orElse(null)),
				"no FORWARD trace");
		String tel = poll(() -> lines(log).stream().filter(l -> l.contains("\"cat\":\"TEL\"")).findFirst().orElse(null));
		assertNotNull(tel, "no telemetry");
		assertTrue(new JSONObject(tel).getJSONObject("val").has("pxyAssoc"), tel);
	}

	/**
	 * A missing file or a read error counts as no lines yet, so poll keeps trying.
	 */
	static List<String> lines(Path p) {
		try {
			return Files.isRegularFile(p) ? Files.readAllLines(p) : List.of();
		} catch (IOException e) {
			return List.of();
		}
	}

	@Test
	void failedMoveGoesToTheRetryFolderThenToFailed() throws Exception {
		// QRSCP2 does not hold the study: its C-MOVE completes no instance
		String sty = STY + ".20";
		assertTrue(storescu("QRSCP2", "PROXY", proxyPort, ct("r1", sty, sty + ".1", sty + ".1.1")).startsWith("0"));

		// First the file shows up in retry1 with ret 1 and the move's error code; after that
		// stage's 1 s grace the second failure files it in failed, with ret removed.
		JSONObject cont = awaitFiled("retry1", sty);
		assertNotNull(cont, "no retry file");
		assertEquals(1, cont.getInt("ret"));
		assertEquals(0xC200, cont.getInt("ecd"));
		cont = awaitFiled("failed", sty);
		assertNotNull(cont, "no failed file after the retry");
		assertEquals("Failed", cont.getString("sta"));
		assertFalse(cont.has("ret"));
	}

	@Test
	void migrationRenamesADuplicateUidAndRepairsAValueFromTheOriginal() throws Exception {
		// FINDSCP holds STY.1.1 in series STY.1 and STY.2; STY.2.2's name lost its u-umlaut (U+FFFD)
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve("stamps")).resolve("ts.gz")))) {
			out.write((STY + ".2,20240101120000\n").getBytes(StandardCharsets.US_ASCII));
		}
		String[] lines = { "(0008,0016) UI =CTImageStorage", "(0008,0018) UI [" + STY + ".2.2]", "(0008,0060) CS [CT]",
				"(0010,0010) PN [M\u00fcller^Hans]", "(0020,000d) UI [" + STY + "]", "(0020,000e) UI [" + STY + ".2]" };
		// The ISO 8859-1 original goes below migOriginalFileBase in a dated folder named by series
		// UID, in a file named by SOP instance UID.
		Files.move(dcm("orig", StandardCharsets.ISO_8859_1, lines).toPath(),
				Files.createDirectories(dir.resolve("orig/2024/01/01/" + STY + ".2")).resolve(STY + ".2.2"));
		lines[3] = "(0010,0010) PN [M\ufffdller^Hans]";
		// The copy sent is written as UTF-8 with the damaged name, so the correct name can only
		// come from the original.
		File broken = dcm("broken", StandardCharsets.UTF_8, lines);

		// dup reuses SOP instance UID STY.1.1 in series STY.2, while FINDSCP also lists that UID
		// under STY.1; the archive then holds it as STY.1.1.1.
		String out = storescu("MIGSCU", "PROXY", proxyPort, ct("dup", STY, STY + ".2", STY + ".1.1"), broken);
		assertTrue(out.startsWith("0"), out);

		Attributes renamed = archived("CT." + STY + ".1.1.1");
		assertEquals(STY + ".1.1.1", renamed.getString(Tag.SOPInstanceUID));
		// The renamed instance keeps its old UID in the Original Attributes Sequence, with reason
		// COERCE.
		Attributes orig = renamed.getSequence(Tag.OriginalAttributesSequence).get(0);
		assertEquals("COERCE", orig.getString(Tag.ReasonForTheAttributeModification));
		assertEquals(STY + ".1.1", orig.getSequence(Tag.ModifiedAttributesSequence).get(0).getString(Tag.SOPInstanceUID));
		Attributes repaired = archived("CT." + STY + ".2.2");
		// The repaired instance arrives with the original's character set and patient name.
		assertEquals("ISO_IR 100", repaired.getString(Tag.SpecificCharacterSet));
		assertEquals("M\u00fcller^Hans", repaired.getString(Tag.PatientName));
	}

	@Test
	void ianIsAnsweredWithTheResultOfItsIocmKosAtTheDestination() throws Exception {
		// The N-CREATE is answered with the result of the generated KOS at ARCHIVE, so the file is
		// already there when listFiles runs.
		assertEquals(Status.Success, sendIan("IANSCU"));

		File[] kos = dir.resolve("archive").toFile().listFiles((d, n) -> n.startsWith("KO."));
		// Exactly one KO file, as the only other IAN in this class, from LOCKEDSCU, is refused.
		assertEquals(1, kos.length);
		Attributes doc = archived(kos[0].getName());
		assertEquals("113039", doc.getSequence(Tag.ConceptNameCodeSequence).get(0).getString(Tag.CodeValue));
		// The evidence refers to series STY.1 with both instances in IAN order, and the content
		// sequence has two items.
		Attributes ser = doc.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence).get(0);
		assertEquals(STY + ".1", ser.getString(Tag.SeriesInstanceUID));
		Sequence refs = ser.getSequence(Tag.ReferencedSOPSequence);
		assertEquals(STY + ".1.2", refs.get(1).getString(Tag.ReferencedSOPInstanceUID));
		assertEquals(2, doc.getSequence(Tag.ContentSequence).size());
	}

	@Test
	void securityRuleRefusesTheDimseOfAHostItDoesNotAllow() throws Exception {
		String out = storescu("LOCKEDSCU", "PROXY", proxyPort, ct("locked", STY + ".30", STY + ".30.1", STY + ".30.1.1"));
		assertNotEquals('0', out.charAt(0), out);
		assertTrue(out.contains("0x124"), out); // NotAuthorized
		// The same rule refuses the N-CREATE of an IAN from LOCKEDSCU.
		assertEquals(Status.NotAuthorized, sendIan("LOCKEDSCU"));
		assertFalse(dir.resolve("archive/CT." + STY + ".30.1.1").toFile().exists());
	}
}
