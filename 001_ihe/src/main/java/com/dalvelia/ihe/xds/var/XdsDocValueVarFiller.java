package com.dalvelia.ihe.xds.var;

import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader;
import com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreator;
import com.dalvelia.ihe.xds.valuereader.register.XdsDocValueReaderCreatorRegister;
import com.dalvelia.ihe.xds.valuereader.register.XdsDocValueReaderRegister;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class resolves found ${xdsDocVal:}-vars with their values.
 * To resolve the vars, configured {@link XdsDocValueReader} can be used to resolve values in given documents.
 *
 * @see com.dalvelia.ihe.xds.valuereader.reader.base.XdsDocValueReader
 * @see com.dalvelia.ihe.xds.valuereader.reader.creator.XdsDocValueReaderCreator
 * @see com.dalvelia.ihe.xds.valuereader.register.XdsDocValueReaderRegister
 * @see com.dalvelia.ihe.xds.valuereader.register.XdsDocValueReaderCreatorRegister
 */
public class XdsDocValueVarFiller {
    protected static final Logger Log = LoggerFactory.getLogger(XdsDocValueVarFiller.class);

    /**
     * A var looks like ${xdsDocVal:Reader|id|filter|selector}, with the start token, the delimited
     * body and the end token.
     */
    public static final String TokenVarStart = "${xdsDocVal:";
    public static final int TokenVarStartLength = TokenVarStart.length();
    public static final String TokenVarEnd = "}";
    public static final int TokenVarEndLength = TokenVarEnd.length();
    /**
     * This is a literal pipe, but the pipe is the regex alternation character, so every split on
     * it has to go through Pattern.quote.
     */
    public static final String Delimiter = "|";

    /**
     * Resolves vars in given String with values from {@link XdsDocValueParser}.
     * The vars have to be enclosed in the var-token {@link XdsDocValueVarFiller#TokenVarStart} and {@link XdsDocValueVarFiller#TokenVarEnd}.
     * If the reader returns no value, the var is replaced with an empty String.
     * <br/>
     * The var should look like following: {ReaderName}|{ElementIdentifier}|{FilterValue}|{ValueSelector}
     * OR                                  {ReaderName}|{ElementIdentifier}|{ValueSelector}
     * OR                                  {ReaderName}|{ValueSelector}
     * OR                                  {ReaderName}
     * <br/>
     *
     * <b>{@code errorIfNotFound} is set to {@code false}</b>
     * @see XdsDocValueVarFiller#resolve(String, XdsDocValueParser, boolean)
     * @see XdsDocValueReader
     *
     * @param value which contains ${xdsDocVal:}-vars
     * @param parser is used to resolve values for ${var}s
     * @return String which contains no resolvable ${xdsDocVal:} vars
     */
    public static String resolve(String value, XdsDocValueParser parser) {
        return resolve(value, parser, false);
    }

    /**
     * Resolves vars in given String with values from {@link XdsDocValueParser}.
     * The vars have to be enclosed in the var-token {@link XdsDocValueVarFiller#TokenVarStart} and {@link XdsDocValueVarFiller#TokenVarEnd}.
     * If no value is resolved for a var {@code errorIfNotFound} is checked:
     * <ul>
     *     <li>if it is set to {@code true} a {@link IllegalArgumentException} is thrown</li>
     *     <li>if it is set to {@code false} the var is kept as is in resolved String</li>
     * </ul>
     * <br/>
     *
     * The var should look like following: {ReaderName}|{ElementIdentifier}|{FilterValue}|{ValueSelector}
     * OR                                  {ReaderName}|{ElementIdentifier}|{ValueSelector}
     * OR                                  {ReaderName}|{ValueSelector}
     * OR                                  {ReaderName}
     * <br/>
     *
     * @see XdsDocValueVarFiller#resolve(String, XdsDocValueParser)
     * @see XdsDocValueReader
     *
     * @param value which contains ${xdsDocVal:}-vars
     * @param parser is used to resolve values for ${var}s
     * @param errorIfNotFound defines if this should throw an {@link IllegalArgumentException}
     * @return String which contains no resolvable ${xdsDocVal:} vars
     */
    public static String resolve(String value, XdsDocValueParser parser, boolean errorIfNotFound) {
        if(Log.isTraceEnabled()) Log.trace("Value: '"+value+"'");

        // A null value is returned unchanged.
        if(value != null) {
            // iterate all available variables in entry
            int idxVar = value.indexOf(TokenVarStart);
            // Each pass resolves the first remaining var and then searches again from the start of
            // the string, so any var inside a substituted value is resolved as well.
            while (idxVar >= 0) {
                // The end token is searched for only after the start token, so the first "}" after
                // it closes the var and a var body never contains "}". For example, "a
                // ${xdsDocVal:R|x} b" gives the var "R|x".
                int idxEnd = value.indexOf(TokenVarEnd, idxVar+TokenVarStartLength);
                // A start token with no end token always throws, even when errorIfNotFound is
                // false.
                if(idxEnd < 0)
                    throw new IllegalArgumentException("Variable '"+value+"' has malformed pattern!");

                // Found Var
                String var = value.substring(idxVar+TokenVarStartLength, idxEnd);
                if(Log.isTraceEnabled()) Log.trace("Var: '"+var+"'");

                // resolveValue returns an empty String rather than null when the reader yields
                // null and errorIfNotFound is false, so such a var is replaced by nothing.
                String foundVar = resolveValue(var, parser, errorIfNotFound);
                if(Log.isTraceEnabled()) Log.trace("FoundVar: '"+foundVar+"'");

                if (foundVar != null) {
                    // This spans both tokens so that the whole var is removed, including
                    // "${xdsDocVal:" and "}".
                    String toReplace = value.substring(idxVar, idxEnd + TokenVarEndLength);
                    if(Log.isTraceEnabled()) Log.trace("ToReplace: '"+toReplace+"'");
                    // Quoting is needed because "$", "{" and "|" are regex metacharacters.
                    String toReplaceEscaped = Pattern.quote(toReplace);
                    if(Log.isTraceEnabled()) Log.trace("ToReplaceEscaped: '"+toReplaceEscaped+"'");
                    try {
                        // The replacement is quoted so that "$" or "\" in the found value is
                        // inserted literally rather than read as a group reference. The first
                        // match is the var at idxVar, because that is the first start token in the
                        // string. Identical vars later on are resolved again in later passes.
                        value = value.replaceFirst(toReplaceEscaped, Matcher.quoteReplacement(foundVar));
                    } catch (Exception e) {
                        String errorMsg = "There was a problem replacing '"+toReplace+"' with '"+foundVar+"'";
                        Log.error(errorMsg);
                        Log.error("Var: '"+var+"'");
                        Log.error("FoundVar: '"+foundVar+"'");
                        Log.error("ToReplace: '"+toReplace+"'");
                        Log.error("ToReplaceEscaped: '"+toReplaceEscaped+"'");

                        throw new IllegalArgumentException(errorMsg, e);
                    }
                }
                else if(errorIfNotFound) {
                    throw new IllegalArgumentException("Variable '"+var+"' not found!");
                }

                if(Log.isTraceEnabled()) Log.trace("Resolved value: '"+value+"'");
                idxVar = value.indexOf(TokenVarStart);
            } // while (idxVar >= 0)
        }

        if(Log.isTraceEnabled()) Log.trace("Returned value: '"+value+"'");
        return value;
    }

    /**
     * Splits a var body on the delimiter and reads its value with the matching reader, creating
     * and registering that reader on first use. It throws for more than four parts, or when
     * neither a reader nor a creator is registered for the name.
     */
    protected static String resolveValue(String value, XdsDocValueParser parser, boolean errorIfNotFound) {
        // holds value to return
        String resolved = "";

        // filter name, value and valueSelector
        String[] split = value.split(Pattern.quote(Delimiter));
        if(Log.isTraceEnabled()) Log.trace("Var-Parts: '"+ Arrays.toString(split)+"'");
        String readerName = null;
        String identifier = null;
        String filter = null;
        String valueSelector = null;
        String readerNameToUse = null;
        // String.split drops trailing empty parts, so "R|x|" counts as two parts, and an empty var
        // gives one empty part.
        if(split != null && split.length >= 1 && split.length < 5) {
            // prepare values
            if (split.length == 4) {
                // Three- and four-part vars register their reader under "name|identifier", so each
                // identifier gets its own reader. Filter is set only in the four-part form and is
                // null otherwise. For example, "Doc|entry|abc|val" uses the key "Doc|entry", the
                // filter "abc" and the selector "val".
                readerName = split[0];
                identifier = split[1];
                filter = split[2];
                valueSelector = split[3];
                readerNameToUse = readerName+Delimiter+identifier;
            }
            if (split.length == 3) {
                readerName = split[0];
                identifier = split[1];
                valueSelector = split[2];
                readerNameToUse = readerName+Delimiter+identifier;
            }
            else if (split.length == 2) {
                // Without an identifier, the creator receives null and the reader is registered
                // under the bare name.
                readerName = split[0];
                valueSelector = split[1];
                readerNameToUse = readerName;
            }
            else if (split.length == 1) {
                readerName = split[0];
                readerNameToUse = readerName;
            }

            if(Log.isTraceEnabled()) Log.trace("ReaderName: "+readerName+"'");
            if(Log.isTraceEnabled()) Log.trace("Identifier: '"+identifier+"'");
            if(Log.isTraceEnabled()) Log.trace("Filter: '"+filter+"'");
            if(Log.isTraceEnabled()) Log.trace("ValueSelector: '"+valueSelector+"'");
            if(Log.isTraceEnabled()) Log.trace("ReaderNameToUse: '"+readerNameToUse+"'");

            if(Log.isTraceEnabled()) Log.trace("Get XdsDocValueReader for '"+readerNameToUse+"'");
            XdsDocValueReader reader = XdsDocValueReaderRegister.get(readerNameToUse);
            if(reader == null) {
                if(Log.isTraceEnabled()) Log.trace("XdsDocValueReader not found -> try to create a new one for '"+readerNameToUse+"'");

                // The creator is looked up by readerName alone, without the identifier.
                XdsDocValueReaderCreator creator = XdsDocValueReaderCreatorRegister.get(readerName);
                if(creator == null) throw new IllegalArgumentException("No XdsDocValueReader found for '"+readerNameToUse+"'");
                else {
                    reader = creator.create(identifier);
                    // The reader is registered under the same key used for the lookup, so later
                    // vars reuse it.
                    XdsDocValueReaderRegister.register(readerNameToUse, reader);
                    if(Log.isTraceEnabled()) Log.trace("XdsDocValueReader created and registered");
                }
            }
            else {
                if(Log.isTraceEnabled()) Log.trace("XdsDocValueReader found -> use");
            }

            // read found value for configured Document
            String foundValue = reader.readValuesAsSingleString(parser, filter, valueSelector);

            // A null result keeps the empty default, unless errorIfNotFound is set.
            if(foundValue != null) resolved = foundValue;
            else if(errorIfNotFound) resolved = null;
        }
        else {
            throw new IllegalArgumentException("XdsDocValue-Resolver-Path is malformed! '"+value+"' Expected Format: '{Container}.{ElementIdentifier}.{FilterValue}.{ValueSelector}' OR '{Container}.{ElementIdentifier}.{ValueSelector}' OR '{MetadataName}.{ValueSelector}' OR '{MetadataName}'");
        }
        return resolved;
    }

    /**
     * Checks given value for multiple data.
     * @param multiValueString which could contain multiple values.
     * @return boolean to determine if given value is a multi-value.
     */
    public static boolean isMultiValue(String multiValueString) {
        boolean isMultiValue = false;
        // Null and blank strings are never multi-values, and only the separator "#,#" counts.
        if(multiValueString != null && !multiValueString.trim().isEmpty()) {
            if(multiValueString.contains("#,#")) {
                isMultiValue = true;
            }
        }
        return isMultiValue;
    }

    /**
     * This is used for multiple values in one String.
     * It transforms the multiple values String into a String[].
     * @param multiValueString which contains multiple values to extract.
     * @return extracted multiple values from given String.
     */
    public static String[] parseMultiValue(String multiValueString) {
        // This throws on null. A string without "#,#" gives a one-element array, and trailing
        // empty parts are dropped, so "a#,#b#,#" gives [a, b].
        return multiValueString.split("#,#");
    }

    /**
     * This is used for multiple values in one String.
     * It transforms the multiple values String into a String[].
     * @param multiValueStringArray which could contain String with multiple values.
     * @return extracted the first String with multiple values from given String.
     */
    public static String[] parseMultiValue(String[] multiValueStringArray) {
        String[] parsedMultiValue = null;
        // Only the first element is split and the rest are ignored. Null or empty input gives
        // null.
        if(multiValueStringArray != null && multiValueStringArray.length>0) {
            parsedMultiValue = parseMultiValue(multiValueStringArray[0]);
        }
        return parsedMultiValue;
    }
}
