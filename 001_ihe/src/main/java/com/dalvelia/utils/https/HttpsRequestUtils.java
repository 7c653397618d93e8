package com.dalvelia.utils.https;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsRequestUtils {

	/**
	 * Builds an SSL socket factory from a key store (client certificate) and a trust store. A null
	 * location leaves that store out; a given alias takes only that entry of its store.
	 */
	public static SSLSocketFactory createSSLFactory(String ksLoc, String ksPwd, String ksAlias,
			String tsLoc, String tsPwd, String tsAlias) throws Exception {
		KeyManagerFactory kmf = null;
		if (ksLoc != null) {
			char[] pwd = (ksPwd != null) ? ksPwd.toCharArray() : null;
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(select(KeyStore.getInstance(new File(ksLoc), pwd), ksAlias, pwd), pwd);
		}
		TrustManagerFactory tmf = null;
		if (tsLoc != null) {
			char[] pwd = (tsPwd != null) ? tsPwd.toCharArray() : null;
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(select(KeyStore.getInstance(new File(tsLoc), pwd), tsAlias, pwd));
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf != null ? tmf.getTrustManagers() : null, null);
		return ctx.getSocketFactory();
	}

	/** Returns a store holding only the entry of alias, or the store itself for a null alias. */
	private static KeyStore select(KeyStore ks, String alias, char[] pwd) throws Exception {
		if (alias == null) {
			return ks;
		}
		if (!ks.containsAlias(alias)) {
			throw new IllegalArgumentException("Alias not found: " + alias);
		}
		KeyStore one = KeyStore.getInstance(KeyStore.getDefaultType());
		one.load(null, null);
		KeyStore.ProtectionParameter prot = ks.isKeyEntry(alias) ? new KeyStore.PasswordProtection(pwd) : null;
		one.setEntry(alias, ks.getEntry(alias, prot), prot);
		return one;
	}
}
