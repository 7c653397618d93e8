/*
 * Runs the proxy end to end against a local dcmqrscp and two IHE HTTP servers. storescu sends
 * instances as KOSSCU, and each test then waits for the task's JSON file in a spool folder and
 * reads the outcome from it. The setup order matters: the servers start first because their ports
 * go into config.xml, and that file and the config property must exist before DicomProxyConstr
 * creates the proxy. All tests share one proxy and the class-wide temporary folder, so each one
 * uses its own study UID to keep its spool files apart.
 */
package com.dalvelia.arc.handler.xdskos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.cfg.IheServerConfig;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.service.dicomproxy.DicomProxyConstr;
import com.dalvelia.ihe.dicom.Dcmqrscp;
import com.dalvelia.ihe.service.dicomproxy.Proxy;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.stubs.ihe.IheStubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Studies stored through the proxy as the program creates it (DicomProxyConstr, config.xml) by
 * the caller KOSSCU, whose rule NOEBIS forwards them to a dcmqrscp (QRSCP) and registers their KOS
 * in the IHE stand-in. PIX is a second stand-in that also knows a patient (010.999) whose XDS id the
 * registry does not know.
 */
public class KosRegistrationTest {

	static final String XDS_DOMAIN = "1.2.40.0.10.1.6.1.0.1.990.1.1.7.1";
	static final String SRC_DOMAIN = "1.2.40.0.10.1.6.1.1.1.382.1.1.3.1";
	static final String STY = "1.2.826.0.1.3680043.2.1125.21";

	@TempDir
	static Path dir;
	static Dcmqrscp qr;
	static IheStubServer xds, pix;
	static Proxy proxy;
	static int proxyPort;

	@BeforeAll
	static void start() throws Exception {
		// This is the destination of the forward rule; its port is written into the qrscp node of
		// the config.
		qr = new Dcmqrscp(dir, "QRSCP");
		xds = new IheStubServer();
		// Port 0 asks for a free port, so every URL in config.xml has to be built after the
		// servers start.
		xds.start("127.0.0.1", 0);
		Path patients = dir.resolve("patients.txt");
		Files.write(patients, IheStubServer.class.getResourceAsStream("patients.txt").readAllBytes());
		// Adds one patient line that links source id 010.999 to XDS.999, for the XDS error case.
		Files.writeString(patients, "XDS.999^" + XDS_DOMAIN + " 010.999^" + SRC_DOMAIN + "; Neu; Nora; F; 19900101\n", java.nio.file.StandardOpenOption.APPEND);
		// The extended list path is set only while pix is constructed, so only that server gets
		// it; xds was built before the property existed.
		System.setProperty("ihe.patients", patients.toString());
		pix = new IheStubServer();
		System.clearProperty("ihe.patients");
		pix.start("127.0.0.1", 0);

		// The spool folders lie inside the temporary folder, so awaitFiled finds them below
		// dir/spool.
		String spool = dir.resolve("spool").toString();
		proxyPort = Dcmqrscp.freePort();
		// Rule NOEBIS applies only to the calling AET KOSSCU, and its Fail PIX behaviour gives the
		// no-retry failure checked below. The success, failed and retry1 folders are the ones
		// awaitFiled polls.
		Files.writeString(dir.resolve("config.xml"), "<config>\n"
				+ " <node name=\"dcm4chee-proxy\">\n"
				+ "  <dcmProxyDevice>true</dcmProxyDevice>\n"
				+ "  <spoolSchedulerInterval>PT1S</spoolSchedulerInterval>\n"
				+ "  <spoolSchedulerGracetime>PT1S</spoolSchedulerGracetime>\n"
				+ "  <dcmXdsDevice>true</dcmXdsDevice>\n"
				+ "  <xdsPatientIdDomain>" + XDS_DOMAIN + "</xdsPatientIdDomain>\n"
				+ "  <node name=\"xdsRegistry\"><url>http://127.0.0.1:" + xds.getPort(0) + "/XDSRegistry/reg</url></node>\n"
				+ "  <node name=\"xdsRepository\"><url>http://127.0.0.1:" + xds.getPort(0) + "/XDSRepository/rep</url></node>\n"
				+ "  <node name=\"pixManager\"><url>http://127.0.0.1:" + pix.getPort(0) + "/PIX/PIXManager</url></node>\n"
				+ "  <node name=\"spoolAutoRetry\"><node name=\"1\"><folder>" + spool + "/retry1</folder><graceTime>PT1H</graceTime></node></node>\n"
				+ "  <node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + proxyPort + "</dicomPort></node></node>\n"
				+ "  <node name=\"dcmNetworkAE\"><node name=\"PROXY\">\n"
				+ "   <dcmProxyNetworkAE>true</dcmProxyNetworkAE>\n"
				+ "   <spoolProcessDirectory>" + spool + "</spoolProcessDirectory>\n"
				+ "   <spoolSuccessDirectory>" + spool + "/success</spoolSuccessDirectory>\n"
				+ "   <spoolFailedDirectory>" + spool + "/failed</spoolFailedDirectory>\n"
				+ "   <spoolCriticalDirectory>" + spool + "/critical</spoolCriticalDirectory>\n"
				+ "   <spoolRetryDirectory>" + spool + "/retry</spoolRetryDirectory>\n"
				+ "   <node name=\"dcmForwardRule\"><node name=\"NOEBIS\">\n"
				+ "    <dcmFilterCallingAET>KOSSCU</dcmFilterCallingAET>\n"
				+ "    <forwardDestination>aet:QRSCP</forwardDestination>\n"
				+ "    <preStoreHandler>NOEBIS</preStoreHandler>\n"
				+ "    <ihePatientIdDomain>" + SRC_DOMAIN + "</ihePatientIdDomain>\n"
				+ "    <dcmKosMergingRule>Proxy</dcmKosMergingRule>\n"
				+ "    <dcmPixFailureBehaviour>Fail</dcmPixFailureBehaviour>\n"
				+ "   </node></node>\n"
				+ "  </node></node>\n"
				+ " </node>\n"
				+ " <node name=\"qrscp\">\n"
				+ "  <node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + qr.port + "</dicomPort></node></node>\n"
				+ "  <node name=\"dcmNetworkAE\"><node name=\"QRSCP\"/></node>\n"
				+ " </node>\n"
				+ "</config>\n");
		// Must be set before create(), which reads config.xml from this folder. stop() clears it
		// again so it does not outlive this class.
		System.setProperty(ConfigResolver.ConfigDirProperty, dir.toString());
		proxy = new DicomProxyConstr().create();
		proxy.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// The proxy is stopped before the servers and the archive it calls.
		proxy.stop();
		xds.stop();
		pix.stop();
		qr.close();
		System.clearProperty(ConfigResolver.ConfigDirProperty);
	}

	/** Stores instances of one study through the proxy, as the caller KOSSCU. */
	static void store(String patId, String styUid, String serUid, int... instances) throws Exception {
		// One generated file is added for each instance number. The SOP instance UID is the series
		// UID plus that number, so series STY.1 with instance 2 gives STY.1.2, which the dump
		// checks look for.
		List<String> cmd = new java.util.ArrayList<String>(List.of("storescu", "-aet", "KOSSCU", "-aec", "PROXY", "127.0.0.1", String.valueOf(proxyPort)));
		for (int ins : instances)
			cmd.add(qr.dump2dcm("i" + ins, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]", "(0008,0018) UI [" + serUid + "." + ins + "]",
					"(0008,0020) DA [20240301]", "(0008,0030) TM [101500]", "(0008,0060) CS [OT]", "(0010,0010) PN [Test^Patient]",
					"(0010,0020) LO [" + patId + "]", "(0020,000d) UI [" + styUid + "]", "(0020,000e) UI [" + serUid + "]",
					"(0020,0011) IS [" + ins + "]").toString());
		Dcmqrscp.run(cmd.toArray(new String[0]));
	}

	/** Polls for the task file of the study to appear below the spool folder. */
	static JSONObject awaitFiled(String folder, String styUid) throws Exception {
		// Waits up to 30 s, checking every 100 ms, and returns null on timeout so the caller's
		// assertNotNull fails with its message.
		long end = System.currentTimeMillis() + 30000;
		Path root = dir.resolve("spool").resolve(folder);
		while (System.currentTimeMillis() < end) {
			if (Files.isDirectory(root))
				try (Stream<Path> files = Files.walk(root)) {
					// Files are matched anywhere below the folder by the suffix study UID plus
					// ".jsn". The match is deleted after reading, so a later wait for the same
					// study, as in the two-store test, only sees the new file.
					List<Path> found = files.filter(p -> p.toString().endsWith(styUid + ".jsn")).collect(Collectors.toList());
					if (!found.isEmpty()) {
						JSONObject cont = SpoolFiles.readFile(found.get(0).toFile());
						Files.delete(found.get(0));
						return cont;
					}
				}
			Thread.sleep(100);
		}
		return null;
	}

	/** The registry's KOS entries of the study and the dcmdump of the first one's document. */
	static String registeredKos(String styUid, int[] count) throws Exception {
		// Queries the registry under XDS.15862382345465, the XDS id the success file reports for
		// source id 010.15862375745514.
		IConfig cfg = new IheServerConfig("http://127.0.0.1:" + xds.getPort(0) + "/XDSRegistry/reg", null, null);
		XdsQuery query = new XdsQuery(new XdsQueryServer(cfg));
		PixPatientId xdsPid = new PixPatientId("XDS.15862382345465", PixDomain.get(XDS_DOMAIN));
		XdsQueryResult[] res = query.queryKos(query.createSoapKos(xdsPid, styUid), styUid);
		// count is an out-parameter, so the caller gets the number of KOS entries as well as the
		// dump.
		count[0] = res.length;
		File kos = dir.resolve("kos.dcm").toFile();
		XdsRetrieve retrieve = new XdsRetrieve(new XdsRetrieveServer(new IheServerConfig("http://127.0.0.1:" + xds.getPort(0) + "/XDSRepository/rep", null, null)));
		// Only the first entry's document is fetched, copied over kos.dcm on each call and then
		// dumped. An empty result fails here, before the caller checks count.
		retrieve.retrieve(retrieve.createSoap(res[0]), (obj, in) -> {
			Files.copy(in, kos.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		});
		return Dcmqrscp.run("dcmdump", kos.toString());
	}

	@Test
	void registersStudyAsKosThenReplacesItWithTheMergedKosOfANewSeries() throws Exception {
		// First store of the study: two instances of series .1 must give one registered KOS that
		// lists both.
		store("010.15862375745514", STY, STY + ".1", 1, 2);

		JSONObject cont = awaitFiled("success", STY);
		assertNotNull(cont, "no success file");
		assertEquals("XDS.15862382345465", cont.getJSONObject("res").getString("xdsPid"));
		int[] count = new int[1];
		String dump = registeredKos(STY, count);
		assertEquals(1, count[0]);
		assertTrue(dump.contains(STY + ".1.1") && dump.contains(STY + ".1.2"), dump);

		// A second series of the same study: the first operation must be Update, and the registry
		// must still hold one KOS, now listing all three instances.
		store("010.15862375745514", STY, STY + ".2", 3);

		cont = awaitFiled("success", STY);
		assertNotNull(cont, "no success file for the second series");
		assertEquals("Update", cont.getJSONObject("res").getJSONArray("ops").getString(0));
		dump = registeredKos(STY, count);
		assertEquals(1, count[0]);
		assertTrue(dump.contains(STY + ".1.1") && dump.contains(STY + ".1.2") && dump.contains(STY + ".2.3"), dump);
	}

	@Test
	void unknownPatientInPixFailsTheTaskWithoutRetry() throws Exception {
		// PIX does not know patient 010.404, so the task must end in failed without a retry count.
		store("010.404", STY + ".404", STY + ".404.1", 1);

		JSONObject cont = awaitFiled("failed", STY + ".404");
		assertNotNull(cont, "no failed file");
		assertEquals("Failed", cont.getString("sta"));
		assertTrue(cont.getString("rea").startsWith("PIX ID not found"), cont.getString("rea"));
		assertFalse(cont.has("ret"));
	}

	@Test
	void xdsErrorFilesTheTaskForItsRetry() throws Exception {
		// PIX resolves 010.999, but the registry refuses the XDS id, so the task must be filed in
		// retry1 with retry count 1.
		store("010.999", STY + ".999", STY + ".999.1", 1);

		JSONObject cont = awaitFiled("retry1", STY + ".999");
		assertNotNull(cont, "no retry file");
		assertEquals(1, cont.getInt("ret"));
		assertTrue(cont.getString("rea").contains("XDSUnknownPatientId"), cont.getString("rea"));
	}
}
