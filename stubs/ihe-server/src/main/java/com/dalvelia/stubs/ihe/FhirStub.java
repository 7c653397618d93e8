// Stand-in for the IHE peers (XDS registry and repository, PIX, PDQ, A2R2 audit receiver, FHIR code server), written from this project's clients.
package com.dalvelia.stubs.ihe;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FHIR code server answering ConceptMap lookups from the code-map data file (a JSON array of
 * ConceptMap resources):
 * <pre>
 * GET {base}/ConceptMap?_id=&lt;map id&gt;&amp;source-code=&lt;code&gt;   Bundle of the maps, each with only the elements for the code
 * GET {base}/ConceptMap/&lt;map id&gt;?source-code=&lt;code&gt;         the map with only the elements for the code
 * </pre>
 * The maps may also be chosen by url or name; without a code every element is returned. A code no
 * map has gets an OperationOutcome (not-found), an unknown map id a 404 OperationOutcome.
 */
final class FhirStub {

	private final JSONArray maps;
	private final String base;

	FhirStub(InputStream in, String base) throws IOException {
		maps = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("conceptMaps");
		this.base = base;
		IheStubServer.log("FHIR: " + maps.length() + " ConceptMaps");
	}

	IheStubServer.Reply handle(HttpExchange exchange, byte[] body) {
		String path = exchange.getRequestURI().getPath().substring(base.length()).replaceAll("/+$", "");
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String p : query == null ? new String[0] : query.split("&")) {
			String[] kv = p.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String readId = path.startsWith("/ConceptMap/") ? path.substring("/ConceptMap/".length()) : null;
		if (readId == null && !path.equals("/ConceptMap")) {
			return reply(404, outcome("not-supported", "Only ConceptMap is served: " + path));
		}
		String id = readId != null ? readId : params.get("_id");
		String code = params.containsKey("source-code") ? params.get("source-code") : params.get("code");
		JSONArray entries = new JSONArray();
		boolean mapFound = false;
		for (int i = 0; i < maps.length(); i++) {
			JSONObject map = maps.getJSONObject(i);
			if (id != null && !id.equals(map.optString("id")) || params.containsKey("url") && !params.get("url").equals(map.optString("url"))
					|| params.containsKey("name") && !params.get("name").equals(map.optString("name"))) {
				continue;
			}
			mapFound = true;
			JSONArray groups = new JSONArray();
			for (Object g : map.optJSONArray("group", new JSONArray())) {
				JSONArray elements = new JSONArray();
				for (Object e : ((JSONObject) g).getJSONArray("element")) {
					if (code == null || code.equals(((JSONObject) e).optString("code"))) {
						elements.put(e);
					}
				}
				if (!elements.isEmpty()) {
					groups.put(new JSONObject(((JSONObject) g).toMap()).put("element", elements));
				}
			}
			if (!groups.isEmpty()) {
				entries.put(new JSONObject().put("resource", new JSONObject(map.toMap()).put("group", groups)));
			}
		}
		IheStubServer.log("FHIR ConceptMap " + (id == null ? "" : id) + " code " + code + ": " + entries.length() + " maps");
		if (readId != null && !mapFound) {
			return reply(404, outcome("not-found", "No ConceptMap " + readId));
		}
		if (entries.isEmpty() && code != null) {
			return reply(200, outcome("not-found", "No mapping for code '" + code + "'"));
		}
		if (readId != null) {
			return reply(200, entries.getJSONObject(0).getJSONObject("resource"));
		}
		return reply(200, new JSONObject().put("resourceType", "Bundle").put("type", "searchset").put("total", entries.length()).put("entry", entries));
	}

	private static JSONObject outcome(String code, String diagnostics) {
		return new JSONObject().put("resourceType", "OperationOutcome")
				.put("issue", new JSONArray().put(new JSONObject().put("severity", "error").put("code", code).put("diagnostics", diagnostics)));
	}

	private static IheStubServer.Reply reply(int status, JSONObject json) {
		return new IheStubServer.Reply(status, "application/fhir+json; charset=UTF-8", json.toString(2).getBytes(StandardCharsets.UTF_8));
	}
}
