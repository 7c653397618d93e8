/*
 * Runs the WADO move service in-process from a config.xml in the temp dir, against one dcmqrscp
 * serving SRC, which holds two instances of study STY, and DST. Tests write task JSON files into
 * spool/WADOMOVE/tasks; the service's scheduler picks them up every second and files them under
 * success or failed. await polls those folders and the service's feedback registry until the
 * outcome appears. Service, spool and dcmqrscp are shared by all tests, each using its own study
 * UID.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolStatus;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.dicom.Dcmqrscp;
import com.dalvelia.ihe.service.dicomproxy.services.WadoMoveConstr;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Move tasks dropped into the spool of the WADO move service as the program creates it (WadoMoveConstr,
 * config.xml): dcmqrscp serves the source SRC, holding one study of two instances, and the
 * destination DST. Verified moves (verifyMove Verify, patient-id check), one auto-retry stage.
 */
public class WadoMoveTest {

	/**
	 * The failing tests append .404 and .500, so their files never end in STY.jsn and never match
	 * the success test's filter.
	 */
	static final String STY = "1.2.826.0.1.3680043.2.1125.12";

	@TempDir
	static Path dir;
	static Dcmqrscp qr;
	static WadoMove wm;

	@BeforeAll
	static void start() throws Exception {
		// One dcmqrscp with AEs SRC and DST; both archive nodes below point to its single port.
		qr = new Dcmqrscp(dir, "SRC", "DST");
		qr.store("SRC", instance(1), instance(2));
		String spool = dir.resolve("spool").toString();
		// Scheduler every 1 s with no grace; verifyMove and checkValidPatientID turn on the
		// destination check and the patient-id check; one retry stage in retry1 with 1 s grace.
		Files.writeString(dir.resolve("config.xml"), "<config>\n"
				+ " <node name=\"wadomove-device\">\n"
				+ "  <dcmWadoMoveService>true</dcmWadoMoveService>\n"
				+ "  <spoolSchedulerInterval>PT1S</spoolSchedulerInterval>\n"
				+ "  <spoolSchedulerGracetime>PT0S</spoolSchedulerGracetime>\n"
				+ "  <spoolProcessDirectory>" + spool + "</spoolProcessDirectory>\n"
				+ "  <spoolSuccessDirectory>" + spool + "/success</spoolSuccessDirectory>\n"
				+ "  <spoolFailedDirectory>" + spool + "/failed</spoolFailedDirectory>\n"
				+ "  <syncModeErrorLogging>Failed</syncModeErrorLogging>\n"
				+ "  <verifyMove>Verify</verifyMove>\n"
				+ "  <checkValidPatientID>true</checkValidPatientID>\n"
				+ "  <node name=\"spoolAutoRetry\"><node name=\"1\"><folder>" + spool + "/retry1</folder>"
				+ "<graceTime>PT1S</graceTime></node></node>\n"
				+ "  <node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname></node></node>\n"
				+ "  <node name=\"dcmNetworkAE\"><node name=\"WADOMOVE\"/></node>\n"
				+ " </node>\n"
				+ archive("source-archive", "SRC") + archive("move-destination", "DST") + "</config>\n");
		System.setProperty(ConfigResolver.ConfigDirProperty, dir.toString());
		wm = new WadoMoveConstr().create();
		wm.start();
	}

	static String archive(String device, String aet) {
		return " <node name=\"" + device + "\">\n"
				+ "  <node name=\"dcmNetworkConnection\"><node name=\"dicom\"><dicomHostname>127.0.0.1</dicomHostname>"
				+ "<dicomPort>" + qr.port + "</dicomPort></node></node>\n"
				+ "  <node name=\"dcmNetworkAE\"><node name=\"" + aet + "\"/></node>\n"
				+ " </node>\n";
	}

	static File instance(int ins) throws Exception {
		return qr.dump2dcm("i" + ins, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]",
				"(0008,0018) UI [" + STY + ".1." + ins + "]", "(0008,0060) CS [OT]", "(0010,0010) PN [Doe^John]",
				"(0010,0020) LO [PID1]", "(0020,000d) UI [" + STY + "]", "(0020,000e) UI [" + STY + ".1]");
	}

	@AfterAll
	static void stop() throws Exception {
		wm.stop();
		qr.close();
		System.clearProperty(ConfigResolver.ConfigDirProperty);
	}

	/** A task file as put into the tasks folder by hand: &lt;ms&gt;-WADOMOVE-&lt;moveAET&gt;-&lt;styUid&gt;.jsn. */
	static File dropTask(String styUid) throws Exception {
		// C-MOVE request from SRC to DST issued as WADOMOVE, with one study UID in uuIds.
		JSONObject req = new JSONObject().put("calledAET", "SRC").put("callingAET", "WADOMOVE").put("moveAET", "DST")
				.put("moveUid", "1.2.840.10008.5.1.4.1.2.2.2").put("uuIds", new JSONArray().put(styUid))
				.put("schedTime", new Date().toString());
		// The millisecond prefix keeps names of tasks dropped at different times distinct.
		File task = new File(dir.toFile(), "spool/WADOMOVE/tasks/" + System.currentTimeMillis() + "-WADOMOVE-DST-" + styUid + ".jsn");
		task.getParentFile().mkdirs();
		// The task's whole content is the request under key req.
		SpoolFiles.writeFile(task, new JSONObject().put("req", req));
		return task;
	}

	/** Polls until the value is there, null after 30 s. */
	static <T> T await(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T v;
		// value is called at least once, even past the deadline; the last value is returned, null
		// on timeout.
		while ((v = value.call()) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		return v;
	}

	/** The task file of the study filed below the spool's folder. */
	static JSONObject filed(String folder, String styUid) throws Exception {
		Path root = dir.resolve("spool").resolve(folder);
		// Nothing can be filed before the folder exists.
		if (!Files.isDirectory(root))
			return null;
		try (Stream<Path> files = Files.walk(root)) {
			// Matches on the suffix <study>.jsn; the first file found wins.
			Optional<Path> f = files.filter(p -> p.toString().endsWith(styUid + ".jsn")).findFirst();
			return f.isPresent() ? SpoolFiles.readFile(f.get().toFile()) : null;
		}
	}

	/** The feedback of the study's move once its status is set. */
	static JSONObject feedback(String styUid) {
		// Synchronized on the list itself, so iteration does not overlap other code locking the
		// same list.
		synchronized (wm.getFeedbackRegistry().getFeedbacks()) {
			for (MoveFeedback fb : wm.getFeedbackRegistry().getFeedbacks())
				if (styUid.equals(fb.styUid) && fb.status != null)
					return fb.getJson();
		}
		return null;
	}

	@Test
	void movesStudyToDestinationAndFilesTaskAsSuccess() throws Exception {
		File task = dropTask(STY);

		JSONObject cont = await(() -> filed("success", STY));
		assertNotNull(cont, "no success file");
		assertEquals("Success", cont.getString("sta"));
		// Filing moves the task out of the tasks folder.
		assertFalse(task.exists());
		// Both instances arrived in DST's storage folder.
		assertEquals(2, qr.folder("DST").list((d, n) -> n.endsWith(".dcm")).length);
		// the series of the source FIND found again by the verify FIND at the destination
		JSONObject fb = await(() -> feedback(STY));
		assertEquals(SpoolStatus.Success, fb.get("status"));
		assertEquals(SpoolStatus.Success, fb.getJSONArray("series").getJSONObject(0).get("status"));
	}

	@Test
	void unknownStudyIsFiledAsFailedAfterItsRetry() throws Exception {
		dropTask(STY + ".404");

		// The unknown study finds nothing at SRC; after the retry1 stage the task is filed as
		// failed.
		JSONObject cont = await(() -> filed("failed", STY + ".404"));
		assertNotNull(cont, "no failed file");
		assertEquals("Failed", cont.getString("sta"));
		assertEquals(0xC203, cont.getInt("ecd"));
		// "ret" is dropped only when the last auto-retry stage has been used up
		assertFalse(cont.has("ret"));
		JSONObject usr = cont.getJSONObject("usr");
		assertEquals("Failed", usr.getString("status"));
		// The user part lists each failure with its code as a hex string.
		assertEquals("0x130", usr.getJSONArray("failed").getJSONObject(0).getString("code"));
		// the source FIND finds nothing: no step follows it
		JSONArray det = cont.getJSONArray("det");
		assertEquals(1, det.length());
		assertEquals("ref:->SRC", det.getJSONObject(0).getString("use"));
	}

	@Test
	void unreadableTaskFileIsFiledAsFailed() throws Exception {
		// A truncated JSON body that cannot be parsed.
		File task = new File(dir.toFile(), "spool/WADOMOVE/tasks/" + System.currentTimeMillis() + "-WADOMOVE-DST-" + STY + ".500.jsn");
		task.getParentFile().mkdirs();
		Files.writeString(task.toPath(), "{\"req\":");

		// Filed under its own name directly in spool/failed.
		assertNotNull(await(() -> new File(dir.toFile(), "spool/failed/" + task.getName()).exists() ? task : null), "not filed");
		assertFalse(task.exists());
	}
}
