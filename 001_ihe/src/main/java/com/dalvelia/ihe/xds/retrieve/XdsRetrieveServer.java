/*
 * Sends a retrieve request as a multipart/related XOP message and reads the multipart reply. _exec
 * wraps the request XML in one part with a fixed boundary and content id, writes it, checks the
 * response code, then takes the reply's boundary from the response headers. read walks the parts:
 * the SOAP part is parsed and its DocumentResponses are indexed by document id, then each
 * attachment is matched by its Content-ID and handed with the stream to the handler. The parsed
 * response is returned, or null if no SOAP part arrived.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.MultiPartInputStream;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsServer;
import com.dalvelia.utils.stream.PerformanceTraceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XdsRetrieveServer extends XdsServer<XdsRetrieveSoapReq, XdsRetrieveSoapRsp, XdsRetrieveHandler>
{
	/**
	 * Must match both the boundary named in the Content-Type header and the delimiters written in
	 * _exec.
	 */
	protected static final String BoundaryStr = "----=_PART_DALVELIA_DALVELIA_1234567890";
	
	public XdsRetrieveServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg, "XdsRetrieve", "urn:ihe:iti:2007:RetrieveDocumentSet");
	}

	@Override
	protected XdsRetrieveSoapRsp createXdsResponse()
	{
		return new XdsRetrieveSoapRsp();
	}
	
	@Override
	protected void setHttpUrlConnectionRequestPropertyContentType(HttpURLConnection conn)
	{
		// The start parameter names the Content-Id written in _exec, so the two ids must stay
		// equal.
		setHttpUrlConnectionRequestProperty(conn, "Content-Type", "multipart/related;type=\"application/xop+xml\"; boundary=\"" + BoundaryStr + "\";start-info=\"application/soap+xml\"; start=\"<faf78693-046a-476d-960c-fd5278ae6e24>\"");
	}

	@Override
	protected XdsRetrieveSoapRsp _exec(XdsRetrieveSoapReq rq, RspSoapRef rspSoapRef, XdsRetrieveHandler handler) throws IOException, IheServerExceptionHttpError, RspSoapException, ReqSoapExceptionMissingValue, XdsException
	{
		String reqXml = rq.toXml();
		
		StringBuilder buf = new StringBuilder();
		// The body is the opening delimiter, the part headers, a blank line, the XML, and then the
		// closing delimiter with its trailing dashes.
		buf.append("--");
		buf.append(BoundaryStr);
		buf.append("\r\n");
		buf.append("Content-Type: application/xop+xml;charset=utf-8;type=\"application/soap+xml\"\r\n");
		buf.append("Content-Id: <faf78693-046a-476d-960c-fd5278ae6e24>\r\n");
		buf.append("Content-Transfer-Encoding: binary\r\n");
		buf.append("\r\n");
		buf.append(reqXml);
		buf.append("\r\n");
		buf.append("--");
		buf.append(BoundaryStr);
		buf.append("--");
		// The byte count of the UTF-8 encoding, not the character count, is passed on, because one
		// character may take several bytes.
		byte[] msgBytes = buf.toString().getBytes(Utf8);

		HttpURLConnection conn = createHttpUrlConnection(rq, rspSoapRef, reqXml, msgBytes.length);
		conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
		conn.setRequestProperty("SOAPAction", "\"\"");
		
		handleOutputStream(conn, msgBytes);
		handleResponseCode(conn);
		Map<String, List<String>> headerFields = conn.getHeaderFields();

		InputStream in = handleInputStream(conn);
		
		// The reply's boundary comes from its own headers, not from BoundaryStr.
		String boundary = MultiPartInputStream.getBoundary(headerFields);
		
		return read(rspSoapRef, in, boundary, handler);
	}

	
	protected XdsRetrieveSoapRsp read(RspSoapRef rspSoapRef, InputStream in, String boundary, XdsRetrieveHandler handler) throws IOException, RspSoapException, XdsException
	{

		InputStream stream = in;

		XdsRetrieveSoapRsp rspSoap = null;
		// Keyed by document unique id. Only readSOAP fills the map, and attachments are looked up
		// in it by Content-ID.
		HashMap<String,XdsRetrieveObject> map = new HashMap<String,XdsRetrieveObject>();
		
		MultiPartInputStream mpin = null;		

		try
		{
			long time = System.currentTimeMillis();
			
			// Wraps the stream so read time and access counts can be logged at the end.
			if(usePerformanceTrace){
				stream = new PerformanceTraceInputStream(stream);
			}
			mpin = new MultiPartInputStream(stream, boundary);
			// Closing stays disabled while parts are read and handed on, so a close from readSOAP
			// or a handler does not end the multipart stream.
			mpin.setCloseEnabled(false);
		
			while (mpin.nextPart())
			{
				String contentType = mpin.getHeaderValueIgnoreCase("CONTENT-TYPE");
				String contentId = mpin.getHeaderValueIgnoreCase("CONTENT-ID");
			
				// Attachment parts are looked up in map, and only readSOAP fills map, so a document
				// part that arrives before the SOAP part is skipped.
				if (contentType.contains("application/soap+xml"))
				{
					rspSoap  = readSOAP(rspSoapRef, mpin, map);
				}
				else
				{
					String contentEncoding = mpin.getHeaderValueIgnoreCase("CONTENT-TRANSFER-ENCODING");
					
					// For example, Content-ID <1.2.3> gives the key 1.2.3, which must equal a
					// DocumentUniqueId from the SOAP part.
					String documentId = contentId.substring(1, contentId.length() - 1); // Removing the < and > that enclose the contentId

					XdsRetrieveObject obj = map.get(documentId);
					if (obj == null)
					{
						warn("skipping content without a DocumentResponse " + contentId);
						mpin.skipContent();
						continue;
					}
					obj.setContentEncoding(contentEncoding);
					
					// A handler that returns false has not used the part, so the rest of that part
					// is skipped before moving on.
					if (!handler.retrieve(obj, mpin))
					{
						warn("skipping unhandled content " + contentType);
						mpin.skipContent();
					}
				}
			}
			
			// Closing is re-enabled here and again in finally, so the close in finally also ends
			// the stream after an exception.
			mpin.setCloseEnabled(true);
			
			if(stream instanceof PerformanceTraceInputStream){
				PerformanceTraceInputStream pIn = (PerformanceTraceInputStream)stream;
				log("Total time: " + (System.currentTimeMillis() - time) + "ms Stream time: " + pIn.getSpentTimeMs() + "ms single: " + pIn.getSingleAccesses() + " buffer: " + pIn.getBufferAccesses());
			}
			
			// Stays null when the reply has no part whose type contains application/soap+xml.
			return rspSoap;
		}

		finally
		{
			if (mpin != null)
			{
				mpin.setCloseEnabled(true);
				mpin.close();
			}
		}
	}
	
	protected XdsRetrieveSoapRsp readSOAP(RspSoapRef rspSoapRef, InputStream in, HashMap<String,XdsRetrieveObject> map) throws IOException, RspSoapException, XdsException
	{
		// The reference is filled before init and parse, so the caller holds the response object
		// even if parsing throws.
		XdsRetrieveSoapRsp rspSoap = createXdsResponse();
		if(rspSoapRef != null){
			
			rspSoapRef.rspSoap = rspSoap;
		}
		
		rspSoap.init(in);
		
		rspSoap.parse();
		XdsRetrieveObject[] results = rspSoap.getResults();
		
		// When two results share a document id, the later one overwrites the earlier one in the
		// map.
		for (int i = 0; i < results.length; i++)
		{
			map.put(results[i].getDocumentUniqueId(), results[i]);
		}
		
		return rspSoap;
	}
}
