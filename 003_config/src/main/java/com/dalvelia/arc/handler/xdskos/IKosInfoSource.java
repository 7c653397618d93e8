package com.dalvelia.arc.handler.xdskos;

import java.io.File;
import java.io.IOException;

/**
 * What the KOS registration reads: where its spool files go and the rule's KOS settings. A
 * source without rule settings (the AE's KosAEExtension) only gives the spool folder and leaves
 * the settings unset.
 */
public interface IKosInfoSource {

	/**
	 * One customizable XDS flag: an additional slot of the KOS document entry with its values.
	 */
	public static class XDSFlag {
		public String name;
		public String slotName;
		private String[] values;

		public XDSFlag(String name) {
			this.name = name;
		}

		public void setValues(String[] values) {
			this.values = values;
		}

		public String[] getValues() {
			return values;
		}
	}

	File getKOSCreationDirectoryPath(boolean mkdirs) throws IOException;

	default boolean getFailOnStoreError() {
		return false;
	}

	default String getKosInfoQueryPolicy() {
		return null;
	}

	default XDSFlag[] getKosXDSFlags() {
		return null;
	}

	/** The KOS document entry's metadata, as XDSDocumentComposer and XDSListComposer read it. */
	default String getKosTitle() {
		return null;
	}

	default String getKosDescription() {
		return null;
	}

	default String getKosLanguageCode() {
		return null;
	}

	default String getKosDocClass() {
		return null;
	}

	default String getKosDocType() {
		return null;
	}

	default String getKosDocFunction() {
		return null;
	}

	default String getKosDocConfidentiality() {
		return null;
	}

	default String getKosDocFacility() {
		return null;
	}

	default String getKosAuthor() {
		return null;
	}

	default String getKosAuthorInstitution() {
		return null;
	}

	default String getKosAssigningAuthorityAccessionNumber() {
		return null;
	}

	default String[] getKosReferencedIds() {
		return null;
	}

	default boolean isKosAppendAcquisitionModalities() {
		return false;
	}

	default String getKosXDSSourceId() {
		return null;
	}
}
