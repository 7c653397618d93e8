package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Builds source patient info lines of the form "PID-n|value" from patient ids and demographics.
 * Methods return null rather than an empty list for null input, and leave out values that are
 * blank after trim.
 */
public class PixPdqPatientUtil {

	/**
	 * Each prefix is joined to its value with "|" by createSourcePatientInfoEntry, e.g.
	 * "PID-7|19900120".
	 */
	public static final String SOURCE_PATIENT_INFO_PREFIX_PATIENT_ID = "PID-2"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_PATIENT_IDENTIFIER_LIST = "PID-3"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_PATIENT_ID_ALTERNATE = "PID-4"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_PATIENT_NAME = "PID-5"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_DATE_OF_BIRTH = "PID-7"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_GENDER = "PID-8"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_COUNTRY_CODE = "PID-12"; 
	public static final String SOURCE_PATIENT_INFO_PREFIX_SSN = "PID-19"; 

	/**
	 * The three carets skip to the fourth CX component; "&" opens its subcomponents, which is
	 * where the domain id goes in createIdCX.
	 */
	public static final String CX_DELIMITER = "^^^&";
	
	/**
	 * Appended after the domain id as its universal id type subcomponent.
	 */
	public static final String CX_UNIVERSAL_ID_TYPE = "&ISO";
	
	
	/**
	 * Creates all PID-3 entries (list of CX of patient identifiers) for the specified {@link PixPatientId}s of the PDQ patient.
	 * @param patient The patient whose patient IDs shall be converted
	 * @param addTo existing list of source patient info that shall be enriched and returned. If <i>null</i> a new list is created
	 * @return List of created PID-lines (addTo or new list). <i>null</i> for a null <code>patient</code>; <code>addTo</code> if the patient has no patient IDs
	 */
	public static List<String> createSourcePatientInfoIds(PixPdqPatient patient, List<String> addTo) {
		List<String> sourcePatientInfo = null;
		if (patient != null) {
			// A patient whose id array is null gives back addTo unchanged, which may itself be
			// null.
			sourcePatientInfo = createSourcePatientInfoIds(patient.getPatientIds(), addTo);
		}
		return sourcePatientInfo;
	}
	
	/**
	 * Creates all PID-3 entries (list of CX of patient identifiers) for the specified {@link PixPatientId}s of the PDQ patient.
	 * @param patient The patient whose patient IDs shall be converted
	 * @return List of created PID-lines. <i>null</i> for either a null <code>patient</code> or no patient IDs within the <code>patient</code>
	 */
	public static List<String> createSourcePatientInfoIds(PixPdqPatient patient) {
		return createSourcePatientInfoIds(patient, null);
	}
	
	/**
	 * Creates all PID-3 entries (list of CX of patient identifiers) for the specified {@link PixPatientId}s.
	 * @param patientIds The patient IDs of the patient to be converted. Provide an empty array to get an empty result list
	 * @param addTo existing list of source patient info that shall be enriched and returned. If <i>null</i> a new list is created
	 * @return List of created PID-lines (addTo or new). <code>addTo</code> for a null <code>patientIds</code>
	 */
	public static List<String> createSourcePatientInfoIds(PixPatientId[] patientIds, List<String> addTo) {
		// addTo is returned as is when patientIds is null. An empty array still creates the list,
		// so the result is an empty list rather than null.
		List<String> sourcePatientInfo = addTo;
		if (patientIds != null) {
			if (sourcePatientInfo == null) {
				// no list of source patient info has been specified --> create new one
				sourcePatientInfo = new ArrayList<String>(0);
			}
			// New entries are appended after whatever addTo already holds; blank entries are
			// dropped.
			addEntries(sourcePatientInfo, createSourcePatientInfoEntryPID3s(patientIds));	
		}
		return sourcePatientInfo;
	}
	
	/**
	 * Creates all PID-3 entries (list of CX of patient identifiers) for the specified {@link PixPatientId}s.
	 * @param patientIds The patient IDs of the patient to be converted. Provide an empty array to get an empty result list
	 * @return New list of created PID-lines. <i>null</i> for a null <code>patientIds</code>
	 */
	public static List<String> createSourcePatientInfoIds(PixPatientId[] patientIds) {
		return createSourcePatientInfoIds(patientIds, null);
	}
	
	/**
	 * Null only for a null patient; otherwise the id entries come first, then the demographics
	 * entries.
	 */
	public static List<String> createSourcePatientInfo(PixPdqPatient patient) {
		List<String> sourcePatientInfo = null;
		if (patient != null) {
			sourcePatientInfo = createSourcePatientInfo(patient.getPatientIds(), patient.getDemographics());
		}
		return sourcePatientInfo;
	}
	
	public static List<String> createSourcePatientInfo(PixPatientId[] patientIds, PixPatientDemographics demographics) {
		List<String> sourcePatientInfo = null;
		// Null only when both inputs are null. The entries are ordered as PID-3 lines, then PID-5,
		// PID-7 and PID-8.
		if (patientIds != null || demographics != null) {
			sourcePatientInfo = new ArrayList<String>(0);
			addEntries(sourcePatientInfo, createSourcePatientInfoIds(patientIds));	
			addEntries(sourcePatientInfo, createSourcePatientInfoDemographics(demographics));	
		}
		return sourcePatientInfo;
	}

	public static List<String> createSourcePatientInfo(PixPatientId patientId, PixPatientDemographics demographics) {
		List<String> sourcePatientInfo = null;
		// A null patientId stays a null array, so only demographics are written.
		PixPatientId[] patientIds = null;
		if (patientId != null) {
			patientIds = new PixPatientId[1];
			patientIds[0] = patientId; 
		}
		sourcePatientInfo = createSourcePatientInfo(patientIds, demographics);
		return sourcePatientInfo;
	}
	
	public static List<String> createSourcePatientInfo(String patientIdCx, PixPatientDemographics demographics) {
		List<String> sourcePatientInfo = null;
		if (patientIdCx != null || demographics != null) {
			sourcePatientInfo = new ArrayList<String>(0);
			// The CX value is used as given; no domain is appended here.
			addEntry(sourcePatientInfo, patientIdCx != null ? createSourcePatientInfoEntryPID3(patientIdCx) : null);	
			addEntries(sourcePatientInfo, createSourcePatientInfoDemographics(demographics));	
		}
		return sourcePatientInfo;
	}

	public static List<String> createSourcePatientInfo(PixPatientId[] patientIds) {
		return createSourcePatientInfoIds(patientIds);
	}
	
	public static List<String> createSourcePatientInfo(PixPatientDemographics demographics) {
		return createSourcePatientInfoDemographics(demographics);
	}

	
	public static List<String> createSourcePatientInfoDemographics(PixPdqPatient patient) {
		List<String> sourcePatientInfo = null;
		if (patient != null) {
			sourcePatientInfo = createSourcePatientInfoDemographics(patient.getDemographics());
		}
		return sourcePatientInfo;
	}

	/**
	 * PID-5 is added for any non-null demographics, even with no name parts, as the entry
	 * "PID-5|". PID-7 and PID-8 are added only when non-blank.
	 */
	public static List<String> createSourcePatientInfoDemographics(PixPatientDemographics demographics) {
		List<String> sourcePatientInfo = null;
		if (demographics != null) {
			sourcePatientInfo = new ArrayList<String>(0);
			addEntry(sourcePatientInfo, createSourcePatientInfoEntryPID5(demographics));	
			addEntry(sourcePatientInfo, createSourcePatientInfoEntryPID7(demographics));	
			addEntry(sourcePatientInfo, createSourcePatientInfoEntryPID8(demographics));	
		}
		return sourcePatientInfo;
	}
	
	public static String[] createSourcePatientInfoAsArray(PixPdqPatient patient) {
		String[] sourcePatientInfoArray = null;
		if (patient != null) {
			sourcePatientInfoArray = createSourcePatientInfoAsArray(patient.getPatientIds(), patient.getDemographics());
		}
		return sourcePatientInfoArray;
	}
	
	public static String[] createSourcePatientInfoAsArray(PixPatientId[] patientIds) {
		String[] sourcePatientInfoArray = null;
		if (patientIds != null) {
			sourcePatientInfoArray = createSourcePatientInfoAsArray(patientIds, null);
		}
		return sourcePatientInfoArray;
	}
	
	public static String[] createSourcePatientInfoAsArray(PixPatientDemographics demographics) {
		String[] sourcePatientInfoArray = null;
		if (demographics != null) {
			sourcePatientInfoArray = createSourcePatientInfoAsArray((PixPatientId[])null, demographics);
		}
		return sourcePatientInfoArray;
	}
	
	/**
	 * Null when both inputs are null; otherwise an array in the same order as
	 * createSourcePatientInfo.
	 */
	public static String[] createSourcePatientInfoAsArray(PixPatientId[] patientIds, PixPatientDemographics demographics) {
		List<String> sourcePatientInfo = createSourcePatientInfo(patientIds, demographics);
		String[] sourcePatientInfoArray = convertListToArray(sourcePatientInfo);
		return sourcePatientInfoArray;
	}
	
	public static String[] createSourcePatientInfoAsArray(PixPatientId patientId, PixPatientDemographics demographics) {
		return convertListToArray(createSourcePatientInfo(patientId, demographics));
	}
	
	/**
	 * A null list maps to null. toArray with a zero-length array returns a new array of the right
	 * size.
	 */
	protected static String[] convertListToArray(List<String> list) {
		String[] array = null;
		if (list != null) {
			array = list.toArray(new String[0]);
		}
		return array;
	}
	
	/**
	 * Precondition: patientId and its domain are non-null, otherwise a NullPointerException is
	 * thrown.
	 */
	protected static String createSourcePatientInfoEntryPID3(PixPatientId patientId) {
		return createSourcePatientInfoEntryPID3(patientId.getId(), patientId.getDomain().getId());
	}
	
	protected static String createSourcePatientInfoEntryPID3(String patientId, String domainId) {
		String sourcePatientInfoEntry = null;
		// A null id yields no entry. A null domain id is written as the text "null".
		if (patientId != null) {
			String value = createIdCX(patientId, domainId);
			sourcePatientInfoEntry = createSourcePatientInfoEntryPID3(value);
		}
		return sourcePatientInfoEntry;
	}

	/**
	 * Create entries when an array of {@link PixPatientId}s shall be added. So each patient ID is a different entry. 
	 */
	protected static List<String> createSourcePatientInfoEntryPID3s(PixPatientId[] patientIds, List<String> addTo) {
		List<String> sourcePatientInfoEntries = addTo;
		// A null or empty array returns addTo unchanged, possibly null. Otherwise a new list is
		// sized to the array length.
		if (patientIds != null && patientIds.length > 0) {
			if (sourcePatientInfoEntries == null) {
				sourcePatientInfoEntries = new ArrayList<String>(patientIds.length);
			}
			// Every element must be non-null. Blank entries are skipped and the array order is
			// kept.
			for (int i = 0; i < patientIds.length; i++) {
				PixPatientId currentPatientId = patientIds[i];
				String sourcePatientInfoEntry = createSourcePatientInfoEntryPID3(currentPatientId);
				if (sourcePatientInfoEntry != null && !sourcePatientInfoEntry.trim().isEmpty()) {
					sourcePatientInfoEntries.add(sourcePatientInfoEntry);
				}
			}
		}
		return sourcePatientInfoEntries;
	}
	
	protected static List<String> createSourcePatientInfoEntryPID3s(PixPatientId[] patientIds) {
		return createSourcePatientInfoEntryPID3s(patientIds, null);
	}

	/**
	 * Same logic as the array overload, with the ids read from the patient.
	 */
	protected static List<String> createSourcePatientInfoEntryPID3s(PixPdqPatient patient, List<String> addTo) {
		List<String> sourcePatientInfoEntries = addTo;
		if (patient != null) {
			PixPatientId[] patientIds = patient.getPatientIds();
			if (patientIds != null && patientIds.length > 0) {
				if (sourcePatientInfoEntries == null) {
					sourcePatientInfoEntries = new ArrayList<String>(patientIds.length);
				}
				for (int i = 0; i < patientIds.length; i++) {
					PixPatientId currentPatientId = patientIds[i];
					String sourcePatientInfoEntry = createSourcePatientInfoEntryPID3(currentPatientId);
					if (sourcePatientInfoEntry != null && !sourcePatientInfoEntry.trim().isEmpty()) {
						sourcePatientInfoEntries.add(sourcePatientInfoEntry);
					}
				}
			}
		}
		return sourcePatientInfoEntries;
	}
	
	protected static List<String> createSourcePatientInfoEntryPID3s(PixPdqPatient patient) {
		return createSourcePatientInfoEntryPID3s(patient, null);
	}
	
	/**
	 * Neither argument is checked; a null value is concatenated as the text "null".
	 */
	protected static String createSourcePatientInfoEntry(String prefix, String value) {
		return prefix + "|" + value;
	}
	
	protected static String createSourcePatientInfoEntryPID3(String value) {
		return createSourcePatientInfoEntry(SOURCE_PATIENT_INFO_PREFIX_PATIENT_IDENTIFIER_LIST, value);
	}

	/**
	 * Only adds the prefix; value must already be a caret-joined name.
	 */
	protected static String createSourcePatientInfoEntryPID5(String value) {
		return createSourcePatientInfoEntry(SOURCE_PATIENT_INFO_PREFIX_PATIENT_NAME, value);
	}

	protected static String createSourcePatientInfoEntryPID7(PixPdqPatient patient) {
		String sourcePatientInfoEntry = null;
		if (patient != null) {
			sourcePatientInfoEntry = createSourcePatientInfoEntryPID7(patient.getDemographics());
		}
		return sourcePatientInfoEntry;
	}
	
	protected static String createSourcePatientInfoEntryPID7(PixPatientDemographics demographics) {
		String sourcePatientInfoEntry = null;
		if (demographics != null) {
			sourcePatientInfoEntry = createSourcePatientInfoEntryPID7(demographics.getBirthDate());
		}
		return sourcePatientInfoEntry;
	}
	
	protected static String createSourcePatientInfoEntryPID7(String birthDate) {
		String sourcePatientInfoEntry = null;
		// A blank date returns null, so addEntry leaves it out.
		if (birthDate != null && !birthDate.trim().isEmpty()) {
			sourcePatientInfoEntry = createSourcePatientInfoEntry(SOURCE_PATIENT_INFO_PREFIX_DATE_OF_BIRTH, birthDate);
		}
		return sourcePatientInfoEntry;
	}
	
	protected static String createSourcePatientInfoEntryPID8(PixPdqPatient patient) {
		String sourcePatientInfoEntry = null;
		if (patient != null) {
			sourcePatientInfoEntry = createSourcePatientInfoEntryPID8(patient.getDemographics());
		}
		return sourcePatientInfoEntry;
	}
	
	protected static String createSourcePatientInfoEntryPID8(PixPatientDemographics demographics) {
		String sourcePatientInfoEntry = null;
		if (demographics != null) {
			sourcePatientInfoEntry = createSourcePatientInfoEntryPID8(demographics.getGender());
		}
		return sourcePatientInfoEntry;
	}
	
	protected static String createSourcePatientInfoEntryPID8(String gender) {
		String sourcePatientInfoEntry = null;
		// A blank gender returns null, so addEntry leaves it out.
		if (gender != null && !gender.trim().isEmpty()) {
			sourcePatientInfoEntry = createSourcePatientInfoEntry(SOURCE_PATIENT_INFO_PREFIX_GENDER, gender);
		}
		return sourcePatientInfoEntry;
	}
	
	/**
	 * Example: ("PATIENT_ID_0", "DOMAIN_ID_0") gives "PATIENT_ID_0^^^&DOMAIN_ID_0&ISO". Null
	 * arguments become the text "null".
	 */
	public static String createIdCX(String id, String domainId) {
		return id + CX_DELIMITER + domainId + CX_UNIVERSAL_ID_TYPE;
	}
	
	public static String createSourcePatientInfoEntryPID5(PixPdqPatient patient) {
		String createdEntryToReturn = null;
		if (patient != null) {
			createdEntryToReturn = createSourcePatientInfoEntryPID5(patient.getDemographics());
		}
		return createdEntryToReturn;
	}
	
	public static String createSourcePatientInfoEntryPID5(PixPatientDemographics demographics) {
		String createdEntryToReturn = null;
		if (demographics != null) {
			// Only family and given name are filled. The six nulls are trailing and get dropped,
			// giving "family^given", just "family" for a blank given name, and "" when both are
			// blank.
			String createdEntry = createSourcePatientInfoEntryPID5(demographics.getFamilyName(), demographics.getGivenName(), null, null, null, null, null, null);
			// With a single String argument, Java picks the fixed-arity PID5(String) overload over
			// the varargs one. So this adds the "PID-5|" prefix rather than rebuilding a name.
			createdEntryToReturn = createSourcePatientInfoEntryPID5(createdEntry);
		}
		return createdEntryToReturn;
	}

	/**
	 * an entry contains family name, given name etc., but the string entry itself may contain a double delimiter ('^') which is a valid but empty part of the entry
	 * @return A new entry for the PID-5 information entry of source patient info 
	 */
	public static String createSourcePatientInfoEntryPID5(List<String> nameParts) {
		// Walks from the end, so trailing empty parts never get a caret. Once a value has been
		// seen, every later step except the first element prepends "^". Example: ["A", "", "B",
		// ""] gives "A^^B". Only isEmpty is checked, without trim, so a whitespace-only part
		// counts as a value here.
		StringBuilder sb = new StringBuilder(0);
		if (nameParts != null && !nameParts.isEmpty()) {
			ListIterator<String> iterator = nameParts.listIterator(nameParts.size());
			boolean addCircumflex = false;
			while(iterator.hasPrevious()) {
				String currentString = iterator.previous();
				if (currentString != null && !currentString.isEmpty()) {
					sb.insert(0, currentString);
					addCircumflex = true;
				}
				// hasNext is always true right after previous(). hasPrevious is false only at the
				// first element, which keeps a caret off the front.
				if (addCircumflex && iterator.hasNext() && iterator.hasPrevious()){ 
					sb.insert(0, "^");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Explicitly an entry with a family name, given name etc., as source patient info is created
	 */
	public static String createSourcePatientInfoEntryPID5(String familyName, String givenName, String middleName, 
			String suffix, String prefix, String degree, String nameTypeCode, String nameRepresentationCode) {
		// The part order fixes each value's caret position.
		return createSourcePatientInfoEntryPID5(new String[] {familyName, givenName, middleName, suffix, prefix, degree, 
				nameTypeCode, nameRepresentationCode});
	}

	/**
	 * Explicitly specific entry values can be specified where *null* specifies an empty entry between the delimiter '^'
	 */
	public static String createSourcePatientInfoEntryPID5(String... nameParts) {
		StringBuilder sb = new StringBuilder(0);
		if (nameParts != null && nameParts.length > 0) {
			// search last available value --> no delimiters are written after it
			int lastAvailableValue = -1;
			for (int i = nameParts.length - 1; i >= 0; i--) {
				String currentNamePart = nameParts[i];
				if (currentNamePart != null && !currentNamePart.trim().isEmpty()) {
					lastAvailableValue = i;
					break;
				}
			}
			if (lastAvailableValue >= 0) {
				// Null or blank parts up to that index write nothing but still get their caret;
				// e.g. ("A", null, "B", null) gives "A^^B". All-blank input gives "".
				for (int i = 0; i <= lastAvailableValue; i++) {
					String currentNamePart = nameParts[i];
					if (currentNamePart != null && !currentNamePart.trim().isEmpty()) {
						sb.append(nameParts[i]);
					}
					if (i != lastAvailableValue) {
						sb.append("^");
					}
				}
			}
		}
		return sb.toString();
	}
	
	protected static String getStringValueOrEmpty(String value) {
		// Blank input returns "", anything else is returned untrimmed.
		if (value == null || value.trim().isEmpty()) {
			return "";
		} else {
			return value;
		}
		
	}
	
	/**
	 * Adds <code>toAdd</code> to <code>entries</code> if not <i>null</i> and not empty after {@link String#trim()}
	 */
	protected static void addEntry(List<String> entries, String toAdd) {
		// Only the whole string is checked, so "PID-5|" is kept.
		if (entries != null && toAdd != null && !toAdd.trim().isEmpty()) {
			entries.add(toAdd);
		}
	}
	
	/**
	 * Adds all entries of <code>toAdd</code> to <code>entries</code> if not <i>null</i> and not empty
	 */
	protected static void addEntries(List<String> entries, List<String> toAdd) {
		// Appends in order; duplicates are kept.
		if (entries != null && toAdd != null && !toAdd.isEmpty()) {
			entries.addAll(toAdd);
		}
	}
	
	/**
	 * Prints three PID-3 lines, then PID-5, PID-7 and PID-8 lines.
	 */
	public static void main(String[] args) {
		int counterPatientIds = 3;
		PixPatientId[] patientIds = new PixPatientId[counterPatientIds];
		PixPdqPatient patient = null;
		for (int i = 0; i < counterPatientIds; i++) {
			PixPatientId patientId = new PixPatientId("PATIENT_ID_" + i, new PixDomain("DOMAIN_ID_" + i, "DOMAIN_NAME_" + i));
			patientIds[i] = patientId;
		}
		PixPatientDemographics demographics = new PixPatientDemographics();
		demographics.setFamilyName("Gans");
		demographics.setGivenName("Gustav");
		demographics.setGender("M");
		demographics.setBirthDate("19900120");
		patient = new PixPdqPatient(patientIds, demographics);
		List<String> sourceEntryPdq = PixPdqPatientUtil.createSourcePatientInfo(patient);
		for (String currentEntry : sourceEntryPdq) {
			System.out.println(currentEntry);
		}
		
		// Eight String arguments select the eight-parameter overload. This prints the family name
		// followed by "^^Middle^^^^NameCode"; the trailing null adds nothing.
		System.out.println(PixPdqPatientUtil.createSourcePatientInfoEntryPID5("Gans", null, "Middle", null, null, null, "NameCode", null));
	}
}
