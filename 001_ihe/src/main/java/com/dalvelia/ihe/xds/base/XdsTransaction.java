/*
 * Thin typed front end over an XdsServer. The full exec forwards the request to the server and
 * returns its response as RSP, and at debug level logs the request XML and the raw response bytes
 * under the transaction name. The shorter overloads pass a null RspSoapRef and, in the
 * one-argument form, also a null OBJ.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XdsTransaction<RQ extends XdsReqSoap, RSP extends XdsRspSoap, OBJ, XDSSERVER extends XdsServer<RQ, RSP, OBJ>> {

   protected static final Logger LOG = LoggerFactory.getLogger(XdsTransaction.class);

   protected XDSSERVER server;
   protected String name;

   public XdsTransaction(XDSSERVER server) {
      this(server, XdsTransactionName.Default);
   }

   public XdsTransaction(XDSSERVER server, String name) {
      this.server = server;
      this.name = name;
   }

   public RSP exec(RQ rq) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
      return exec(rq, null);
   }

   public RSP exec(RQ rq, OBJ object) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
      return exec(rq, null, object);
   }

   /**
    * The cast to RSP is erased to XdsRspSoap at runtime, so a mismatched response type fails only
    * where the caller uses it.
    */
   @SuppressWarnings("unchecked")
   public RSP exec(RQ rq, RspSoapRef rspSoapRef, OBJ object) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, IheServerExceptionHttpError, ReqSoapExceptionMissingValue, RspSoapException, XdsException {
      // The guard skips building the XML string when debug is off; when it is on, toXml runs here
      // and again inside the server.
      if (LOG.isDebugEnabled()) {
         LOG.debug(name + "-Req:\n" + rq.toXml());
      }
      RSP rspSoap = (RSP) server.exec(rq, rspSoapRef, object);
      if (LOG.isDebugEnabled()) {
         try {
            LOG.debug(name + "-Rsp:\n" + new String(rspSoap.getRawData(), "UTF-8"));
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }
      return rspSoap;
   }

   /**
    * Writes to standard output, prefixed with the simple name of the runtime class.
    */
   protected void log(Object o) {
      System.out.println(getClass().getSimpleName() + ": " + o);
   }
}
