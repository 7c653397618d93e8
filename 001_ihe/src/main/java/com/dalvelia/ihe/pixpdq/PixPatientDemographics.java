/*
 * Holds a patient's demographic values as plain strings with no checks or conversion: each setter
 * overwrites its field and each getter returns it as stored, or null when it was never set. The
 * address fields have setters but no getters, so code using this class can write street, city,
 * state, postal code and country but can read back only the names, gender and birth date.
 */
package com.dalvelia.ihe.pixpdq;

/**
 * Demographic data of a patient as returned by PDQ; any value may be null.
 */
public class PixPatientDemographics {

	private String familyName;
	private String givenName;
	private String gender;
	private String birthDate;
	private String streetAddressLine;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	public PixPatientDemographics() {
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	/** administrative gender code, e.g. "M" */
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/** birth date as sent, e.g. "19900120" */
	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public void setStreetAddressLine(String streetAddressLine) {
		this.streetAddressLine = streetAddressLine;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
