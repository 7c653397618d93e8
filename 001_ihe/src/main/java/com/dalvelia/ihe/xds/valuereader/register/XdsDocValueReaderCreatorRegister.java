/*
 * Holds a static, process-wide map from reader kind to factory, filled with the Slot,
 * Classification and ExternalIdentifier factories when the class is first used. Callers fetch a
 * factory by key and call create with an identifier.
 */
package com.dalvelia.ihe.xds.valuereader.register;

import com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreator;
import com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreatorClassification;
import com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreatorExternalIdentifier;
import com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreatorSlot;

import java.util.HashMap;

public class XdsDocValueReaderCreatorRegister {

	 // VARS
	 private static HashMap<String, XdsDocValueReaderCreator> Register;




	 // CONSTRUCTOR
	 static {

		 Register = new HashMap<String, XdsDocValueReaderCreator>(3);

		 XdsDocValueReaderCreatorRegister.register("Slot", new XdsDocValueReaderCreatorSlot());
		 XdsDocValueReaderCreatorRegister.register("Classification", new XdsDocValueReaderCreatorClassification());
		 XdsDocValueReaderCreatorRegister.register("ExternalIdentifier", new XdsDocValueReaderCreatorExternalIdentifier());
	 }


	 private XdsDocValueReaderCreatorRegister() {
		 // nothing to do
	 }



	 // METHODS
	 public static void register(String key, XdsDocValueReaderCreator creator) {

		 // Registering an existing key replaces its factory.
		 Register.put(key, creator);
	 }

	 public static XdsDocValueReaderCreator get(String key) {

		 // Returns null for an unregistered key.
		 return Register.get(key);
	 }

}
