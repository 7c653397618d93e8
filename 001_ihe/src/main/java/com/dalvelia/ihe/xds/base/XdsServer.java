/*
 * Sends an XDS SOAP request as an HTTP POST and turns the reply into a typed response object. exec
 * wraps _exec and converts unknown-host, refused-connection and other I/O failures into the
 * server's own exceptions. _exec runs a fixed sequence: serialize the request to XML, encode it to
 * bytes, open and configure the connection, write the body, check the status, open the reply
 * stream and hand it to handleResponse. Each step is a protected method a subclass can override,
 * and createXdsResponse must supply the object that handleResponse fills through init and then
 * parse.
 */
package com.dalvelia.ihe.xds.base;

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
import com.dalvelia.utils.stream.PerformanceTraceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XdsServer<RQ extends XdsReqSoap, RSP extends XdsRspSoap, OBJ> extends IheServer {

   protected static final Logger LOG = LoggerFactory.getLogger(XdsServer.class);

   /**
    * MessageFormat template; with the defaults below it yields "application/soap+xml;
    * charset=utf-8".
    */
   protected String headerValueTemplateContentType = "{0}; charset={1}";
   /**
    * Built once from the template above when the field is initialized, so reassigning
    * headerValueTemplateContentType later does not change it; with action "urn:a" it yields
    * application/soap+xml; charset=utf-8; action="urn:a".
    */
   protected String headerValueTemplateContentTypeAction = headerValueTemplateContentType + "; action=\"{2}\"";
   protected String headerValueAccept = "application/soap+xml, multipart/related";
   protected String contentType = "application/soap+xml";

   protected String charset = "utf-8";
   /**
    * Null or blank means the Content-Type header gets no action parameter.
    */
   protected String action = null;

   /**
    * Prefix for log messages and for the labels passed to createDumpFile, e.g. "Xds-OUT" with the
    * default name.
    */
   protected String name;
   /**
    * When true, handleResponse wraps the reply stream and logs total and stream timings after
    * parsing.
    */
   protected boolean usePerformanceTrace = false;

   public XdsServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
      this(cfg, null);
   }

   public XdsServer(IConfig cfg, String action) throws IheServerExceptionInvalidConfig {
      this(cfg, XdsTransactionName.Default, action);
   }

   public XdsServer(IConfig cfg, String name, String action) throws IheServerExceptionInvalidConfig {
      super(cfg);
      this.name = name;
      this.action = action;
   }

   /**
    * Supplies the object that handleResponse fills through init and parse and also hands to the
    * caller through RspSoapRef.
    */
   protected abstract RSP createXdsResponse();

   public void setUsePerformanceTrace(boolean usePerformanceTrace) {
      this.usePerformanceTrace = usePerformanceTrace;
   }

   protected XdsRspSoap exec(RQ rq, RspSoapRef rspSoapRef) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue {
      return exec(rq, rspSoapRef, null);
   }

   /**
    * The specific catches must stay before IOException because UnknownHostException and
    * ConnectException are its subclasses; only those two log the target URL. HTTP, SOAP and XDS
    * exceptions pass through unchanged.
    */
   protected XdsRspSoap exec(RQ rq, RspSoapRef rspSoapRef, OBJ object) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue {

      try {
         return _exec(rq, rspSoapRef, object);
      } catch (UnknownHostException e) {

         logErrorUrl();
         throw new IheServerExceptionConnectFailed("XDS host unknown", e);

      } catch (ConnectException e) {

         logErrorUrl();
         throw new IheServerExceptionConnectFailed("XDS not reachable", e);

      } catch (IOException e) {
         throw new IheServerExceptionIoFailed("XDS communication failed", e);
      }
   }

   protected RSP _exec(RQ rq, RspSoapRef rspSoapRef) throws IOException, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue {
      return _exec(rq, rspSoapRef, null);
   }

   protected RSP _exec(RQ rq, RspSoapRef rspSoapRef, OBJ object) throws IOException, IheServerExceptionHttpError, RspSoapException, XdsException, ReqSoapExceptionMissingValue {

      // Kept as a string so it can be logged if the reply cannot be handled.
      String reqXml = rq.toXml();
      byte[] msgBytes = handleRequestContent(rq, reqXml);

      // Content-Length is the encoded byte count, not the character count: "ä" is one char but two
      // UTF-8 bytes.
      HttpURLConnection conn = createHttpUrlConnection(rq, rspSoapRef, reqXml, msgBytes.length);

      // The body must be fully written and closed before the status is read, because asking for
      // the response code completes the exchange.
      handleOutputStream(conn, msgBytes);

      // A non-200 status throws here, so no reply body is read in that case.
      handleResponseCode(conn);

      InputStream in = handleInputStream(conn);

      try {
         return handleResponse(in, rspSoapRef);
      } catch (Exception e) {
         LOG.error(name + "-Req:\n" + reqXml);
         throw e;
      }

   }

   protected byte[] handleRequestContent(RQ rq, String reqXml) {
      // The default encodes with the inherited Utf8 charset; an override may change the body, and
      // its length then drives Content-Length.
      byte[] msgBytes = reqXml.getBytes(Utf8);
      return msgBytes;
   }

   protected OutputStream handleOutputStream(HttpURLConnection conn, byte[] msgBytes) throws IOException {
      OutputStream outputStream = conn.getOutputStream();
      if (isDumpEnabled()) {
         outputStream = new DumpOutputStream(outputStream, createDumpFile(name + "-OUT"));
      }

      // Send message body
      try {
         outputStream.write(msgBytes);
      } finally {
         // Closing in finally ends the body even when the write fails.
         outputStream.close();
      }

      return outputStream;
   }

   protected int handleResponseCode(HttpURLConnection conn) throws IOException, IheServerExceptionHttpError {
      // Check the return code
      int responseCode = conn.getResponseCode();
      // Only 200 counts as success; 201, 202 or 204 also throw.
      if (responseCode != HttpURLConnection.HTTP_OK) {
         error(conn.getResponseMessage() + " " + url.toString());
         throw new IheServerExceptionHttpError("HTTP ERROR: " + conn.getResponseMessage() + " " + url.toString());
      }
      return responseCode;
   }

   protected InputStream handleInputStream(HttpURLConnection conn) throws IOException {
      InputStream inputStream = conn.getInputStream();

      if (isDumpEnabled()) {
         inputStream = new DumpInputStream(inputStream, createDumpFile(name + "-IN"));
      }
      return inputStream;
   }

   protected RSP handleResponse(final InputStream in, final RspSoapRef rspSoapRef) throws RspSoapException, IOException, XdsException {

      InputStream stream = in;

      // Store in XdsResponse
      RSP rspSoap = createXdsResponse();
      // The reference is filled before init and parse run, so the caller still holds the object if
      // either of them throws.
      if (rspSoapRef != null) {
         rspSoapRef.rspSoap = rspSoap;
      }

      // Taken before init, so the logged total covers both init and parse.
      long time = System.currentTimeMillis();

      if (usePerformanceTrace) {
         stream = new PerformanceTraceInputStream(stream);
      }

      try {
         // A failing init closes the stream here, because the finally below only guards parsing.
         rspSoap.init(stream);
      } catch (Exception e) {
         stream.close();
         throw e;
      }

      try {
         // Parse Response SOAP
         parseResponse(stream, rspSoapRef, rspSoap);

         if (stream instanceof PerformanceTraceInputStream) {
            PerformanceTraceInputStream pIn = (PerformanceTraceInputStream) stream;
            log("Total time: " + (System.currentTimeMillis() - time) + "ms" + " Stream time: " + pIn.getSpentTimeMs() + "ms" + " single: " + pIn.getSingleAccesses() + " buffer: " + pIn.getBufferAccesses());
         }

      } catch (Exception e) {
         LOG.error("There was a problem with the " + name + "-Transaction -> logging Response and Request");
         // Logs the raw reply as UTF-8 text before rethrowing.
         LOG.error(name + "-Rsp:\n" + new String(rspSoap.getRawData(), "UTF-8"));
         throw e;
      } finally {
         stream.close();
      }

      return rspSoap;
   }

   protected RSP parseResponse(final InputStream in, final RspSoapRef rspSoapRef, RSP rspSoap) throws RspSoapException, IOException, XdsException {
      rspSoap.parse();
      return rspSoap;
   }

   /**
    * Create a properly set up connection for the POST
    */
   protected HttpURLConnection createHttpUrlConnection(RQ rq, RspSoapRef rspSoapRef, String reqXml, long contentLength) throws IOException {

      // The url field comes from IheServer; openConnection does not connect yet, so the method and
      // headers can still be set.
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      applySec(conn);

      // 30000 ms, i.e. 30 s, for both connecting and each read.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      conn.setRequestMethod("POST");

      setHttpUrlConnectionRequestPropertyAccept(conn);
      setHttpUrlConnectionRequestPropertyContentType(conn);
      setHttpUrlConnectionRequestPropertyContentLength(conn, contentLength);

      // The contextID header is sent only for a non-blank context id.
      if (rq.getContextId() != null && !rq.getContextId().trim().isEmpty()) {
         conn.setRequestProperty("contextID", rq.getContextId());
      }

      // setDoOutput(true) is required for getOutputStream to accept the POST body.
      conn.setDoOutput(true);
      conn.setDoInput(true);

      return conn;
   }

   protected void setHttpUrlConnectionRequestProperty(HttpURLConnection conn, String key, String value) {
      conn.setRequestProperty(key, value);
   }

   protected void setHttpUrlConnectionRequestPropertyAccept(HttpURLConnection conn) {
      setHttpUrlConnectionRequestProperty(conn, "Accept", headerValueAccept);
   }

   protected void setHttpUrlConnectionRequestPropertyContentType(HttpURLConnection conn) {
      // Chooses between the two templates: without an action the header ends after the charset.
      if (action == null || action.trim().isEmpty()) {
         setHttpUrlConnectionRequestProperty(conn, "Content-Type", MessageFormat.format(headerValueTemplateContentType, contentType, charset));
      } else {
         setHttpUrlConnectionRequestProperty(conn, "Content-Type", MessageFormat.format(headerValueTemplateContentTypeAction, contentType, charset, action));
      }
   }

   protected void setHttpUrlConnectionRequestPropertyContentLength(HttpURLConnection conn, long length) {
      // Concatenation writes the length in decimal, e.g. 1532 becomes "1532".
      setHttpUrlConnectionRequestProperty(conn, "Content-Length", "" + length);
   }

   /**
    * Used only for unknown-host and refused-connection failures.
    */
   protected void logErrorUrl() {
      LOG.error("Error for URL '" + url + "'");
   }

}
