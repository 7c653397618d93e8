// Stand-in for the IHE peers (XDS registry and repository, PIX, PDQ, A2R2 audit receiver, FHIR code server), written from this project's clients.
package com.dalvelia.stubs.ihe;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * PIX manager (ITI-45, PRPA_IN201309UV02) and PDQ supplier (ITI-47, PRPA_IN201305UV02) answering
 * from the patients data file: a PIX query gets the patient's ids in the other domains, a PDQ
 * query the patient's ids and demographics; an unknown id gets NF.
 */
final class PixPdqStub {

	/** ids: {id, domain} pairs; demographics: family, given, gender, birthTime, street, city, state, postalCode, country. */
	record Patient(List<String[]> ids, String[] demographics) {
		boolean has(String id, String domain) {
			return ids.stream().anyMatch(i -> i[0].equals(id) && i[1].equals(domain));
		}
	}

	private static final String[] ADDRESS = { "streetAddressLine", "city", "state", "postalCode", "country" };

	private final List<Patient> patients = new ArrayList<>();

	/** Reads lines "id^domain id^domain ...; family; given; gender; birthTime; street; city; state; postalCode; country". */
	PixPdqStub(InputStream in) throws IOException {
		for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(";", -1);
			List<String[]> ids = new ArrayList<>();
			for (String id : fields[0].trim().split("\\s+")) {
				ids.add(id.split("\\^", 2));
			}
			String[] demographics = new String[9];
			for (int i = 0; i < demographics.length; i++) {
				demographics[i] = i + 1 < fields.length ? fields[i + 1].trim() : "";
			}
			patients.add(new Patient(ids, demographics));
		}
		IheStubServer.log("PIX/PDQ: " + patients.size() + " patients");
	}

	/** Whether an XDS patient id (id^^^&domain&ISO) names a known patient. */
	boolean isKnown(String xdsPatientId) {
		String[] parts = xdsPatientId == null ? new String[0] : xdsPatientId.split("\\^\\^\\^&|&ISO$");
		return parts.length == 2 && find(parts[0], parts[1]) != null;
	}

	private Patient find(String id, String domain) {
		return patients.stream().filter(p -> p.has(id, domain)).findFirst().orElse(null);
	}

	IheStubServer.Reply handle(HttpExchange exchange, byte[] body) throws Exception {
		Element request = Xml.child(Xml.child(Xml.parse(body), "Body"), null);
		String interaction = Xml.local(request);
		boolean pdq = "PRPA_IN201305UV02".equals(interaction);
		// Only these two queries are answered; an HL7v3 patient identity feed (ITI-44, such as
		// PRPA_IN201301UV02), which a PIX manager accepts, gets a SOAP fault with status 500 from
		// this stub.
		if (!pdq && !"PRPA_IN201309UV02".equals(interaction)) {
			return IheStubServer.Reply.xml(500, Xml.envelope("http://www.w3.org/2005/08/addressing/soap/fault", Xml.fault("Unknown interaction " + interaction)));
		}
		// Only the livingSubjectId parameter is looked up, and it must name an id and domain from
		// the data file. A PDQ supplier also answers ITI-47 queries by demographics such as name
		// or birth time, but this stub ignores those parameters.
		Element value = Xml.child(Xml.findFirst(request, pdq ? "livingSubjectId" : "patientIdentifier"), "value");
		String id = Xml.attr(value, "extension");
		String domain = Xml.attr(value, "root");
		List<String> dataSources = new ArrayList<>();
		for (Element source : Xml.find(request, "dataSource", new ArrayList<>())) {
			dataSources.add(Xml.attr(Xml.child(source, "value"), "root"));
		}
		Patient patient = find(id, domain);
		StringBuilder ids = new StringBuilder();
		for (String[] i : patient == null ? List.<String[]>of() : patient.ids()) {
			boolean queried = i[0].equals(id) && i[1].equals(domain);
			if ((pdq || !queried) && (dataSources.isEmpty() || dataSources.contains(i[1]))) {
				ids.append("<id root=\"").append(Xml.esc(i[1])).append("\" extension=\"").append(Xml.esc(i[0])).append("\"/>");
			}
		}
		String code = ids.length() > 0 ? "OK" : "NF";
		IheStubServer.log((pdq ? "PDQ " : "PIX ") + id + "^" + domain + ": " + code);
		String responseType = pdq ? "PRPA_IN201306UV02" : "PRPA_IN201310UV02";
		StringBuilder sb = new StringBuilder("<").append(responseType).append(" xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\">")
				.append("<id root=\"").append(UUID.randomUUID()).append("\"/>")
				.append("<creationTime value=\"").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("\"/>")
				.append("<interactionId root=\"2.16.840.1.113883.1.6\" extension=\"").append(responseType).append("\"/>")
				.append("<processingCode code=\"P\"/><processingModeCode code=\"T\"/><acceptAckCode code=\"NE\"/>")
				.append("<acknowledgement><typeCode code=\"AA\"/><targetMessage>").append(Xml.toXml(Xml.child(request, "id"))).append("</targetMessage></acknowledgement>")
				.append("<controlActProcess classCode=\"CACT\" moodCode=\"EVN\"><code code=\"").append(pdq ? "PRPA_TE201306UV02" : "PRPA_TE201310UV02")
				.append("\" codeSystem=\"2.16.840.1.113883.1.6\"/>");
		if (ids.length() > 0) {
			sb.append("<subject typeCode=\"SUBJ\"><registrationEvent classCode=\"REG\" moodCode=\"EVN\"><statusCode code=\"active\"/>")
					.append("<subject1 typeCode=\"SBJ\"><patient classCode=\"PAT\">").append(ids).append("<statusCode code=\"active\"/>");
			if (pdq) {
				String[] d = patient.demographics();
				sb.append("<patientPerson classCode=\"PSN\" determinerCode=\"INSTANCE\"><name use=\"L\"><given>").append(Xml.esc(d[1]))
						.append("</given><family>").append(Xml.esc(d[0])).append("</family></name><administrativeGenderCode code=\"").append(Xml.esc(d[2]))
						.append("\"/><birthTime value=\"").append(Xml.esc(d[3])).append("\"/><addr>");
				for (int i = 0; i < ADDRESS.length; i++) {
					sb.append('<').append(ADDRESS[i]).append('>').append(Xml.esc(d[4 + i])).append("</").append(ADDRESS[i]).append('>');
				}
				sb.append("</addr></patientPerson>");
			}
			sb.append("</patient></subject1></registrationEvent></subject>");
		}
		Element queryId = Xml.findFirst(request, "queryId");
		sb.append("<queryAck><queryId root=\"").append(Xml.esc(Xml.attr(queryId, "root"))).append("\" extension=\"").append(Xml.esc(Xml.attr(queryId, "extension")))
				.append("\"/><queryResponseCode code=\"").append(code).append("\"/></queryAck></controlActProcess></").append(responseType).append('>');
		return IheStubServer.Reply.xml(200, Xml.envelope("urn:hl7-org:v3:" + responseType, sb.toString()));
	}
}
