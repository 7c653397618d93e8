package com.dalvelia.ihe.dicom;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A dcmtk dcmqrscp archive on 127.0.0.1 and a free port serving the given AE titles, each with
 * its storage folder dir/&lt;aet&gt;; each AE is also a move destination of the others. Study files
 * are made with dump2dcm and stored with storescu.
 */
public class Dcmqrscp implements AutoCloseable {

	public final int port;
	protected final Path dir;
	protected final Process proc;

	public Dcmqrscp(Path dir, String... aets) throws Exception {
		this.dir = dir;
		this.port = freePort();
		StringBuilder hosts = new StringBuilder(), aes = new StringBuilder();
		for (String aet : aets) {
			hosts.append(aet + " = (" + aet + ", 127.0.0.1, " + port + ")\n");
			aes.append(aet + " " + Files.createDirectories(dir.resolve(aet)) + " RW (100, 100mb) ANY\n");
		}
		Path cfg = dir.resolve("dcmqrscp.cfg");
		Files.writeString(cfg, "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\n" + hosts + "HostTable END\nVendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\n" + aes + "AETable END\n");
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

	/** The storage folder of an AE: its index.dat and the files it holds. */
	public File folder(String aet) {
		return dir.resolve(aet).toFile();
	}

	/**
	 * Writes one DICOM file from dump2dcm text lines such as {@code (0010,0020) LO [PID1]}.
	 */
	public File dump2dcm(String name, String... lines) throws Exception {
		Path dump = dir.resolve(name + ".dump");
		Files.write(dump, List.of(lines));
		File dcm = dir.resolve(name + ".dcm").toFile();
		run("dump2dcm", "+te", dump.toString(), dcm.toString());
		return dcm;
	}

	public void store(String aet, File... files) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("storescu", "-aec", aet, "127.0.0.1", String.valueOf(port)));
		for (File f : files)
			cmd.add(f.toString());
		run(cmd.toArray(new String[0]));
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
