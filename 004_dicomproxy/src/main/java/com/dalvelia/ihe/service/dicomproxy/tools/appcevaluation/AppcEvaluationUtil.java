/*
 * Builds the string keys that group statistics and codes, and holds shared name and delimiter
 * constants. Every key comes from the four-part createUniqueKey, which joins prefix, first part,
 * delimiter and second part in that order, skipping any piece that is null or blank. Code keys put
 * the scheme before the value, and the empty-code variants put "EMPTY" after an optional prefix.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.util.Random;

public class AppcEvaluationUtil {

    public static final String FILE_NAME_DELIMITER = "-";
    public static final String FILE_EXTENSION_DELIMITER = ".";
    public static final String FILE_EXTENSION = ".jsn";
    public static final int FILE_NAME_PARTS = 4;

    public static final String FILE_NAME_RESULT = "result.csv";
    public static final String FILE_NAME_STATISTIC = "statistic.csv";

    public static final int FILE_NAME_PART_INDEX_ID = 0;
    public static final int FILE_NAME_PART_INDEX_SITE = 1;
    public static final int FILE_NAME_PART_INDEX_KH = 2;
    public static final int FILE_NAME_PART_INDEX_STUDY_UID = 3;
    public static final int FILE_NAME_PART_INDEX_PARENT_FOLDER = 4;

    public static final String PREFIX_PROCEDURE_CODE_SEQUENCE = "PCS:";

    public static final String PREFIX_PERFORMED_PROTOCOL_CODE_SEQUENCE = "PPCS:";

    public static final String DELIMITER_KH = FILE_NAME_DELIMITER;
    public static final String DELIMITER_CODE_SEQUENCE = "^";

    public static final String ENTRY_EMPTY = "EMPTY";

    public static String createUniqueKeyKh(final String site, final String kh) {
        return createUniqueKey(site, kh, FILE_NAME_DELIMITER);
    }

    /**
     * The scheme comes first although it is the second argument: value "123" and scheme "LN" give
     * "LN^123".
     */
    public static String createUniqueKeyCode(final String codeValue, final String codeScheme) {
        return createUniqueKey(codeScheme, codeValue, DELIMITER_CODE_SEQUENCE);
    }

    public static String createUniqueKeyCodeEmpty() {
    	return AppcEvaluationUtil.createUniqueKeyCodeEmpty(null);
    }

    /**
     * A null prefix gives "EMPTY"; the prefix "PCS:" gives "PCS:EMPTY".
     */
    public static String createUniqueKeyCodeEmpty(String prefix) {
    	return createUniqueKey(prefix, ENTRY_EMPTY, null, null);
    }

    /**
     * Prefix, scheme, "^", value: value "123" and scheme "LN" give "PCS:LN^123".
     */
    public static String createUniqueKeyCodeProcedure(final String codeValue, final String codeScheme) {
        return createUniqueKey(PREFIX_PROCEDURE_CODE_SEQUENCE, codeScheme, codeValue, DELIMITER_CODE_SEQUENCE);
    }

    public static String createUniqueKeyCodeProcedureEmpty() {
    	return AppcEvaluationUtil.createUniqueKeyCodeEmpty(PREFIX_PROCEDURE_CODE_SEQUENCE);
    }

    public static String createUniqueKeyCodeProtocol(final String codeValue, final String codeScheme) {
        return createUniqueKey(PREFIX_PERFORMED_PROTOCOL_CODE_SEQUENCE, codeScheme, codeValue, DELIMITER_CODE_SEQUENCE);
    }

    public static String createUniqueKeyCodeProtocolEmpty() {
    	return AppcEvaluationUtil.createUniqueKeyCodeEmpty(PREFIX_PERFORMED_PROTOCOL_CODE_SEQUENCE);
    }

    public static String createUniqueKey(final String first, final String second, final String delimiter) {
    	return createUniqueKey(null, first, second, delimiter);
    }

    /**
     * A blank first part still leaves the delimiter: first null and second "123" with "^" give
     * "^123", and both null give "^". With every piece blank the result is "".
     */
    public static String createUniqueKey(final String prefix, final String first, final String second, final String delimiter) {
        String createdKey = "";
        
        if(prefix!=null && !prefix.trim().isEmpty()) {
        	createdKey = new StringBuilder(createdKey).append(prefix).toString();
        }

        if(first!=null && !first.trim().isEmpty()) {
            createdKey = new StringBuilder(createdKey).append(first).toString();
        }

        if(delimiter!=null && !delimiter.trim().isEmpty()) {
            createdKey = new StringBuilder(createdKey).append(delimiter).toString();
        }

        if(second!=null && !second.trim().isEmpty()) {
            createdKey = new StringBuilder(createdKey).append(second).toString();
        }

        return createdKey;
    }

    /**
     * Both bounds are inclusive: min 1 and max 6 give nextInt(6), which is 0 to 5, plus 1, so 1 to
     * 6. max must not be below min, since nextInt throws IllegalArgumentException for a bound of
     * zero or less.
     */
    public static int createRandomNumber(final int min, final int max) {
        final Random random = new Random();
        final int randomNumber = random.nextInt((max - min) + 1) + min;

        return randomNumber;
    }
    
    /**
     * create takes the value before the scheme, matching createUniqueKeyCode.
     */
    public static interface UniqueKeyProvider {
    	
        public String create(String codeValue, String codeScheme);
        
		public String createEmpty();

    }

    /**
     * Both providers build the same unprefixed keys, so a procedure code and a protocol code with
     * the same scheme and value give equal keys.
     */
    public static final UniqueKeyProvider UNIQUE_KEY_PROVIDER_PROCEDURE_CODE = new UniqueKeyProvider() {

        @Override
        public String create(final String codeValue, final String codeScheme) {
            return AppcEvaluationUtil.createUniqueKeyCode(codeValue, codeScheme);
        }
        
        @Override
		public String createEmpty() {
        	return AppcEvaluationUtil.createUniqueKeyCodeEmpty();
		}

    };

    public static final UniqueKeyProvider UNIQUE_KEY_PROVIDER_PROTOCOL_CODE = new UniqueKeyProvider() {

        @Override
        public String create(final String codeValue, final String codeScheme) {
            return AppcEvaluationUtil.createUniqueKeyCode(codeValue, codeScheme);
        }
        
        @Override
		public String createEmpty() {
        	return AppcEvaluationUtil.createUniqueKeyCodeEmpty();
		}

    };

}
