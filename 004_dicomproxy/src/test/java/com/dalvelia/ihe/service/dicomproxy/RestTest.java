/*
 * Starts the proxy program in its own JVM from a copy of the sample config.xml, with the DICOM
 * ports of PROXY and ARCHIVE rewritten to free ports, and a storescp as ARCHIVE, then drives its
 * REST interface over HTTP. startProgram runs once before any test and blocks until storescp
 * accepts connections and the running endpoint answers; stopProgram destroys both processes. All
 * tests share the one program and its config file, so the calling AET added by
 * reloadPicksUpAChangedRule stays in place for later tests. stow and instance build one-part
 * STOW-RS bodies from DICOM files made by dump2dcm.
 */
package com.dalvelia.ihe.service.dicomproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST interface of the program as ProxyMain starts it (own JVM, working directory dir) from a
 * copy of the sample configuration on free ports, with a dcmtk storescp as its destination ARCHIVE.
 */
class RestTest {

	/**
	 * Static so JUnit creates it once for the class; it holds the config, both process logs, the
	 * archive output and the generated files, and the start failure message points here.
	 */
	@TempDir
	static Path dir;
	/**
	 * Both live from startProgram to stopProgram; their output goes to storescp.log and
	 * program.log in dir.
	 */
	static Process archive, program;
	static String base;
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void startProgram() throws Exception {
		// proxyPort and archivePort replace the sample's 11112 and 11113; httpPort reaches the
		// program as a system property.
		int proxyPort = ProxyTest.freePort(), archivePort = ProxyTest.freePort(), httpPort = ProxyTest.freePort();
		// Each pattern includes the closing '<', so only an element whose whole value is 11112 or
		// 11113 is rewritten; if the sample lacks these literals, replace leaves the text
		// unchanged and the program keeps the sample ports.
		Files.writeString(dir.resolve("config.xml"), Files.readString(Path.of("../conf/config.xml"))
				.replace("<dicomPort>11112<", "<dicomPort>" + proxyPort + "<")
				.replace("<dicomPort>11113<", "<dicomPort>" + archivePort + "<"));
		// storescp answers as ARCHIVE and writes every object it receives into dir/archive, where
		// stowReachesTheDestination looks for it.
		archive = new ProcessBuilder("storescp", "-aet", "ARCHIVE", "-od",
				Files.createDirectories(dir.resolve("archive")).toString(), String.valueOf(archivePort))
				.redirectErrorStream(true).redirectOutput(dir.resolve("storescp.log").toFile()).start();
		// Same java executable and class path as this JVM, so ProxyMain and its dependencies
		// resolve; config.dir and the working directory both point at dir.
		program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dconfig.dir=" + dir, "-D" + ProxyMain.HttpPortProperty + "=" + httpPort,
				"-cp", System.getProperty("java.class.path"), ProxyMain.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("program.log").toFile())
				.start();
		base = "http://127.0.0.1:" + httpPort + "/proxy-application/";
		// Both processes get 30 s to come up.
		long end = System.currentTimeMillis() + 30000;
		// The socket proves storescp listens; get then throws an IOException such as connection
		// refused until the HTTP server is up, so both failures share one retry path.
		while (true) { // poll until both answer
			try (Socket s = new Socket("127.0.0.1", archivePort)) {
				get("running");
				return;
			} catch (IOException e) {
				// Fails at once if either process has exited, instead of waiting out the deadline.
				assertTrue(program.isAlive() && archive.isAlive() && System.currentTimeMillis() < end,
						"program or storescp did not start, see " + dir);
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopProgram() throws Exception {
		program.destroy();
		// waitFor makes sure each process is gone before JUnit deletes dir.
		program.waitFor();
		archive.destroy();
		archive.waitFor();
	}

	@Test
	void running() throws Exception {
		assertEquals("true", get("running").body());
	}

	@Test
	void registeredAETsListTheConfiguredAEs() throws Exception {
		// Each array element is an object whose aeTitle is collected in order.
		JSONArray aes = new JSONObject(get("getRegisteredAETs").body()).getJSONArray("registeredAETs");
		List<String> aets = new ArrayList<String>();
		for (int i = 0; i < aes.length(); i++)
			aets.add(aes.getJSONObject(i).getString("aeTitle"));
		// List equality compares order too, so the AEs must come back in exactly this order.
		assertEquals(List.of("PROXY", "ARCHIVE", "QRSCP", "WADOMOVE"), aets);
	}

	@Test
	void reloadPicksUpAChangedRule() throws Exception {
		// Its own instance UID, so the stored object does not collide with the one of
		// stowReachesTheDestination.
		byte[] dcm = instance("1.2.3.4.9.2");
		// Before the edit RELOADSCU matches no rule's calling-AET filter, hence 409.
		assertEquals(409, stow("RELOADSCU", "application/dicom", dcm).statusCode()); // no rule admits it
		Path conf = dir.resolve("config.xml");
		// Inserts RELOADSCU before every STORESCU filter element, since replace hits each
		// occurrence; the reload call below makes the program read the edited file.
		Files.writeString(conf, Files.readString(conf).replace("<dcmFilterCallingAET>STORESCU<",
				"<dcmFilterCallingAET>RELOADSCU</dcmFilterCallingAET><dcmFilterCallingAET>STORESCU<"));
		assertEquals(204, get("reload").statusCode());
		assertEquals(200, stow("RELOADSCU", "application/dicom", dcm).statusCode());
	}

	@Test
	void unknownAETitleGetsAnError() throws Exception {
		assertEquals(404, get("setTransferCapabilities/NOSUCHAE").statusCode());
	}

	@Test
	void stowReachesTheDestination() throws Exception {
		HttpResponse<String> rsp = stow("STORESCU", "application/dicom", instance("1.2.3.4.9.1"));
		assertEquals(200, rsp.statusCode(), rsp.body());
		assertTrue(rsp.body().contains("1.2.3.4.9.1"), rsp.body());
		// storescp names each file by SOP class abbreviation and SOP instance UID, here SC.<iuid>.
		assertTrue(dir.resolve("archive/SC.1.2.3.4.9.1").toFile().isFile());
	}

	@Test
	void stowWithoutDicomPartIsRefused() throws Exception {
		assertEquals(400, stow("STORESCU", "text/plain", "no DICOM".getBytes()).statusCode());
	}

	/**
	 * The path is relative to base; the status is not checked here, callers assert it.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs one part of the given type to the STOW-RS path of the proxy AE PROXY as callingAET. */
	static HttpResponse<String> stow(String callingAET, String partType, byte[] part) throws Exception {
		// Hand-built multipart/related body: the boundary must match the one in the Content-Type
		// header below, and the closing delimiter ends with two dashes.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Type: " + partType + "\r\n\r\n").getBytes());
		body.write(part);
		body.write("\r\n--b0undary--\r\n".getBytes());
		return http.send(HttpRequest.newBuilder(URI.create(base + "stow/PROXY/" + callingAET + "/studies"))
				.header("Content-Type", "multipart/related; type=\"application/dicom\"; boundary=b0undary")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Writes a dump2dcm text dump with SOP class, instance, study and series UIDs and a patient
	 * ID, converts it through ProxyTest.run and returns the file's bytes; a non-zero exit fails
	 * the test.
	 */
	static byte[] instance(String iuid) throws Exception {
		Path dump = Files.writeString(dir.resolve(iuid + ".txt"), String.join("\n",
				"(0008,0016) UI =SecondaryCaptureImageStorage", "(0008,0018) UI [" + iuid + "]",
				"(0020,000d) UI [1.2.3.4.9]", "(0020,000e) UI [1.2.3.4.9.0]", "(0010,0020) LO [PID9]"));
		Path dcm = dir.resolve(iuid + ".dcm");
		assertEquals(0, ProxyTest.run("dump2dcm", dump.toString(), dcm.toString()).exitValue());
		return Files.readAllBytes(dcm);
	}
}
