package com.dalvelia.arc.handler.sr.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The context groups known by their name, e.g. "CID 29".
 */
public class ContextGroupFactory {

	protected static final ContextGroupFactory instance = new ContextGroupFactory();

	public static ContextGroupFactory getInstance() {
		return instance;
	}

	protected Map<String, ContextGroup> groups = new HashMap<String, ContextGroup>();

	protected ContextGroupFactory() {
		// CID 29 Acquisition Modality (DICOM PS3.16)
		groups.put("CID 29", new ContextGroup("DCM", "AR", "BDUS", "BI", "BMD", "CR", "CT", "DG", "DX",
				"ECG", "EPS", "ES", "GM", "HD", "IO", "IVOCT", "IVUS", "KER", "LEN", "LS", "MG", "MR", "NM", "OAM",
				"OCT", "OP", "OPM", "OPT", "OPTBSV", "OPTENF", "OPV", "OSS", "PT", "PX", "RF", "RG", "SM", "SRF",
				"TG", "US", "VA", "XA", "XC"));
	}

	/**
	 * Null for an unknown group.
	 */
	public ContextGroup getGroup(String name) {
		return groups.get(name);
	}
}
