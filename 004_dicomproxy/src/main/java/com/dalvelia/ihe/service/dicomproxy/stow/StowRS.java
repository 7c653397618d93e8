/*
 * Turns a multipart STOW-RS upload into C-STOREs on the proxy itself. store checks the proxy AE
 * and the media type, and readParts splits the body into data sets. One association then carries
 * every instance in order, each C-STORE waiting for its response before the next starts. Each
 * instance ends in the stored or failed list, and these two lists make up the DICOM JSON answer
 * and decide its HTTP status. Nothing is kept between requests.
 */
package com.dalvelia.ihe.service.dicomproxy.stow;

import com.dalvelia.ihe.service.dicomproxy.Proxy;
import com.dalvelia.ihe.service.dicomproxy.assoc.TransferCapabilityProbe;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STOW-RS into the proxy: POST &lt;application&gt;/stow/{proxyAET}/{callingAET}/studies with a body
 * of type multipart/related; type="application/dicom", one DICOM file a part. The proxy AE opens an
 * association to its own listening connection with callingAET as calling AE title and C-STOREs
 * each instance, so the proxy forwards it by the rules for that caller like any other. The answer
 * lists the stored (ReferencedSOPSequence) and failed (FailedSOPSequence, with the C-STORE status
 * as FailureReason) instances in DICOM JSON: 200 all stored, 202 some failed, 409 none stored.
 */
@Path("stow/{proxyAET}/{callingAET}/studies")
public class StowRS {

	private static final Logger Log = LoggerFactory.getLogger(StowRS.class);

	@POST
	@Consumes("multipart/related")
	public Response store(@PathParam("proxyAET") String proxyAET, @PathParam("callingAET") String callingAET,
			@Context HttpHeaders headers, InputStream in) throws Exception {
		ApplicationEntity ae = Proxy.getInstance().getDevice().getApplicationEntity(proxyAET);
		if (ae == null || ae.getAEExtension(ProxyAEExtension.class) == null)
			throw TransferCapabilityProbe.error(Response.Status.NOT_FOUND, "Unknown proxy AE title: " + proxyAET);
		MediaType type = headers.getMediaType();
		// The type parameter is compared ignoring case; a missing parameter gives null and so 415.
		if (!"application/dicom".equalsIgnoreCase(type.getParameters().get("type")))
			throw TransferCapabilityProbe.error(Response.Status.UNSUPPORTED_MEDIA_TYPE,
					"Only multipart/related; type=\"application/dicom\" is stored");
		// The whole body is held in memory. Without a boundary parameter readParts returns no
		// instances, which leads to 400.
		List<Attributes> instances = readParts(in.readAllBytes(), type.getParameters().get("boundary"));
		if (instances.isEmpty())
			throw TransferCapabilityProbe.error(Response.Status.BAD_REQUEST, "No DICOM part (application/dicom)");

		AAssociateRQ rq = new AAssociateRQ();
		rq.setCallingAET(callingAET);
		rq.setCalledAET(proxyAET);
		// One context per distinct SOP class, with ID 2n-1 for the n-th class: instances CT, CT,
		// MR give context 1 for CT and 3 for MR. Each context offers both explicit and implicit
		// little endian.
		Set<String> cuids = new LinkedHashSet<String>();
		for (Attributes inst : instances)
			if (cuids.add(inst.getString(Tag.SOPClassUID)))
				rq.addPresentationContext(new PresentationContext(cuids.size() * 2 - 1, inst.getString(Tag.SOPClassUID),
						UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian));
		Association as = null;
		// The proxy AE connects to itself, but the request keeps callingAET, so the proxy selects
		// rules for that caller.
		try {
			as = ae.connect(ae, rq);
		} catch (Exception e) {
			// A failed association does not end the request. Every instance is then reported
			// failed with ProcessingFailure, which gives 409.
			Log.error("STOW-RS: association from {} to {} failed: {}", callingAET, proxyAET, e.toString());
		}
		JSONArray stored = new JSONArray(), failed = new JSONArray();
		for (Attributes inst : instances) {
			// Stays ProcessingFailure when there is no association or the C-STORE throws an
			// IOException.
			int status = Status.ProcessingFailure;
			if (as != null)
				try {
					FutureDimseRSP rsp = new FutureDimseRSP(as.nextMessageID());
					// The writer encodes the data set in whatever transfer syntax the callback
					// receives.
					as.cstore(inst.getString(Tag.SOPClassUID), inst.getString(Tag.SOPInstanceUID), 0, (out, ts) -> {
						DicomOutputStream dout = new DicomOutputStream(out, ts);
						dout.writeDataset(null, inst);
						dout.flush();
					}, null, rsp);
					// Blocks until the response arrives, so instances go one at a time in upload
					// order.
					rsp.next();
					// A response without Status reads as -1 and counts as failed.
					status = rsp.getCommand().getInt(Tag.Status, -1);
				} catch (IOException e) {
					Log.error("STOW-RS: C-STORE of {} failed: {}", inst.getString(Tag.SOPInstanceUID), e.toString());
				}
			// ReferencedSOPClassUID and ReferencedSOPInstanceUID. A failed item also gets
			// FailureReason (00081197) holding the C-STORE status.
			JSONObject ref = new JSONObject().put("00081150", ui(inst.getString(Tag.SOPClassUID)))
					.put("00081155", ui(inst.getString(Tag.SOPInstanceUID)));
			if (status == Status.Success)
				stored.put(ref);
			else
				failed.put(ref.put("00081197", new JSONObject().put("vr", "US").put("Value", new JSONArray().put(status))));
		}
		if (as != null)
			try {
				as.release();
			} catch (IOException e) {
				Log.debug("STOW-RS: release failed: {}", e.toString());
			}
		JSONObject answer = new JSONObject();
		// Empty sequences are left out of the answer.
		if (!stored.isEmpty())
			answer.put("00081199", new JSONObject().put("vr", "SQ").put("Value", stored));
		if (!failed.isEmpty())
			answer.put("00081198", new JSONObject().put("vr", "SQ").put("Value", failed));
		Log.info("STOW-RS from {} to {}: {} stored, {} failed", callingAET, proxyAET, stored.length(), failed.length());
		// Example: 3 stored and 1 failed give 202, 0 stored give 409, and 0 failed give 200.
		return Response.status(failed.isEmpty() ? Response.Status.OK : stored.isEmpty() ? Response.Status.CONFLICT : Response.Status.ACCEPTED)
				.type("application/dicom+json").entity(answer.toString()).build();
	}

	/**
	 * A DICOM JSON UI element with the single value uid.
	 */
	private static JSONObject ui(String uid) {
		return new JSONObject().put("vr", "UI").put("Value", new JSONArray().put(uid));
	}

	/**
	 * The data sets of the parts whose Content-Type is application/dicom and that read as DICOM
	 * with SOP class and instance UIDs; other parts are skipped. The body is taken as ISO-8859-1
	 * text, which keeps every byte.
	 */
	private static List<Attributes> readParts(byte[] body, String boundary) {
		List<Attributes> instances = new ArrayList<Attributes>();
		if (boundary == null)
			return instances;
		// The leading CRLF lets the first delimiter, which may open the body, match the same
		// "\r\n--boundary" pattern as all later ones.
		String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "\r\n--" + boundary;
		int next = text.indexOf(delimiter);
		// Stops at the close delimiter "--boundary--". Example: for "--b\r\n…", the delimiter
		// "\r\n--b" is found at 0 and the part's headers start at 5.
		while (next >= 0 && !text.startsWith("--", next + delimiter.length())) {
			int start = next + delimiter.length();
			next = text.indexOf(delimiter, start);
			int content = text.indexOf("\r\n\r\n", start);
			// A part with no following delimiter, or whose blank line lies past it, ends parsing;
			// any parts after it are dropped.
			if (next < 0 || content < 0 || content > next)
				break;
			String partType = null;
			// The slice starts with the CRLF after the boundary, so the first header string is
			// empty and matches nothing.
			for (String header : text.substring(start, content).split("\r\n"))
				if (header.toLowerCase().startsWith("content-type:"))
					partType = header.substring(13).split(";")[0].trim();
			if (!"application/dicom".equalsIgnoreCase(partType))
				continue;
			try {
				// ISO-8859-1 maps each char back to one byte, so the part's bytes come back
				// unchanged.
				Attributes inst = new DicomInputStream(new ByteArrayInputStream(
						text.substring(content + 4, next).getBytes(StandardCharsets.ISO_8859_1))).readDataset();
				if (inst.getString(Tag.SOPClassUID) != null && inst.getString(Tag.SOPInstanceUID) != null)
					instances.add(inst);
				else
					Log.warn("STOW-RS: part without SOP class or instance UID skipped");
			} catch (IOException | RuntimeException e) {
				// RuntimeException is caught too, so one malformed part is skipped without failing
				// the request.
				Log.warn("STOW-RS: part that is no DICOM data set skipped: {}", e.toString());
			}
		}
		return instances;
	}
}
