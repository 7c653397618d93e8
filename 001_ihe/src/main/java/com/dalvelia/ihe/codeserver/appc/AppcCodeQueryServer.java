package com.dalvelia.ihe.codeserver.appc;

import com.dalvelia.ihe.codeserver.CodeQueryServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Code-Query-Server can request an APPC-Code
 * from a given input.
 *
 * This Server is also able to query modality, laterality, procedure and anatomy information.
 */
public class AppcCodeQueryServer extends CodeQueryServer {

    // logger
    protected final static Logger Log = LoggerFactory.getLogger(AppcCodeQueryServer.class);


    /*
     * Constructors:
     */

    public AppcCodeQueryServer(AppcCodeQueryServerCfg cfg) throws Exception {
        // The superclass holds the configuration; getCfg casts it back to this type.
        super(cfg);
    }


    /*
     * Getter / Setter:
     */

    /**
     * Gets the configuration of the Code-Query-Server.
     *
     * @return Configuration
     */
    @Override
    public AppcCodeQueryServerCfg getCfg() {
        // The cast throws ClassCastException unless cfg is an AppcCodeQueryServerCfg. This class's
        // constructor and setCfg accept only that type.
        return (AppcCodeQueryServerCfg) this.cfg;
    }

    /**
     * Sets the configuration of the Code-Query-Server.
     *
     * @param cfg Configuration
     */
    public void setCfg(AppcCodeQueryServerCfg cfg) {
        this.cfg = cfg;
    }


    /*
     * Code Query functions:
     */

    /**
     * Gets an APPC-Code / Modality type system for the given RxCode.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Modality-Code,version,APPC-Modality-Code-Value} e.g.: {ME00000660,Version 1.0,Other}
     *             or {@code null}
     * @throws Exception
     */
    public String[] getAppcCodeModality(String codeToGet) throws Exception {
        // The guard skips building the concatenated message when trace is off.
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeModality for '" + codeToGet + "'");
        }

        // The URL is rebuilt on every call, so a changed configuration takes effect on the next
        // query.
        String[] foundAppcCode = getCode(createUrlForQueryModality(), codeToGet);
        return foundAppcCode;
    }

    /**
     *Gets one or many APPC-Code / Modality type systems for the given RxCode.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Modality-Code,version,APPC-Modality-Code-Value} e.g.: {ME00000660,Version 1.0,Other}
     *             or {@code null}
     * @throws Exception
     */
    public List<String[]> getAppcCodesModality(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeModality for '" + codeToGet + "'");
        }

        // getCodes returns the list form of the same query that getCode uses.
        List<String[]> foundAppcCodes = getCodes(createUrlForQueryModality(), codeToGet);
        return foundAppcCodes;
    }

    /**
     * Gets an APPC-Code / Laterality type system for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Laterality-Code,version,APPC-Laterality-Code-Value} e.g.: {ME00000564,Version 1.0,Right}
     *             or {@code null}
     * @throws Exception
     */
    public String[] getAppcCodeLaterality(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeLaterality for '" + codeToGet + "'");
        }

        String[] foundAppcCode = getCode(createUrlForQueryLaterality(), codeToGet);
        return foundAppcCode;
    }

    /**
     * Gets one or many APPC-Code / Laterality type systems for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Laterality-Code,version,APPC-Laterality-Code-Value} e.g.: {ME00000564,Version 1.0,Right}
     *             or {@code null}
     * @throws Exception
     */
    public List<String[]> getAppcCodesLaterality(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodesLaterality for '" + codeToGet + "'");
        }

        List<String[]> foundAppcCodes = getCodes(createUrlForQueryLaterality(), codeToGet);
        return foundAppcCodes;
    }

    /**
     * Gets an APPC-Code / Procedure type system for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Procedure-Code,version,APPC-Procedure-Code-Value} e.g.: {A000470,1.0.0,Bone scan}
     *             or {@code null}
     * @throws Exception
     */
    public String[] getAppcCodeProcedure(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeProcedure for '" + codeToGet + "'");
        }

        String[] foundAppcCode = getCode(createUrlForQueryProcedure(), codeToGet);
        return foundAppcCode;
    }

    /**
     * Gets one or many APPC-Code / Procedure type systems for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Procedure-Code,version,APPC-Procedure-Code-Value} e.g.: {A000470,1.0.0,Bone scan}
     *             or {@code null}
     * @throws Exception
     */
    public List<String[]> getAppcCodesProcedure(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodesProcedure for '" + codeToGet + "'");
        }

        List<String[]> foundAppcCodes = getCodes(createUrlForQueryProcedure(), codeToGet);
        return foundAppcCodes;
    }

    /**
     * Gets an APPC-Code / Anatomy type system for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Anatomy-Code,version,APPC-Anatomy-Code-Value} e.g.: {T-01060,SNOMED CT Vers 1,Shoulder region structure}
     *             or {@code null}
     * @throws Exception
     */
    public String[] getAppcCodeAnatomy(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeAnatomy for '" + codeToGet + "'");
        }

        String[] foundAppcCode = getCode(createUrlForQueryAnatomy(), codeToGet);
        return foundAppcCode;
    }

    /**
     * Gets one or many APPC-Code / Anatomy type systems for the given Rx-Code.
     *
     * @param codeToGet Rx-Code
     * @return APPC code like: {APPC-Anatomy-Code,version,APPC-Anatomy-Code-Value} e.g.: {T-01060,SNOMED CT Vers 1,Shoulder region structure}
     *             or {@code null}
     * @throws Exception
     */
    public List<String[]> getAppcCodesAnatomy(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodesAnatomy for '" + codeToGet + "'");
        }

        List<String[]> foundAppcCodes = getCodes(createUrlForQueryAnatomy(), codeToGet);
        return foundAppcCodes;
    }

    /**
     * Get the Modality for the given Rx-Code from the Code-Query server.
     *
     * @param codeToGet
     *            Rx-Code
     * @return Result of the Code-Query request
     * @throws Exception
     */
    protected String[] getAppcCodeFromCodeServerModality(String codeToGet)
        throws Exception {
        // getCodeFromCodeServer takes the code first and the URL second, the reverse of getCode.
        return getCodeFromCodeServer(codeToGet, createUrlForQueryModality());
    }

    /**
     * Get the laterality for the given Rx-Code from the Code-Query server.
     *
     * @param codeToGet
     *            Rx-Code
     * @return Result of the Code-Query request
     * @throws Exception
     */
    protected String[] getAppcCodeFromCodeServerLaterality(String codeToGet)
        throws Exception {
        return getCodeFromCodeServer(codeToGet, createUrlForQueryLaterality());
    }

    /**
     * Get the procedure for the given Rx-Code from the Code-Query server.
     *
     * @param codeToGet
     *            Rx-Code
     * @return Result of the Code-Query request
     * @throws Exception
     */
    protected String[] getAppcCodeFromCodeServerProcedure(String codeToGet)
        throws Exception {
        return getCodeFromCodeServer(codeToGet, createUrlForQueryProcedure());
    }

    /**
     * Get the anatomy for the given Rx-Code from the Code-Query server.
     *
     * @param codeToGet
     *            Rx-Code
     * @return Result of the Code-Query request
     * @throws Exception
     */
    protected String[] getAppcCodeFromCodeServerAnatomy(String codeToGet)
        throws Exception {
        return getCodeFromCodeServer(codeToGet, createUrlForQueryAnatomy());
    }


    /*
     * Query functions:
     */

    /**
     * Create the concrete url for a query to request from code-query-server.
     *
     * @param baseUrl
     *            - The base URL to use
     * @param toAppend
     *            - What should be appended to specify URL to query
     * @return The concrete url for a query
     */
    protected static String createUrlForQuery(String baseUrl, String toAppend) {
        String url = baseUrl + toAppend;
        return url;
    }

    /**
     * Create the concrete url for a query to request from code-query-server.
     *
     * @param toAppend
     *            - What should be appended to specify URL to query
     * @return The concrete url for a query
     */
    protected String createUrlForQuery(String toAppend) {
        // checkCfg runs before this.cfg is dereferenced for the base URL.
        checkCfg(this.cfg);
        return createUrlForQuery(this.cfg.getUrl(), toAppend);
    }

    /**
     * Create the concrete url for a query to request for the code-query-server modality.
     *
     * @return The concrete url for a query
     */
    protected String createUrlForQueryModality() {
        // Checked here as well, because getCfg() is dereferenced before the inner
        // createUrlForQuery runs its own check.
        checkCfg(this.cfg);
        return createUrlForQuery(getCfg().getQueryModality());
    }

    /**
     * Create the concrete url for a query to request for the code-query-server laterality.
     *
     * @return The concrete url for a query
     */
    protected String createUrlForQueryLaterality() {
        checkCfg(this.cfg);
        return createUrlForQuery(getCfg().getQueryLaterality());
    }

    /**
     * Create the concrete url for a query to request for the code-query-server procedure.
     *
     * @return The concrete url for a query
     */
    protected String createUrlForQueryProcedure() {
        checkCfg(this.cfg);
        return createUrlForQuery(getCfg().getQueryProcedure());
    }

    /**
     * Create the concrete url for a query to request for the code-query-server anatomy.
     *
     * @return The concrete url for a query
     */
    protected String createUrlForQueryAnatomy() {
        checkCfg(this.cfg);
        return createUrlForQuery(getCfg().getQueryAnatomy());
    }

    /*
     * Parse functions:
     */

    /**
     * Gets an Map containing four maps with APPC Modality, Procedure, Laterality, and Anatomy type systems for the given rx-Code.
     *
     * @param codeToGet
     *            - the concerning rx-code that we want to get APPC from code server
     * @return Map Map to the Code translation found
     * @throws Exception
     */
    public Map<String, Map<String, String[]>> getAppcCodeMaps(String codeToGet) throws Exception {
        if (Log.isTraceEnabled()) {
            Log.trace("GetAppcCodeMaps for '" + codeToGet + "'");
        }

        // Capacity 4, one slot per kind. A key is present only when that kind returned a non-null
        // code, so the result may be empty.
        Map<String, Map<String, String[]>> appcCodeMaps = new HashMap<String, Map<String, String[]>>(4);
        Map<String, String[]> mapToAdd = null;

        // modality
        String[] appcCodeMapEntryModality = getAppcCodeModality(codeToGet);
        if (appcCodeMapEntryModality != null) {
            // A new single-entry map is created for each kind, keyed by the input code. Reusing
            // the previous map would put one shared map under several keys.
            mapToAdd = new HashMap<String, String[]>(1);
            mapToAdd.put(codeToGet, appcCodeMapEntryModality);
            appcCodeMaps.put("appcModalities", mapToAdd);
        }

        // laterality
        String[] appcCodeMapEntryLaterality = getAppcCodeLaterality(codeToGet);
        if (appcCodeMapEntryLaterality != null) {
            mapToAdd = new HashMap<String, String[]>(1);
            mapToAdd.put(codeToGet, appcCodeMapEntryLaterality);
            appcCodeMaps.put("appcLateralities", mapToAdd);
        }

        // procedure
        String[] appcCodeMapEntryProcedure = getAppcCodeProcedure(codeToGet);
        if (appcCodeMapEntryProcedure != null) {
            mapToAdd = new HashMap<String, String[]>(1);
            mapToAdd.put(codeToGet, appcCodeMapEntryProcedure);
            appcCodeMaps.put("appcProcedures", mapToAdd);
        }

        // anatomy
        String[] appcCodeMapEntryAnatomy = getAppcCodeAnatomy(codeToGet);
        if (appcCodeMapEntryAnatomy != null) {
            mapToAdd = new HashMap<String, String[]>(1);
            mapToAdd.put(codeToGet, appcCodeMapEntryAnatomy);
            appcCodeMaps.put("appcAnatomies", mapToAdd);
        }

        return appcCodeMaps;
    }
}
