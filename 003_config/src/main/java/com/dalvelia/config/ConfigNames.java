package com.dalvelia.config;

/**
 * Names of configuration entries read as a group.
 */
public class ConfigNames {

	/** The APPC code maps, named as the APPC code server names its results. */
	public static final String[] AppcCodeMapsAll = { "appcModalities", "appcLateralities", "appcProcedures", "appcAnatomies" };
}
