/*
 * Runs the proxy's command-line tools end to end against a local Dcmqrscp archive and an
 * IheStubServer, both started once for the whole class and shared by every test. startArchive
 * stores three single-instance studies. config() writes a proxy configuration that points at both
 * servers, so tools given -cfg reach the same archive and IHE services. Each test checks either
 * files the tool wrote or its printed output, which stdout() captures by swapping System.out. The
 * static TempDir is shared, so each test works in its own subfolder.
 */
package com.dalvelia.ihe.service.dicomproxy.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.dicom.Dcmqrscp;
import com.dalvelia.ihe.service.dicomproxy.ProxyTools;
import com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation.AppcEvaluator;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.stubs.ihe.IheStubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools, each run as its main() (or the class main() runs) does, against dcmqrscp
 * holding study STY.1 of patient PID1, STY.2 of PID2 (both 2024-01-02) and STY.3 (2024-03-01) of a
 * patient the IHE stand-in knows (its PIX, registry and repository).
 */
class ToolsTest {

	/**
	 * Root of the three study UIDs stored in startArchive: STY.1, STY.2 and STY.3.
	 */
	static final String STY = "1.2.826.0.1.3680043.2.1125.13";
	/**
	 * Written as xdsPatientIdDomain in config(), and used again to build the XDS patient id whose
	 * KOS the correction test looks up afterwards.
	 */
	static final String XDS_DOMAIN = "1.2.40.0.10.1.6.1.0.1.990.1.1.7.1";
	/**
	 * Patient id of STY.3; the KOS correction output pairs it with the XDS id XDS.15862382345465.
	 */
	static final String SRC_PID = "010.15862375745514";
	/**
	 * AE title of the archive. It is also the forwardDestination of rule KOS, the called AE of the
	 * echo and APPC runs, and the AE that store() sends to.
	 */
	static final String QR = "QRSCP";

	/**
	 * Static, so one folder serves every test and the archive; tests must pick distinct subfolders
	 * or their files would mix (sort lists a whole folder).
	 */
	@TempDir
	static Path dir;
	/**
	 * Its port is read by config() and by the echo and APPC arguments, so it must be started
	 * before any of them run.
	 */
	static Dcmqrscp qr;
	static IheStubServer ihe;

	@BeforeAll
	static void startArchive() throws Exception {
		// The archive keeps its files under dir/qr.
		qr = new Dcmqrscp(Files.createDirectories(dir.resolve("qr")), QR);
		// STY.1 and STY.2 are dated 20240102 and STY.3 20240301, so only STY.3 falls into the KOS
		// correction window 2024.03.01 to 2024.03.02. The PID1/PID2 ids are what the spool test
		// expects to read back.
		storeStudy(STY + ".1", "PID1", "ACC1", "20240102");
		storeStudy(STY + ".2", "PID2", "ACC2", "20240102");
		storeStudy(STY + ".3", SRC_PID, "ACC3", "20240301");
		ihe = new IheStubServer();
		// The stub's URL is rebuilt from getPort(0) wherever a tool or query needs it.
		ihe.start("127.0.0.1", 0);
	}

	@AfterAll
	static void stopArchive() throws Exception {
		// The archive and stub keep running across all tests and are stopped only here.
		qr.close();
		ihe.stop();
	}

	/** Stores one secondary-capture instance of study styUid (series styUid.1, instance styUid.1.1). */
	static void storeStudy(String styUid, String patId, String accNr, String date) throws Exception {
		// Builds the instance from dump lines of the form "(gggg,eeee) VR [value]". Patient name
		// and description are fixed, while date, accession number and patient id come from the
		// arguments.
		qr.store(QR, qr.dump2dcm(styUid, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]", "(0008,0018) UI [" + styUid + ".1.1]",
				"(0008,0020) DA [" + date + "]", "(0008,0050) SH [" + accNr + "]", "(0008,0060) CS [OT]",
				"(0008,1030) LO [Test study]", "(0010,0010) PN [Doe^John]", "(0010,0020) LO [" + patId + "]",
				"(0020,000d) UI [" + styUid + "]", "(0020,000e) UI [" + styUid + ".1]", "(0020,0011) IS [1]",
				"(0020,0013) IS [1]"));
	}

	/** Runs a tool and returns what it printed (it is printed as well). */
	static String stdout(Executable tool) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so each println of the tool reaches buf at once.
		System.setOut(new PrintStream(buf, true));
		try {
			tool.execute();
		} finally {
			// Restored in finally, so a tool that throws cannot leave System.out redirected for
			// later tests. In that case the exception propagates and nothing is echoed.
			System.setOut(old);
		}
		// Echoes the captured text to the real output so it still shows in the test log.
		old.print(buf);
		return buf.toString();
	}

	/** The proxy configuration: AE PROXY with rule KOS, whose PACS is the dcmqrscp; the IHE stand-in. */
	static Path config() throws Exception {
		// Each call rewrites the same file, so every tool run reads the current ports.
		Path cfg = dir.resolve("proxy-config.xml");
		// One base URL serves the registry, repository and PIX paths of the stub.
		String ihePeers = "http://127.0.0.1:" + ihe.getPort(0);
		// The qrscp node gives the archive's host and port, so forwardDestination aet:QRSCP can be
		// resolved. preStoreHandler NOEBIS matches the "-NOEBIS-KOS-" part of the spool file names
		// used in the spool test.
		Files.writeString(cfg, "<config><node name=\"dcm4chee-proxy\"><dcmProxyDevice>true</dcmProxyDevice>"
				+ "<dcmXdsDevice>true</dcmXdsDevice><xdsPatientIdDomain>" + XDS_DOMAIN + "</xdsPatientIdDomain>"
				+ "<node name=\"xdsRegistry\"><url>" + ihePeers + "/XDSRegistry/reg</url></node>"
				+ "<node name=\"xdsRepository\"><url>" + ihePeers + "/XDSRepository/rep</url></node>"
				+ "<node name=\"pixManager\"><url>" + ihePeers + "/PIX/PIXManager</url></node>"
				+ "<node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname></node></node>"
				+ "<node name=\"dcmNetworkAE\"><node name=\"PROXY\"><dcmProxyNetworkAE>true</dcmProxyNetworkAE>"
				+ "<spoolProcessDirectory>" + dir.resolve("spool") + "</spoolProcessDirectory>"
				+ "<node name=\"dcmForwardRule\"><node name=\"KOS\"><forwardDestination>aet:" + QR + "</forwardDestination>"
				+ "<preStoreHandler>NOEBIS</preStoreHandler><dcmKosMergingRule>Proxy</dcmKosMergingRule>"
				+ "<ihePatientIdDomain>1.2.40.0.10.1.6.1.1.1.382.1.1.3.1</ihePatientIdDomain></node></node>"
				+ "</node></node></node>"
				+ "<node name=\"qrscp\"><node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + qr.port + "</dicomPort></node></node><node name=\"dcmNetworkAE\"><node name=\"" + QR
				+ "\"/></node></node></config>");
		return cfg;
	}

	@Test
	void sortCopiesErrorFilesIntoReasonFolders() throws Exception {
		Path src = Files.createDirectories(dir.resolve("errors"));
		Path dst = dir.resolve("sorted");
		// Sort uses the "rea" text as the folder name, with ':' and '/' turned into '_'.
		// "Connection refused: a/b" becomes "Connection refused_ a_b".
		Files.writeString(src.resolve("1-FORWARD-R-a.jsn"), "{\"rea\":\"Connection refused: a/b\"}");
		Files.writeString(src.resolve("2-FORWARD-R-b.jsn"), "{\"rea\":\"Timeout\"}");
		// Same reason as the file above, but with an upper-case extension.
		Files.writeString(src.resolve("3-FORWARD-R-c.JSN"), "{\"rea\":\"Timeout\"}");

		ProxyTools.main(new String[] { "sort", "-src", src.toString(), "-dst", dst.toString() });

		assertTrue(Files.exists(dst.resolve("Connection refused_ a_b").resolve("1-FORWARD-R-a.jsn")));
		// Only the lower-case .jsn file reaches Timeout, so the .JSN file is not sorted.
		assertEquals(List.of(dst.resolve("Timeout").resolve("2-FORWARD-R-b.jsn")), Files.list(dst.resolve("Timeout")).toList());
		// The source is kept, so sort copies rather than moves.
		assertTrue(Files.exists(src.resolve("1-FORWARD-R-a.jsn")));
	}

	@Test
	void echoSendsTheGivenMessageId() throws Throwable {
		// -mId 5 sets the message id of the C-ECHO request sent to the archive.
		String out = stdout(() -> EchoTool.main(new String[] { "echo", "-c", QR + "@127.0.0.1:" + qr.port, "-b", "ECHOSCU", "-mId", "5" }));

		assertTrue(out.contains("SENDING-CMD:\n(0000,0000) UL [56] CommandGroupLength"), out);
		// The archive answers with the same id as MessageIDBeingRespondedTo and status 0
		// (success).
		assertTrue(out.contains("(0000,0110) US [5] MessageID"));
		assertTrue(out.contains("RECEIVED-CMD:\n(0000,0000)"));
		assertTrue(out.contains("(0000,0120) US [5] MessageIDBeingRespondedTo"));
		assertTrue(out.contains("(0000,0900) US [0] Status"));
	}

	@Test
	void spoolToolFillsMissingPatientIdFromPacs() throws Exception {
		Path src = Files.createDirectories(dir.resolve("spool-failed"));
		Path dst = Files.createDirectories(dir.resolve("spool-fixed"));
		String noPid = "1700000000000-NOEBIS-KOS-" + STY + ".2.jsn";
		String withPid = "1700000000001-NOEBIS-KOS-" + STY + ".1.jsn";
		// An empty oriPid is what the tool fills. It takes the patient id of study STY.2 from the
		// archive, which startArchive stored as PID2.
		Files.writeString(src.resolve(noPid), "{\"pat\":{\"oriPid\":\"\"},\"dat\":{\"" + STY + ".2\":{}}}");
		Files.writeString(src.resolve(withPid), "{\"pat\":{\"oriPid\":\"PID1\"},\"dat\":{\"" + STY + ".1\":{}}}");

		SpoolTool.main(new String[] { "-cfg", config().toString(), "-src-folder", src.toString(), "-dst-folder", dst.toString() });

		JSONObject fixed = new JSONObject(Files.readString(dst.resolve(noPid)));
		assertEquals("PID2", fixed.getJSONObject("pat").getString("oriPid"));
		// The fixed file leaves the source folder. The file that already had PID1 is left there
		// untouched and is not copied.
		assertFalse(Files.exists(src.resolve(noPid)));
		assertTrue(Files.exists(src.resolve(withPid)));
	}

	@Test
	void kosCorrectionRegistersMissingKosAndPrintsStatistics() throws Throwable {
		// -from/-to bound the studies examined, -correction lets it register missing KOS, and
		// -delay 0 avoids waiting between studies.
		String out = stdout(() -> KosCorrection.main(new String[] { "-cfg", config().toString(), "-rules", "KOS", "-op", "auto",
				"-from", "2024.03.01", "-to", "2024.03.02", "-correction", "-delay", "0" }));

		assertTrue(out.contains("KOS-2024.03.01-" + SRC_PID + "-" + STY + ".3: XDS.15862382345465 C {Doe^John, " + SRC_PID), out);
		// The end date is printed as exclusive, so 2024.03.02 itself is not included.
		assertTrue(out.contains("2024.03.01 - 2024.03.02 (excl.)\nSite                 Studies   Correct   NoKOS Doublet"));
		// Row KOS: 1 study (STY.3), 0 correct, 1 without KOS, 0 doublets and two more zero
		// columns.
		assertTrue(out.matches("(?s).*\nKOS +1 +0 +1 +0 +0 +0 .*"));
		// Queries the stub registry directly after the run to prove the correction really
		// registered one KOS for STY.3 under the XDS patient id.
		XdsQuery query = new XdsQuery(new XdsQueryServer(new IheServerConfig("http://127.0.0.1:" + ihe.getPort(0) + "/XDSRegistry/reg", null, null)));
		PixPatientId xdsPid = new PixPatientId("XDS.15862382345465", PixDomain.get(XDS_DOMAIN));
		assertEquals(1, query.queryKos(query.createSoapKos(xdsPid, STY + ".3"), STY + ".3").length);
	}

	@Test
	void appcEvaluatorWritesResultAndStatistic() throws Exception {
		Path tasks = Files.createDirectories(dir.resolve("appc-tasks"));
		Path results = Files.createDirectories(dir.resolve("appc-results"));
		// Task file names carry site, KH and study UID. Their content is an empty JSON object.
		Files.writeString(tasks.resolve("1-SITEA-KH1-" + STY + ".1.jsn"), "{}");
		Files.writeString(tasks.resolve("2-SITEA-KH2-" + STY + ".2.jsn"), "{}");

		// what AppcEvaluationTool.main runs (main itself ends with System.exit)
		AppcEvaluator eval = new AppcEvaluator(null, tasks.toFile(), results.toFile(), "storescu", "APPCSCU", QR,
				"127.0.0.1", qr.port, -1, 0, false);
		// The results are read right after shutdown(), so the assertions rely on both tasks being
		// finished and written by then.
		eval.start();
		eval.shutdown();

		List<String> result = Files.readAllLines(results.resolve("result.csv"));
		assertEquals("Site;Kh;StudyUid;AdmissionId;AccessionNumbers;ProcedureCodeSequences;PerformedProtocolCodeSequences", result.get(0));
		// containsAll leaves the order of the two rows open. The empty fields are the admission id
		// and the code sequences the archive does not hold.
		assertTrue(result.containsAll(List.of("SITEA;KH1;" + STY + ".1;;ACC1;;", "SITEA;KH2;" + STY + ".2;;ACC2;;")), result.toString());
		// dcmqrscp keeps no code sequences: each study and series counts as EMPTY
		List<String> statistic = Files.readAllLines(results.resolve("statistic.csv"));
		assertTrue(statistic.get(0).startsWith("CodeSequence;Overall;SITEA-KH"), statistic.toString());
		// Two studies, each counted once as study and once for its one series, give EMPTY 4. Each
		// per-column value shows 1 / 1.
		assertEquals("EMPTY;4;1 / 1;1 / 1;1 / 1;1 / 1", statistic.get(1));
	}

	@Test
	void missingArgumentsPrintTheUsage() throws Throwable {
		// With no operation, ProxyTools prints the usage instead of throwing.
		assertTrue(stdout(() -> ProxyTools.main(new String[0])).contains("Missing operation. Usage:\nsort -src <src-folder> -dst <dst-folder>"));
		// A connection without "AET@" is rejected with a RuntimeException rather than a printed
		// usage.
		assertEquals("Missing AET: 127.0.0.1:104", assertThrows(RuntimeException.class,
				() -> EchoTool.main(new String[] { "echo", "-c", "127.0.0.1:104" })).getMessage());

		String out = stdout(() -> SpoolTool.main(new String[] { "-cfg", config().toString(), "-src-folder", dir.toString() }));
		assertTrue(out.contains("Missing parameter: -dst-folder\nUsage: -cfg <proxy-config.xml>"), out);

		// Unlike a full run, this path must return without reaching System.exit, or the test JVM
		// would end here.
		out = stdout(() -> AppcEvaluationTool.main(new String[] { "-tasks-folder", dir.toString(), "-results-folder", dir.toString(),
				"-port", "104", "-callingAET", "A", "-calledAET", "B" }));
		assertTrue(out.contains("Missing parameter: -host\nUsage: -cfg"), out);
		assertTrue(out.contains("AppcEvaluationTool aborted."));

		// Even with -cfg, -rules and -tasks-folder given, a missing -op prints the usage.
		out = stdout(() -> KosCorrection.main(new String[] { "-cfg", config().toString(), "-rules", "all", "-tasks-folder", dir.toString() }));
		assertTrue(out.contains("Missing parameter: -op\nUsage: -cfg <proxy-config.xml> -rules"), out);
	}
}
