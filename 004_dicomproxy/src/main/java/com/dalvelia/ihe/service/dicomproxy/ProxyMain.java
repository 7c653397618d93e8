package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.ihe.service.dicomproxy.services.TransactionLogConstr;
import com.dalvelia.ihe.service.dicomproxy.services.WadoMoveConstr;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the configured services (the transaction log first, so it sees the others' traces) and
 * stops them in reverse order when the program ends (Ctrl-C, SIGTERM).
 */
public class ProxyMain {

	private static final Logger Log = LoggerFactory.getLogger(ProxyMain.class);

	/** Host and port of the REST interface (ProxyApplication); 127.0.0.1 and 8089 unless set. */
	public static final String HttpHostProperty = "proxy.http.host";
	public static final String HttpPortProperty = "proxy.http.port";

	public static void main(String[] args) throws Exception {
		IheServiceConstr[] constrs = { new TransactionLogConstr(), new DicomProxyConstr(), new WadoMoveConstr() };
		List<IheService> services = new ArrayList<IheService>();
		for (IheServiceConstr constr : constrs) {
			// null: the service is not configured
			IheService service = constr.create();
			if (service != null)
				services.add(service);
		}
		if (services.isEmpty()) {
			Log.error("No service configured: no config.xml or proxy-config.xml found, or no device for a service.");
			System.exit(1);
		}
		List<IheService> stopOrder = new ArrayList<IheService>(services);
		Collections.reverse(stopOrder);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stopAll(stopOrder)));
		for (IheService service : services) {
			service.start();
			Log.info("Started {}", service.getClass().getSimpleName());
		}

		// The REST interface (ProxyApplication) is served from here.
		if (Proxy.getInstance() != null) {
			URI uri = UriBuilder.fromUri("http://" + System.getProperty(HttpHostProperty, "127.0.0.1") + ":"
					+ System.getProperty(HttpPortProperty, "8089"))
					.path(ProxyApplication.class.getAnnotation(ApplicationPath.class).value()).build();
			HttpServer http = JdkHttpServerFactory.createHttpServer(uri,
					ResourceConfig.forApplication(new ProxyApplication()));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> http.stop(0)));
			Log.info("REST interface on {}", uri);
		}

		Thread.currentThread().join();
	}

	/**
	 * New work is refused first, then the services finish what is open and stop.
	 */
	private static void stopAll(List<IheService> services) {
		try {
			for (IheService service : services)
				service.pause();
			for (IheService service : services)
				service.waitForIdle();
		} catch (InterruptedException e) {
			Log.warn("Interrupted while waiting for the services to finish");
		}
		for (IheService service : services) {
			service.stop();
			Log.info("Stopped {}", service.getClass().getSimpleName());
		}
	}
}
