/*
 * Finds which SOP class and transfer syntax pairs all forward destinations of a proxy AE accept.
 * It opens one trial association per destination and intersects the accepted pairs. run checks the
 * AE, takes the busy flag, and gathers SOP classes and destinations from the forward rules. It
 * then calls probe for each destination in turn and narrows one shared map after each answer.
 * progress is replaced as a whole object before each destination and at the end, so getProgress
 * can be polled from another thread mid-run. error builds the JSON error responses that run
 * throws.
 */
package com.dalvelia.ihe.service.dicomproxy.assoc;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.thirdparty.json.Msg;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the transfer capabilities of a proxy AE to what its forward destinations accept: each
 * "aet:" destination of the AE's forward rules is proposed every SOP class (those the rules name,
 * else SopClasses) in each of TransferSyntaxes, one presentation context a pair, from the proxy
 * AE; a pair is kept when every destination accepted it (as the merged negotiation keeps only what
 * all forward associations accept). One run at a time; the progress counts the destinations done
 * and, once done, holds the capabilities.
 */
public class TransferCapabilityProbe {

	private static final Logger Log = LoggerFactory.getLogger(TransferCapabilityProbe.class);

	/** Verification, CR, CT, MR, US, secondary capture, digital X-ray (presentation), KOS. */
	static final String[] SopClasses = { UID.Verification, "1.2.840.10008.5.1.4.1.1.1", "1.2.840.10008.5.1.4.1.1.2",
			"1.2.840.10008.5.1.4.1.1.4", "1.2.840.10008.5.1.4.1.1.6.1", "1.2.840.10008.5.1.4.1.1.7",
			"1.2.840.10008.5.1.4.1.1.1.1", UID.KeyObjectSelectionDocumentStorage };
	/**
	 * Each SOP class gets one presentation context per syntax here, so 8 classes give 32 contexts
	 * with IDs 1 to 63. SOP classes times 4 must stay at or below 128 to keep the IDs within the
	 * odd range 1..255 that DICOM allows.
	 */
	static final String[] TransferSyntaxes = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian,
			UID.ExplicitVRBigEndian, UID.DeflatedExplicitVRLittleEndian };

	/**
	 * Set by compareAndSet at the start of run and cleared in its finally block, so a second
	 * caller gets 409 instead of a parallel probe.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	/**
	 * Never changed after assignment, only swapped for a new object, so a reader always sees one
	 * consistent snapshot.
	 */
	private volatile JSONObject progress = new JSONObject().put("running", false);

	public String getProgress() {
		return progress.toString();
	}

	public String run(Device device, String aeTitle, ApplicationEntityCache aeCache) {
		ApplicationEntity ae = device.getApplicationEntity(aeTitle);
		if (ae == null || ae.getAEExtension(ProxyAEExtension.class) == null)
			throw error(Response.Status.NOT_FOUND, "Unknown proxy AE title: " + aeTitle);
		// Checked after the AE lookup, so an unknown AE title never takes the flag. Both throws
		// sit outside the try, so the finally block does not clear a flag owned by another run.
		if (!busy.compareAndSet(false, true))
			throw error(Response.Status.CONFLICT, "A run is in progress: " + progress);
		// Linked sets drop duplicates across rules but keep first-seen order, so each destination
		// gets the same presentation contexts in the same order.
		Set<String> cuids = new LinkedHashSet<String>(), destinations = new LinkedHashSet<String>();
		for (ForwardRule rule : ae.getAEExtension(ProxyAEExtension.class).getForwardRules()) {
			cuids.addAll(rule.getSopClasses());
			destinations.addAll(rule.getDestinationAETitles());
		}
		if (cuids.isEmpty())
			cuids.addAll(Arrays.asList(SopClasses));
		// Stays null until the first destination answers. With no destinations it stays null, and
		// the result reports an empty map.
		Map<String, Set<String>> tcs = null;	// SOP class -> transfer syntaxes every destination accepted
		int done = 0;
		try {
			for (String destination : destinations) {
				progress = new JSONObject().put("running", true).put("aet", aeTitle).put("done", done)
						.put("total", destinations.size()).put("destination", destination);
				Map<String, Set<String>> accepted = probe(ae, aeCache.findApplicationEntity(destination), cuids);
				// The first answer becomes the accumulator itself; intersecting it with itself
				// below changes nothing.
				if (tcs == null)
					tcs = accepted;
				// Keys are dropped first so that accepted.get on the next line never returns null.
				// Example: A accepts CT {explicit, implicit} and MR {implicit}, B accepts CT
				// {implicit}; after B, CT keeps {implicit} and MR is gone.
				tcs.keySet().retainAll(accepted.keySet());
				for (Map.Entry<String, Set<String>> tc : tcs.entrySet())
					tc.getValue().retainAll(accepted.get(tc.getKey()));
				// A class can survive the key step yet share no syntax, for example CT {explicit}
				// against CT {implicit}; such entries are removed here.
				tcs.values().removeIf(Set::isEmpty);
				done++;
			}
			JSONObject result = new JSONObject().put("aet", aeTitle).put("destinations", destinations)
					.put("transferCapabilities", tcs == null ? Map.of() : tcs);
			progress = new JSONObject().put("running", false).put("aet", aeTitle).put("done", done)
					.put("total", destinations.size()).put("result", result);
			Log.info("Transfer capabilities of {}: {}", aeTitle, result);
			return Msg.createSuccess(result).toString();
		} catch (Exception e) {
			Log.error("Probing the destinations of {} failed", aeTitle, e);
			progress = Msg.addFailed(new JSONObject().put("running", false).put("aet", aeTitle).put("done", done)
					.put("total", destinations.size()), e.toString());
			throw error(Response.Status.BAD_GATEWAY, e.toString());
		} finally {
			busy.set(false);
		}
	}

	/**
	 * Returns SOP class to the transfer syntaxes the destination accepted, built from one
	 * association that is released again.
	 */
	private static Map<String, Set<String>> probe(ApplicationEntity ae, ApplicationEntity destination,
			Set<String> cuids) throws Exception {
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET(destination.getAETitle());
		// Presentation context IDs must be odd, so they step by 2: 1, 3, 5 and so on.
		int pcid = 1;
		for (String cuid : cuids)
			for (String ts : TransferSyntaxes) {
				rq.addPresentationContext(new PresentationContext(pcid, cuid, ts));
				pcid += 2;
			}
		Association as = ae.connect(destination, rq);
		// A TreeMap orders the result by UID string, so repeated runs print the same order.
		Map<String, Set<String>> accepted = new TreeMap<String, Set<String>>();
		// An A-ASSOCIATE-AC item carries only the context ID and the transfer syntax, so the SOP
		// class is looked up in the request by that ID.
		for (PresentationContext pc : as.getAAssociateAC().getPresentationContexts())
			if (pc.isAccepted())
				accepted.computeIfAbsent(rq.getPresentationContext(pc.getPCID()).getAbstractSyntax(),
						cuid -> new LinkedHashSet<String>()).add(pc.getTransferSyntax());
		as.release();
		return accepted;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw error(...)". The body
	 * is the JSON failure message sent with the given status.
	 */
	public static WebApplicationException error(Response.Status status, String message) {
		return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON)
				.entity(Msg.createFailed(message).toString()).build());
	}
}
