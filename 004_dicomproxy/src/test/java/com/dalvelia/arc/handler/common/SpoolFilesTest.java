/*
 * Checks that the name of a spool file for a failed task holds its service, rule and creation
 * time, so all three parse back for a retry. It also checks that the filters select the file by
 * service and age, and that SpoolStatus keeps its severity order, including for null.
 */
package com.dalvelia.arc.handler.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpoolFilesTest {

	@Test
	void failedFileNameParsesBackForRetry(@TempDir Path dir) throws Exception {
		long before = System.currentTimeMillis();
		File f = SpoolFiles.createFileFailed(dir.toFile(), "FORWARD", "RULE1", "1.2.3");
		SpoolFiles.writeFile(f, new JSONObject().put("sta", "Failed"));
		assertEquals("FORWARD", SpoolFiles.parseServiceName(f));
		assertEquals("RULE1", SpoolFiles.parseRuleName("FORWARD", f));
		// The rule name is parsed only under the service the file was made for; any other service
		// gives null.
		assertNull(SpoolFiles.parseRuleName("WADOMOVE", f));
		assertTrue(SpoolFiles.parseTime(f) >= before);
		assertTrue(new SpoolFiles.JsonFilter("FORWARD").accept(f));
		// The file was created at or after before, so a limit of before rejects it, while a limit
		// just past the present accepts it.
		assertFalse(new SpoolFiles.OlderThanFilter("FORWARD", before).accept(f));
		assertTrue(new SpoolFiles.OlderThanFilter("FORWARD", System.currentTimeMillis() + 1).accept(f));
	}

	@Test
	void statusOrder() {
		assertEquals(SpoolStatus.Error, SpoolStatus.max(SpoolStatus.Warning, SpoolStatus.Error));
		// max treats null as below every status, yet isEqualHigher(null) is false.
		assertEquals(SpoolStatus.Notice, SpoolStatus.max(null, SpoolStatus.Notice));
		assertTrue(SpoolStatus.Failed.isEqualHigher(SpoolStatus.Severe));
		assertTrue(SpoolStatus.Failed.isEqualHigher(SpoolStatus.Failed));
		assertFalse(SpoolStatus.Failed.isEqualHigher(SpoolStatus.Warning));
		assertFalse(SpoolStatus.Failed.isEqualHigher(null));
	}
}
