/*
 * Holds an accession number with its assigning authority and authority type, and converts it to
 * and from the caret-separated reference id "AN^^^&authority&type^URN". The string constructor
 * splits on '^' and hands the fields to the array constructor, which reads positions given by
 * ReferenceIdListUtil and pulls authority and type out of the authority field. encodeAsReferenceId
 * builds the same layout back.
 */
package com.dalvelia.ihe.util;

public class AccessionNumber {

	public static final String URN = "urn:ihe:iti:xds:2013:accession";

	private String accessionNumber;
	private String assigningAuthority;
	private String assigningAuthorityType = "ISO";

	

	public AccessionNumber(String accessionNumber, String assigningAuthority) {
		this(accessionNumber, assigningAuthority, "ISO");
	}

	/**
	 * A null authority becomes an empty string and a null type becomes "ISO", so
	 * encodeAsReferenceId never writes "null" into those two fields.
	 */
	public AccessionNumber(String accessionNumber, String assigningAuthority, String assigningAuthorityType) {
		super();
		this.accessionNumber = accessionNumber;
		this.assigningAuthority = assigningAuthority;
		if (this.assigningAuthority == null)
		    this.assigningAuthority = "";
		this.assigningAuthorityType = assigningAuthorityType;
		if (this.assigningAuthorityType == null)
		    this.assigningAuthorityType = "ISO";
	}

	

	/**
	 * '^' is escaped because split takes a regex; the input must have as many fields as the
	 * ReferenceIdListUtil indexes reach, or the array constructor throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public AccessionNumber(String referenceId) {
		this(referenceId.split("\\^"));
	}

	/**
	 * The type keeps its field default "ISO" unless the authority parsing below finds one.
	 */
	public AccessionNumber(String[] splitReferenceId) {
		// <AN>^^^&<OID>&ISO^urn:...:accession
		// 0: accession number
		this.accessionNumber = splitReferenceId[ReferenceIdListUtil.IndexId];

		// 1&2: empty
		// 3: &<OID>&ISO
		this.assigningAuthority = splitReferenceId[ReferenceIdListUtil.IndexAssigningAuthority];

		// 4: accession namespace
		// urn:ihe:iti:xds:2013:accession

		int ind1 = assigningAuthority.indexOf(';');
		// Field 3 is trimmed when it contains both ';' and '&'. Example: "&amp;1.2.3&amp;ISO"
		// gives "1.2.3". A plain "&1.2.3&ISO" gives authority "1.2.3" and type "ISO".
		// Otherwise it is kept verbatim, leading '&' included.
		int ind2 = assigningAuthority.lastIndexOf('&');
		if (ind1 != -1 && ind2 != -1) {
			assigningAuthority = assigningAuthority.substring(ind1+1, ind2);

			int ind3 = assigningAuthority.lastIndexOf(';');
			// The cut segment is split again only if it still holds a ';'. For
			// "&amp;1.2.3&amp;ISO" it is "1.2.3", which has none, so the type stays the default
			// "ISO".
			if (ind3 != -1) {
				this.assigningAuthorityType = assigningAuthority.substring(ind3+1);
				assigningAuthority = assigningAuthority.substring(0, ind3);
			}
		} else if (ind1 == -1 && ind2 > 0 && assigningAuthority.startsWith("&")) {
			this.assigningAuthorityType = assigningAuthority.substring(ind2+1);
			assigningAuthority = assigningAuthority.substring(1, ind2);
		}
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getAssigningAuthority() {
		return assigningAuthority;
	}

	public void setAssigningAuthority(String assigningAuthority) {
		this.assigningAuthority = assigningAuthority;
	}

	public String getAssigningAuthorityType() {
		return assigningAuthorityType;
	}

	public void setAssigningAuthorityType(String assigningAuthorityType) {
		this.assigningAuthorityType = assigningAuthorityType;
	}

	

	/**
	 * Writes the positions the string constructor reads; "123", "1.2.3", "ISO" gives
	 * "123^^^&1.2.3&ISO^urn:ihe:iti:xds:2013:accession".
	 */
	public String encodeAsReferenceId() {
		return accessionNumber + 
			 "^^^&" + assigningAuthority + "&" + assigningAuthorityType +
			 "^" + URN;
	}

}
