package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Test implementation of the evaluator that creates random Study and 
 * Series objects in memory instead of querying a system.
 * 
 *
 */
public class AppcEvaluatorTest extends AppcEvaluatorBase {
	
	/**
	 * Each entry is CodeValue, CodingSchemeDesignator and CodeMeaning, in that order.
	 */
	protected static final List<String[]> TEST_CODE_SEQUENCES = new ArrayList<String[]>(0);
	
	static {
		TEST_CODE_SEQUENCES.add(new String[]{"U_RO090514", "99ORBIS", "Sprunggelenk li."});
		TEST_CODE_SEQUENCES.add(new String[]{"RO0803", "99ORBIS", "Mammographie bds"});
		TEST_CODE_SEQUENCES.add(new String[]{"SO0507", "99ORBIS", "US Mamma bds."});
		TEST_CODE_SEQUENCES.add(new String[]{"U_RO090502", "99ORBIS", "Hüfte re.  (ap und axial"});
		TEST_CODE_SEQUENCES.add(new String[]{"CT0610", "99ORBIS", "CT knöchernes Becken"});
		TEST_CODE_SEQUENCES.add(new String[]{"CTKO_03", "99ORBIS", "CT Schädel und HWS ohne  KM"});
		TEST_CODE_SEQUENCES.add(new String[]{"CT0101", "99ORBIS", "Schädel ohne KM"});
		TEST_CODE_SEQUENCES.add(new String[]{"RO0104", "99ORBIS", "Thorax auf der Station"});
		TEST_CODE_SEQUENCES.add(new String[]{"G-SD_TC99M", "99SAP", "SD_TC99M"});
		TEST_CODE_SEQUENCES.add(new String[]{"CT0301", "99ORBIS", "CT Thorax"});
		TEST_CODE_SEQUENCES.add(new String[]{"CT0909_K", "99ORBIS", "CTA Pulmonalarterien"});
		TEST_CODE_SEQUENCES.add(new String[]{"U_RO090409", "99ORBIS", "Beckenübersicht"});
		TEST_CODE_SEQUENCES.add(new String[]{"CT0501", "99ORBIS", "CT gesamtes Abdomen / Retroperitoneum"});
		TEST_CODE_SEQUENCES.add(new String[]{"RO01", "99ORBIS", "Thorax"});
		TEST_CODE_SEQUENCES.add(new String[]{"MR0205_K", "99ORBIS", "MR BWS - LWS mit KM"});
		TEST_CODE_SEQUENCES.add(new String[]{"CTKO_22_K", "99ORBIS", "CT Schädel, Thorax, Abdomen, ges. WS und Becken mit KM"});
	}
	
	protected HashMap<String, Attributes> testStudies = new HashMap<String, Attributes>(0);
	protected HashMap<String, List<Attributes>> testSeries = new HashMap<String, List<Attributes>>(0);
	
	public AppcEvaluatorTest(
			File configFile, File tasksFolder, File resultsFolder, 
			int limit, long delay, boolean useParentFolderForResult) {

		
		super(configFile,tasksFolder,resultsFolder,limit,delay, useParentFolderForResult);
	}
	
	@Override
	protected void doInitialize() throws Exception {
		/*
		 * The test data is created from the imported task files, 
		 * not from the config data.
		 */
		
		final int numberOfTestStudies = this.parsedTaskFolder.size();
		System.out.println("numberOfTestStudies: " + numberOfTestStudies);
		
		List<String[]> procedureCodes = new ArrayList<String[]>(0);
		List<String[]> performedCodes = new ArrayList<String[]>(0);
		
		// Test data is built for every parsed task, not only for the limited number of runs.
		for (int i = 0; i < numberOfTestStudies; i++) {
			final String[] testStudyTaskInfo = this.getParentTaskEntryByIndex(i);
			final String testStudyUid = testStudyTaskInfo[3];
			
			// Procedure Code Sequence (PCS)
			procedureCodes.clear();
			// Tasks at index 5 and 10 get an empty list, so their study has no
			// ProcedureCodeSequence at all.
			if( i != 5 && i != 10 ) {
				for (int x = 0; x < 3; x++) {
					final String[] code = this.createRandomCodeSequence();
					procedureCodes.add(code);
				}
			}
			// Accession number and admission ID are random, for example "accessionNumber_7", not
			// taken from the task file.
			final Attributes createdTestStudy = AppcEvaluatorTest.createTestStudy(testStudyUid, "accessionNumber_" + this.createRandomNumber(), "admissionId_" + this.createRandomNumber(), procedureCodes);
			this.testStudies.put(testStudyUid, createdTestStudy);
			
			// Performed Protocol Code Sequence (PPCS)
			performedCodes.clear();
			List<Attributes> testSeriesToAdd = new ArrayList<Attributes>(2);
			for (int y = 0; y < 2; y++) {
				// performedCodes is not cleared between the two series, so for tasks from index 2
				// on the first series gets 5 codes and the second 10.
				if( i != 1 && i != 0 ) {
					for (int x = 0; x < 5; x++) {
						final String[] code = this.createRandomCodeSequence();
						performedCodes.add(code);
					}
				}
				final Attributes createdTestSeries = AppcEvaluatorTest.createTestSeries(testStudyUid, "accessionNumber_" + this.createRandomNumber(), "admissionId_" + this.createRandomNumber(), performedCodes);
				testSeriesToAdd.add(createdTestSeries);
			}
			this.testSeries.put(testStudyUid, testSeriesToAdd);
		}
		
	}
	
	@Override
	protected List<Attributes> doFindStudy(String studyInstanceUID) throws Exception {
		List<Attributes> result = null;
		final Attributes found = this.testStudies.get(studyInstanceUID);
		if( found != null ) {
			// An unknown UID returns null, which doEvaluation treats as "no study found".
			result = new ArrayList<Attributes>(1);
			result.add(found);
		}
		
		return result;
	}
	
	@Override
	protected List<Attributes> doFindSeries(String studyInstanceUID) throws Exception {
		// The stored list itself is returned; an unknown UID gives null.
		return this.testSeries.get(studyInstanceUID);
	}
	
	/**
	 * Creates a random number between 0 and 10.
	 * 
	 * @return The randomly created number.
	 */
	protected int createRandomNumber() {
		return AppcEvaluationUtil.createRandomNumber(0,10);
	}
	
	/**
	 * Creates randomly a Code sequence entry.
	 * 
	 * @return The array of code sequence entry content 
	 * <br>[0] CodeValue
	 * <br>[1] CodingSchemeDesignator
	 * <br>[2] CodeMeaning
	 */
	protected String[] createRandomCodeSequence() {
		int randomNumber = this.createRandomNumber();
		final int testCodeSequenceIndexMax = AppcEvaluatorTest.TEST_CODE_SEQUENCES.size() - 1;
		// With 16 entries the largest index is 15, so as long as createRandomNumber stays within 0
		// to 10 the clamp never triggers and entries after index 10 are never chosen.
		if( randomNumber > testCodeSequenceIndexMax ) {
			randomNumber = testCodeSequenceIndexMax;
		}
		return AppcEvaluatorTest.TEST_CODE_SEQUENCES.get(randomNumber);
	}
	
	/**
	 * Create a simple test Study DICOM object.
	 * 
	 * @param studyUid Study Instance UID. (STUDY UID).
	 * 
	 * @param accessionNumber Accession Number. (STUDY AccessionNumber)
	 * 
	 * @param admissionId Admission ID. (STUDY AdmissionID)
	 * 
	 * @param codeSequences The array of code sequence entry content 
	 * <br>[0] ProcedureCodeSequence CodeValue
	 * <br>[1] ProcedureCodeSequence CodingSchemeDesignator
	 * <br>[2] ProcedureCodeSequence CodeMeaning
	 * 
	 * @return The created test Study DICOM object.
	 * 
	 */
    protected static Attributes createTestStudy(
    		String studyUid, String accessionNumber, String admissionId, List<String[]> codeSequences) {

		final Attributes testStudy = new Attributes(1);
		testStudy.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		testStudy.setString(Tag.StudyInstanceUID, VR.UI, studyUid );
		
		if( accessionNumber != null ) {
			testStudy.setString(Tag.AccessionNumber, VR.ST, accessionNumber);
		}
		if( admissionId != null ) {
			testStudy.setString(Tag.AdmissionID, VR.LT, admissionId);
		}

		// A null or empty list leaves the sequence out rather than adding an empty one.
		if( codeSequences != null && !codeSequences.isEmpty() ) {
			
			final Sequence procedureSequence = testStudy.newSequence(Tag.ProcedureCodeSequence, codeSequences.size());

			for (String[] current : codeSequences) {
				final Attributes procedureCodeSequenceToAdd = new Attributes();
				procedureCodeSequenceToAdd.setString(Tag.CodeValue, VR.ST, current[0]);
				procedureCodeSequenceToAdd.setString(Tag.CodingSchemeDesignator, VR.ST, current[1]);
				procedureCodeSequenceToAdd.setString(Tag.CodeMeaning, VR.LT, current[2]);
				
				procedureSequence.add(procedureCodeSequenceToAdd);
			}

			return testStudy;
		}

		return testStudy;
		
	}

	/**
	 * Create a simple test Series DICOM object.
	 * 
	 * @param studyUid Study Instance UID. (STUDY UID).
	 * 
	 * @param accessionNumber Accession Number. (SERIES AccessionNumber)
	 * 
	 * @param admissionId Admission ID. (STUDY AdmissionID)
	 * 
	 * @param codeSequences The array of code sequence entry content 
	 * <br>[0] PerformedProtocolCodeSequence CodeValue
	 * <br>[1] PerformedProtocolCodeSequence CodingSchemeDesignator
	 * <br>[2] PerformedProtocolCodeSequence CodeMeaning
	 * 
	 * @return The created test Series DICOM object.
	 * 
	 */
    protected static Attributes createTestSeries(
    		String studyUid, String accessionNumber, String admissionId, List<String[]> codeSequences) {

		final Attributes testSeries = new Attributes(1);
		testSeries.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
		testSeries.setString(Tag.StudyInstanceUID, VR.UI, studyUid );
		
		if( accessionNumber != null ) {
	        // Unlike the study, the series carries the accession number inside a
	        // RequestAttributesSequence item.
	        Sequence requestAttributesSequence = testSeries.newSequence(Tag.RequestAttributesSequence, 1);
			Attributes requestAttributes = new Attributes();
			requestAttributes.setString(Tag.AccessionNumber, VR.ST, accessionNumber);
			requestAttributesSequence.add(requestAttributes);
		}
		if( admissionId != null ) {
			testSeries.setString(Tag.AdmissionID, VR.LT, admissionId);
		}

		if( codeSequences != null && !codeSequences.isEmpty() ) {
			
			final Sequence procedureSequence = testSeries.newSequence(Tag.PerformedProtocolCodeSequence, codeSequences.size());

			for (String[] current : codeSequences) {
				final Attributes procedureCodeSequenceToAdd = new Attributes();
				procedureCodeSequenceToAdd.setString(Tag.CodeValue, VR.ST, current[0]);
				procedureCodeSequenceToAdd.setString(Tag.CodingSchemeDesignator, VR.ST, current[1]);
				procedureCodeSequenceToAdd.setString(Tag.CodeMeaning, VR.LT, current[2]);
				
				procedureSequence.add(procedureCodeSequenceToAdd);
			}

			return testSeries;
		}

		return testSeries;
		
	}
    
	
}
