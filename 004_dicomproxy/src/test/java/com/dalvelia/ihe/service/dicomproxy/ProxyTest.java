/*
 * Starts one proxy for all tests from the sample configuration, with its ports and spool paths
 * rewritten into a temporary folder. Each test gets a fresh storescp archive. The tests drive the
 * proxy with dcmtk command-line tools and check their exit codes, their output and the files the
 * archive writes. The static setup also makes two instances of one series with dump2dcm, which the
 * store tests share.
 */
package com.dalvelia.ihe.service.dicomproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy as the program starts it (DicomProxyConstr) from a copy of the sample configuration
 * (conf/config.xml) on free ports, with a dcmtk storescp as its destination ARCHIVE and an attribute
 * coercion (XSL) for the sender STORESCU.
 */
class ProxyTest {

	@TempDir
	static Path dir;
	static int proxyPort, archivePort;
	static Proxy proxy;
	static File[] files = new File[2];
	Process archive;

	@BeforeAll
	static void startProxy() throws Exception {
		proxyPort = freePort();
		archivePort = freePort();
		// The replacements depend on exact text in conf/config.xml: ports 11112 and 11113, and
		// paths that start with spool/. The relative path assumes the module folder is the working
		// directory. The coercion node is put right after the proxy AE's flag, so that AE applies
		// the XSL to C-STORE requests from STORESCU.
		String conf = Files.readString(Path.of("../conf/config.xml"))
				.replace("<dicomPort>11112<", "<dicomPort>" + proxyPort + "<")
				.replace("<dicomPort>11113<", "<dicomPort>" + archivePort + "<")
				.replace(">spool/", ">" + dir + "/spool/")
				.replace("<dcmProxyNetworkAE>true</dcmProxyNetworkAE>", "<dcmProxyNetworkAE>true</dcmProxyNetworkAE>"
						+ "<node name=\"dcmAttributeCoercion\"><node name=\"1\"><dcmDIMSE>C_STORE_RQ</dcmDIMSE><dicomTransferRole>SCP"
						+ "</dicomTransferRole><dcmAETitle>STORESCU</dcmAETitle><labeledURI>" + dir.resolve("coerce.xsl").toUri()
						+ "</labeledURI></node></node>");
		// the coercion for STORESCU sets InstitutionName
		Files.writeString(dir.resolve("coerce.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><NativeDicomModel><DicomAttribute tag=\"00080080\" vr=\"LO\"><Value number=\"1\">"
				+ "Coerced</Value></DicomAttribute></NativeDicomModel></xsl:template></xsl:stylesheet>");
		Files.writeString(dir.resolve("config.xml"), conf);
		// Set before create(), which reads config.xml from this folder.
		System.setProperty("config.dir", dir.toString());
		proxy = new DicomProxyConstr().create();
		proxy.start();
		for (int i = 0; i < files.length; i++) {
			// Instance i gets SOP instance UID 1.2.3.4.1.i in series 1.2.3.4.1 and patient PID1.
			// The store tests look for it in the archive as SC.1.2.3.4.1.i.
			Path dump = Files.writeString(dir.resolve("i" + i + ".txt"), String.join("\n",
					"(0008,0016) UI =SecondaryCaptureImageStorage", "(0008,0018) UI [1.2.3.4.1." + i + "]",
					"(0020,000d) UI [1.2.3.4]", "(0020,000e) UI [1.2.3.4.1]", "(0010,0020) LO [PID1]"));
			files[i] = dir.resolve("i" + i + ".dcm").toFile();
			assertEquals(0, run("dump2dcm", "-g", dump.toString(), files[i].toString()).exitValue());
		}
	}

	@AfterAll
	static void stopProxy() {
		proxy.stop();
	}

	@BeforeEach
	void startArchive() throws Exception {
		// A new storescp for each test lets destinationDownFailsTheSender stop it without
		// affecting the other tests. Its output goes to storescp.log, so no unread pipe can fill.
		archive = new ProcessBuilder("storescp", "-aet", "ARCHIVE", "-od",
				Files.createDirectories(dir.resolve("archive")).toString(), String.valueOf(archivePort))
				.redirectErrorStream(true).redirectOutput(dir.resolve("storescp.log").toFile()).start();
		long end = System.currentTimeMillis() + 10000;
		while (true) { // poll until it listens
			// A successful connect shows that storescp is listening. The assertion fails the test
			// if the process exits or 10 s pass first.
			try (Socket s = new Socket("127.0.0.1", archivePort)) {
				return;
			} catch (IOException e) {
				assertTrue(archive.isAlive() && System.currentTimeMillis() < end, "storescp did not start");
				Thread.sleep(50);
			}
		}
	}

	@AfterEach
	void stopArchive() throws Exception {
		// waitFor makes sure the process has ended before the next test starts a new one on the
		// same port. destroy on a process that has already ended does nothing.
		archive.destroy();
		archive.waitFor();
	}

	@Test
	void echoIsAnswered() throws Exception {
		assertEquals(0, run("echoscu", "-aet", "STORESCU", "-aec", "PROXY", "127.0.0.1", "" + proxyPort).exitValue());
	}

	@Test
	void storedInstancesReachTheDestination() throws Exception {
		Process p = run("storescu", "-aet", "STORESCU", "-aec", "PROXY", "127.0.0.1", "" + proxyPort,
				files[0].toString(), files[1].toString());
		assertEquals(0, p.exitValue(), new String(p.getInputStream().readAllBytes()));
		// Both files must arrive, named by storescp from the SC prefix and each instance's UID.
		assertTrue(dir.resolve("archive/SC.1.2.3.4.1.0").toFile().isFile());
		assertTrue(dir.resolve("archive/SC.1.2.3.4.1.1").toFile().isFile());
	}

	@Test
	void configuredCoercionChangesTheForwardedInstance() throws Exception {
		assertEquals(0, run("storescu", "-aet", "STORESCU", "-aec", "PROXY", "127.0.0.1", "" + proxyPort, files[0].toString())
				.exitValue());
		String dump = new String(run("dcmdump", dir.resolve("archive/SC.1.2.3.4.1.0").toString()).getInputStream().readAllBytes());
		// The forwarded copy must carry the coerced InstitutionName and still keep the sender's
		// patient ID.
		assertTrue(dump.contains("(0008,0080) LO [Coerced]") && dump.contains("(0010,0020) LO [PID1]"), dump);
	}

	@Test
	void callerNoRuleAdmitsIsRejected() throws Exception {
		Process p = run("echoscu", "-aet", "NORULE", "-aec", "PROXY", "127.0.0.1", "" + proxyPort);
		String out = new String(p.getInputStream().readAllBytes());
		// The proxy rejects a caller that no rule admits, and echoscu prints the rejection reason.
		assertTrue(out.contains("Calling AE Title Not Recognized"), out);
	}

	@Test
	void destinationDownFailsTheSender() throws Exception {
		// With the archive down the proxy cannot forward, so the sender must see an abort and a
		// nonzero exit. The later @AfterEach stop finds the process already ended.
		stopArchive();
		Process p = run("storescu", "-aet", "STORESCU", "-aec", "PROXY", "127.0.0.1", "" + proxyPort,
				files[0].toString());
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.exitValue() != 0 && out.contains("Peer aborted Association"), out);
	}

	/**
	 * Binds port 0 so the system picks a free port, then releases it for the caller to use.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs a dcmtk tool to its end (at most 30 s: a hang fails the test). */
	static Process run(String... cmd) throws Exception {
		// Errors are merged into standard output, so a single readAllBytes gets the whole tool log
		// after it exits.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS), String.join(" ", cmd) + " hangs");
		return p;
	}
}
