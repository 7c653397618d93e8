package com.dalvelia.utils.https;

import javax.net.ssl.HostnameVerifier;

public class HttpsUtils {

	/** Returns a verifier that accepts every host name. */
	public static HostnameVerifier createTrustallVerifyer() {
		return (hostname, session) -> true;
	}
}
