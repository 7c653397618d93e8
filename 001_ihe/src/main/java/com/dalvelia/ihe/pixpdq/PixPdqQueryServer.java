package com.dalvelia.ihe.pixpdq;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.utils.stream.DumpInputStream;
import com.dalvelia.utils.stream.DumpOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for PIX/PDQ query servers: posts the request XML to url as SOAP over HTTP and builds the
 * response with createSoapRsp. The subclass fixes the request type RQ and the response type RSP.
 */
public abstract class PixPdqQueryServer<RQ extends PixPdqQuerySoapReq, RSP extends PixPdqQuerySoapRsp<?>> extends IheServer {
	protected static final String REQUEST_PROPERTY_CONTEXT_ID = "contextID";
	protected static final Logger LOG = LoggerFactory.getLogger(PixPdqQueryServer.class);
	
	protected String serverName;
	protected String queryName;
	
	public PixPdqQueryServer(String serverName, String queryName, IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
		this.serverName = serverName;
		this.queryName = queryName;
	}
	
	protected abstract RSP createSoapRsp();
	
	/**
	 * Erzeugt und verarbeitet das xml-Dokument mit den Query-Parametern.
	 * 
	 * @param reqXml Das xml-Dokument mit den Query-Parametern.
	 * @param rspSoapRef	Dient als Referenz der die erzeugte Response enthält.
	 * Wird das erzeugte Response-Objekt gebraucht, zB in einer Exception, so kann es hier weiter verwendet werden. 
	 * @throws IheServerExceptionConnectFailed
	 * @throws IheServerExceptionIoFailed
	 * @throws RspSoapException
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	public RSP exec(String reqXml, RspSoapRef rspSoapRef, String hl7MessageType, String contextId) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId {
		// UnknownHostException and ConnectException are subclasses of IOException. They must be
		// caught first, or the compiler rejects the later catches as unreachable.
		try {
			return _exec(reqXml, rspSoapRef, hl7MessageType, contextId);
		} catch(UnknownHostException e) {
			throw new IheServerExceptionConnectFailed(serverName+" host unknown", e);
		} catch(ConnectException  e) {
			throw new IheServerExceptionConnectFailed(serverName+" not reachable", e);
		} catch(IOException e) {
			throw new IheServerExceptionIoFailed(serverName+" communication failed", e);
		}
	}
	
	/**
	 * Erzeugt und verarbeitet das xml-Dokument mit den Query-Parametern.
	 * 
	 * @param reqXml Das xml-Dokument mit den Query-Parametern.
	 * @param rspSoapRef	Dient als Referenz der die erzeugte Response enthält.
	 * Wird das erzeugte Response-Objekt gebraucht, zB in einer Exception, so kann es hier weiter verwendet werden. 
	 * @throws IheServerExceptionConnectFailed
	 * @throws IheServerExceptionIoFailed
	 * @throws RspSoapException
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	public RSP exec(String reqXml, RspSoapRef rspSoapRef, String hl7MessageType) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId {
		// Delegates with a null contextId, so no contextID request property is sent.
		return exec(reqXml, rspSoapRef, hl7MessageType, null);
	}
	
	/**
	 * Sendet die Anfrage an den Server und leitet weitere Schritte zur Auswertung ein.
	 * 
	 * @param reqSoap
	 * @param rspSoapRef	Dient als Referenz der die erzeugte Response enthält.
	 * Wird das erzeugte Response-Objekt gebraucht, zB in einer Exception, so kann es hier weiter verwendet werden. 
	 * @throws IheServerExceptionConnectFailed
	 * @throws IheServerExceptionIoFailed
	 * @throws RspSoapException
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	public RSP exec(RQ reqSoap, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId, ReqSoapExceptionMissingValue {
		// Same exception mapping as the String variant; the contextId comes from
		// reqSoap.getContextId().
		try {
			return _exec(reqSoap, rspSoapRef);
		} catch(UnknownHostException e) {
			throw new IheServerExceptionConnectFailed(serverName+" host unknown", e);
		} catch(ConnectException  e) {
			throw new IheServerExceptionConnectFailed(serverName+" not reachable", e);
		} catch(IOException e) {
			throw new IheServerExceptionIoFailed(serverName+" communication failed", e);
		}
	}
	
	/**
	 * Sendet die Anfrage an den Server und leitet weitere Schritte zur Auswertung ein.
	 * 
	 * @param reqXml
	 * @param rspSoapRef	Dient als Referenz der die erzeugte Response enthält.
	 * Wird das erzeugte Response-Objekt gebraucht, zB in einer Exception, so kann es hier weiter verwendet werden. 
	 * @throws IOException
	 * @throws RspSoapException
	 * @throws IheServerExceptionHttpError
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	protected RSP _exec(String reqXml, RspSoapRef rspSoapRef, String hl7MessageType, String contextId) throws IOException, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId {
		if (LOG.isDebugEnabled()) {
			LOG.debug("REQ XML");
			LOG.debug(reqXml);
		}

		// The length is counted in encoded bytes, not chars, because it becomes Content-Length.
		// For example, "ü" is 1 char but 2 UTF-8 bytes.
		byte[] msgBytes = reqXml.getBytes(Utf8);
		int msgLength = msgBytes.length;
		// The connection is created with the final byte length, so msgBytes must not change after
		// this point.
		HttpURLConnection conn = createHttpUrlConnection(msgLength, hl7MessageType);
		// ContextID
		if (contextId != null && !contextId.trim().isEmpty()) {
			// Request Property
			conn.setRequestProperty(REQUEST_PROPERTY_CONTEXT_ID, contextId);
		}
		
		// All request properties, including contextID, must be set before this call.
		// HttpURLConnection throws IllegalStateException if one is set after it has connected.
		OutputStream outputStream = conn.getOutputStream();
		if ( isDumpEnabled() ) {
			// When dumping is on, the sent bytes also pass through a DumpOutputStream on a file
			// named queryName plus "-OUT".
			outputStream = new DumpOutputStream(outputStream, createDumpFile(queryName+"-OUT"));
		}
		try {
			outputStream.write(msgBytes);
		} finally {
			// The body must be complete and closed before getResponseCode, which sends the request and
			// waits for the status line.
			outputStream.close();
		}
		
		//send data
		int responseCode = conn.getResponseCode();

		// Only exactly 200 is accepted; any other status, including other 2xx codes, is an HTTP
		// error and the body is not read.
		if(responseCode != HttpURLConnection.HTTP_OK) {
			error(conn.getResponseMessage()+" "+url.toString());
			
			throw new IheServerExceptionHttpError("HTTP ERROR: "+conn.getResponseMessage()+" "+url.toString());
		} else {
			InputStream inputStream = conn.getInputStream();
			if ( isDumpEnabled() ) {
				inputStream = new DumpInputStream(inputStream, createDumpFile(queryName+"-IN"));
			}

			// The reference is filled before init and parse, so the caller still holds the
			// response object if either of them throws.
			RSP rspSoap = createSoapRsp();
			if (rspSoapRef!=null) {
				rspSoapRef.rspSoap = rspSoap;
			}
			rspSoap.init(inputStream);
			if (LOG.isDebugEnabled()) {
				LOG.debug("RES XML");
				LOG.debug(new String(rspSoap.getRawData(), Utf8));
			}
			
			// Throws RspSoapException on a SOAP fault or missing elements, and
			// PixPdqQueryExceptionUnknownId on an error response code.
			rspSoap.parse();
			
			return rspSoap;
		}
	}
	
	/**
	 * Sendet die Anfrage an den Server und leitet weitere Schritte zur Auswertung ein.
	 * 
	 * @param reqSoap
	 * @param rspSoapRef	Dient als Referenz der die erzeugte Response enthält.
	 * Wird das erzeugte Response-Objekt gebraucht, zB in einer Exception, so kann es hier weiter verwendet werden. 
	 * @throws IOException
	 * @throws RspSoapException
	 * @throws IheServerExceptionHttpError
	 * @throws PixPdqQueryExceptionUnknownId 
	 */
	protected RSP _exec(RQ reqSoap, RspSoapRef rspSoapRef, String contextId) throws IOException, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId, ReqSoapExceptionMissingValue {
		String reqXml = reqSoap.toXml();
		// The interaction becomes the SOAP action in the Content-Type header.
		String hl7MessageType = reqSoap.getInteraction();
		
		return _exec(reqXml, rspSoapRef, hl7MessageType, contextId);
	}
	
	protected RSP _exec(RQ reqSoap, RspSoapRef rspSoapRef) throws IOException, IheServerExceptionHttpError, RspSoapException, PixPdqQueryExceptionUnknownId, ReqSoapExceptionMissingValue {
		return _exec(reqSoap, rspSoapRef, reqSoap.getContextId());
	}
	
	/**
	 * Connect and read timeouts are 30*1000 ms = 30 s each. With interaction "ABC", the header
	 * carries action="urn:hl7-org:v3:ABC".
	 */
	protected HttpURLConnection createHttpUrlConnection(int contentLength, String hl7MessageType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		applySec(conn);
		conn.setConnectTimeout(30*1000);
		conn.setReadTimeout(30*1000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/soap+xml, multipart/related");
		conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8;action=\"urn:hl7-org:v3:"+hl7MessageType+"\"");
		conn.setRequestProperty("Content-Length", contentLength + "");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		
		return conn;
	}
}
