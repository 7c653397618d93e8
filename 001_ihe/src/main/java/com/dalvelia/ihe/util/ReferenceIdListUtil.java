/*
 * Parses, searches, builds and fills caret-delimited reference ID entries of five or six fields:
 * Id, check digit, check digit scheme, assigning authority, ID type code and an optional home
 * community ID. parseReferenceIdEntry turns one entry into a six-slot array with blank fields as
 * null. The lookup methods scan a list of entry strings, parse each one and match its ID type code
 * without regard to case, stopping at the first hit. createReferenceIdEntryString turns fields
 * back into an entry string, and fillString copies a parsed entry's fields into a template.
 */
package com.dalvelia.ihe.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**A parsed/splitted entry( {@link String}[]) of the ReferenceIdList  String-Array contains*/
public class ReferenceIdListUtil {

    /**String delimiter for each sub value of the refeferenceIdEntry*/
    public static final String Delimiter = "^";

    /**Maximum length of a parsed ReferenceIdEntry*/
    public static final int MaxSize = 6;

    /**Minimum length of a parsed ReferenceIdEntry*/
    public static final int MinSize = 5;

    /**String-Array ReferenceIdEntry-Index for the Id value*/
    public static final int IndexId = 0;

    /**String-Array ReferenceIdEntry-Index for the Check Digit value*/
    public static final int IndexCheckDigit = 1;

    /**String-Array ReferenceIdEntry-Index for the Check Digit scheme value*/
    public static final int IndexCheckDigitScheme = 2;

    /**String-Array ReferenceIdEntry-Index for the Assigning Authority value*/
    public static final int IndexAssigningAuthority = 3;

    /**String-Array ReferenceIdEntry-Index for the Id Type Code value*/
    public static final int IndexIdTypeCode = 4;

    /**String-Array ReferenceIdEntry-Index for the Home Community ID value*/
    public static final int IndexHomeCommunityId = 5;

    /**
     * These tokens are replaced literally by fillString, and every occurrence is replaced, not
     * just the first.
     */
    public static final String PlaceholderId ="{Id}";
    public static final String PlaceholderCheckDigit ="{CheckDigit}";
    public static final String PlaceholderCheckDigitScheme ="{CheckDigitScheme}";
    public static final String PlaceholderAssigningAuthority ="{AssigningAuthority}";
    public static final String PlaceholderIdTypeCode ="{IdTypeCode}";
    public static final String PlaceholderHomeCommunityId ="{HomeCommunityId}";

    /**Parse/ split a singe entry of ReferenceIdList*/
    public static String[] parseReferenceIdEntry(String referenceIdEntry) {
        String[] parsed = null;

        if (referenceIdEntry != null) {
            // The limit of MaxSize+1 keeps any text past a sixth delimiter inside a seventh
            // element, which is then ignored; "a^b^c^d^e^f^g^h" gives seven elements, the last
            // being "g^h". A positive limit also keeps trailing empty fields, so "1^^^^T" splits
            // into five elements.
            String[] split = referenceIdEntry.split(Pattern.quote(Delimiter), (MaxSize+1));
            if (split != null) {
                // Fewer than MinSize fields, meaning fewer than four delimiters, is not treated as
                // an entry, and the method returns null.
                if (split.length >= MinSize) {
                    parsed = new String[MaxSize];

                    // Blank or whitespace-only fields are stored as null, but non-blank fields
                    // keep any surrounding spaces because the trim is used only for the test. A
                    // five-field entry gets null in the home community slot through the bounds
                    // check.
                    parsed[IndexId] = nullIfEmpty(split, IndexId);
                    parsed[IndexCheckDigit] = nullIfEmpty( split, IndexCheckDigit);
                    parsed[IndexCheckDigitScheme] = nullIfEmpty(split, IndexCheckDigitScheme);
                    parsed[IndexAssigningAuthority] = nullIfEmpty( split, IndexAssigningAuthority);
                    parsed[IndexIdTypeCode] = nullIfEmpty(split, IndexIdTypeCode);
                    parsed[IndexHomeCommunityId] = nullIfEmpty(split, IndexHomeCommunityId);
                }
            }
        }
        return parsed;
    }

    /**
     * Matches by ID type code alone: the result is true when any list entry has the same type code
     * as referenceId, whatever its Id. An unparsable referenceId, or one with a blank type code,
     * gives false.
     */
    public static boolean containsReferenceIdEntry(String[] referenceIdList, String referenceId){
        return containsIdTypeCode(referenceIdList,getReferenceIdIdTypeCode(referenceId));
    }

    /**Returns <code>true</code> if the given ReferenceId list contains this IdTypeCode entry*/
    public static boolean containsIdTypeCode(String[] referenceIdList, String idTypeCode){
        boolean contains = false;
        if (referenceIdList != null && referenceIdList.length > 0) {
            if (idTypeCode != null) {
                String foundEntry = getReferenceIdEntry(referenceIdList, idTypeCode);
                if (foundEntry != null) {
                    contains = true;
                }
            }
        }
        return contains;
    }


    /**
     * Returns null both when the entry cannot be parsed and when its type code field is blank.
     */
    public static String getReferenceIdIdTypeCode(String referenceId) {
        String foundIdTypeCode = null;
        String[] parsed= parseReferenceIdEntry(referenceId);
        if (parsed != null && (parsed.length >= (MinSize))) {
            foundIdTypeCode = parsed[IndexIdTypeCode];
        }
        return foundIdTypeCode;
    }


    /**Returns the entry with the given idTypeCode from the referenceIdlIst*/
    public static String getReferenceIdEntry(String[] referenceIdList, String idTypeCode) {
        String foundEntry = null;
        if (referenceIdList != null && referenceIdList.length > 0) {
            if (idTypeCode != null) {
                for (int i=0; i < referenceIdList.length; i++) {
                    String currentEntry= referenceIdList[i];
                    // Null and blank list entries are skipped. Unparsable entries yield a null
                    // type code and are passed over as well.
                    if( currentEntry != null && !currentEntry.trim().isEmpty()){

                        String currentEntryIdTypeCode = getReferenceIdIdTypeCode(currentEntry);
                        if  ( currentEntryIdTypeCode != null
                                && idTypeCode.equalsIgnoreCase(currentEntryIdTypeCode)) {
                            // Returns the raw list string of the first match, not a parsed copy,
                            // so later entries with the same type code are never reached.
                            foundEntry = referenceIdList[i];
                            break;
                        }
                    }
                }
            }
        }
        return foundEntry;
    }

    /**Returns the entry with the given idTypeCode from the referenceIdlIst*/
    public static String[] getReferenceIdEntryParsed(String[] referenceIdList, String idTypeCode) {
        // Runs the same search as getReferenceIdEntry but returns the parsed six-slot array, so
        // callers can index it with the Index constants without parsing again.
        String[] foundEntry = null;
        if (referenceIdList != null && referenceIdList.length > 0) {
            if (idTypeCode != null) {
                for (int i=0; i < referenceIdList.length; i++) {
                    String currentEntry= referenceIdList[i];
                    if( currentEntry != null && !currentEntry.trim().isEmpty()){
                        String[] currentEntryParsed= parseReferenceIdEntry(currentEntry);
                        if  ( currentEntryParsed != null
                                && idTypeCode.equalsIgnoreCase(currentEntryParsed[IndexIdTypeCode])) {
                            foundEntry = currentEntryParsed;
                            break;
                        }
                    }
                }
            }
        }
        return foundEntry;
    }

    public static String getReferenceIdEntryId(String[] referenceIdList, String idTypeCode) {
        return getReferenceIdEntryValue(referenceIdList, idTypeCode, IndexId);
    }

    /**
     * No match gives null, and so does a valueIndex of MaxSize or more, instead of an exception.
     */
    public static String getReferenceIdEntryValue(String[] referenceIdList, String idTypeCode, int valueIndex) {
        String value = null;
        String[] parsed= getReferenceIdEntryParsed( referenceIdList,  idTypeCode);
        if (parsed != null && valueIndex < parsed.length) {
            value = parsed[valueIndex];
        }
        return value;
    }


    /**
     * Whitespace-only input counts as empty, but a non-blank value is returned untrimmed.
     */
    protected static String nullIfEmpty( String value) {
        String toReturn = null;
        if (value != null && !value.trim().isEmpty() ) {
            toReturn = value;
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * An index beyond the array is handled like a missing value and gives null.
     */
    protected static String nullIfEmpty( String[] values, int indexValue) {
        String toReturn = null;
        if (values != null
                && (values.length >= indexValue +1)
                && (values[indexValue] !=null && !values[indexValue].trim().isEmpty())) {
            toReturn = values[indexValue];
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Unlike the array overload, this one also turns whitespace-only input into an empty string.
     * createReferenceIdEntryString relies on it so that no field is written out as the text
     * "null".
     */
    protected static String emptyIfNull( String value) {
        String toReturn = null;
        if (value != null && !value.trim().isEmpty() ) {
            toReturn = value;
        } else {
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * Whitespace-only values are kept as they are; an empty string comes back only for a null
     * value or an index beyond the array.
     */
    protected static String emptyIfNull( String[] values, int indexValue) {
        String toReturn = null;
        if (values != null
                && (values.length >= indexValue +1)
                && (values[indexValue] !=null )) {
            toReturn = values[indexValue];
        } else {
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * This is a bounds-checked read: a missing index gives null, and otherwise the stored value
     * comes back unchanged, blank or not.
     */
    protected static String getIndexValue( String[] values, int indexValue) {
        String toReturn = null;
        if (values != null
                && (values.length >= indexValue +1)) {
            toReturn = values[indexValue];
        }
        return toReturn;
    }


    /**
     * Always returns a new six-slot array filled slot by slot. Shorter input leaves the remaining
     * slots null and extra input elements are dropped, while null or empty input gives an all-null
     * array.
     */
    public static String[] createReferenceIdEntry(String[] createFromThisRefIdEntry) {
        String[] entry = new String[MaxSize];
        if (createFromThisRefIdEntry != null && createFromThisRefIdEntry.length > 0) {
            entry[IndexId] = getIndexValue(createFromThisRefIdEntry, IndexId);
            entry[IndexCheckDigit] = getIndexValue(createFromThisRefIdEntry, IndexCheckDigit);
            entry[IndexCheckDigitScheme] = getIndexValue(createFromThisRefIdEntry, IndexCheckDigitScheme);
            entry[IndexAssigningAuthority] = getIndexValue(createFromThisRefIdEntry, IndexAssigningAuthority);
            entry[IndexIdTypeCode] = getIndexValue(createFromThisRefIdEntry, IndexIdTypeCode);
            entry[IndexHomeCommunityId] = getIndexValue(createFromThisRefIdEntry, IndexHomeCommunityId);
        }
        return entry;
    }

    public static String createReferenceIdEntryString(String id, String checkDigit, String checkDigitScheme
            , String assigningAuthority, String idTypeCode, String homeCommunityId) {

        // The first five fields and their four delimiters are always written. So ("1", null, null,
        // null, "T", null) becomes "1^^^^T", which parseReferenceIdEntry accepts as a five-field
        // entry.
        String entry = emptyIfNull(id) +
                Delimiter + emptyIfNull( checkDigit)
                + Delimiter + emptyIfNull( checkDigitScheme)
                + Delimiter + emptyIfNull( assigningAuthority)
                + Delimiter + emptyIfNull( idTypeCode);

        // A blank home community ID is left out together with its delimiter, giving the shorter
        // five-field form.
        if (homeCommunityId != null && !homeCommunityId.trim().isEmpty()){
            entry = entry +Delimiter+ homeCommunityId;
        }
        return entry;
    }

    public static String createReferenceIdEntryString(String[] parsedReferenceIdEntry) {
        String entry = null;
        // Arrays shorter than MinSize give null. A five-element array gets a null sixth value from
        // getIndexValue and therefore no home community field.
        if (parsedReferenceIdEntry != null && parsedReferenceIdEntry.length >= MinSize) {
            entry = createReferenceIdEntryString(getIndexValue(parsedReferenceIdEntry, IndexId)
                    , getIndexValue(parsedReferenceIdEntry, IndexCheckDigit)
                    , getIndexValue(parsedReferenceIdEntry, IndexCheckDigitScheme)
                    , getIndexValue(parsedReferenceIdEntry, IndexAssigningAuthority)
                    , getIndexValue(parsedReferenceIdEntry, IndexIdTypeCode)
                    , getIndexValue(parsedReferenceIdEntry, IndexHomeCommunityId));
        }
        return entry;
    }

    /** Fills the given String with values of the reference ID entry using
     * PlaceholderId {@value #PlaceholderId}
     * PlaceholderCheckDigit {@value #PlaceholderCheckDigit}
     * PlaceholderCheckDigitScheme {@value #PlaceholderCheckDigitScheme}
     * PlaceholderAssigningAuthority {@value #PlaceholderAssigningAuthority}
     * PlaceholderIdTypeCode {@value #PlaceholderIdTypeCode}
     * PlaceholderHomeCommunityId {@value #PlaceholderHomeCommunityId}
     * */
    public static String fillString(String toFill, String[] referenceIdEntry) {
        // A null or blank template, or a null or empty entry, is returned unchanged.
        String filled = toFill;
        if (toFill != null && !toFill.trim().isEmpty()) {
            if (referenceIdEntry != null && referenceIdEntry.length > 0) {
                // Each pass works on the previous result, so text inserted by an earlier pass can
                // be replaced by a later one. With the entry {"1",null,null,null,"T",null}, the
                // template "{Id}-{IdTypeCode}" becomes "1-T".
                filled = fillStringSingleValue(filled, PlaceholderId, referenceIdEntry, IndexId);
                // "{SetId}" has no constant of its own but is also filled with the Id value.
                filled = fillStringSingleValue(filled, "{SetId}", referenceIdEntry, IndexId);
                filled = fillStringSingleValue(filled, PlaceholderCheckDigit, referenceIdEntry, IndexCheckDigit);
                filled = fillStringSingleValue(filled, PlaceholderCheckDigitScheme, referenceIdEntry, IndexCheckDigitScheme);
                filled = fillStringSingleValue(filled, PlaceholderAssigningAuthority, referenceIdEntry, IndexAssigningAuthority);
                filled = fillStringSingleValue(filled, PlaceholderIdTypeCode, referenceIdEntry, IndexIdTypeCode);
                filled = fillStringSingleValue(filled, PlaceholderHomeCommunityId, referenceIdEntry, IndexHomeCommunityId);
            }
        }
        return filled;
    }

    protected static String fillStringSingleValue(String toFill, String placeholder,String[] referenceIdEntry, int indexRefIdValue) {

        String filled = toFill;

        if (toFill != null && !toFill.trim().isEmpty()) {
            if (placeholder != null && !placeholder.trim().isEmpty()) {
                if (referenceIdEntry != null && referenceIdEntry.length > 0) {

                    // entries without a home community id may have only MinSize values
                    String value = getIndexValue(referenceIdEntry, indexRefIdValue);
                    // A missing or blank value removes the placeholder instead of leaving it in
                    // the text.
                    if (value == null || value.trim().isEmpty()) {
                        value = "";
                    }
                    // Every occurrence is replaced, and the value is inserted literally.
                    filled = filled.replace(placeholder, value);
                }
            }
        }
        return filled;
    }

    /**
     * Runs a demonstration that prints parse, lookup, copy, fill and build results for sample
     * entries. The null fifth slot of the list goes through the skip of null entries.
     */
    public static void main(String[] args) {
        String refIdEntryTemplate = "{SetId}^^^{AssigningAuthority}^urn:elga:iti:xds:2014:ownDocument_setId^&amp;1.2.40.0.10.1.6.1.0.1.0.1.1.8.1&amp;ISO";
        String refId = "1657271^^^&amp;1.2.40.0.10.1.6.1.1.1.382.1.1.3.15&amp;ISO^urn:ihe:iti:xds:2013:accession";
        String[] parsed = parseReferenceIdEntry(refId);
        System.out.println(Arrays.toString(parsed));

        String[] refIdList = new String[5];
        refIdList[0] = "1657271^^^&amp;1.2.40.0.10.1.6.1.1.1.382.1.1.3.15&amp;ISO^urn:ihe:iti:xds:2013:accession";
        refIdList[1] = "1.2.40.0.10.1.6.1.1.1.382.1.1.1.1^^^&amp;1.2.40.0.10.1.6.1.12.1&amp;ISO^urn:ts-noebis:sendingFacility";
        refIdList[2] = "1.2.840.113745.101000.1008000.38048.4626.5933732^^^^urn:elga:iti:xds:2014:ownDocument_setId^&amp;1.2.40.0.10.1.6.1.0.1.0.1.1.8.1&amp;ISO";
        refIdList[3] = "1.2.840.113745.101000.1008000.38048.4626.5933732^^^^urn:ihe:iti:xds:2016:studyInstanceUID";

        System.out.println(containsReferenceIdEntry(refIdList, refId));

        String[] parsedEntry = getReferenceIdEntryParsed(refIdList, "urn:elga:iti:xds:2014:ownDocument_setId");

        System.out.println(Arrays.toString(parsedEntry));

        String[] parsedEntryCopy = createReferenceIdEntry(parsedEntry);
        System.out.println(Arrays.toString(parsedEntryCopy));


        System.out.println(getReferenceIdEntryId(refIdList, "urn:ihe:iti:xds:2013:accessi"));
        System.out.println(fillString(refIdEntryTemplate, parsedEntry));

        // A five-element array with no home community ID is built without a trailing delimiter.
        String[] noHomeCom = {"1657271", "", "", "", "urn:elga:iti:xds:2014:ownDocument_setId"};
        String noHomeComString = createReferenceIdEntryString(noHomeCom);
        System.out.println(noHomeComString);

    }

}
