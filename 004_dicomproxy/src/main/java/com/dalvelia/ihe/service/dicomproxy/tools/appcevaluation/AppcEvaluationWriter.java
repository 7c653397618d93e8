/*
 * Turns evaluation data into semicolon-separated text and writes it to two buffered file writers,
 * one for per-study results and one for code statistics. Small formatters build the cells:
 * comma-joined lists, and code triples as "[value|scheme|meaning]". The statistic table is built
 * in two passes over the parser's statistic map: a header row, then one row per sorted code. Both
 * passes iterate the same HashMap, so their column orders match only while the map is left
 * unchanged in between. The writers are shared fields, created by the createFileWriter* methods or
 * setters and released together by close().
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation.AppcEvaluationParser.CodeStatEntry;

/**
 * Holds the two output writers; callers create or set them before writing and call close() when
 * done.
 */
public class AppcEvaluationWriter {

	public static final CodeSequenceInfoProvider CODE_PROVIDER_PROCEDURE_CODES = AppcEvaluationParser.CODE_PROVIDER_PROCEDURE_CODES;  
	public static final CodeSequenceInfoProvider CODE_PROVIDER_PROTOCOL_CODES = AppcEvaluationParser.CODE_PROVIDER_PROTOCOL_CODES; 
	
	public static final String HEADER_SITE = "Site";
	public static final String HEADER_KH = "Kh";
	public static final String HEADER_STUDY_UID = "StudyUid";
	public static final String HEADER_ADMISSION_ID = "AdmissionId";
	public static final String HEADER_ACCESSION_NUMBERS = "AccessionNumbers";
	public static final String HEADER_PROCEDURE_CODE_SEQUENCES = "ProcedureCodeSequences";
	public static final String HEADER_PERFORMED_PROTOCOL_CODE_SEQUENCES = "PerformedProtocolCodeSequences";

	public static final String DELIMITER = ";";
	public static final String ENTRY_DELIMITER = "|";
	public static final String ENTRY_START = "[";
	public static final String ENTRY_END = "]";
	public static final String ENTRY_NO_VALUE = "-";
	
	public static final int INDEX_CODE_VALUE = 0;
	public static final int INDEX_CODING_SCHEME_DESIGNATOR = 1;
	public static final int INDEX_CODE_MEANING = 2;
	
	public static final String HEADER_KEY = "Key";
	public static final String HEADER_OVERALL = "Overall";
	public static final String HEADER_CODE_SEQUENCES = "CodeSequence";
	public static final String HEADER_CODE_SEQUENCES_TYPE = "Type";
	
	public BufferedWriter writerResults = null;
	public BufferedWriter writerStatistic = null;	
	
	/**
	 * Joins the values with commas and no spaces, e.g. ["A1","A2"] gives "A1,A2". A null or empty
	 * list gives "", so the column stays present but blank.
	 */
	public String createStringEntries(List<String> stringValues){
				
		String entries = "";
		if( (stringValues != null) && (stringValues.size() > 0) ){
			boolean first = true;
			for( String current : stringValues ){
				if( !first ){
					entries += ",";
				}				
				entries += current;
				first = false;
			}
		}
		return entries;
	}
	
	/**
	 * Joins the formatted entries with commas, e.g. "[X1|SCH|Head]". Each array must follow the
	 * INDEX_* layout.
	 */
	public String createProcedureCodeSequenceEntries(List<String[]> procedureCodeSequences){
		
		String entries = "";
		if( (procedureCodeSequences != null) && (procedureCodeSequences.size() > 0) ){
			boolean first = true;
			for( String[] current : procedureCodeSequences ){
				if( !first ){
					entries += ",";
				}				
				entries += createProcedureCodeSequenceEntry(current);
				first = false;
			}
		}
		return entries;
	}
	
	/**
	 * Any part that is null or only whitespace becomes "-", so every entry keeps three slots. For
	 * example ("X1", null, " ") gives "[X1|-|-]". Values are not trimmed or escaped, so a "|" or
	 * "," inside a value is written as is.
	 */
	public String createProcedureCodeSequenceEntry(String codeValue, String codingSchemeDesignator, String codeMeaning){
		
		StringBuilder sb = new StringBuilder(0);		
		sb.append(ENTRY_START);		
		sb.append( ((codeValue != null) && (!codeValue.trim().isEmpty()) )? codeValue : ENTRY_NO_VALUE );		
		sb.append(ENTRY_DELIMITER);
		sb.append( ((codingSchemeDesignator != null) && (!codingSchemeDesignator.trim().isEmpty()) )? codingSchemeDesignator : ENTRY_NO_VALUE );		
		sb.append(ENTRY_DELIMITER);
		sb.append( ((codeMeaning != null) && (!codeMeaning.trim().isEmpty()) )? codeMeaning : ENTRY_NO_VALUE );		
		sb.append(ENTRY_END);
		
		return sb.toString();
	}
	
	/**
	 * The array needs at least three elements, read at INDEX_CODE_VALUE,
	 * INDEX_CODING_SCHEME_DESIGNATOR and INDEX_CODE_MEANING. A null array returns null instead of
	 * an entry.
	 */
	public String createProcedureCodeSequenceEntry(String[] procedureCodeSequence){
		
		String entry = null;
		if( procedureCodeSequence != null ){
			entry = createProcedureCodeSequenceEntry(procedureCodeSequence[INDEX_CODE_VALUE], procedureCodeSequence[INDEX_CODING_SCHEME_DESIGNATOR], procedureCodeSequence[INDEX_CODE_MEANING]);
		}
		return entry;
	}
	
	
	/**
	 * FileWriter truncates an existing file and encodes with the platform default charset.
	 */
	protected BufferedWriter createFileWriter(File fileToWrite) throws IOException{
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileToWrite));
		return writer;		
	}
	
	public BufferedWriter createFileWriterResults(File fileToWrite) throws IOException{
		
		this.writerResults = createFileWriter(fileToWrite);
		return writerResults;
	}
	
	public BufferedWriter createFileWriterStatistic(File fileToWrite) throws IOException{
		
		this.writerStatistic = createFileWriter(fileToWrite);
		return writerStatistic;
	}
	
	
	/**
	 * Writes seven column names with no trailing newline. The column order must stay the same as
	 * in writeEntryResult.
	 */
	public void createHeaderResult(StringBuilder sb){
		sb.append(HEADER_SITE);
		sb.append(DELIMITER);
		sb.append(HEADER_KH);
		sb.append(DELIMITER);
		sb.append(HEADER_STUDY_UID);
		sb.append(DELIMITER);
		sb.append(HEADER_ADMISSION_ID);
		sb.append(DELIMITER);		
		sb.append(HEADER_ACCESSION_NUMBERS);
		sb.append(DELIMITER);
		sb.append(HEADER_PROCEDURE_CODE_SEQUENCES);
		sb.append(DELIMITER);
		sb.append(HEADER_PERFORMED_PROTOCOL_CODE_SEQUENCES);
	}
	
	/**
	 * Fills the seven columns in the header's order. Null scalar getters are appended by
	 * StringBuilder as "null". No line break is added, so the caller ends the row. A null entry
	 * writes nothing at all, not even the delimiters.
	 */
	public void writeEntryResult(StringBuilder sb, AppcEvaluationEntry entry){
		
		if( entry != null ){
			sb.append(entry.getSite());
			sb.append(DELIMITER);
			sb.append(entry.getKh());
			sb.append(DELIMITER);
			sb.append(entry.getStudyUid());
			sb.append(DELIMITER);
			sb.append(entry.getAdmissionId());
			sb.append(DELIMITER);
			sb.append(createStringEntries(entry.getAccessionNumbers()));
			sb.append(DELIMITER);
			sb.append(createProcedureCodeSequenceEntries(entry.getProcedureCodeSequences()));
			sb.append(DELIMITER);
			sb.append(createProcedureCodeSequenceEntries(entry.getPerformedProtocolCodeSequences()));
		}

	}
	
	/**
	 * The first two columns are the code and its overall count, as writeEntriesStatistic(sb,
	 * statistic, list) writes them. Each statistic key then adds two columns, "<key>-Studies" and
	 * "<key>-Series". For example, keys A and B give
	 * "CodeSequence;Overall;A-Studies;A-Series;B-Studies;B-Series". An empty or null map writes
	 * nothing, not even the newline.
	 */
	public void createHeaderStatistic(StringBuilder sb, HashMap<String, AppcEvaluationStatisticEntry> statistic){
		
		if( (statistic != null) && (statistic.size() > 0) ){
			sb.append(HEADER_CODE_SEQUENCES);
			sb.append(DELIMITER);
			sb.append(HEADER_OVERALL);		
			sb.append(DELIMITER);
			
			boolean first = true;
			for( Entry<String, AppcEvaluationStatisticEntry> current : statistic.entrySet() ){
				if( first ){
					first = false;
				} else {
					sb.append(DELIMITER);
				}
				sb.append(current.getKey()+"-Studies");				
				sb.append(DELIMITER);		
				sb.append(current.getKey()+"-Series");
			}			
			sb.append("\n");
		}
	}
	
	/**
	 * Sorts the parser's code entries by CodeStatEntry's natural ordering. It then writes one row
	 * per code through the three-argument overload.
	 */
	public void writeEntriesStatistic(StringBuilder sb, AppcEvaluationParser parser){
		
		if( parser != null ){

			HashMap<String, AppcEvaluationStatisticEntry> statistic = parser.getStatistic();
			
			if( (statistic != null) && (statistic.size() > 0) ){								

				List<CodeStatEntry> statCodeSequences = sortStatCodeSequences(parser.getStatCodeSequences());				
				writeEntriesStatistic(sb, statistic, statCodeSequences);
			}
		}			
	}
	
	/**
	 * Writes one row per code in the set's iteration order: the code, then the provider's type,
	 * then one "found / total" cell per statistic key. A code missing from a key's map counts as
	 * 0. The provider must not be null when the statistic is non-empty.
	 */
	public void writeEntriesStatistic(StringBuilder sb, HashMap<String, AppcEvaluationStatisticEntry> statistic, Set<String> statCodeSequences, CodeSequenceInfoProvider provider){
				
		if( (statistic != null) && (statistic.size() > 0) ){							
			
			for( String currentStatCodeSequence : statCodeSequences ){	
				
				sb.append(currentStatCodeSequence);
				sb.append(DELIMITER);	
				sb.append(provider.getType());
				sb.append(DELIMITER);
				
				boolean first = true;
				for( Entry<String, AppcEvaluationStatisticEntry> currentStatisticEntrySet : statistic.entrySet() ){
					
					AppcEvaluationStatisticEntry entry = currentStatisticEntrySet.getValue();
					
					AtomicLong foundCount = provider.getMap(entry).get(currentStatCodeSequence);
					long count = provider.getCount(entry);
					long valueToWrite = 0;
					if( foundCount != null ){
						valueToWrite = foundCount.get();
					}
					if( first ){
						first = false;
					} else {
						sb.append(DELIMITER);
					}
					sb.append(valueToWrite + " / " + count);					
				}				
				sb.append("\n");				
			}
		}			
	}
	
	
	/**
	 * Same row layout as the Set overload, but it follows the list's order, so the order can be
	 * sorted first.
	 */
	public void writeEntriesStatistic(StringBuilder sb, HashMap<String, AppcEvaluationStatisticEntry> statistic, List<CodeStatEntry> statCodeSequences, CodeSequenceInfoProvider provider){
		
		if( (statistic != null) && (statistic.size() > 0) ){							
			
			for( CodeStatEntry currentStatCodeSequence : statCodeSequences ){

				String code = currentStatCodeSequence.getCode();
								
				sb.append(code);
				sb.append(DELIMITER);
				
				sb.append(provider.getType());
				sb.append(DELIMITER);
				
				boolean first = true;
				for( Entry<String, AppcEvaluationStatisticEntry> currentStatisticEntrySet : statistic.entrySet() ){
					
					AppcEvaluationStatisticEntry entry = currentStatisticEntrySet.getValue();
					
					AtomicLong foundCount = provider.getMap(entry).get(code);
					long count = provider.getCount(entry);
					long valueToWrite = 0;
					if( foundCount != null ){
						valueToWrite = foundCount.get();
					}
					if( first ){
						first = false;
					} else {
						sb.append(DELIMITER);
					}
					sb.append(valueToWrite + " / " + count);					
				}				
				sb.append("\n");				
			}
		}			
	}
	
	/**
	 * Writes the row layout that createHeaderStatistic announces: the code, its overall count,
	 * then two cells per statistic key, procedure codes first and protocol codes second. For
	 * example, code X with count 7 and keys A and B gives "X;7;a1 / ta;a2 / ta2;b1 / tb;b2 / tb2".
	 */
	public void writeEntriesStatistic(StringBuilder sb, HashMap<String, AppcEvaluationStatisticEntry> statistic, List<CodeStatEntry> statCodeSequences){
		
		if( (statistic != null) && (statistic.size() > 0) ){							
			
			for( CodeStatEntry currentStatCodeSequence : statCodeSequences ){

				String code = currentStatCodeSequence.getCode();				
				long count = currentStatCodeSequence.getCount();
				
				sb.append(code);
				sb.append(DELIMITER);
				sb.append(count);
				sb.append(DELIMITER);
				
				boolean first = true;
				for( Entry<String, AppcEvaluationStatisticEntry> currentStatisticEntrySet : statistic.entrySet() ){
					
					AppcEvaluationStatisticEntry entry = currentStatisticEntrySet.getValue();
					
					// The flag is reassigned after each call so that only the very first cell of
					// the row is written without a leading delimiter.
					first = writeEntryStatistic(sb, first, code, entry, CODE_PROVIDER_PROCEDURE_CODES);	
					first = writeEntryStatistic(sb, first, code, entry, CODE_PROVIDER_PROTOCOL_CODES);	
				}				
				sb.append("\n");				
			}
		}			
	}
	
	/**
	 * Appends one "found / total" cell, e.g. "3 / 10", or "0 / 10" when the code is absent from
	 * the provider's map. A delimiter goes before the cell unless first is true. It returns the
	 * flag for the next call, which is always false once the cell is written.
	 */
	public boolean writeEntryStatistic(StringBuilder sb, boolean first, String code, AppcEvaluationStatisticEntry entry, CodeSequenceInfoProvider provider){

		AtomicLong foundCount = provider.getMap(entry).get(code);
		long count = provider.getCount(entry);
		long valueToWrite = 0;
		if( foundCount != null ){
			valueToWrite = foundCount.get();
		}
		if( first ){
			first = false;
		} else {
			sb.append(DELIMITER);
		}
		sb.append(valueToWrite + " / " + count);
		return first;
	}
	
	/**
	 * Does nothing unless the statistic writer has been created. The header and the rows are
	 * flushed separately, and the same builder is cleared between them.
	 */
	protected void writeStatistic(AppcEvaluationParser parser) throws IOException{
		
		if( (this.writerStatistic != null) && (parser != null) ){
			
			HashMap<String, AppcEvaluationStatisticEntry> statistic = parser.getStatistic();
			StringBuilder sb = new StringBuilder(0);	
			
			createHeaderStatistic(sb, statistic);
			writerStatistic.write(sb.toString());
			writerStatistic.flush();
			
			sb.setLength(0);
			writeEntriesStatistic(sb, parser);
			writerStatistic.write(sb.toString());
			writerStatistic.flush();
			sb.setLength(0);
		}
	}
	
	/**
	 * Returns a new list, empty for a null or empty map, so callers can iterate it without a null
	 * check.
	 */
	protected List<CodeStatEntry> sortStatCodeSequences( Map<String,CodeStatEntry> statCodeSequences ){
		
		List<CodeStatEntry> sortedList = new ArrayList<CodeStatEntry>(0);
		
		if( (statCodeSequences != null) && (!statCodeSequences.isEmpty()) ){
			
			sortedList.addAll(statCodeSequences.values());
			Collections.sort(sortedList);
		}				
		
		return sortedList;
	}
	
	/**
	 * Each writer is closed in its own try block, so a failure on the results writer still lets
	 * the statistic writer close. Failures are printed and not rethrown.
	 */
	public void close() throws Exception{
				
		try {
			if( writerResults != null ){
				writerResults.close();
			}
		} catch (Exception e) {
			System.out.println("There was a problem closing the WriterResults!");
			e.printStackTrace();
		}
		
		try {
			if( writerStatistic != null ){
				writerStatistic.close();
			}
		} catch (Exception e) {
			System.out.println("There was a problem closing the WriterStatistic!");
			e.printStackTrace();
		}
	}
	
	
	public BufferedWriter getWriterResults() {
		return writerResults;
	}
	public void setWriterResults(BufferedWriter writerResults) {
		this.writerResults = writerResults;
	}
	public BufferedWriter getWriterStatistic() {
		return writerStatistic;
	}
	public void setWriterStatistic(BufferedWriter writerStatistic) {
		this.writerStatistic = writerStatistic;
	}
}
