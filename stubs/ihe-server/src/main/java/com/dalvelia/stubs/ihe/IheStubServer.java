// Stand-in for the IHE peers (XDS registry and repository, PIX, PDQ, A2R2 audit receiver, FHIR code server), written from this project's clients.
package com.dalvelia.stubs.ihe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

/**
 * One HTTP server standing in for the IHE peers the 001_ihe clients call. It keeps what it is sent
 * in memory and answers from that and from the data files beside it (patients.txt, documents.xml,
 * codemaps.json). Settings are system properties:
 * <pre>
 * ihe.ports      ports to listen on, comma separated (default 8000,8080,8081; the first argument also works)
 * ihe.bind       address to listen on (default 127.0.0.1)
 * ihe.xdsPaths   XDS registry and repository paths (default /XDSRegistry/reg,/XDSRepository/rep,/SpiritXDSRepository/rep)
 * ihe.pixPaths   PIX manager paths (default /PIX/PIXManager,/pixMan)
 * ihe.pdqPaths   PDQ supplier paths (default /pdqSup)
 * ihe.a2r2Paths  A2R2 audit receiver paths (default /a2r2/send)
 * ihe.fhirPath   FHIR base path (default /fhir)
 * ihe.repositoryUniqueId  the repository's id (default 1.2.40.0.10.1.6.1.0.1.990.1.1.5.1)
 * ihe.patients, ihe.documents, ihe.codemaps   data files to use instead of the ones shipped
 * </pre>
 */
public class IheStubServer {

	/** An HTTP answer. */
	record Reply(int status, String contentType, byte[] body) {
		static Reply xml(int status, String xml) {
			return new Reply(status, "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A service answering one request. */
	interface Service {
		Reply handle(HttpExchange exchange, byte[] body) throws Exception;
	}

	private final List<HttpServer> servers = new ArrayList<>();
	private final List<ExecutorService> executors = new ArrayList<>();
	private final List<String> auditEvents = new CopyOnWriteArrayList<>();
	private final PixPdqStub pixPdq;
	private final XdsStub xds;
	private final FhirStub fhir;

	public IheStubServer() throws Exception {
		pixPdq = new PixPdqStub(open("ihe.patients", "patients.txt"));
		xds = new XdsStub(pixPdq, setting("ihe.repositoryUniqueId", "1.2.40.0.10.1.6.1.0.1.990.1.1.5.1"));
		xds.seed(open("ihe.documents", "documents.xml").readAllBytes());
		fhir = new FhirStub(open("ihe.codemaps", "codemaps.json"), setting("ihe.fhirPath", "/fhir"));
	}

	public static void main(String[] args) throws Exception {
		String ports = args.length > 0 ? args[0] : setting("ihe.ports", "8000,8080,8081");
		new IheStubServer().start(setting("ihe.bind", "127.0.0.1"), Arrays.stream(ports.split(",")).mapToInt(p -> Integer.parseInt(p.trim())).toArray());
	}

	/** Serves every path on each of the ports; port 0 takes a free one (see {@link #getPort(int)}). */
	public void start(String bindAddress, int... ports) throws IOException {
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
			context(server, "ihe.xdsPaths", "/XDSRegistry/reg,/XDSRepository/rep,/SpiritXDSRepository/rep", xds::handle);
			context(server, "ihe.pixPaths", "/PIX/PIXManager,/pixMan", pixPdq::handle);
			context(server, "ihe.pdqPaths", "/pdqSup", pixPdq::handle);
			context(server, "ihe.a2r2Paths", "/a2r2/send", this::audit);
			context(server, "ihe.fhirPath", "/fhir", fhir::handle);
			ExecutorService executor = Executors.newCachedThreadPool();
			server.setExecutor(executor);
			server.start();
			servers.add(server);
			executors.add(executor);
			log("listening on " + server.getAddress());
		}
	}

	public int getPort(int index) {
		return servers.get(index).getAddress().getPort();
	}

	public void stop() {
		servers.forEach(s -> s.stop(0));
		executors.forEach(ExecutorService::shutdownNow);
	}

	/** The A2R2 AuditEvent documents received so far. */
	public List<String> getAuditEvents() {
		return auditEvents;
	}

	private Reply audit(HttpExchange exchange, byte[] body) throws Exception {
		Element event = Xml.parse(body);
		if (!"AuditEvent".equals(Xml.local(event))) {
			return new Reply(400, "text/plain", "AuditEvent expected".getBytes(StandardCharsets.UTF_8));
		}
		auditEvents.add(new String(body, StandardCharsets.UTF_8));
		log("A2R2 AuditEvent eventType=" + event.getAttribute("eventType") + " msgID=" + event.getAttribute("msgID")
				+ " resources=" + Xml.find(event, "Resource", new ArrayList<>()).size());
		return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static void context(HttpServer server, String setting, String def, Service service) {
		for (String path : setting(setting, def).split(",")) {
			server.createContext(path.trim(), exchange -> {
				Reply reply;
				try (InputStream in = exchange.getRequestBody()) {
					reply = service.handle(exchange, in.readAllBytes());
				} catch (Exception e) {
					log("failed: " + exchange.getRequestURI() + ": " + e);
					reply = Reply.xml(500, Xml.envelope("http://www.w3.org/2005/08/addressing/soap/fault", Xml.fault(String.valueOf(e))));
				}
				exchange.getResponseHeaders().set("Content-Type", reply.contentType());
				exchange.sendResponseHeaders(reply.status(), reply.body().length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body());
				}
			});
		}
	}

	private static InputStream open(String setting, String resource) throws IOException {
		String file = System.getProperty(setting);
		return file != null ? new FileInputStream(file) : IheStubServer.class.getResourceAsStream(resource);
	}

	static String setting(String name, String def) {
		return System.getProperty(name, def);
	}

	static void log(String msg) {
		System.out.println("[ihe-stub] " + msg);
	}
}
