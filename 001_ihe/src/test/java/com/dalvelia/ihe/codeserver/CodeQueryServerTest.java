/*
 * Runs code-mapping lookups against a stub server that is started once for the class, and both
 * tests share its base URL. The first test checks that a known source code gives its target row
 * and that an unknown code raises a parse exception whose cause is the operation-outcome issue.
 * The second test drives the four-axis lookup, whose query templates are given through a generic
 * map.
 */
package com.dalvelia.ihe.codeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServerCfg;
import com.dalvelia.stubs.ihe.IheStubServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ConceptMap lookups against the IHE stand-in's FHIR code server (stubs/ihe-server, codemaps.json). */
class CodeQueryServerTest {

	private static IheStubServer stub;
	/**
	 * The base ends with a slash, so the first test can append its ConceptMap query directly.
	 */
	private static String base;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new IheStubServer();
		stub.start("127.0.0.1", 0);
		base = "http://127.0.0.1:" + stub.getPort(0) + "/fhir/";
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	@Test
	void codeQueryGivesTheTargetCodeOrTheOperationOutcome() throws Exception {
		CodeQueryServerCfg cfg = new CodeQueryServerCfg();
		cfg.setUrl(base);
		CodeQueryServer server = new CodeQueryServer(cfg);
		// {0} receives the source code passed to getCodes or getCode.
		String url = base + "ConceptMap?_id=appc-modality&source-code={0}";
		// Arrays.toString writes the row's empty last element as "null".
		assertEquals("[RXTHO, 1, Roentgen, null]", Arrays.toString(server.getCodes(url, "RXTHO").get(0)));

		// The operation outcome sent for an unknown code is carried as the cause of the parse
		// exception, not as a result.
		Exception e = assertThrows(CodeQueryServer.CodeServerParseException.class, () -> server.getCode(url, "UNKNOWN"));
		assertTrue(e.getCause() instanceof CodeQueryServer.CodeServerOperationOutcomeIssue, String.valueOf(e.getCause()));
	}

	@Test
	void appcLookupGivesTheCodeOfEachAxis() throws Exception {
		AppcCodeQueryServer appc = new AppcCodeQueryServer(new AppcCodeQueryServerCfg(Map.of("url", base,
				"queryModality", "ConceptMap/appc-modality?source-code={0}", "queryLaterality", "ConceptMap/appc-laterality?source-code={0}",
				"queryProcedure", "ConceptMap/appc-procedure?source-code={0}", "queryAnatomy", "ConceptMap/appc-anatomy?source-code={0}")));
		assertEquals("[CTSCH, 3, Computertomographie, null]", Arrays.toString(appc.getAppcCodeModality("CTSCH")));

		// The map has one entry per axis, keyed by names such as appcAnatomies, and each entry
		// maps the source code to a row; elements 1 and 2 of the anatomy row give "3.2 Thorax".
		Map<String, Map<String, String[]>> maps = appc.getAppcCodeMaps("RXTHO");
		assertEquals(4, maps.size());
		assertEquals("3.2 Thorax", maps.get("appcAnatomies").get("RXTHO")[1] + " " + maps.get("appcAnatomies").get("RXTHO")[2]);
	}
}
