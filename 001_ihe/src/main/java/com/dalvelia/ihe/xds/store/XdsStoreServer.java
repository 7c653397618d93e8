/*
 * Sends a store request as one multipart/related XOP HTTP body and parses the multipart reply.
 * _exec turns the SOAP envelope into the first MIME part and wraps each document of each
 * submission set in a ReqPart. It adds up every byte count so the connection can be opened with a
 * known content length. Then it writes the header, the parts and the closing delimiter in that
 * order. After the response code is handled, read walks the reply parts, parses the SOAP part
 * through readSOAP and skips the others.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.MultiPartInputStream;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.base.XdsException;
import com.dalvelia.ihe.xds.base.XdsServer;
import com.dalvelia.utils.stream.DumpInputStream;
import com.dalvelia.utils.stream.DumpOutputStream;
import com.dalvelia.utils.stream.PerformanceTraceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the store request as a multipart/related (XOP) message.
 */
public class XdsStoreServer
extends XdsServer<XdsStoreSoapReq, XdsStoreSoapRsp, Object> {

	/**
	 * The same boundary goes into the Content-Type header, the envelope part, every ReqPart header
	 * and the closing delimiter. If any of these differ, the receiver cannot split the body.
	 */
	protected static final String BoundaryStr = "----=_PART_DALVELIA_DALVELIA_1234567890";

	public
	XdsStoreServer(IConfig cfg)
		throws IheServerExceptionInvalidConfig {
	super(cfg, "XdsStore", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b");
	headerValueAccept = "application/soap+xml, text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
	// In this template, {0} receives BoundaryStr and {1} the SOAP action. Both are filled in by
	// setHttpUrlConnectionRequestPropertyContentType.
	headerValueTemplateContentTypeAction = "multipart/related;boundary=\"{0}\";type=\"application/xop+xml\";start-info=\"application/soap+xml\";action=\"{1}\"";
	}

	@Override
	protected XdsStoreSoapRsp
	createXdsResponse() {
	return new XdsStoreSoapRsp();
	}

	@Override
	protected void
	setHttpUrlConnectionRequestPropertyContentType(HttpURLConnection conn) {
	setHttpUrlConnectionRequestProperty(conn,
		"Content-Type",
		MessageFormat.format(headerValueTemplateContentTypeAction, BoundaryStr, action)
	);
	}

	@Override
	protected XdsStoreSoapRsp
	_exec(XdsStoreSoapReq rq, RspSoapRef rspSoapRef, Object extra)
		throws
			IOException, IheServerExceptionHttpError, RspSoapException,
			XdsException, ReqSoapExceptionMissingValue, XdsException {

	// The XML is built once and used twice: inside the first MIME part, and as an argument to
	// createHttpUrlConnection.
	String reqXml = rq.toXml();

	StringBuilder header = new StringBuilder();
	StringBuilder footer = new StringBuilder();

	// The first MIME part is the boundary line, the XOP part headers, a blank line and the SOAP
	// envelope, ending in CRLF. Document parts follow it directly.
	header.
		append("--").append(BoundaryStr).append("\r\n").
		append("Content-Type: application/xop+xml;charset=utf-8;type=\"application/soap+xml\"\r\n").
		append("Content-Transfer-Encoding: binary\r\n").
		append("\r\n").
		append(reqXml).
		append("\r\n");

	ArrayList<ReqPart> reqParts = new ArrayList<ReqPart>();
	// The whole-body length must be known before anything is written, because it is handed to
	// createHttpUrlConnection. Each ReqPart adds its own header, data and footer length.
	long contentLength = 0;
	// One part per document of every submission set
	for (int i = 0; i < rq.getSubmissionSetCount(); i++) {
	XdsStoreSoapReq.XdsStoreSubmissionSet submissionSet = rq.getSubmissionSet(i);
		for (int j = 0; j < submissionSet.getDocumentCount(); j++) {
		XdsStoreSoapReq.XdsStoreDocument document = submissionSet.getDocument(j);
		ReqPart reqPart = new ReqPart(document);
		reqParts.add(reqPart);
		contentLength += reqPart.length();
		}
	}

	// The closing delimiter is the boundary wrapped in two dashes on each side, with no trailing
	// CRLF.
	footer.
		append("--").append(BoundaryStr).append("--");

	byte[] headerBytes = header.toString().getBytes(Utf8);
	byte[] footerBytes = footer.toString().getBytes(Utf8);

	// Example: a 300-byte header, two parts of 120 and 500, and a 43-byte footer give a
	// contentLength of 963.
	contentLength += headerBytes.length;
	contentLength += footerBytes.length;

	HttpURLConnection conn = createHttpUrlConnection(rq, rspSoapRef, reqXml, contentLength);

	conn.setRequestProperty("messageID", rq.getMessageId());
	// SOAPAction is an empty quoted string. The real action travels inside the multipart
	// Content-Type header.
	conn.setRequestProperty("SOAPAction", "\"\"");
	// Get output and write
	OutputStream outputStream = conn.getOutputStream();

	try {
	if (isDumpEnabled()) {
	// The dump wrapper is applied last, so it records exactly the bytes sent.
	outputStream = new DumpOutputStream(outputStream, createDumpFile("XdsStore-OUT"));
	}

	// Bytes must be written in the same order and amount as counted above: header, each part in
	// list order, then footer. Any difference breaks the declared length.
	outputStream.write(headerBytes);

	for (int i = 0; i < reqParts.size(); i++) {
	reqParts.get(i).write(outputStream);
	}

	outputStream.write(footerBytes);
	}
	finally {
	// The output is closed even when a write throws. On success, the request is complete before
	// the response code is read.
	outputStream.close();
	}

	// Handle response code
	handleResponseCode(conn);
	// Get headers
	Map<String, List<String>> headerFields = conn.getHeaderFields();
	// Get input
	InputStream inputStream = conn.getInputStream();

	if (isDumpEnabled()) {
	inputStream = new DumpInputStream(inputStream, createDumpFile("XdsStore-IN"));
	}

	// The reply's boundary comes from the response headers, not from BoundaryStr.
	String boundary = MultiPartInputStream.getBoundary(headerFields);

	return read(rspSoapRef, inputStream, boundary);

	}

	/**
	 * Reads each reply part and parses every part whose Content-Type contains
	 * application/soap+xml. If several such parts arrive, the last parse wins. If none arrives,
	 * null is returned.
	 */
	protected XdsStoreSoapRsp
	read(RspSoapRef rspSoapRef, InputStream in, String boundary)
		throws IOException, RspSoapException, XdsException {
	InputStream stream = in;
	XdsStoreSoapRsp rspSoap = null;

	MultiPartInputStream mpin = null;

	try {
	long time = System.currentTimeMillis();
	if (usePerformanceTrace) stream = new PerformanceTraceInputStream(stream);
	// New multi-part input stream
	mpin = new MultiPartInputStream(stream, boundary);
	// Closing is disabled while the parts are read. It is re-enabled before the close in finally.
	mpin.setCloseEnabled(false);

		// Loop through all parts
		while ( mpin.nextPart() ) {

		String contentType = mpin.getHeaderValueIgnoreCase("CONTENT-TYPE");

		if (contentType.contains("application/soap+xml")) {
		rspSoap = readSOAP(rspSoapRef, mpin);
		}
		else {
		// Skip this part
		mpin.skipContent();
		}
		}

	mpin.setCloseEnabled(true);

		if (stream instanceof PerformanceTraceInputStream) {
		PerformanceTraceInputStream pIn = (PerformanceTraceInputStream) stream;
		log("Total time: "+(System.currentTimeMillis() - time) +"ms Stream time: "+pIn.getSpentTimeMs()+"ms single: "+pIn.getSingleAccesses()+" buffer: "+pIn.getBufferAccesses());
		}

	return rspSoap;
	}
	finally {
		// When the multipart wrapper was never created, the possibly traced stream is closed
		// directly so the connection input is still released.
		if (mpin != null) {
		mpin.setCloseEnabled(true);
		mpin.close();
		}
		else {
		stream.close();
		}
	}
	}

	protected XdsStoreSoapRsp
	readSOAP(RspSoapRef rspSoapRef, InputStream in)
		throws IOException, RspSoapException, XdsException {
	// The response is put into the caller's reference before init and parse. The caller therefore
	// holds the object even if parsing throws.
	XdsStoreSoapRsp rspSoap = createXdsResponse();

		if (rspSoapRef != null) rspSoapRef.rspSoap = rspSoap;

		rspSoap.init(in);
		rspSoap.parse();

	return rspSoap;
	}

	/**
	 * One MIME part per document. The Content-Id is the document id and matches the cid: href of
	 * the Include element in the envelope. The footer is the CRLF before the next boundary.
	 */
	class ReqPart {

		private XdsStoreSoapReq.XdsStoreDocument document;

		private StringBuilder header = new StringBuilder();
		private String footer = "\r\n";

		public
		ReqPart(XdsStoreSoapReq.XdsStoreDocument document) {

		this.document = document;

		header
			.append("--").append(BoundaryStr).append("\r\n")
			.append("Content-Id: <").append(document.getId()).append(">\r\n")
			.append("Content-Type: ").append(document.getMimeType().type).append("\r\n")
			.append("Content-Transfer-Encoding: binary\r\n")
			.append("\r\n");
		}

		public long
		length() {
		// header.length() counts characters; add the data's reported length and 2 for the CRLF
		// footer. Example: an 80-character header and 1000 data bytes give 1082.
		return header.length() + document.getData().length() + footer.length();
		}

		public void
		write(OutputStream out)throws IOException {
		out.write(header.toString().getBytes(Utf8));
		// The data object writes its own bytes between the part header and footer.
		document.getData().write(out);
		out.write(footer.getBytes(Utf8));
		}
	}

}
