package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class DcmCompareTest {

	private static Attributes kos(String... studyIds) {
		Attributes kos = new Attributes();
		kos.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		for (String id : studyIds)
			kos.setString(Tag.StudyID, VR.SH, id);
		return kos;
	}

	/** A KOS whose dump only goes on past the other's end (an element added last) still differs. */
	@Test
	void differenceAtTheEndIsFound() {
		assertNull(DcmCompare.diffContent(kos("7"), kos("7")));
		assertNotNull(DcmCompare.diffContent(kos(), kos("7")));
		assertNotNull(DcmCompare.diffContent(kos("7"), kos()));
	}
}
