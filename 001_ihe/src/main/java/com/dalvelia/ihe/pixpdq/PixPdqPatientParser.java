package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

/**
 * Helper or Utility class in order create PixPdqPatient instances from response
 * messages of PIX and PDQ.
 */
public class PixPdqPatientParser {

	public static final String HL7_V3_ELEMENT_NAME_SUBJECT = "subject";
	public static final String HL7_V3_ELEMENT_NAME_REGISTRATION_EVENT = "registrationEvent";
	public static final String HL7_V3_ELEMENT_NAME_PATIENT = "patient";
	public static final String HL7_V3_ELEMENT_NAME_PATIENT_PERSON = "patientPerson";
	public static final String HL7_V3_ELEMENT_NAME_ADMINISTRATIVE_GENDER_CODE = "administrativeGenderCode";
	public static final String HL7_V3_ELEMENT_NAME_BIRTH_TIME = "birthTime";
	public static final String HL7_V3_ELEMENT_NAME_FAMILY_NAME = "family";
	public static final String HL7_V3_ELEMENT_NAME_GIVEN_NAME = "given";
	public static final String HL7_V3_ELEMENT_NAME_NAME = "name";
	public static final String HL7_V3_ELEMENT_NAME_ADDRESS = "addr";
	public static final String HL7_V3_ELEMENT_NAME_CITY = "city";
	public static final String HL7_V3_ELEMENT_NAME_STATE = "state";
	public static final String HL7_V3_ELEMENT_NAME_POSTAL_CODE = "postalCode";
	public static final String HL7_V3_ELEMENT_NAME_COUNTRY = "country";
	public static final String HL7_V3_ELEMENT_NAME_STREET_ADDRESS_LINE = "streetAddressLine";
	public static final String HL7_V3_ELEMENT_NAME_ID = "id";

	public static final String HL7_V3_ATTRIBUTE_NAME_VALUE = "value";
	public static final String HL7_V3_ATTRIBUTE_NAME_CODE = "code";
	public static final String HL7_V3_ATTRIBUTE_NAME_USE = "use";
	public static final String HL7_V3_ATTRIBUTE_NAME_EXTENSION = "extension";
	public static final String HL7_V3_ATTRIBUTE_NAME_ROOT = "root";
	public static final String HL7_V3_ATTRIBUTE_NAME_ASSIGNING_AUTHORITY_NAME = "assigningAuthorityName";

	/**
	 * This is matched against the use attribute of name elements, ignoring case, to pick the legal
	 * name.
	 */
	public static final String HL7_V3_VALUE_NAME_TYPE_CODE_LEGAL = "L";
	public static final String HL7_V3_VALUE_NAME_TYPE_CODE_BIRTH = "B";

	/**
	 * PIX limits parsing to patient ids; PDQ also reads name, birth time, gender and address from
	 * patientPerson.
	 */
	public static enum PixPdqPatientParserQueryType {
		PIX, PDQ
	}

	/**
	 * Extract and parse all found patients in the subject elements of the given
	 * controlActProcess element.
	 * 
	 * @param elementControlActProcess
	 * @param queryType
	 * @return The parsed patients or
	 *         <code>null</code> if elementControlActProcess is null.
	 */
	public static PixPdqPatient[] parsePatientsFromControlActProcess(Element elementControlActProcess,
			PixPdqPatientParserQueryType queryType) {
		// Null comes back only for a null element; an element without subject children gives an
		// empty array.
		PixPdqPatient[] parsedPatients = null;
		if (elementControlActProcess != null) {
			Element[] elementSubjects = IheXmlUtil.getChilds(elementControlActProcess, HL7_V3_ELEMENT_NAME_SUBJECT);
			parsedPatients = parsePatientsFromSubjects(elementSubjects, queryType);
		}
		return parsedPatients;
	}

	/**
	 * Extract and parse all found patients in the given subject elements.
	 * 
	 * @param elementSubjects
	 * @param queryType
	 * @return The parsed patients or an empty array if elementSubjects is null
	 *         or empty.
	 */
	public static PixPdqPatient[] parsePatientsFromSubjects(Element[] elementSubjects,
			PixPdqPatientParserQueryType queryType) {
		PixPdqPatient[] parsedPatients = null;
		if (elementSubjects != null && elementSubjects.length > 0) {
			// There is one slot per subject, so index i always matches subject i. A slot stays
			// null when its subject has no patient, and callers must null-check each entry.
			parsedPatients = new PixPdqPatient[elementSubjects.length];
			for (int i = 0; i < elementSubjects.length; i++) {
				Element currentSubject = elementSubjects[i];
				PixPdqPatient parsedPatient = parsePatientFromSubject(currentSubject, queryType);
				if (parsedPatient != null) {
					parsedPatients[i] = parsedPatient;
				}
			}
		} else {
			// A null or empty subject list yields an empty array, never null. This differs from
			// parsePatientsFromControlActProcess, which returns null for a null element.
			parsedPatients = new PixPdqPatient[0];
		}
		return parsedPatients;
	}

	/**
	 * Extract the patient id and its demographics if specified in the query
	 * type. If the patient can not be found in the subject a
	 * <code>null</code> value is returned.
	 * 
	 * @param subject
	 * @param queryType The query type PIX, PDQ or null.
	 * @return The identified patient or <code>null</code>.
	 */
	public static PixPdqPatient parsePatientFromSubject(Element subject, PixPdqPatientParserQueryType queryType) {
		PixPdqPatient parsedPatient = null;
		Element elementRegistrationEvent = IheXmlUtil.getChild(subject, HL7_V3_ELEMENT_NAME_REGISTRATION_EVENT);
		// No patient element means no patient at all, so a null is returned even if patientPerson
		// exists.
		Element elementPatient = IheXmlUtil.findChild(elementRegistrationEvent, HL7_V3_ELEMENT_NAME_PATIENT);
		if (elementPatient != null) {
			parsedPatient = new PixPdqPatient();
			parseAndSetPatientIds(elementPatient, parsedPatient);
			// The patientPerson element is looked up under registrationEvent, the same parent used
			// for the patient element, not under the patient element itself.
			Element elementPatientPerson = IheXmlUtil.findChild(elementRegistrationEvent,
					HL7_V3_ELEMENT_NAME_PATIENT_PERSON);

			// Demographics are read only for PDQ; for PIX or a null query type the patient carries
			// just its ids. PDQ with no patientPerson element also leaves the demographics unset.
			if (queryType == PixPdqPatientParserQueryType.PDQ) {
				if (elementPatientPerson != null) {
					// This must run before the setters below. They reach the demographics through
					// the patient, and when it is null they parse and then silently drop every
					// value.
					parsedPatient.setDemographics(new PixPatientDemographics());
					parseAndSetName(elementPatientPerson, parsedPatient);
					parseAndSetBirthDate(elementPatientPerson, parsedPatient);
					parseAndSetGender(elementPatientPerson, parsedPatient);
					parseAndSetAddress(elementPatientPerson, parsedPatient);
				}
			}
		}
		return parsedPatient;
	}

	/**
	 * Look for the element patientPerson/administrativeGenderCode and return
	 * the specified value of attribute code.
	 * 
	 * @param elementPatientPerson
	 * @return
	 */
	public static String parseGender(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAdministrativeGenderCode = IheXmlUtil.findChild(elementPatientPerson,
				HL7_V3_ELEMENT_NAME_ADMINISTRATIVE_GENDER_CODE);
		if (elementAdministrativeGenderCode != null) {
			// DOM getAttribute returns an empty string when code is absent, so a present element
			// without the attribute gives "" rather than null.
			parsedValue = elementAdministrativeGenderCode.getAttribute(HL7_V3_ATTRIBUTE_NAME_CODE);
		}
		return parsedValue;
	}

	/**
	 * Parse the gender from the patientPerson element and sets it to the
	 * patient in case the gender is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetGender(Element elementPatientPerson, PixPdqPatient patient) {
		// A null patient is ignored; the demographics overload then ignores null demographics.
		if (patient != null) {
			parseAndSetGender(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the gender from the patientPerson element and sets it to the
	 * patient in case the gender is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetGender(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseGender(elementPatientPerson);
		// The trim is used only for the emptiness check, so the value is stored untrimmed: " M "
		// is set as " M ". Blank or missing values leave any earlier gender in place.
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			// The value is parsed before this check, so null demographics simply discard it.
			if (demographics != null) {
				demographics.setGender(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/birthTime element and return the specified
	 * value of attribute value.
	 * 
	 * @param elementPatientPerson
	 * @return
	 */
	public static String parseBirthDate(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementBirthDate = IheXmlUtil.findChild(elementPatientPerson, HL7_V3_ELEMENT_NAME_BIRTH_TIME);
		if (elementBirthDate != null) {
			// This is an empty string when the value attribute is absent, and null only when there
			// is no birthTime element.
			parsedValue = elementBirthDate.getAttribute(HL7_V3_ATTRIBUTE_NAME_VALUE);
		}
		return parsedValue;
	}

	/**
	 * Parse the birth date from the patientPerson element and sets it to the
	 * patient in case the birth date is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetBirthDate(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetBirthDate(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the birth date from the patientPerson element and sets it to the
	 * patient in case the birth date is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetBirthDate(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseBirthDate(elementPatientPerson);
		// The birth time is stored as the raw attribute string, with no date parsing or format
		// check. Blank values leave the field untouched.
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setBirthDate(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/name element having the use attribute set to
	 * L. The name/family element is then searched and the text content is
	 * parsed and returned.
	 * 
	 * @param elementPatientPerson
	 * @return
	 */
	public static String parseFamilyName(Element elementPatientPerson) {
		String parsedValue = null;
		// Family and given names resolve the legal name separately. Since the inputs are the same,
		// both read the same name element.
		Element elementName = getElementNameLegal(elementPatientPerson); 
		if (elementName != null) {
			Element elementFamilyName = IheXmlUtil.findChild(elementName, HL7_V3_ELEMENT_NAME_FAMILY_NAME);
			if (elementFamilyName != null) {
				// getTextContent joins the text of all descendant nodes, so markup inside family
				// is flattened into one string. Only the family element returned by findChild is
				// read.
				parsedValue = elementFamilyName.getTextContent();
			}
		}
		return parsedValue;
	}

	/**
	 * Parse the family name from the patientPerson name element and sets it to
	 * the patient in case the family name is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetFamilyName(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetFamilyName(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the family name from the patientPerson name element and sets it to
	 * the patient in case the family name is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetFamilyName(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseFamilyName(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setFamilyName(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/name element having the use attribute set to
	 * L. The name/given element is then searched and the text content is parsed
	 * and returned.
	 * 
	 * @param elementPatientPerson
	 * @return
	 */
	public static String parseGivenName(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementName = getElementNameLegal(elementPatientPerson);
		if (elementName != null) {
			Element elementGivenName = IheXmlUtil.findChild(elementName, HL7_V3_ELEMENT_NAME_GIVEN_NAME);
			if (elementGivenName != null) {
				// Only the given element returned by findChild is read, so any further given names
				// in the same name element are not collected.
				parsedValue = elementGivenName.getTextContent();
			}
		}
		return parsedValue;
	}

	/**
	 * Parse the given name from the patientPerson name element and sets it to
	 * the patient in case the given name is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetGivenName(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetGivenName(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the given name from the patientPerson name element and sets it to
	 * the patient in case the given name is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetGivenName(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseGivenName(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setGivenName(parsedValue);
			}
		}
	}

	/**
	 * @param elementPatientPerson
	 * @return
	 * @see #getElementName(Element, String, boolean)
	 */
	public static Element getElementNameLegal(Element elementPatientPerson) {
		// The fallback is always on. A name with another use, or with no use attribute, is
		// returned when no name has use L. A null result means there is no name element.
		return getElementName(elementPatientPerson, HL7_V3_VALUE_NAME_TYPE_CODE_LEGAL, true);
	}

	/**
	 * Search the patientPerson name elements and search for the element
	 * providing the specified use attribute.
	 * 
	 * @param elementPatientPerson
	 * @param nameTypeCode
	 *            Attribute value to search for. If null or empty the attribute
	 *            is ignored.
	 * @param fallbackToFirstFound
	 *            Return the first name element if none matches.
	 * @return Found element or <code>null</code>.
	 */
	public static Element getElementName(Element elementPatientPerson, String nameTypeCode,
			boolean fallbackToFirstFound) {
		Element[] elementNames = IheXmlUtil.getChilds(elementPatientPerson, HL7_V3_ELEMENT_NAME_NAME);
		return getElementName(elementNames, nameTypeCode, fallbackToFirstFound);
	}

	/**
	 * Search the patientPerson name elements and search for the element
	 * providing the specified use attribute.
	 * 
	 * @param elementNames
	 * @param nameTypeCode
	 *            Attribute value to search for. If null or empty the attribute
	 *            is ignored.
	 * @param fallbackToFirstFound
	 *            Return the first name element if none matches.
	 * @return Found element or <code>null</code>.
	 */
	public static Element getElementName(Element[] elementNames, String nameTypeCode, boolean fallbackToFirstFound) {
		Element elementName = null;
		// A null or empty name list always yields null, whatever the fallback flag.
		if (elementNames != null && elementNames.length > 0) {
			if (nameTypeCode != null && !nameTypeCode.trim().isEmpty()) {
				for (Element currentElement : elementNames) {
					// The use value is compared ignoring case, and the first match in the given
					// order wins. For names with use "B" then "l" and code "L", the second one is
					// returned.
					if (nameTypeCode.equalsIgnoreCase(currentElement.getAttribute(HL7_V3_ATTRIBUTE_NAME_USE))) {
						elementName = currentElement;
						break;
					}
				}
			}
			// The fallback also applies when nameTypeCode is null or blank, because matching is
			// skipped entirely then. With the fallback off, such a code always yields null.
			if (elementName == null && fallbackToFirstFound) {
				elementName = elementNames[0];
			}
		}
		return elementName;
	}

	/**
	 * Search for the patientPerson/addr element.
	 * 
	 * @param elementPatientPerson
	 * @return Found element or <code>null</code>.
	 */
	public static Element getElementAddress(Element elementPatientPerson) {
		// All address parts are read from this single addr element, and it is looked up again for
		// every part.
		return IheXmlUtil.findChild(elementPatientPerson, HL7_V3_ELEMENT_NAME_ADDRESS);
	}

	/**
	 * Look for the patientPerson/addr/city element and parse its text content.
	 * 
	 * @param elementPatientPerson
	 * @return Can be <code>null</code>.
	 */
	public static String parseCity(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAddress = getElementAddress(elementPatientPerson);
		if (elementAddress != null) {
			Element elementCity = IheXmlUtil.findChild(elementAddress, HL7_V3_ELEMENT_NAME_CITY);
			if (elementCity != null) {
				// This is the joined text of all descendants, not trimmed.
				parsedValue = elementCity.getTextContent();
			}
		}
		return parsedValue;

	}

	/**
	 * Parse the city from the patientPerson addr element and sets it to the
	 * patient in case the city is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetCity(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetCity(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the city from the patientPerson addr element and sets it to the
	 * patient in case the city is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetCity(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseCity(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setCity(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/addr/state element and parse its text content.
	 * 
	 * @param elementPatientPerson
	 * @return Can be <code>null</code>.
	 */
	public static String parseState(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAddress = getElementAddress(elementPatientPerson);
		if (elementAddress != null) {
			Element elementState = IheXmlUtil.findChild(elementAddress, HL7_V3_ELEMENT_NAME_STATE);
			if (elementState != null) {
				parsedValue = elementState.getTextContent();
			}
		}
		return parsedValue;

	}

	/**
	 * Parse the state from the patientPerson addr element and sets it to the
	 * patient in case the state is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetState(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetState(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the state from the patientPerson addr element and sets it to the
	 * patient in case the state is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetState(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseState(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setState(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/addr/postalCode element and parse its text
	 * content.
	 * 
	 * @param elementPatientPerson
	 * @return Can be <code>null</code>.
	 */
	public static String parsePostalCode(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAddress = getElementAddress(elementPatientPerson);
		if (elementAddress != null) {
			Element elementPostalCode = IheXmlUtil.findChild(elementAddress, HL7_V3_ELEMENT_NAME_POSTAL_CODE);
			if (elementPostalCode != null) {
				parsedValue = elementPostalCode.getTextContent();
			}
		}
		return parsedValue;
	}

	/**
	 * Parse the postal code from the patientPerson addr element and sets it to
	 * the patient in case the postal code is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetPostalCode(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetPostalCode(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the postal code from the patientPerson addr element and sets it to
	 * the patient in case the postal code is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetPostalCode(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parsePostalCode(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setPostalCode(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/addr/country element and parse its text
	 * content.
	 * 
	 * @param elementPatientPerson
	 * @return Can be <code>null</code>.
	 */
	public static String parseCountry(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAddress = getElementAddress(elementPatientPerson);
		if (elementAddress != null) {
			Element elementCountry = IheXmlUtil.findChild(elementAddress, HL7_V3_ELEMENT_NAME_COUNTRY);
			if (elementCountry != null) {
				parsedValue = elementCountry.getTextContent();
			}
		}
		return parsedValue;
	}

	/**
	 * Parse the country from the patientPerson addr element and sets it to the
	 * patient in case the country is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetCountry(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetCountry(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the country from the patientPerson addr element and sets it to the
	 * patient in case the country is not null or empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetCountry(Element elementPatientPerson, PixPatientDemographics demographics) {
		String parsedValue = parseCountry(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setCountry(parsedValue);
			}
		}
	}

	/**
	 * Look for the patientPerson/addr/streetAddressLine element and parse its
	 * text content.
	 * 
	 * @param elementPatientPerson
	 * @return Can be <code>null</code>.
	 */
	public static String parseStreetAddressLine(Element elementPatientPerson) {
		String parsedValue = null;
		Element elementAddress = getElementAddress(elementPatientPerson);
		if (elementAddress != null) {
			Element elementStreetAddressLine = IheXmlUtil.findChild(elementAddress, HL7_V3_ELEMENT_NAME_STREET_ADDRESS_LINE);
			if (elementStreetAddressLine != null) {
				parsedValue = elementStreetAddressLine.getTextContent();
			}
		}
		return parsedValue;
	}

	/**
	 * Parse the street address line from the patientPerson addr element and
	 * sets it to the patient in case the street address line is not null or
	 * empty.
	 * 
	 * @param elementPatientPerson
	 * @param patient
	 */
	public static void parseAndSetStreetAddressLine(Element elementPatientPerson, PixPdqPatient patient) {
		if (patient != null) {
			parseAndSetStreetAddressLine(elementPatientPerson, patient.getDemographics());
		}
	}

	/**
	 * Parse the street address line from the patientPerson addr element and
	 * sets it to the patient in case the street address line is not null or
	 * empty.
	 * 
	 * @param elementPatientPerson
	 * @param demographics
	 */
	public static void parseAndSetStreetAddressLine(Element elementPatientPerson,
			PixPatientDemographics demographics) {
		String parsedValue = parseStreetAddressLine(elementPatientPerson);
		if (parsedValue != null && !parsedValue.trim().isEmpty()) {
			if (demographics != null) {
				demographics.setStreetAddressLine(parsedValue);
			}
		}
	}

	/**
	 * Each part writes a different field, so the order does not matter. The patient may be null,
	 * because each delegate checks it. A missing addr element sets nothing.
	 */
	public static void parseAndSetAddress(Element elementPatientPerson, PixPdqPatient patient) {
		parseAndSetStreetAddressLine(elementPatientPerson, patient);
		parseAndSetCity(elementPatientPerson, patient);
		parseAndSetState(elementPatientPerson, patient);
		parseAndSetPostalCode(elementPatientPerson, patient);
		parseAndSetCountry(elementPatientPerson, patient);
	}

	/**
	 * Both parts use the same legal or fallback name element; a missing part leaves its field
	 * unchanged.
	 */
	public static void parseAndSetName(Element elementPatientPerson, PixPdqPatient patient) {
		parseAndSetFamilyName(elementPatientPerson, patient);
		parseAndSetGivenName(elementPatientPerson, patient);
	}

	/**
	 * Look for the patient id and the assigning authority. If the
	 * <code>elementPatient</code> provides no id a
	 * <code>null</code> is returned.
	 * 
	 * @param elementPatient The patient element in an HL7v3 domain.
	 * @return The new created PixPatientIds or <code>null</code> if no id is
	 *         found.
	 */
	public static PixPatientId[] parsePatientIds(Element elementPatient) {
		// Null rather than an empty array signals that there are no id elements; callers test for
		// null before using the result.
		PixPatientId[] parsedPatientIds = null;
		Element[] ids = IheXmlUtil.getChilds(elementPatient, HL7_V3_ELEMENT_NAME_ID);
		if (ids != null && ids.length > 0) {
			parsedPatientIds = new PixPatientId[ids.length];
			for (int i = 0; i < ids.length; i++) {
				Element id = ids[i];
				// Id elements are mapped one to one and in order. A missing attribute reaches the
				// constructor as an empty string, because DOM getAttribute returns "" rather than
				// null when the attribute is absent.
				PixPatientId patientId = new PixPatientId(id.getAttribute(HL7_V3_ATTRIBUTE_NAME_EXTENSION),
						PixDomain.get(id.getAttribute(HL7_V3_ATTRIBUTE_NAME_ROOT)),
						id.getAttribute(HL7_V3_ATTRIBUTE_NAME_ASSIGNING_AUTHORITY_NAME));
				parsedPatientIds[i] = patientId;
			}
		}
		return parsedPatientIds;
	}

	/**
	 * Look for the patient id and the assigning authority. If the
	 * <code>elementPatient</code> provides no id a
	 * <code>null</code> is returned.
	 * 
	 * @param elementPatient
	 * @return The new created PixPatientIds or <code>null</code> if no id is
	 *         found.
	 */
	public static PixPatientId[] parsePatientIdsFromSubjects(Element elementPatient) {
		PixPatientId[] parsedPatientIds = null;
		// This takes the patient element, the same input as parsePatientIds, and builds ids with
		// the same mapping.
		Element[] ids = IheXmlUtil.getChilds(elementPatient, HL7_V3_ELEMENT_NAME_ID);
		if (ids != null && ids.length > 0) {
			parsedPatientIds = new PixPatientId[ids.length];
			for (int i = 0; i < ids.length; i++) {
				Element id = ids[i];
				PixPatientId patientId = new PixPatientId(id.getAttribute(HL7_V3_ATTRIBUTE_NAME_EXTENSION),
						PixDomain.get(id.getAttribute(HL7_V3_ATTRIBUTE_NAME_ROOT)),
						id.getAttribute(HL7_V3_ATTRIBUTE_NAME_ASSIGNING_AUTHORITY_NAME));
				parsedPatientIds[i] = patientId;
			}
		}
		return parsedPatientIds;
	}

	/**
	 * Look for the patient ids and the assigning authority in the specified
	 * subjects.
	 * 
	 * @param elementSubjects
	 * @return The found patient ids. Can be <code>null</code> if
	 *             <code>elementSubjects</code> is <code>null</code> or empty.
	 */
	public static PixPatientId[][] parsePatientIdsFromSubjects(Element[] elementSubjects) {
		PixPatientId[][] parsedPatientIds = null;
		if (elementSubjects != null && elementSubjects.length > 0) {
			// This is a jagged array with one row per subject. A row stays null when that subject
			// has no patient or no id elements. Null or empty input returns null, not an empty
			// array.
			parsedPatientIds = new PixPatientId[elementSubjects.length][];
			for (int i = 0; i < elementSubjects.length; i++) {
				Element currentSubject = elementSubjects[i];
				PixPatientId[] currentParsedPatientIds = parsePatientIdsFromSubject(currentSubject);
				if (currentParsedPatientIds != null) {
					parsedPatientIds[i] = currentParsedPatientIds;
				}
			}
		}
		return parsedPatientIds;
	}

	/**
	 * Look for the patient id and the assigning authority. If the
	 * <code>subject</code> does not provide any patient id a null is
	 * returned.
	 * 
	 * @param subject
	 * @return The new created PixPatientIds or <code>null</code> if the subject does
	 *         not provide an id for the patient.
	 */
	public static PixPatientId[] parsePatientIdsFromSubject(Element subject) {
		PixPatientId[] parsedPatientIds = null;
		Element elementRegistrationEvent = IheXmlUtil.getChild(subject, HL7_V3_ELEMENT_NAME_REGISTRATION_EVENT);
		// A subject without a patient element gives null, so its row in the subjects array stays
		// null.
		Element elementPatient = IheXmlUtil.findChild(elementRegistrationEvent, HL7_V3_ELEMENT_NAME_PATIENT);
		if (elementPatient != null) {
			parsedPatientIds = parsePatientIds(elementPatient);
		}
		return parsedPatientIds;
	}

	/**
	 * Opens the specified patient element for parsing and get the patients ids
	 * and sets them to the specified patient.
	 * 
	 * @param elementPatient
	 * @param patient
	 */
	public static void parseAndSetPatientIds(Element elementPatient, PixPdqPatient patient) {
		PixPatientId[] parsedPatientIds = parsePatientIds(elementPatient);
		// The ids are set only when at least one was found; otherwise the patient's existing ids
		// are left as they are. The patient must not be null, since it is not checked here.
		if (parsedPatientIds != null && parsedPatientIds.length > 0) {
			patient.setPatientIds(parsedPatientIds);
		}
	}
}
