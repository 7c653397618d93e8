package com.dalvelia.ihe.service.dicomproxy.tools;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A dcmtk dcmqrscp archive (AE QRSCP) on 127.0.0.1 and a free port, storage in dir; studies are
 * made with dump2dcm and stored with storescu.
 */
public class Dcmqrscp implements AutoCloseable {

	public static final String AET = "QRSCP";

	public final int port;
	protected final Path dir;
	protected final Process proc;

	public Dcmqrscp(Path dir) throws Exception {
		this.dir = dir;
		this.port = freePort();
		Path db = Files.createDirectories(dir.resolve("db"));
		Path cfg = dir.resolve("dcmqrscp.cfg");
		Files.writeString(cfg, "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\n" + AET + " " + db + " RW (100, 100mb) ANY\nAETable END\n");
		proc = new ProcessBuilder("dcmqrscp", "-c", cfg.toString(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(dir.resolve("dcmqrscp.log").toFile()).start();
		long end = System.currentTimeMillis() + 10000;
		while (true) { // poll until it listens
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (!proc.isAlive() || System.currentTimeMillis() > end)
					throw new IOException("dcmqrscp did not start, see " + dir.resolve("dcmqrscp.log"));
				Thread.sleep(50);
			}
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Stores one secondary-capture instance of study styUid (series styUid.1, instance styUid.1.1).
	 */
	public void storeStudy(String styUid, String patId, String accNr, String date) throws Exception {
		Path dump = dir.resolve(styUid + ".dump");
		Files.write(dump, List.of("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]", "(0008,0018) UI [" + styUid + ".1.1]",
				"(0008,0020) DA [" + date + "]", "(0008,0050) SH [" + accNr + "]", "(0008,0060) CS [OT]",
				"(0008,1030) LO [Test study]", "(0010,0010) PN [Doe^John]", "(0010,0020) LO [" + patId + "]",
				"(0020,000d) UI [" + styUid + "]", "(0020,000e) UI [" + styUid + ".1]", "(0020,0011) IS [1]",
				"(0020,0013) IS [1]"));
		File dcm = dir.resolve(styUid + ".dcm").toFile();
		run("dump2dcm", "+te", dump.toString(), dcm.toString());
		run("storescu", "-aec", AET, "127.0.0.1", String.valueOf(port), dcm.toString());
	}

	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + " failed:\n" + out);
		return out;
	}

	@Override
	public void close() throws InterruptedException {
		proc.destroy();
		proc.waitFor();
	}
}
