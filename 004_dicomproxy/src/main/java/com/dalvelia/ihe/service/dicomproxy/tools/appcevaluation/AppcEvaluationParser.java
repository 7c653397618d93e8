/*
 * Builds evaluation entries from DICOM study and series attributes, and keeps running statistics
 * across calls. parse looks up or creates the statistic object for the entry's site and kh, then
 * parseStudy fills the study UID, admission ID, accession number and procedure codes. parseSeries
 * then adds protocol codes, plus any accession numbers found in each series' request attribute
 * items. Code items are deduplicated through duplicateCheck, a set shared by all steps and cleared
 * after the study step and after the whole series list, so one parse must finish before another
 * starts on the same instance. Each counted code is added to a per-kind map, to the combined map
 * and to the statistic entry's own map.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public class AppcEvaluationParser {
	
	/**
	 * Tally of how often one code key was seen; the parser stores these in its maps with the key
	 * as both map key and code.
	 */
	public static class CodeStatEntry implements Comparable<CodeStatEntry>{

        protected String code;
        protected long count;
        
        public CodeStatEntry() {
            this(null, 0);
        }
        
        public CodeStatEntry(final String code, final long count) {
            super();
            this.code = code;
            this.count = count;
        }



        public String getCode() {
            return this.code;
        }

        public void setCode(final String code) {
            this.code = code;
        }

        public long getCount() {
            return this.count;
        }

        public void setCount(final long count) {
            this.count = count;
        }

        public void incrementCount(final long increment) {
            this.count += increment;
        }

        /**
         * Orders by descending count, so sorting puts the most frequent codes first: counts 5 and
         * 2 give (5 - 2) * -1 = -3, so the 5 entry sorts before the 2 entry.
         */
        @Override
        public int compareTo(final CodeStatEntry codeStatEntry) {
            return ((int) (this.getCount() - codeStatEntry.getCount())) * (-1);
        }
        
        @Override
        public String toString() {
            return new StringBuilder("[").append(this.getCode()).append("|").append(this.getCount()).append("]").toString();
        }

    }

    public static final CodeSequenceInfoProvider CODE_PROVIDER_PROCEDURE_CODES = CodeSequenceInfoProvider.PCS;

    public static final CodeSequenceInfoProvider CODE_PROVIDER_PROTOCOL_CODES = CodeSequenceInfoProvider.PPCS;
    
    /**
     * Scheme^value keys already taken in the current step, so a code repeated within the study, or
     * across all series of one parse, is stored and counted once.
     */
    protected HashSet<String> duplicateCheck;

    /**
     * Statistic entries keyed by site-kh; they live as long as the parser, so counts add up over
     * every parse for the same site and kh.
     */
    protected HashMap<String, AppcEvaluationStatisticEntry> statistic;

    /**
     * Per-kind code tallies; the combined map below also receives every count recorded in either
     * of these.
     */
    protected HashMap<String, CodeStatEntry> statProcedureCodeSequences;
    protected HashMap<String, CodeStatEntry> statPerformedProtocolCodeSequences;
    protected HashMap<String, CodeStatEntry> statCodeSequences;

    public AppcEvaluationParser() {
        super();
        
        this.duplicateCheck = new HashSet<String>(0);
        this.statistic = new HashMap<String, AppcEvaluationStatisticEntry>(0);

        this.statProcedureCodeSequences = new HashMap<String, CodeStatEntry>(0);
        this.statPerformedProtocolCodeSequences = new HashMap<String, CodeStatEntry>(0);
        this.statCodeSequences = new HashMap<String, CodeStatEntry>(0);
        
    }

    /**
     * Does nothing and returns null when study is null; otherwise fills the given entry, or a new
     * one if entry is null, and counts one study.
     */
    protected AppcEvaluationEntry parseStudy(final AppcEvaluationEntry entry, final Attributes study, final AppcEvaluationStatisticEntry entryStatistic) {
        AppcEvaluationEntry parsedEntry = null;

        if(study!=null) {
            if(entry!=null) {
                parsedEntry=entry;
            } else {
                parsedEntry=new AppcEvaluationEntry();
            }

            parseStudyInstanceUID(parsedEntry, study);
            parseAdmissionId(parsedEntry, study);
            parseAccessionNumber(parsedEntry, study, entryStatistic);
            parseProcedureCodeSequences(parsedEntry, study, entryStatistic);

            this.countStatisticStudy(entryStatistic);

            // Clearing here keeps procedure-code keys from suppressing equal protocol-code keys in
            // the series step that follows.
            if(this.duplicateCheck!=null) {
                this.duplicateCheck.clear();
            }
        }

        return parsedEntry;
    }

    /**
     * Counts one series per non-null series, even if it has no protocol codes or request
     * attributes.
     */
    protected AppcEvaluationEntry parseSeries(final AppcEvaluationEntry entry, final Attributes series, final AppcEvaluationStatisticEntry entryStatistic) {
        AppcEvaluationEntry parsedEntry = null;

        if(series!=null) {
            if(entry!=null) {
                parsedEntry=entry;
            } else {
                parsedEntry=new AppcEvaluationEntry();
            }

            parsePerformedProtocolCodeSequences(parsedEntry, series, entryStatistic);
            parseRequestAttributeSequence(parsedEntry, series, entryStatistic);

            this.countStatisticSeries(entryStatistic);

        }

        return parsedEntry;
    }

    /**
     * The set is cleared only after the loop, so a protocol code found in a second series is
     * skipped if an earlier series of the same list already had it.
     */
    protected AppcEvaluationEntry parseSeries(final AppcEvaluationEntry entry, final List<Attributes> series, final AppcEvaluationStatisticEntry entryStatistic) {
        if(entry!=null) {
            if(series!=null && !series.isEmpty()) {
                AppcEvaluationEntry returnValue = entry;
                for(final Attributes current : series) {
                    returnValue=this.parseSeries(returnValue, current, entryStatistic);
                }

                if(this.duplicateCheck!=null) {
                    this.duplicateCheck.clear();
                }
            }
        }

        // For a non-null entry each single-series call hands back that same entry, so returnValue
        // always equals entry here.
        return entry;
    }

    /**
     * Fills the given entry in place and returns it; with a null entry or study nothing is parsed
     * or counted.
     */
    public AppcEvaluationEntry parse(final AppcEvaluationEntry entry, final Attributes study, final List<Attributes> series) {
        if(entry!=null && study!=null) {
            // Created before parsing so the study, series and code counts all go to the same
            // site-kh statistic.
            final AppcEvaluationStatisticEntry entryStatistic = this.createStatisticEntry(entry);

            this.parseStudy(entry, study, entryStatistic);

            if(series!=null && !series.isEmpty()) {
                this.parseSeries(entry, series, entryStatistic);
            }
        }

        return entry;
    }

    /**
     * Finds or creates the statistic for the entry's site and kh. Site "S1" and kh "K2" give the
     * key "S1-K2"; a null site gives "-K2".
     */
    protected AppcEvaluationStatisticEntry createStatisticEntry(final AppcEvaluationEntry entry) {
    	AppcEvaluationStatisticEntry statisticEntry = null;

        if(entry!=null) {
            final String site = entry.getSite();
            final String kh = entry.getKh();
            final String statisticEntryKey = AppcEvaluationUtil.createUniqueKeyKh(site, kh);

            statisticEntry = this.statistic.get(statisticEntryKey);

            if(statisticEntry==null) {
                statisticEntry = new AppcEvaluationStatisticEntry(site, kh);
                this.statistic.put(statisticEntryKey, statisticEntry);
            }
        }

        return statisticEntry;
    }

    protected AppcEvaluationStatisticEntry getStatisticEntry(final AppcEvaluationEntry entry) {
    	AppcEvaluationStatisticEntry statisticEntry = null;

        if(entry!=null) {
            final String site = entry.getSite();
            final String kh = entry.getKh();
            final String statisticEntryKey = AppcEvaluationUtil.createUniqueKeyKh(site, kh);

            statisticEntry = this.getStatisticEntry(statisticEntryKey);
        }

        return statisticEntry;
    }

    protected AppcEvaluationStatisticEntry getStatisticEntry(final String key) {
        return this.statistic.get(key);
    }

    /**
     * Maps a missing value to "", so callers never get null.
     */
    public String parseStringValue(final Attributes dicom, final int dicomTag) {
        String foundValue = dicom.getString(dicomTag);

        if(foundValue==null) {
            foundValue = "";
        }

        return foundValue;
    }

    protected void parseStudyInstanceUID(final AppcEvaluationEntry entry, final Attributes dicom) {
        entry.setStudyUid(this.parseStringValue(dicom, Tag.StudyInstanceUID));
    }

    protected void parseAdmissionId(final AppcEvaluationEntry entry, final Attributes dicom) {
        entry.setAdmissionId(this.parseStringValue(dicom, Tag.AdmissionID));
    }

    protected void parseAccessionNumber(final AppcEvaluationEntry entry, final Attributes dicom, final AppcEvaluationStatisticEntry entryStatistic) {
        final String foundValue = this.parseStringValue(dicom, Tag.AccessionNumber);

        // The null test never fails, because parseStringValue returns "" for a missing value;
        // blank values are skipped without being counted.
        if(foundValue!=null && !foundValue.trim().isEmpty()) {
        	List<String> accessionNumbersOfEntry = entry.getAccessionNumbers();
			if (accessionNumbersOfEntry == null) {
        		accessionNumbersOfEntry = new ArrayList<>(1);
				entry.setAccessionNumbers(accessionNumbersOfEntry);
            }

            // Only accession numbers new to this entry are added and counted, so the same number
            // in the study and in a request item counts once.
            if (!accessionNumbersOfEntry.contains(foundValue)) {
				accessionNumbersOfEntry.add(foundValue);

                this.countStatisticAccessionNumber(entryStatistic);
            }
        }
    }

    protected Sequence parseSequenceValue(final Attributes dicom, final int dicomTag) {
        return dicom.getSequence(dicomTag);
    }

    protected void parseProcedureCodeSequences(final AppcEvaluationEntry entry, final Attributes dicom, final AppcEvaluationStatisticEntry entryStatistic) {
        this.parseCodeSequences(entry, dicom, CODE_PROVIDER_PROCEDURE_CODES, this.statProcedureCodeSequences, entryStatistic);
    }

    /**
     * The provider supplies the tag to read, the entry's list for that kind and the statistic map
     * to count into, so procedure and protocol codes share this one routine.
     */
    protected void parseCodeSequences(final AppcEvaluationEntry entry, final Attributes dicom, final CodeSequenceInfoProvider infoProvider,
                                    final Map<String, CodeStatEntry> statCodeEntries, final AppcEvaluationStatisticEntry entryStatistic) {
        final Sequence foundValue = this.parseSequenceValue(dicom, infoProvider.getDicomTag());

        if(foundValue!=null && foundValue.size()>0) {
            // The entry's list is created only when absent, so codes from several series go into
            // one list.
            List<String[]> codeSequencesOfEntry = infoProvider.getCodeSequences(entry);
            if(codeSequencesOfEntry==null) {
                codeSequencesOfEntry = new ArrayList<String[]>(foundValue.size());
                infoProvider.setCodeSequences(entry, codeSequencesOfEntry);
            }

            for(final Attributes current : foundValue) {
                final String[] parsedValue = this.parseCodeSequencesEntry(current);

                if(parsedValue!=null) {
                    if(this.duplicateCheck!=null) {
                        // The key ignores the meaning: value "123" with scheme "LN" gives
                        // "LN^123", and an item with neither value nor scheme gives "^".
                        final String uniqueKey = AppcEvaluationUtil.createUniqueKeyCode(parsedValue[0], parsedValue[1]);

                        if(!this.duplicateCheck.contains(uniqueKey)) {
                            this.duplicateCheck.add(uniqueKey);

                            codeSequencesOfEntry.add(parsedValue);

                            this.countStatisticCodeSequence(uniqueKey, entryStatistic, statCodeEntries, infoProvider);
                        }
                    } else {
                        // With no duplicate set every parsed item is stored but nothing is
                        // counted.
                        codeSequencesOfEntry.add(parsedValue);
                    }
                }
            }
        } else {
            // A missing or empty sequence is counted once under the "EMPTY" key, so studies or
            // series without codes appear in the totals.
            this.countStatisticCodeSequence(null, entryStatistic, statCodeEntries, infoProvider);
        }

    }

    /**
     * Returns [code value, scheme, meaning], any element of which may be null, or null for a null
     * or empty item, which the caller then skips uncounted.
     */
    public String[] parseCodeSequencesEntry(final Attributes procedureCodeSequencesEntry) {
        String[] parsedProcedureCodeSequence = null;

        if(procedureCodeSequencesEntry!=null && procedureCodeSequencesEntry.size()>0) {
            parsedProcedureCodeSequence = new String[3];

            parsedProcedureCodeSequence[0] = procedureCodeSequencesEntry.getString(Tag.CodeValue);
            parsedProcedureCodeSequence[1] = procedureCodeSequencesEntry.getString(Tag.CodingSchemeDesignator);
            parsedProcedureCodeSequence[2] = procedureCodeSequencesEntry.getString(Tag.CodeMeaning);
        }

        return parsedProcedureCodeSequence;
    }

    protected void parsePerformedProtocolCodeSequences(final AppcEvaluationEntry entry, final Attributes dicom, final AppcEvaluationStatisticEntry entryStatistic) {
        this.parseCodeSequences(entry, dicom, CODE_PROVIDER_PROTOCOL_CODES, this.statPerformedProtocolCodeSequences, entryStatistic);
    }

    /**
     * Each request item's accession number goes into the same list as the study's, with the same
     * blank and duplicate rules.
     */
    protected void parseRequestAttributeSequence(final AppcEvaluationEntry entry, final Attributes dicom, final AppcEvaluationStatisticEntry entryStatistic) {
        final Sequence foundValue = this.parseSequenceValue(dicom, Tag.RequestAttributesSequence);

        if(foundValue!=null && foundValue.size()>0) {
            for(final Attributes current : foundValue) {
                this.parseAccessionNumber(entry, current, entryStatistic);
            }
        }
    }

    /**
     * Returns null for a null entry; otherwise one labeled block per field, values indented by two
     * spaces. Each code array is read at indexes 0 to 2, the shape parseCodeSequencesEntry
     * produces.
     */
    public static String dumpEntry(final AppcEvaluationEntry entry) {
        if(entry!=null) {
            final StringBuilder sb = new StringBuilder(0);
            sb.append("StudyUid:");
                sb.append("\n");
                sb.append(new StringBuilder("  ").append(entry.getStudyUid()).toString());
            sb.append("\n");
            sb.append("Site:");
                sb.append("\n");
                sb.append( new StringBuilder("  ").append(entry.getSite()).toString());
            sb.append("\n");
            sb.append("Kh:");
                sb.append("\n");
                sb.append(new StringBuilder("  ").append(entry.getKh()).toString());
            sb.append("\n");
            sb.append("AdmissionId:");
                sb.append("\n");
                sb.append(new StringBuilder("  ").append(entry.getAdmissionId()).toString());
            sb.append("\n");
            sb.append("AccessionNumbers:");
            if(entry.getAccessionNumbers()!=null && !entry.getAccessionNumbers().isEmpty()) {
                for (final String current : entry.getAccessionNumbers()) {
                    sb.append("\n");
                    sb.append(new StringBuilder("  ").append(current).toString());
                }
            } else {
                sb.append("\n");
                sb.append("  Emtpy");
            }
            sb.append("\n");
            sb.append("ProcedureCodeSequences:");
            if(entry.getProcedureCodeSequences()!=null && !entry.getProcedureCodeSequences().isEmpty()) {
                for (final String[] current : entry.getProcedureCodeSequences()) {
                    sb.append("\n");
                    sb.append(new StringBuilder("  ").append(current[0]).append(",").append(current[1]).append(",").append(current[2]).toString());
                }
            } else {
                sb.append("\n");
                sb.append("  Emtpy");
            }
            sb.append("\n");
            sb.append("PerformedProtocolCodeSequences:");
            if(entry.getPerformedProtocolCodeSequences()!=null && !entry.getPerformedProtocolCodeSequences().isEmpty()) {
                for (final String[] current : entry.getPerformedProtocolCodeSequences()) {
                    sb.append("\n");
                    sb.append(new StringBuilder("  ").append(current[0]).append(",").append(current[1]).append(",").append(current[2]).toString());
                }
            } else {
                sb.append("\n");
                sb.append("  Emtpy");
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * The first sighting of a key creates a tally of 1; later sightings raise it by 1.
     */
    protected void countCodeStatEntry(final String uniqueKey, final Map<String, CodeStatEntry> codeStatEntries) {
        CodeStatEntry found = codeStatEntries.get(uniqueKey);

        if(found==null) {
            found = new CodeStatEntry(uniqueKey, 1);
            codeStatEntries.put(found.getCode(), found);
        } else {
            found.incrementCount(1);
        }
    }

    /**
     * A null key is counted under the empty key, so sequences without codes still show up in the
     * totals. The count goes into the given map, into the combined map and into the map the
     * provider picks from entryStatistic.
     */
    protected void countStatisticCodeSequence(final String uniqueKey, final AppcEvaluationStatisticEntry entryStatistic, final Map<String, CodeStatEntry> codeStatEntries,
                                            final CodeSequenceInfoProvider infoProvider) {
        String keyToUse = uniqueKey;
        if(keyToUse==null) {
            keyToUse = AppcEvaluationUtil.createUniqueKeyCodeEmpty();
        }

        this.countCodeStatEntry(keyToUse, codeStatEntries);
        // If the given map is the combined map itself, it is counted once rather than twice.
        if(codeStatEntries!=this.statCodeSequences) {
            this.countCodeStatEntry(keyToUse, this.statCodeSequences);
        }
        
        // The provider chooses which of the statistic entry's two maps receives the count.
        this.countStatisticCodeSequence(keyToUse, infoProvider.getMap(entryStatistic));
    }

    protected void countStatisticCodeSequence(final String uniqueKeyCode, final HashMap<String, AtomicLong> codeSequencesMap) {
        this.countStatisticCodeSequence(uniqueKeyCode, codeSequencesMap, 1);
    }

    /**
     * Adds count to the key's existing value, or stores a new value of count for a key not yet
     * present.
     */
    protected void countStatisticCodeSequence(final String uniqueKeyCode, final HashMap<String, AtomicLong> codeSequencesMap, long count) {
        final AtomicLong foundEntry = codeSequencesMap.get(uniqueKeyCode);
        if(foundEntry!=null) {
            foundEntry.addAndGet(count);
        } else {
            codeSequencesMap.put(uniqueKeyCode, new AtomicLong(count));
        }
    }

    /**
     * Null statistics are ignored here and in the two study and series counters below.
     */
    protected void countStatisticAccessionNumber(final AppcEvaluationStatisticEntry entryStatistic) {
        if(entryStatistic!=null) {
            entryStatistic.setAccessionNumbers(entryStatistic.getAccessionNumbers()+1);
        }
    }

    protected void countStatisticStudy(final AppcEvaluationStatisticEntry entryStatistic) {
        if(entryStatistic!=null) {
            entryStatistic.setCountStudies(entryStatistic.getCountStudies()+1);
        }
    }

    protected void countStatisticSeries(final AppcEvaluationStatisticEntry entryStatistic) {
        if(entryStatistic!=null) {
            entryStatistic.setCountSeries(entryStatistic.getCountSeries()+1);
        }
    }

    /**
     * Returns the parser's own map, so changes by the caller are seen by later parses.
     */
    public HashMap<String, AppcEvaluationStatisticEntry> getStatistic() {
        return statistic;
    }

    public void setStatistic(final HashMap<String, AppcEvaluationStatisticEntry> statistic) {
        this.statistic = statistic;
    }

    public HashMap<String, CodeStatEntry> getStatProcedureCodeSequences() {
        return statProcedureCodeSequences;
    }

    public void setStatProcedureCodeSequences(final HashMap<String, CodeStatEntry> statProcedureCodeSequences) {
        this.statProcedureCodeSequences = statProcedureCodeSequences;
    }

    public HashMap<String, CodeStatEntry> getStatPerformedProtocolCodeSequences() {
        return statPerformedProtocolCodeSequences;
    }

    public void setStatPerformedProtocolCodeSequences(final HashMap<String, CodeStatEntry> statPerformedProtocolCodeSequences) {
        this.statPerformedProtocolCodeSequences = statPerformedProtocolCodeSequences;
    }

    public HashMap<String, CodeStatEntry> getStatCodeSequences() {
        return statCodeSequences;
    }

    /**
     * Replacing this map also changes which map the identity check in countStatisticCodeSequence
     * treats as the combined one.
     */
    public void setStatCodeSequences(HashMap<String, CodeStatEntry> statCodeSequences) {
        this.statCodeSequences = statCodeSequences;
    }
	
}
