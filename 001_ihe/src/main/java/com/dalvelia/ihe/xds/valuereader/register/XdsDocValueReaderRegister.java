/*
 * Holds a static map from a value name to one reader instance, filled with twelve readers when the
 * class is first used. Unlike the creator register, get hands back that same instance on every
 * call, so a reader is shared by all callers rather than built per request. The constructor is
 * private, so no instance can be created outside the class.
 */
package com.dalvelia.ihe.xds.valuereader.register;

import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderAuthor;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderCreationTime;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderDescription;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderEventCode;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderLanguageCode;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderName;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderReferenceIdList;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderServiceStartTime;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderServiceStopTime;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderSourcePatientId;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderSourcePatientInfo;
import com.dalvelia.ihe.xds.valuereader.reader.XdsDocValueReaderVersionInfo;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;

import java.util.HashMap;

public class XdsDocValueReaderRegister {

	 // VARS
	 private static HashMap<String, XdsDocValueReader> Register;

	 // CONSTRUCTOR
	 static {

		 // The initial capacity is only a sizing hint; HashMap accepts any number of entries
		 // regardless.
		 Register = new HashMap<String, XdsDocValueReader>(11);

		 // Keys are the lookup names passed to get; each reader is built once, with no arguments.
		 XdsDocValueReaderRegister.register("Name", new XdsDocValueReaderName());
		 XdsDocValueReaderRegister.register("Description", new XdsDocValueReaderDescription());
		 XdsDocValueReaderRegister.register("VersionInfo", new XdsDocValueReaderVersionInfo());
		 XdsDocValueReaderRegister.register("CreationTime", new XdsDocValueReaderCreationTime());
		 XdsDocValueReaderRegister.register("LanguageCode", new XdsDocValueReaderLanguageCode());
		 XdsDocValueReaderRegister.register("ReferenceIdList", new XdsDocValueReaderReferenceIdList());
		 XdsDocValueReaderRegister.register("ServiceStartTime", new XdsDocValueReaderServiceStartTime());
		 XdsDocValueReaderRegister.register("ServiceStopTime", new XdsDocValueReaderServiceStopTime());
		 XdsDocValueReaderRegister.register("SourcePatientId", new XdsDocValueReaderSourcePatientId());
		 XdsDocValueReaderRegister.register("SourcePatientInfo", new XdsDocValueReaderSourcePatientInfo());
		 XdsDocValueReaderRegister.register("EventCode", new XdsDocValueReaderEventCode());
		 XdsDocValueReaderRegister.register("Author", new XdsDocValueReaderAuthor());
	 }


	 private XdsDocValueReaderRegister() {
		 // nothing to do
	 }



	 // METHODS
	 public static void register(String key, XdsDocValueReader reader) {

		 // Putting an existing key replaces the earlier reader, so later registrations override
		 // the defaults above.
		 Register.put(key, reader);
	 }

	 public static XdsDocValueReader get(String key) {

		 // Returns null for an unknown key, so callers must check before reading values.
		 return Register.get(key);
	 }

}
