/*
 * Holds the running counts for one site and kh pair: studies, series and accession numbers as long
 * fields, plus two maps from code key to count. The parser finds this object by the same site-kh
 * key it stores in key, increments the long fields through their setters and increments the map
 * values with addAndGet.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AppcEvaluationStatisticEntry {
	
	/**
	 * Built once from site and kh in the constructor; setSite and setKh do not rebuild it.
	 */
	protected String key;

    protected String site;
    protected String kh;

    protected long procedureCodeSequences;
    protected long performedProtocolCodeSequences;
    protected long accessionNumbers;

    protected long countStudies;

    /**
     * Keys are scheme^value code keys or "EMPTY"; values start at the first count added.
     */
    protected HashMap<String, AtomicLong> procedureCodeSequencesMap;
    protected HashMap<String, AtomicLong> performedProtocolCodeSequencesMap;

    protected long countSeries;

    public AppcEvaluationStatisticEntry(final String site, final String kh) {
        super();

        this.site = site;
        this.kh = kh;
        // Same construction as the parser's lookup key, so "S1" and "K2" give "S1-K2".
        this.key = AppcEvaluationUtil.createUniqueKeyKh(site, kh);

        this.countStudies = 0;

        this.procedureCodeSequences = 0;
        this.performedProtocolCodeSequences = 0;
        this.accessionNumbers = 0;

        this.countStudies = 0;

        // Maps start empty, so a code absent from a map was never counted for this site and kh.
        this.procedureCodeSequencesMap = new HashMap<String, AtomicLong>(0);
        this.performedProtocolCodeSequencesMap = new HashMap<String, AtomicLong>(0);

        this.countSeries = 0;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public long getProcedureCodeSequences() {
        return this.procedureCodeSequences;
    }

    public void setProcedureCodeSequences(final long procedureCodeSequences) {
        this.procedureCodeSequences = procedureCodeSequences;
    }

    public long getPerformedProtocolCodeSequences() {
        return this.performedProtocolCodeSequences;
    }

    public void setPerformedProtocolCodeSequences(final long performedProtocolCodeSequences) {
        this.performedProtocolCodeSequences = performedProtocolCodeSequences;
    }

    public long getAccessionNumbers() {
        return this.accessionNumbers;
    }

    public void setAccessionNumbers(final long accessionNumbers) {
        this.accessionNumbers = accessionNumbers;
    }

    public long getCountStudies() {
        return this.countStudies;
    }

    public void setCountStudies(final long countStudies) {
        this.countStudies = countStudies;
    }

    public String getSite() {
        return this.site;
    }

    public void setSite(final String site) {
        this.site = site;
    }

    public String getKh() {
        return this.kh;
    }

    public void setKh(final String kh) {
        this.kh = kh;
    }

    public HashMap<String, AtomicLong> getProcedureCodeSequencesMap() {
        return this.procedureCodeSequencesMap;
    }

    public void setProcedureCodeSequencesMap(final HashMap<String, AtomicLong> procedureCodeSequencesMap) {
        this.procedureCodeSequencesMap = procedureCodeSequencesMap;
    }

    public HashMap<String, AtomicLong> getPerformedProtocolCodeSequencesMap() {
        return this.performedProtocolCodeSequencesMap;
    }

    public void setPerformedProtocolCodeSequencesMap(final HashMap<String, AtomicLong> performedProtocolCodeSequencesMap) {
        this.performedProtocolCodeSequencesMap = performedProtocolCodeSequencesMap;
    }

    public long getCountSeries() {
        return this.countSeries;
    }

    public void setCountSeries(final long countSeries) {
        this.countSeries = countSeries;
    }

}
