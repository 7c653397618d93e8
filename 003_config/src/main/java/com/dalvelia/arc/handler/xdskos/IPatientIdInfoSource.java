package com.dalvelia.arc.handler.xdskos;

/**
 * The patient id domain and namespace the XDS patient id is looked up in.
 */
public interface IPatientIdInfoSource {

	String getPatientIdDomain();

	String getPatientIdNamespace();
}
