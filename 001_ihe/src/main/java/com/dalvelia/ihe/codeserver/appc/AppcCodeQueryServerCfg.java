package com.dalvelia.ihe.codeserver.appc;

import com.dalvelia.ihe.codeserver.CodeQueryServerCfg;

import java.util.Map;

/**
 * HTTP configurations for APPC Code Query server (like RX code service).
 *
 * Configurations (Enhancements) add the following entries to CodeQueryServerCfg:
 * <pre>
 * <li>queryModality
 * <li>queryLaterality
 * <li>queryProcedure
 * <li>queryAnatomy
 * </pre>
 *
 */
public class AppcCodeQueryServerCfg extends CodeQueryServerCfg {

    /*
     * Constants:
     */

    protected static final String DefaultValueCacheValidityInMs = "604800000";


    /*
     * Variables:
     */

    protected String queryModality;
    protected String queryLaterality;
    protected String queryProcedure;
    protected String queryAnatomy;

    protected long cacheValidityInMs;


    /*
     * Constructors:
     */

    /**
     * Creates a new configuration with default values.
     */
    public AppcCodeQueryServerCfg() {
        // Delegates with a null map so both constructors share one initialisation path.
        this(null);
    }

    /**
     * Creates a new configuration and sets the value from the given configuration.
     * In this implementation a sub-set oft the given entries will be used
     *
     * @param genericCfg
     *            - Configuration
     */
    public AppcCodeQueryServerCfg(Map<String, String> genericCfg) {
        // The superclass constructor already applies CodeQueryServerCfg.setValues. The static
        // method below hides it and reads only the APPC entries.
        super(genericCfg);
        setValues(this, genericCfg);
    }

    /**
     * Sets value from configuration to given this
     *
     * @param cfg
     *            - This to sets config-data in
     * @param genericCfg
     *            - Configuration
     */
    protected static void setValues(AppcCodeQueryServerCfg cfg, Map<String, String> genericCfg) {
        // The query paths have no default. While unconfigured they stay null and are appended to
        // the URL as "null".
        String queryModality = getCfgValue(genericCfg, "queryModality", null);
        String queryLaterality = getCfgValue(genericCfg, "queryLaterality", null);
        String queryProcedure = getCfgValue(genericCfg, "queryProcedure", null);
        String queryAnatomy = getCfgValue(genericCfg, "queryAnatomy", null);
        // The default of 604800000 ms is 7 days (7 × 24 × 3600 × 1000).
        String cacheValidityInMs = getCfgValue(genericCfg, "cacheValidityInMs", DefaultValueCacheValidityInMs);
        // A null value leaves the field unchanged, so an existing value is never cleared.
        if (queryModality != null)
            cfg.queryModality = queryModality;
        if (queryLaterality != null)
            cfg.queryLaterality = queryLaterality;
        if (queryProcedure != null)
            cfg.queryProcedure = queryProcedure;
        if (queryAnatomy != null)
            cfg.queryAnatomy = queryAnatomy;
        // Long.parseLong throws NumberFormatException for text such as "7d", which aborts
        // construction. Negative values are accepted.
        if (cacheValidityInMs != null)
            cfg.cacheValidityInMs = Long.parseLong(cacheValidityInMs);
    }


    /*
     * Getter / Setter:
     */

    /**
     * @return the queryModality
     */
    public String getQueryModality() {
        return queryModality;
    }


    /**
     * @param queryModality the queryModality to set
     */
    public void setQueryModality(String queryModality) {
        this.queryModality = queryModality;
    }


    /**
     * @return the queryLaterality
     */
    public String getQueryLaterality() {
        return queryLaterality;
    }


    /**
     * @param queryLaterality the queryLaterality to set
     */
    public void setQueryLaterality(String queryLaterality) {
        this.queryLaterality = queryLaterality;
    }


    /**
     * @return the queryProcedure
     */
    public String getQueryProcedure() {
        return queryProcedure;
    }


    /**
     * @param queryProcedure the queryProcedure to set
     */
    public void setQueryProcedure(String queryProcedure) {
        this.queryProcedure = queryProcedure;
    }


    /**
     * @return the queryAnatomy
     */
    public String getQueryAnatomy() {
        return queryAnatomy;
    }


    /**
     * @param queryAnatomy the queryAnatomy to set
     */
    public void setQueryAnatomy(String queryAnatomy) {
        this.queryAnatomy = queryAnatomy;
    }


    /**
     * @return the cacheValidityInMs
     */
    public long getCacheValidityInMs() {
        return cacheValidityInMs;
    }


    /**
     * @param cacheValidityInMs
     *            the cacheValidityInMs to set
     */
    public void setCacheValidityInMs(long cacheValidityInMs) {
        this.cacheValidityInMs = cacheValidityInMs;
    }

}
