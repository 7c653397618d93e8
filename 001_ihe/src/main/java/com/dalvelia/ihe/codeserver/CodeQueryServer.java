/*
 * Looks up code mappings on a FHIR terminology server over HTTP and turns the JSON reply into
 * String arrays laid out by the Index constants. A lookup fills a URL pattern with MessageFormat,
 * sends a GET with a FHIR JSON Accept header through the shared HttpClient, reads the whole body
 * in the client's charset and dispatches on resourceType. An OperationOutcome becomes an
 * exception, a Bundle is searched entry by entry, and a ConceptMap group by group and element by
 * element. Only an element's first target is read, and it counts only when its code and display
 * are both non-blank.
 */
package com.dalvelia.ihe.codeserver;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpClient;
import com.dalvelia.utils.https.HttpClientCfg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeQueryServer {
    protected static final Logger Log = LoggerFactory.getLogger(CodeQueryServer.class);
    /**
     * Keys and resourceType values of the FHIR JSON read below: a Bundle holds entry[].resource, a
     * ConceptMap holds group[].element[].target[], and an OperationOutcome holds issue[].
     */
    protected static final String JsonKeyResource = "resource";
    protected static final String JsonKeyResourceType = "resourceType";
    protected static final String JsonKeyGroup = "group";
    protected static final String JsonKeyElement = "element";
    protected static final String JsonKeyCode =  "code";
    protected static final String JsonKeyTarget = "target";
    protected static final String JsonKeyDisplay = "display";
    protected static final String JsonKeyTotal = "total";
    protected static final String JsonKeyEntry = "entry";
    protected static final String JsonKeyIssue = "issue";
    protected static final String JsonKeySeverity = "severity";
    protected static final String JsonKeyDiagnostics = "diagnostics";
    protected static final String JsonKeyDetails = "details";
    protected static final String JsonValueResourceTypeBundle = "Bundle";
    protected static final String JsonValueResourceTypeConceptMap = "ConceptMap";
    protected static final String JsonValueResourceTypeCodeSystem = "CodeSystem";
    protected static final String JsonValueResourceTypeValueSet = "ValueSet";
    protected static final String JsonValueResourceTypeOperationOutcome = "OperationOutcome";
    protected static final String HttpHeaderAccept = "application/fhir+json";
    
    /**
     * Layout of every String[] the lookups return: slot 0 holds the source code that was matched,
     * 1 the target code, 2 the target display and 3 the schema, which the parsers here leave null.
     */
    public static final int IndexSize = 4;
    public static final int IndexCodeName = 0;
    public static final int IndexCode = 1;
    public static final int IndexDisplay = 2;
    public static final int IndexSchema = 3;
    
    /**
     * Read on multi-result parses for isParseSingleResult, while the charset for decoding
     * responses is taken from httpClient.getCfg().
     */
    protected CodeQueryServerCfg cfg;
    protected HttpClient httpClient;
    
    /**
     * The HttpClient is built once from cfg here, and any exception from building it is passed on
     * to the caller.
     */
    public CodeQueryServer(CodeQueryServerCfg cfg) throws Exception {
        this.httpClient = new HttpClient(cfg);
        this.cfg = cfg;
    }

    /**
     * Returns the stored CodeQueryServerCfg typed as its HttpClientCfg supertype, so callers need
     * a cast to reach code-server specific settings.
     */
    public HttpClientCfg getCfg() {
        return cfg;
    }

    /**
     * Replaces only this field: httpClient is not recreated, and the new cfg is consulted for
     * isParseSingleResult on the next multi-result parse.
     */
    public void setCfg(CodeQueryServerCfg cfg) {
        this.cfg = cfg;
    }
    
    /**
     * Get the Code for the given CodeName via the CodeServer
     * @param url
     * @param codeToGet
     * @return
     * @throws Exception 
     */
    protected String[] getCode(String url, String codeToGet) throws Exception {
        // Passes codeToGet as the only URL value, so a pattern such as ConceptMap?source={0} gets
        // the code itself in place of {0}, and the same string is then the code to match.
        return getCode(url, codeToGet, codeToGet);
    }
    
    protected List<String[]> getCodes(String url, String codeToGet) throws Exception {
        // Multi-result counterpart: codeToGet fills {0} in the URL and is also what the parser
        // compares against in single-result mode.
        return getCodes(url, codeToGet, codeToGet);
    }
    
    /**
     * Fills the url pattern with urlValues through MessageFormat and runs the single-result
     * lookup. Values are inserted as given with no URL encoding, and single quotes in the pattern
     * act as MessageFormat quote characters, so a literal apostrophe must be doubled. Example:
     * pattern ConceptMap?code={0}&system={1} with values A1 and S2 yields
     * ConceptMap?code=A1&system=S2.
     */
    protected String[] getCode(String url, String codeToGet, String...urlValues) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("CodeToGet: '" + codeToGet + "'");
            Log.trace("UrlValues: '" + Arrays.toString(urlValues) + "'");
        }
        // Throws IllegalArgumentException before any formatting when the client is null.
        checkHttpClient(httpClient);
        String urlToUse = MessageFormat.format(url, (Object[])urlValues);
        String[] appcCode = getCodeFromCodeServer(httpClient, codeToGet, urlToUse);
        return appcCode;
    }
    
    /**
     * Same URL building as the single getCode, but the body goes through the multi-result parser
     * and the result is a list, or null when nothing matched.
     */
    protected List<String[]> getCodes(String url, String codeToGet, String...urlValues) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("CodeToGet: '" + codeToGet + "'");
            Log.trace("UrlValues: '" + Arrays.toString(urlValues) + "'");
        }
        checkHttpClient(httpClient);
        String urlToUse = MessageFormat.format(url, (Object[])urlValues);
        List<String[]> appcCodes = getCodesFromCodeServer(httpClient, codeToGet, urlToUse);
        return appcCodes;
    }
    
    /**
     * Convenience overloads that use this instance's own httpClient.
     */
    protected String[] getCodeFromCodeServer(String codeToGet, String url) throws Exception {
        return getCodeFromCodeServer(httpClient, codeToGet, url);
    }
    
    protected List<String[]> getCodesFromCodeServer(String codeToGet, String url) throws Exception {
        return getCodesFromCodeServer(httpClient, codeToGet, url);
    }
    
    /**
     * Performs the HTTP GET and hands the body to parseCodeServerResponseMulti. Any exception from
     * connecting, executing or parsing is logged together with the URL and rethrown unchanged, and
     * the stream is closed in finally even when parsing fails.
     */
    protected List<String[]> getCodesFromCodeServer(HttpClient httpClient, String codeToGet, String url) throws Exception {
        if (Log.isDebugEnabled()) {
            Log.debug("GetCodeFromCodeServer for '" + codeToGet + "' via URL '" + url + "'");
        }

        checkHttpClient(httpClient);
        List<String[]> result = null;
        if (httpClient != null) {
            if (Log.isTraceEnabled()) {
                Log.trace("HttpClient available -> query now");
            }
            InputStream in = null;
            try {
                HttpURLConnection httpUrlConnection = httpClient.createHttpUrlConnection(url);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("Accept", "application/fhir+json");
                in = httpClient.execute(httpUrlConnection);
                // Decoding uses the charset from the client's own configuration, not from
                // this.cfg.
                result = parseCodeServerResponseMulti(codeToGet, in, httpClient.getCfg().getCharset());
            } catch (Exception e) {
                Log.error("There was a problem getting the Code '" + codeToGet + "' via the CodeServer (" + url + ")");
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } else {
            if (Log.isTraceEnabled()) {
                Log.trace("HttpClient NOT available -> do nothing");
            }
        }
        return result;
    }
    
    /**
     * Single-result twin of the method above: same request setup and error handling, but the body
     * goes to parseCodeServerResponse and yields one array or null.
     */
    protected String[] getCodeFromCodeServer(HttpClient httpClient, String codeToGet, String url) throws Exception {
        if (Log.isDebugEnabled()) {
            Log.debug("GetCodeFromCodeServer for '" + codeToGet + "' via URL '" + url + "'");
        }

        checkHttpClient(httpClient);
        String[] result = null;
        if (httpClient != null) {
            if (Log.isTraceEnabled()) {
                Log.trace("HttpClient available -> query now");
            }
            InputStream in = null;
            try {
                HttpURLConnection httpUrlConnection = httpClient.createHttpUrlConnection(url);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("Accept", "application/fhir+json");
                in = httpClient.execute(httpUrlConnection);
                result = parseCodeServerResponse(codeToGet, in, httpClient.getCfg().getCharset());
            } catch (Exception e) {
                Log.error("There was a problem getting the Code '" + codeToGet + "' via the CodeServer (" + url + ")");
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } else {
            if (Log.isTraceEnabled()) {
                Log.trace("HttpClient NOT available -> do nothing");
            }
        }
        return result;
    }
    
    /**
     * Buffers the whole response in memory, decodes it with charset and parses the text. On
     * failure the raw response is logged before rethrowing; it is still null in that log when
     * reading or decoding itself failed. Both streams are closed in finally.
     */
    protected String[] parseCodeServerResponse(String codeToGet, InputStream in, Charset charset) throws Exception {
        String[] parsedResponse = null;
        ByteArrayOutputStream result = null;
        String response = null;
        try {
            result = new ByteArrayOutputStream();
            FileUtils.copy(in, result);
            // charset must be non-null, since its name selects the decoding of the buffered bytes.
            response = result.toString(charset.name());
            parsedResponse = parseCodeServerResponse(response, codeToGet);
        } catch(CodeServerOperationOutcomeIssue e) {
            Log.error("Server returned error: '" + e.getMessage() + "'");
            Log.error("Response:\n" + response);
            throw e;
        } catch (Exception e) {
            Log.error("There was a problem parsing the response: '" + e.getMessage() + "'");
            Log.error("Response:\n" + response);
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (result != null) {
                result.close();
            }
        }
        return parsedResponse;
    }
    
    /**
     * Multi-result counterpart with the same buffering, logging and closing as
     * parseCodeServerResponse.
     */
    protected List<String[]> parseCodeServerResponseMulti(String codeToGet, InputStream in, Charset charset) throws Exception {
        List<String[]> parsedResponse = null;
        ByteArrayOutputStream result = null;
        String response = null;
        try {
            result = new ByteArrayOutputStream();
            FileUtils.copy(in, result);
            response = result.toString(charset.name());
            parsedResponse = parseCodeServerResponseMulti(response, codeToGet);
        } catch(CodeServerOperationOutcomeIssue e) {
            Log.error("Server returned error: '" + e.getMessage() + "'");
            Log.error("Response:\n" + response);
            throw e;
        } catch (Exception e) {
            Log.error("There was a problem parsing the response: '" + e.getMessage() + "'");
            Log.error("Response:\n" + response);
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (result != null) {
                result.close();
            }
        }
        return parsedResponse;
    }

    /**
     * Scans the ConceptMap's groups in order and returns the first group's hit; no groups, or no
     * hit in any group, yields null. A resource whose resourceType is not ConceptMap throws, which
     * inside a Bundle ends the whole search at that entry.
     */
    protected String[] parseConceptMapForCode(JSONObject jsonRoot, String codeToGet) throws Exception {
        String[] foundAppcCode = null;
        // make sure it is a conceptmap
        String resourceType = jsonRoot.getString(JsonKeyResourceType);
        if (!JsonValueResourceTypeConceptMap.equals(resourceType)) {
            throw new CodeServerParseException("Resource is not a ConceptMap!");
        } else {
            JSONArray jsonGroups = parseConceptMapGroups(jsonRoot);
            if (jsonGroups != null && jsonGroups.length() > 0) {
                for (int i=0; i < jsonGroups.length(); i++) {
                    JSONObject jsonCurrentGroup = jsonGroups.getJSONObject(i);
                    foundAppcCode = parseConceptMapGroupForCode(jsonCurrentGroup, codeToGet);
                    if (foundAppcCode != null) {
                        return foundAppcCode;
                    }
                }
            }
        }
        return foundAppcCode;
    }
    
    /**
     * Returns the list of the first group that yields a non-empty one; lists from later groups are
     * not merged in. Since the group parser returns either null or a non-empty list, a map with no
     * matches returns null.
     */
    protected List<String[]> parseConceptMapForCodes(JSONObject jsonRoot, String codeToGet) throws Exception {
        List<String[]> foundAppcCodes = null;
        // make sure it is a conceptmap
        String resourceType = jsonRoot.getString(JsonKeyResourceType);
        if (!JsonValueResourceTypeConceptMap.equals(resourceType)) {
            throw new CodeServerParseException("Resource is not a ConceptMap!");
        } else {
            JSONArray jsonGroups = parseConceptMapGroups(jsonRoot);
            if (jsonGroups != null && jsonGroups.length() > 0) {
                for (int i=0; i < jsonGroups.length(); i++) {
                    JSONObject jsonCurrentGroup = jsonGroups.getJSONObject(i);
                    foundAppcCodes = parseConceptMapGroupForCodes(jsonCurrentGroup, codeToGet);
                    if (foundAppcCodes != null && !foundAppcCodes.isEmpty()) {
                        return foundAppcCodes;
                    }
                }
            }
        }
        return foundAppcCodes;
    }

    protected JSONArray parseConceptMapGroups(JSONObject json) {
        // optJSONArray returns null when group is missing or not an array, which the callers treat
        // as no match.
        JSONArray jsonGroup = json.optJSONArray(JsonKeyGroup);
        return jsonGroup;
    }
    
    /**
     * Finds the first element whose code equals codeToGet exactly, case included, and reads only
     * its first target. When that target lacks a non-blank code or display the loop goes on, so a
     * later element with the same code can still supply the result. Example: elements [{code:X,
     * target:[{code:1}]}, {code:X, target:[{code:2, display:Two}]}] with codeToGet X return [X, 2,
     * Two, null]. A null codeToGet throws NullPointerException at the first element that has a
     * code.
     */
    protected String[] parseConceptMapGroupForCode(JSONObject json, String codeToGet) throws Exception {
        String[] foundCode = null;
        JSONArray jsonElements = parseConceptMapElements(json);
        if (jsonElements == null) {
            throw new CodeServerParseException("Malformed Group! Element is missing!");
        }
        for (int i=0; i < jsonElements.length(); i++) {
            JSONObject currentElement = jsonElements.getJSONObject(i);
            // optString with a null default yields null for an element without code, so such
            // elements are skipped.
            String code = currentElement.optString(JsonKeyCode, null);
            if (code != null && codeToGet.equals(code)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("CodeName found!");
                }
                JSONArray targets = currentElement.optJSONArray(JsonKeyTarget);
                if (targets != null && targets.length() > 0) {
                    // Only the first target is read; further targets in the same element are
                    // ignored.
                    JSONObject targetToGet = targets.getJSONObject(0);
                    if (targetToGet != null) {
                        String parsedCode = targetToGet.optString(JsonKeyCode, null);
                        String parsedDisplay = targetToGet.optString(JsonKeyDisplay, null);
                        if (Log.isTraceEnabled()) {
                            Log.trace("CodeName: '" + code + "'");
                            Log.trace("Code: '" + parsedCode + "'");
                            Log.trace("Display: '" + parsedDisplay + "'");
                        }
                        // Both strings must be non-blank after trimming, but the stored values are
                        // the untrimmed originals.
                        if (parsedCode != null && !parsedCode.trim().isEmpty() &&
                                parsedDisplay != null && !parsedDisplay.trim().isEmpty()) {
                            // IndexSchema stays at the array default of null.
                            String[] codeEntry = new String[IndexSize];
                            codeEntry[IndexCodeName] = code;
                            codeEntry[IndexCode]= parsedCode;
                            codeEntry[IndexDisplay]= parsedDisplay;
                            foundCode = codeEntry;
                        }
                    }
                }
                if (foundCode != null) {
                    break;
                }
            }
        }
        if (Log.isTraceEnabled() && foundCode == null) {
            Log.trace("No Code found!");
        }
        return foundCode;
    }
    
    protected List<String[]> parseConceptMapGroupForCodes_BKP(JSONObject json, String codeToGet) throws Exception {
        List<String[]> foundCodes = null;
        JSONArray jsonElements = parseConceptMapElements(json);
        if (jsonElements == null) {
            throw new CodeServerParseException("Malformed Group! Element is missing!");
        }
        boolean leaveEarly = false;
        for (int i=0; i < jsonElements.length(); i++) {
            JSONObject currentElement = jsonElements.getJSONObject(i);
            String code = currentElement.optString(JsonKeyCode, null);
            if (code != null) {
                if (Log.isTraceEnabled()) {
                    Log.trace("CodeName available!");
                }
                JSONArray targets = currentElement.optJSONArray(JsonKeyTarget);
                if (targets != null && targets.length() > 0) {
                    JSONObject targetToGet = targets.getJSONObject(0);
                    if (targetToGet != null) {
                        String parsedCode = targetToGet.optString(JsonKeyCode, null);
                        String parsedDisplay = targetToGet.optString(JsonKeyDisplay, null);
                        if (Log.isTraceEnabled()) {
                            Log.trace("CodeName: '" + code + "'");
                            Log.trace("Code: '" + parsedCode + "'");
                            Log.trace("Display: '" + parsedDisplay + "'");
                        }
                        if (parsedCode != null && !parsedCode.trim().isEmpty() &&
                                parsedDisplay != null && !parsedDisplay.trim().isEmpty()) {
                            if (foundCodes == null) {
                                foundCodes = new ArrayList<String[]>(1);
                            }
                            String[] foundCode = new String[IndexSize];
                            foundCode[IndexCodeName] = code;
                            foundCode[IndexCode]= parsedCode;
                            foundCode[IndexDisplay]= parsedDisplay;
                            foundCode[IndexSchema]= null;
                            foundCodes.add(foundCode);                                
                            if (codeToGet != null && code.equalsIgnoreCase(codeToGet)) {
                                if (Log.isTraceEnabled()) {
                                    Log.trace("Single Code to get found!");
                                }
                                leaveEarly = true;
                            }
                        }
                    }
                }
                if (leaveEarly) {
                    break;
                }
            }
        }
        if (Log.isTraceEnabled() && (foundCodes == null || foundCodes.isEmpty())) {
            Log.trace("No Codes found!");
        }
        return foundCodes;
    }
    
    /**
     * Collects mappings for one group, with the mode chosen by cfg.isParseSingleResult(). In
     * single mode only an element whose code equals codeToGet ignoring case is read, and the loop
     * stops at the first usable hit, so the list holds at most one entry. Otherwise codeToGet is
     * not consulted and every element with a usable first target is added in element order.
     * Elements with no code or no usable target are skipped, and an empty outcome is returned as
     * null, not as an empty list.
     */
    protected List<String[]> parseConceptMapGroupForCodes(JSONObject json, String codeToGet) throws Exception {
        List<String[]> foundCodes = null;
        JSONArray jsonElements = parseConceptMapElements(json);
        if (jsonElements == null) {
            throw new CodeServerParseException("Malformed Group! Element is missing!");
        }
        for (int i=0; i < jsonElements.length(); i++) {
            JSONObject currentElement = jsonElements.getJSONObject(i);
            String code = currentElement.optString(JsonKeyCode, null);
            if (code != null) {
                if (Log.isTraceEnabled()) {
                    Log.trace("CodeName: '" + code + "'");
                }
                
                String[] foundCode = null;
                // Read from this.cfg for each element that has a code; a null cfg causes a
                // NullPointerException here.
                boolean parseSingleResult = cfg.isParseSingleResult();
                if (parseSingleResult) {
                    if (Log.isTraceEnabled()) {
                        Log.trace("ParseSingleResult -> Check if CodeName is the CodeToGet: " + code + " == " + codeToGet + "?");
                    }
                    // A null codeToGet never matches, so in single mode the whole group then
                    // yields null.
                    if (codeToGet != null && code.equalsIgnoreCase(codeToGet)) {
                        if (Log.isTraceEnabled()) {
                            Log.trace("Match");
                        }
                        foundCode = parseConceptMapGroupTargetsForCode(currentElement, code, codeToGet);
                    } else {
                        if (Log.isTraceEnabled()) {
                            Log.trace("No match");
                        }
                    }
                } else {
                    // Every element is read regardless of codeToGet; e.g. elements A→1/One and
                    // B→2/Two give [[A,1,One,null],[B,2,Two,null]].
                    foundCode = parseConceptMapGroupTargetsForCode(currentElement, code, codeToGet);
                }
                
                if (foundCode != null) {
                    if (foundCodes == null) {
                        foundCodes = new ArrayList<String[]>(1);
                    }
                    foundCodes.add(foundCode);
                    // The early exit happens only after a usable target was found; a matching
                    // element without one lets the scan continue to later elements.
                    if (parseSingleResult) {
                        if (Log.isDebugEnabled()) {
                            Log.debug("Found single entry -> leave early");
                        }
                        break;
                    }
                }
            }
        }
        if (Log.isTraceEnabled() && (foundCodes == null || foundCodes.isEmpty())) {
            Log.trace("No Codes found!");
        }
        return foundCodes;
    }
    
    /**
     * Reads only target[0]; an element without a non-empty target array yields null. The entry is
     * built from codeName, the element's own code, rather than from codeToGet.
     */
    protected String[] parseConceptMapGroupTargetsForCode(JSONObject json, String codeName, String codeToGet) throws Exception {
        String[] foundCode = null;
        JSONArray targets = json.optJSONArray(JsonKeyTarget);
        if (targets != null && targets.length() > 0) {
            JSONObject targetToGet = targets.getJSONObject(0);
            foundCode = parseConceptMapGroupTargetForCode(targetToGet, codeName, codeToGet);
        }
        return foundCode;
    }
    
    /**
     * Builds the four-slot entry from one target. Returns null for a null target or when code or
     * display is missing or blank after trimming, and keeps the untrimmed values otherwise.
     */
    protected String[] parseConceptMapGroupTargetForCode(JSONObject target, String codeName, String codeToGet) throws Exception {
        String[] foundCode = null;
        if (target != null) {
            String parsedCode = target.optString(JsonKeyCode, null);
            String parsedDisplay = target.optString(JsonKeyDisplay, null);
            if (Log.isTraceEnabled()) {
                Log.trace("CodeName: '" + codeName + "'");
                Log.trace("Code: '" + parsedCode + "'");
                Log.trace("Display: '" + parsedDisplay + "'");
            }
            if (parsedCode != null && !parsedCode.trim().isEmpty() &&
                    parsedDisplay != null && !parsedDisplay.trim().isEmpty()) {
                foundCode = new String[IndexSize];
                foundCode[IndexCodeName] = codeName;
                foundCode[IndexCode]= parsedCode;
                foundCode[IndexDisplay]= parsedDisplay;
                foundCode[IndexSchema]= null;
            }                
        }
        return foundCode;
    }
    
    protected JSONArray parseConceptMapElements(JSONObject json) {
        // getJSONArray throws a JSONException when element is missing or not an array, so a group
        // without elements ends the parse with that exception.
        JSONArray jsonElements = json.getJSONArray(JsonKeyElement);
        return jsonElements;
    }

    /**
     * Parses a response body for one code. The resourceType picks the path, checked in the order
     * OperationOutcome, Bundle, ConceptMap; any other type throws. Every exception raised in the
     * try, including the CodeServerOperationOutcomeIssue from an OperationOutcome and any JSON
     * error, reaches the caller wrapped in CodeServerParseException with the original as cause.
     */
    protected String[] parseCodeServerResponse(String response, String codeToGet) throws Exception {
        String[] foundAppcCode = null;
        if (Log.isTraceEnabled()) {
            Log.trace("ParseCodeServerResponse for '" + codeToGet + "'");
            Log.trace("Response to parse:\n" + response);
        }
        try {
            // Null or blank text is rejected before JSON parsing and so ends in the same wrapped
            // exception as malformed JSON.
            if (response == null || response.trim().isEmpty()) {
                throw new Exception("Given Response to parse is NULL or EMTPY");
            }
            JSONObject responseJson = new JSONObject(response);
            if (isResourceOperationOutcome(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceOperationOutcome");
                }
                // Throws when the outcome has at least one issue; an outcome with an empty issue
                // array falls through, and the method returns null.
                parseOperationOutcomeIssue(responseJson);
            } else if (isResourceBundle(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceBundle");
                }
                foundAppcCode = parseBundleEntriesForCode(responseJson, codeToGet);
            } else if (isResourceConceptMap(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceConceptMap");
                }
                foundAppcCode = parseConceptMapForCode(responseJson, codeToGet);
            } else {
                if (Log.isTraceEnabled()) {
                    Log.trace("Unknown Resource");
                }
                throw new Exception("Unknown Resource in CodeServerResponse");
            }

        } catch (Exception e) {
            throw new CodeServerParseException(e);
        }
        if (Log.isDebugEnabled()) {
            Log.debug("FoundAppcCode: '" + Arrays.toString(foundAppcCode) + "'");
        }
        return foundAppcCode;
    }
    
    /**
     * Same dispatch and wrapping as parseCodeServerResponse, but Bundle and ConceptMap go to the
     * multi-result parsers and the result is a list or null.
     */
    protected List<String[]> parseCodeServerResponseMulti(String response, String codeToGet) throws Exception {
        List<String[]> foundAppcCodes = null;
        if (Log.isTraceEnabled()) {
            Log.trace("ParseCodeServerResponse for '" + codeToGet + "'");
            Log.trace("Response to parse:\n" + response);
        }
        try {
            if (response == null || response.trim().isEmpty()) {
                throw new Exception("Given Response to parse is NULL or EMTPY");
            }
            JSONObject responseJson = new JSONObject(response);
            if (isResourceOperationOutcome(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceOperationOutcome");
                }
                parseOperationOutcomeIssue(responseJson);
            }else if (isResourceBundle(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceBundle");
                }
                foundAppcCodes = parseBundleEntriesForCodes(responseJson, codeToGet);
            }else if (isResourceConceptMap(responseJson)) {
                if (Log.isTraceEnabled()) {
                    Log.trace("IsResourceConceptMap");
                }
                foundAppcCodes = parseConceptMapForCodes(responseJson, codeToGet);
            } else {
                if (Log.isTraceEnabled()) {
                    Log.trace("Unknown Resource");
                }
                throw new Exception("Unknown Resource in CodeServerResponse");
            }

        } catch (Exception e) {
            throw new CodeServerParseException(e);
        }
        if (Log.isDebugEnabled()) {
            if (foundAppcCodes != null) {
                // The list is turned into a String[][] so that deepToString prints each entry's
                // slots.
                Log.debug("FoundAppcCodes: '" + Arrays.deepToString(foundAppcCodes.toArray(new String[foundAppcCodes.size()][])) + "'");
            } else {
                Log.debug("FoundAppcCodes: NULL");
            }
        }
        return foundAppcCodes;
    }
    
    /**
     * Each type check reads resourceType anew through parseResourceType, so a response without it
     * throws on the first check.
     */
    protected static boolean isResourceBundle(JSONObject json) {
        String resourceType = parseResourceType(json);
        return JsonValueResourceTypeBundle.equals(resourceType);
    }
    
    protected static boolean isResourceConceptMap(JSONObject json) {
        String resourceType = parseResourceType(json);
        return JsonValueResourceTypeConceptMap.equals(resourceType);
    }
    
    protected static boolean isResourceOperationOutcome(JSONObject json) {
        String resourceType = parseResourceType(json);
        return JsonValueResourceTypeOperationOutcome.equals(resourceType);
    }
    
    protected static String parseResourceType(JSONObject json) {
        // getString throws a JSONException when resourceType is missing or not a string.
        return json.getString(JsonKeyResourceType);
    }

    /**
     * Returns the entry array only when total is positive. total must be present and numeric or
     * getInt throws; a total of 0 yields null without looking at entry, while a positive total
     * requires entry to exist.
     */
    protected JSONArray parseBundleEntries(JSONObject json) throws Exception {
        JSONArray entries = null;
        // check how many entries the bundle contains
        int total = json.getInt(JsonKeyTotal);
        if (total > 0) {
            entries = json.getJSONArray(JsonKeyEntry);
        }
        return entries;
    }
    
    /**
     * Searches each entry's resource as a ConceptMap and returns the first hit. Every entry must
     * carry a resource object that is a ConceptMap, otherwise the search aborts with an exception
     * instead of moving to the next entry.
     */
    protected String[] parseBundleEntriesForCode(JSONObject json, String codeToGet) throws Exception {
        String[] foundAppcCode = null;
        JSONArray entries = parseBundleEntries(json);
        if (entries != null && entries.length() > 0) {
            for (int i=0; i < entries.length(); i++) {
                JSONObject currentEntry = entries.getJSONObject(i);
                JSONObject resourceEnry = parseBundleEntryResource(currentEntry);
                foundAppcCode = parseConceptMapForCode(resourceEnry, codeToGet);
                if (foundAppcCode != null) {
                    return foundAppcCode;
                }
            }
        }
        return foundAppcCode;
    }

    /**
     * Returns the list of the first entry that yields a non-empty one; matches in later entries
     * are not merged in.
     */
    protected List<String[]> parseBundleEntriesForCodes(JSONObject json, String codeToGet) throws Exception {
        List<String[]> foundAppcCodes = null;
        JSONArray entries = parseBundleEntries(json);
        if (entries != null && entries.length() > 0) {
            for (int i=0; i < entries.length(); i++) {
                JSONObject currentEntry = entries.getJSONObject(i);
                JSONObject resourceEnry = parseBundleEntryResource(currentEntry);
                foundAppcCodes = parseConceptMapForCodes(resourceEnry, codeToGet);
                if (foundAppcCodes != null && !foundAppcCodes.isEmpty()) {
                    return foundAppcCodes;
                }
            }
        }
        return foundAppcCodes;
    }
    
    protected JSONObject parseBundleEntryResource(JSONObject json) {
        // getJSONObject throws a JSONException when resource is missing or not an object.
        JSONObject jsonResource = json.getJSONObject(JsonKeyResource);
        return jsonResource;
    }
    
    /**
     * Turns the first issue of an OperationOutcome into a CodeServerOperationOutcomeIssue; further
     * issues are not reported. severity and code are required and their absence throws a
     * JSONException instead, while missing or blank details and diagnostics become N/A. Example:
     * severity error, code not-found, no details and diagnostics Unknown code give
     * OperationOutcomeIssue-[Severity='error']-[Code='not-found']-[Details='N/A']-[Diagnostics='Unknown
     * code'].
     */
    protected void parseOperationOutcomeIssue(JSONObject json) throws Exception {
        JSONArray jsonIssues = json.getJSONArray(JsonKeyIssue);
        if (jsonIssues != null && jsonIssues.length() > 0) {
            JSONObject issue = jsonIssues.getJSONObject(0);
            String severity = issue.getString(JsonKeySeverity);
            String code = issue.getString(JsonKeyCode);
            // When details is a JSON object rather than a string, optString returns its JSON text.
            String details = issue.optString(JsonKeyDetails, null);
            if (details == null || details.trim().isEmpty()) {
                details = "N/A";
            }
            String diagnostics = issue.optString(JsonKeyDiagnostics, null);
            if (diagnostics == null || diagnostics.trim().isEmpty()) {
                diagnostics = "N/A";
            }
            // Each doubled quote is a MessageFormat escape that prints as one single quote around
            // the value.
            String errorMessage = MessageFormat.format("OperationOutcomeIssue-[Severity=''{0}'']-[Code=''{1}'']-[Details=''{2}'']-[Diagnostics=''{3}'']", 
                    severity, code, details, diagnostics);
            // throw the messages as exception
            throw new CodeServerOperationOutcomeIssue(errorMessage);
        }
    }
    
    /**
     * Returns true only so it can be used inside expressions; a null client throws
     * IllegalArgumentException instead of returning false.
     */
    protected static boolean checkHttpClient(HttpClient httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("Provided HTTPClient is NULL!");
        }
        return true;
    }
    
    protected static boolean checkCfg(HttpClientCfg cfg) {
        if (cfg == null) {
            throw new IllegalArgumentException("Provided CodeQueryServerCfg is NULL!");
        }
        return true;
    }
    
    /**
     * Raised for responses that cannot be read as expected: blank text, malformed JSON, an unknown
     * or wrong resourceType, or missing required keys. The parse methods wrap the underlying
     * exception as its cause.
     */
    public static class CodeServerParseException extends Exception {

        private static final long serialVersionUID = -6552127780409667760L;

        public CodeServerParseException() {
            super();
        }

        public CodeServerParseException(String message, Throwable cause, boolean enableSuppression,
                boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

        public CodeServerParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public CodeServerParseException(String message) {
            super(message);
        }

        public CodeServerParseException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Carries the severity, code, details and diagnostics of the first issue of a server
     * OperationOutcome, formatted into its message.
     */
    public static class CodeServerOperationOutcomeIssue extends Exception {
        
        private static final long serialVersionUID = -2084456271711393355L;

        public CodeServerOperationOutcomeIssue() {
            super();
        }

        public CodeServerOperationOutcomeIssue(String message, Throwable cause, boolean enableSuppression,
                boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

        public CodeServerOperationOutcomeIssue(String message, Throwable cause) {
            super(message, cause);
        }

        public CodeServerOperationOutcomeIssue(String message) {
            super(message);
        }

        public CodeServerOperationOutcomeIssue(Throwable cause) {
            super(cause);
        }
    }
}
