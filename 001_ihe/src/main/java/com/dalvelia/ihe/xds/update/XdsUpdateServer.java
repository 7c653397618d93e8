/*
 * Server binding for the update transaction that overrides _exec to drive the HTTP exchange
 * itself. _exec serializes the request, computes the body's byte length up front for
 * createHttpUrlConnection, writes the bytes (mirrored to a dump file when dumping is on), checks
 * the HTTP status, then hands the response stream to handleResponse. A failed response parse logs
 * the request XML before the exception is rethrown.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsServer;
import com.dalvelia.utils.stream.DumpInputStream;
import com.dalvelia.utils.stream.DumpOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class XdsUpdateServer extends XdsServer<XdsUpdateSoapReq, XdsUpdateSoapRsp, Object> {

	public XdsUpdateServer( IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg, "XdsUpdate", "urn:ihe:iti:2010:UpdateDocumentSet");
		// Replaces the inherited Accept value: SOAP XML is listed first and any other type is
		// accepted at quality 0.2.
		headerValueAccept = "application/soap+xml, text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
	}

	@Override
	protected XdsUpdateSoapRsp createXdsResponse() {
		return new XdsUpdateSoapRsp();
	}

	@Override
	protected XdsUpdateSoapRsp _exec( XdsUpdateSoapReq rq, RspSoapRef rspSoapRef, Object object) throws IOException, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue {
		String reqXml = rq.toXml();

		// create our own SOAP msg
		StringBuilder header = new StringBuilder();
		StringBuilder footer = new StringBuilder();
		// The footer stays empty, so the body is just the request XML; for example, XML that
		// encodes to 1200 UTF-8 bytes gives a contentLength of 1200 + 0.
		header.append(reqXml);

		long contentLength = 0;
		// Length counts encoded bytes, not characters, so a non-ASCII character in the XML adds
		// more than one to contentLength.
		byte[] headerBytes = header.toString().getBytes(Utf8);
		byte[] footerBytes = footer.toString().getBytes(Utf8);
		contentLength += headerBytes.length;
		contentLength += footerBytes.length;

		HttpURLConnection conn = createHttpUrlConnection(rq, rspSoapRef, reqXml, contentLength);
		conn.setRequestProperty("messageID", rq.getMessageId());
		// SOAPAction is sent as a quoted empty string, the two characters "".
		conn.setRequestProperty("SOAPAction", "\"\"");

		OutputStream httpOutStream = conn.getOutputStream();
		try {
			if( isDumpEnabled())
				httpOutStream = new DumpOutputStream(httpOutStream, createDumpFile("Xds-OUT"));
			httpOutStream.write(headerBytes);
			httpOutStream.write(footerBytes);
		}
		finally {
			// The output stream is closed in finally, so it is closed even when a write throws.
			httpOutStream.close();
		}

		// The status is checked before getInputStream is called, so handleResponseCode sees an
		// error status before the body is read.
		handleResponseCode(conn);
		InputStream httpInStream = conn.getInputStream();
		if( isDumpEnabled())
			httpInStream = new DumpInputStream(httpInStream, createDumpFile("Xds-IN"));

		XdsUpdateSoapRsp rspSoap = null;
		try{
			rspSoap = handleResponse(httpInStream, rspSoapRef);
		}
		catch( Exception e) {
			LOG.error(name+"-Req:\n" + reqXml);
			throw e;
		}
		return rspSoap;
	}
}
