package com.dalvelia.ihe.server;

import com.dalvelia.config.IConfig;
import com.dalvelia.utils.https.HttpsRequestUtils;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base class for IHE Server <br>
 * <br>
 * Implements some basic server configuration stuff like SSL
 *
 */
public class IheServer {

    // ---------------------------------------------------------------------------------------------
    // Contants
    // ---------------------------------------------------------------------------------------------

    /** Our default charset */
    protected static final Charset Utf8 = Charset.forName("UTF-8");


    // ---------------------------------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------------------------------

    /** Server URL */
    protected URL url;

    /** Optional SSL factory */
    protected SSLSocketFactory socketFactory;

    /** Optional HostName Verifyer */
    protected HostnameVerifier hostnameVerifyer;

    // dump folder
    private File dumpFolder;

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    /** Creates an IHE Server, using the specified configuration object */
    public IheServer(IConfig cfg)
                    throws IheServerExceptionInvalidConfig {

        // parse URL
        try {
            this.url = new URL(cfg.getString("url"));
        } catch (Exception e) {
            throw new IheServerExceptionInvalidConfig("Invalid URL", e);
        }

        // setup SSL
        if ("https".equals(this.url.getProtocol())) {
            try {
                socketFactory = HttpsRequestUtils.createSSLFactory(cfg.getString("ksLoc"),
                                cfg.getString("ksPwd"), cfg.getString("ksAlias"),
                                cfg.getString("tsLoc"), cfg.getString("tsPwd"),
                                cfg.getString("tsAlias"));
            } catch (Exception e) {
                warn("No SSL Certificate specified for " + this.url);
                e.printStackTrace();
            }

            // setup hostname verifyer
            if ("false".equals(cfg.getString("verifyHostname"))) {
                hostnameVerifyer = HttpsUtils.createTrustallVerifyer();
            }
        }

        // OPTIONAL: save IHE communication streams
        String d = cfg.getString("dumpFolder");
        if (d != null) {
            File dF = new File(d);
            if (dF.exists()) {
                dumpFolder = dF;
            } else {
                warn("IHE Communication dump folder location does not exist: "
                                + cfg.getString("dumpFolder"));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Basic stuff
    // ---------------------------------------------------------------------------------------------

    /** Takes care of secure connections when provider was configured to use a secure connection */
    protected void applySec(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }

        HttpsURLConnection cons = (HttpsURLConnection) conn;

        if (hostnameVerifyer != null) {
            cons.setHostnameVerifier(hostnameVerifyer);
        }

        // without a configured factory the connection keeps its default one
        if (socketFactory != null) {
            cons.setSSLSocketFactory(socketFactory);
        }
    }

    /** Returns the URL */
    public String getUrl() {
        return url != null ? this.url.toString() : null;
    }

    protected boolean isDumpEnabled() {
        if (dumpFolder != null) {
            return true;
        }

        return false;
    }

    protected File createDumpFile(String name) {
        if (dumpFolder == null) {
            return null;
        }
        return new File(dumpFolder.getAbsolutePath() + File.separator + System.currentTimeMillis()
                        + "-" + name + ".stream");
    }

    // ---------------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------------

    /** Logs the specified Object as an error */
    protected void error(Object o) {
        log("ERROR: " + o);
    }

    /** Logs the specified Object as an warning */
    protected void warn(Object o) {
        log("WARNING: " + o);
    }

    /** Logs the specified Object as an debug message */
    protected void log(Object o) {
        System.out.println(getClass().getSimpleName() + ": " + o);
    }
}
