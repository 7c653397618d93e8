/*
 * Runs KosCreator against a real dcmtk archive, started once for the class, loaded with three
 * dump2dcm instances and reached through a StandaloneAssocSource. The tests check the KOS built
 * from C-FIND results, its Part-10 bytes as read by dcmdump, the null result for an unknown study,
 * and per-level copying of extra tags over an association the caller opens.
 */
package com.dalvelia.ihe.dicom.kos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.dicom.Dcmqrscp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KOS creation by C-FIND against dcmqrscp holding one study: series .1 (number 2, two instances)
 * and series .2 (number 1, one instance).
 */
public class KosCreatorTest {

	static final String STY = "1.2.826.0.1.3680043.2.1125.9";
	static final String SC = "1.2.840.10008.5.1.4.1.1.7";
	static final String AET = "QRSCP";

	/**
	 * The static TempDir is shared by all tests and holds the archive storage, the dump and DICOM
	 * files, and the KOS file.
	 */
	@TempDir
	static Path dir;
	static Dcmqrscp qr;
	static StandaloneAssocSource src;

	@BeforeAll
	static void startArchive() throws Exception {
		qr = new Dcmqrscp(dir, AET);
		// Arguments are series, series number and instance: series .1 has number 2 and instances 1
		// and 2, series .2 has number 1 and instance 3, so number order reverses UID order.
		qr.store(AET, instance(1, 2, 1), instance(1, 2, 2), instance(2, 1, 3));
		src = new StandaloneAssocSource(AET, "127.0.0.1", qr.port, "KOSSCU");
	}

	static File instance(int ser, int serNo, int ins) throws Exception {
		// All instances share study, patient, accession ACC1 and modality OT; the file name uses
		// the instance number, which keeps the three files apart.
		return qr.dump2dcm("i" + ins, "(0008,0016) UI [" + SC + "]", "(0008,0018) UI [" + STY + "." + ser + "." + ins + "]",
				"(0008,0020) DA [20240102]", "(0008,0050) SH [ACC1]", "(0008,0060) CS [OT]",
				"(0008,1030) LO [Test study]", "(0010,0010) PN [Doe^John]", "(0010,0020) LO [PID1]",
				"(0020,000d) UI [" + STY + "]", "(0020,000e) UI [" + STY + "." + ser + "]", "(0020,0010) SH [S1]",
				"(0020,0011) IS [" + serNo + "]", "(0020,0013) IS [" + ins + "]");
	}

	@AfterAll
	static void stopArchive() throws Exception {
		qr.close();
	}

	@Test
	void createsKosOfStudyWithEverySeriesAndInstance() throws Exception {
		Attributes qry = new Attributes();
		List<Attributes> sers = new ArrayList<Attributes>();
		// qry and sers are filled by the call, which is how ModalitiesInStudy is read from qry
		// below.
		Attributes kos = KosCreator.createKosObj(src, STY, null, null, qry, sers, null, "Observer^Test", new KosCreator.LogWarn());

		assertEquals(STY, kos.getString(Tag.StudyInstanceUID));
		assertEquals("PID1", kos.getString(Tag.PatientID));
		assertEquals("OT", qry.getString(Tag.ModalitiesInStudy));
		Sequence refSers = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0)
				.getSequence(Tag.ReferencedSeriesSequence);
		// sorted by series number; the retrieve AE defaults to the queried archive
		assertEquals(List.of(STY + ".2", STY + ".1"), List.of(refSers.get(0).getString(Tag.SeriesInstanceUID),
				refSers.get(1).getString(Tag.SeriesInstanceUID)));
		assertEquals(AET, refSers.get(0).getString(Tag.RetrieveAETitle));
		assertEquals(List.of(STY + ".2.3"), sopUids(refSers.get(0)));
		assertEquals(List.of(STY + ".1.1", STY + ".1.2"), sopUids(refSers.get(1)));

		// the Part-10 bytes are read by dcmdump
		Path f = dir.resolve("kos.dcm");
		// Running dcmdump also proves the bytes parse, since run throws on a nonzero exit code.
		Files.write(f, KosCreator.convert(kos));
		String dump = Dcmqrscp.run("dcmdump", f.toString());
		for (String uid : new String[] { STY + ".1.1", STY + ".1.2", STY + ".2.3" })
			assertTrue(dump.contains("[" + uid + "]"), dump);
	}

	@Test
	void unknownStudyGivesNull() throws Exception {
		// Null for every optional argument is accepted when the study is not found.
		assertNull(KosCreator.createKosObj(src, "1.2.3.4", null, null, null, null, null, "Observer", null));
	}

	@Test
	void additionalKosTagsAreCopiedPerLevel() throws Exception {
		// This overload takes an open association; the caller owns it and releases it in finally.
		Association as = src.openFindAssociation();
		try {
			// RETR replaces the default retrieve AE; only the last map names the Study level, so
			// it is where the AccessionNumber asserted below comes from.
			Attributes kos = KosCreator.createKosObj(as, STY, "RETR", null, new Attributes(), new ArrayList<Attributes>(),
					Map.of("Instance", new String[] { "InstanceNumber" }), "Observer", null,
					Map.of("Study", new String[] { "AccessionNumber" }, "Instance", new String[] { "InstanceNumber" }));
			Attributes refSty = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0);
			assertEquals("ACC1", refSty.getString(Tag.AccessionNumber));
			Attributes refSer = refSty.getSequence(Tag.ReferencedSeriesSequence).get(0);
			assertEquals("RETR", refSer.getString(Tag.RetrieveAETitle));
			// The first series item is series .2, sorted first by its number 1, and its only
			// instance has InstanceNumber 3.
			assertEquals(3, refSer.getSequence(Tag.ReferencedSOPSequence).get(0).getInt(Tag.InstanceNumber, -1));
		} finally {
			as.release();
		}
	}

	static List<String> sopUids(Attributes refSer) {
		List<String> uids = new ArrayList<String>();
		for (Attributes sop : refSer.getSequence(Tag.ReferencedSOPSequence))
			uids.add(sop.getString(Tag.ReferencedSOPInstanceUID));
		return uids;
	}
}
