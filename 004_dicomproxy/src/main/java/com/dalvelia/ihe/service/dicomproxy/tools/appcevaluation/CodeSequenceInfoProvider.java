/*
 * Gives one shape to the two kinds of code sequence, so that code can handle either through the
 * same calls. The constants PCS and PPCS each route the statistic map, the count, the entry's code
 * list, the DICOM tag and a short label to the matching members of the statistic and result
 * entries.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.dcm4che3.data.Tag;

/**
 * Gives access to the data of one kind of code sequence 
 * (Procedure Code Sequence or Performed Protocol Code Sequence).
 */
public interface CodeSequenceInfoProvider {
	
	/**
	 * Procedure Code Sequence: this is set on the Study level objects, so its count is the number
	 * of studies.
	 */
	CodeSequenceInfoProvider PCS = new CodeSequenceInfoProvider() {
		@Override
		public HashMap<String, AtomicLong> getMap(AppcEvaluationStatisticEntry entry) {
			return entry.getProcedureCodeSequencesMap();
		}
		@Override
		public long getCount(AppcEvaluationStatisticEntry entry) {
			return entry.getCountStudies();
		}
		@Override
		public List<String[]> getCodeSequences(AppcEvaluationEntry entry) {
			return entry.getProcedureCodeSequences();
		}
		@Override
		public void setCodeSequences(AppcEvaluationEntry entry, List<String[]> codeSequences) {
			entry.setProcedureCodeSequences(codeSequences);
		}
		@Override
		public int getDicomTag() {
			return Tag.ProcedureCodeSequence;
		}
		@Override
		public String getType() {
			return "PCS";
		}
	};

	/**
	 * Performed Protocol Code Sequence: this is set on the Series level objects, so its count is
	 * the number of series.
	 */
	CodeSequenceInfoProvider PPCS = new CodeSequenceInfoProvider() {
		@Override
		public HashMap<String, AtomicLong> getMap(AppcEvaluationStatisticEntry entry) {
			return entry.getPerformedProtocolCodeSequencesMap();
		}
		@Override
		public long getCount(AppcEvaluationStatisticEntry entry) {
			return entry.getCountSeries();
		}
		@Override
		public List<String[]> getCodeSequences(AppcEvaluationEntry entry) {
			return entry.getPerformedProtocolCodeSequences();
		}
		@Override
		public void setCodeSequences(AppcEvaluationEntry entry, List<String[]> codeSequences) {
			entry.setPerformedProtocolCodeSequences(codeSequences);
		}
		@Override
		public int getDicomTag() {
			return Tag.PerformedProtocolCodeSequence;
		}
		@Override
		public String getType() {
			return "PPCS";
		}
	};

	/**
	 * The map of the statistic entry that holds the AtomicLong counters for this kind of sequence.
	 */
	HashMap<String, AtomicLong> getMap(AppcEvaluationStatisticEntry entry);
	long getCount(AppcEvaluationStatisticEntry entry);
	List<String[]> getCodeSequences(AppcEvaluationEntry entry);
	/**
	 * Writes the code list for this kind of sequence into the given result entry.
	 */
	void setCodeSequences(AppcEvaluationEntry entry, List<String[]> codeSequences);
	int getDicomTag();
	String getType();
}
