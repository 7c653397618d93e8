package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dcm4che3.data.Attributes;

/**
 * This class is the base to evaluate the amount of important information for
 * IHE Radiology AppC that are in a C-FIND response.
 * <br>
 * It contains the basic functionality of calling the AppC (depending 
 * on the way realized by an inherited class), reading the 
 * answers and writing the statistics about number of attributes
 * that are used as input to trigger the usage of AppC logic.
 * <br><br>
 * Todo: 
 * <br> - Handle the used ids to not interfere with the production system 
 *      (e.g. given Study UID, Accession Number, etc.)
 * 
 *
 */
public abstract class AppcEvaluatorBase {
	
	/**
	 * The used properties.
	 * 
	 * TODO:
	 * - This is not used at the moment!
	 */
	protected Properties config = null;
	/**
	 * The path to the config properties file.
	 * 
	 * TODO:
	 * - This is not used at the moment!
	 */
	protected File configFile = null;
	/**
	 * The path to the folder with tasks.
	 */
	protected File tasksFolder = null;
	/**
	 * The path to the result folder.
	 */
	protected File resultsFolder = null;
	/**
	 * The maximum number of tasks to read from tasks folder, 
     * based on this maximum amount tests will be run.
     * -1 is all
	 */
	protected int limit = -1;
	/**
	 * The delay between the calls.
	 */
	protected long delay = -1;
	/**
	 * If the name of the tasks' parent folder is used as sub folder 
	 * of the result folder.
	 */
	protected boolean useParentFolderForResult = false;
	/**
	 * To store the parsed task folder.
	 */
	protected Map<String, String[]> parsedTaskFolder = null;
	/**
	 * The study uids (keys) of the parsed tasks in their order.
	 */
	protected List<String> listOfTasks = null;
	/**
	 * The parser to use for the evaluation.
	 */
	protected AppcEvaluationParser parser = null;
	/**
	 * The writer to use for the writing.
	 */
	protected AppcEvaluationWriter writer = null;

	/**
	 * The constructor to create an instance to start a run of the 
	 * AppcEvaluator.
	 * 
	 * @param configFile The path to the config properties file.
	 * @param tasksFolder The path to the folder with tasks.
	 * @param resultsFolder The path to the result folder.
	 * @param limit The maximum number of tasks to read from tasks folder, 
     * based on this maximum amount tests will be run.
     * -1 is all
	 * @param delay The delay.
	 * @param useParentFolderForResult If the name of the tasks' parent 
	 * folder is used as sub folder of the result folder.
	 */
	public AppcEvaluatorBase(
			File configFile, File tasksFolder, File resultsFolder, 
			int limit, long delay, boolean useParentFolderForResult) {

		this.configFile = configFile;
		this.tasksFolder = tasksFolder;
		this.resultsFolder = resultsFolder;
		this.limit = limit;
		this.delay = delay;
		this.useParentFolderForResult = useParentFolderForResult;
		
		// The same parser instance is later handed to writeStatistic in shutdown.
		parser = new AppcEvaluationParser();
		writer = new AppcEvaluationWriter();
	}

	/**
	 * Initialize the AppcEvaluator (e.g. open connection, disable internal 
	 * caching).
	 * 
	 * @throws Exception If there is a problem with initializing.
	 */
	protected abstract void doInitialize() throws Exception;
	
	/**
	 * A request to find the Study level data (aka metadata) for the specific 
	 * StudyInstanceUID.
	 * 
	 * @param studyInstanceUID The StudyInstanceUID of the Study to query for.
	 * 
	 * @return The result of the request, it can return null if nothing could 
	 * be found or a List with the found Study level DICOM 
	 * <code>org.dcm4che3.data.Attributes</code> objects.
	 * 
	 * @throws Exception If there was a problem with searching.
	 */
	protected abstract List<Attributes> doFindStudy(String studyInstanceUID) 
			throws Exception;

	/**
	 * A request to find the Series level data (aka metadata) for the specific 
	 * StudyInstanceUID.
	 * 
	 * @param studyInstanceUID The StudyInstanceUID of the related
	 * Study to query for.
	 * 
	 * @return The result of the request, it can return null if nothing 
	 * could be found or a List with the found Series level DICOM 
	 * <code>org.dcm4che3.data.Attributes</code> objects.
	 * 
	 * @throws Exception If there was a problem with searching.
	 */
	protected abstract List<Attributes> doFindSeries(String studyInstanceUID) 
			throws Exception;
	
	/**
	 * The start function for the evaluation.
	 * <br><br>
	 * Does the needed test evaluation (Study/Series Level) and logs
	 * statistical information to csv files.
	 * 
	 * @throws Exception 
	 */
	public void start() throws Exception {
		
		System.out.println("AppcEvaluator start");
		printValues();
		
		/*
		 * Parse the tasks folder for files to evaluate.
		 */
		try {
			// Any failure while parsing, including a tasks path that is not a directory, aborts
			// the whole run before any file is created.
			parsedTaskFolder = this.parseTasksFolder(
					this.tasksFolder, this.limit);
			
			if( (parsedTaskFolder != null) && (parsedTaskFolder.size() > 0)) {
				
				// The limit was already applied to the files read, so it caps tasks again here.
				// Duplicates and skipped names can leave fewer tasks than the limit: limit 10 over
				// 10 files with 2 duplicate study UIDs gives 8 tasks, and all 8 are used.
				final int tasksToRead = (limit > 0 && limit <= parsedTaskFolder.size()) ? limit : parsedTaskFolder.size();
				listOfTasks = new ArrayList<>(parsedTaskFolder.keySet());
				
				for (int i = 0; i < tasksToRead; i++) {
					final String[] currentEntry = parsedTaskFolder.get(listOfTasks.get(i));
					
					for (int x = 0; x < currentEntry.length; x++) {
						System.out.println("Entry-" + i + "-" + x + ": " + currentEntry[x]); 
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			System.out.println("AppcEvaluator aborted.");
			return;
		}

		if(parsedTaskFolder == null || parsedTaskFolder.size() == 0) {
			System.out.println("No tasks available to query -> do nothing");
			return;
		}
		
		// listOfTasks is set whenever this point is reached with a non-empty map, so indices below
		// runs are valid.
		final int runs = (limit > 0 && limit <= parsedTaskFolder.size()) ? limit : parsedTaskFolder.size();

		System.out.println("runs: " + runs);
		if( runs > 0 ) {
			
			// Initialize Evaluator (e.g. open connection).
			doInitialize();

			/*
             * Prepare result files: result.csv and statistic.csv
             */
			File folderParentResult = null;
			String pathFolderParentResult = resultsFolder.getPath();
			
			if( useParentFolderForResult ) {
				// Every parsed file comes from the same tasks folder, so [4] is the same for all
				// tasks and the first entry stands for all of them.
				final String[] firstEntry = parsedTaskFolder.get(listOfTasks.get(0));
				// [4] holds the name of the tasks' parent folder
				pathFolderParentResult += File.separator + firstEntry[AppcEvaluationUtil.FILE_NAME_PART_INDEX_PARENT_FOLDER];
			}
			System.out.println("pathFolderParentResult: " + pathFolderParentResult);
			folderParentResult = new File( pathFolderParentResult );
			// mkdir creates only the last directory level and its result is ignored, so an
			// existing folder is reused and a missing results folder leaves the files unwritable.
			folderParentResult.mkdir();

			// Statistic Entry results writer
			File fileToWriteToStatistic = new File(folderParentResult,"statistic.csv");
			System.out.println("Write statistic to: " + fileToWriteToStatistic.getAbsolutePath());
			// statistic.csv is only opened here; its content is written in shutdown() from the
			// parser.
			this.writer.createFileWriterStatistic(fileToWriteToStatistic);
			
			// Detail Entry results writer
			File fileToWriteToResults = new File(folderParentResult,"result.csv");
			System.out.println("Write results to: " + fileToWriteToResults.getAbsolutePath());
			this.writer.createFileWriterResults(fileToWriteToResults);
			
			// Write Entry result's Header
			final StringBuilder sb = new StringBuilder(0);
			// The header is written and flushed before any query, so result.csv has its header
			// even if a later task throws.
			this.writer.createHeaderResult(sb);
			this.writer.getWriterResults().write(sb.toString());
			this.writer.getWriterResults().flush();
			// The builder is shared with the entry loop and must be empty before each entry is
			// appended.
			sb.setLength(0);
			
			for (int i = 0; i < runs; i++) {
				/*
				 * Get the task by its index.
				 */
				final String[] currentTask = parsedTaskFolder.get(listOfTasks.get(i));

				// A null entry means no study was found, and such a task writes no line.
				final AppcEvaluationEntry entry = doEvaluation(currentTask, delay);
				
				if( entry != null ) {
					/* 
					 * Write result of single task into detail result csv file.
					 */
					this.writer.writeEntryResult(sb, entry);
					// The line feed is written before each entry, so it also ends the header line
					// and the file has no trailing line feed.
					this.writer.getWriterResults().newLine();  // Line feed
					this.writer.getWriterResults().write(sb.toString());
					this.writer.getWriterResults().flush();
					// Clearing keeps one builder for all entries without carrying text into the
					// next line.
					sb.setLength(0);
				} 
			}

		}

		System.out.println("AppcEvaluator end");		
	}
	
	/**
	 * Prints all processed members to the console.
	 * 
	 */
	protected void printValues() {
		System.out.println("Values to use");
		// Both folders must be non-null, because this runs before the guarded parsing block.
		System.out.println("  tasksFolder: " + tasksFolder.getAbsolutePath());
		System.out.println("  resultsFolder: " + resultsFolder.getAbsolutePath());
		System.out.println("  delay: " + delay);
		System.out.println("  limit: " + limit);
		System.out.println("  useParentFolderForResult: " + useParentFolderForResult);
	}

	/**
	 * Parses all the tasks from the given folder.
	 * <br><br>
	 * Removes all duplicates.
	 * 
	 * @param folder The folder with tasks.
	 * @param limit The maximum number of tasks to read from tasks folder, 
	 * based on this maximum amount tests will be run.
     * -1 is all
	 * 
	 * @return The parsed tasks in a map, a specific study uid (map key) 
	 * is only allowed to be added once).
	 * 
	 * @throws Exception If there are problems with parsing.
	 */
	protected Map<String, String[]> parseTasksFolder(
			final File folder, final int limit ) throws Exception {

		if( !folder.isDirectory() ) {
			throw new Exception("The given taskfolder is not a directory! '" 
					+ folder.getAbsolutePath() + "'");
		}
		
		/*
		 * Read and parse the given file content in the folder.
		 */
		final Map<String, String[]> parsedTaskFolderMap = new LinkedHashMap<>(0);
		final File[] filesInDirectory = folder.listFiles();
		// listFiles returns null on an I/O error, which yields an empty map and a "no tasks" exit.
		if( filesInDirectory != null ) {
			
			int amountOfFiles = filesInDirectory.length;
			System.out.println("Files in directory: " + amountOfFiles);
			
			// The limit caps the files examined, not the accepted tasks. listFiles has no defined
			// order, so which files fall inside the limit depends on the file system.
			if( (limit > 0) && (limit <= amountOfFiles) ) {
				System.out.println("Limit to : " + limit);
				amountOfFiles = limit;
			}
			
			if( amountOfFiles > 0 ) {
				for (int i = 0; i < amountOfFiles ; i++) {
					final File currentFile = filesInDirectory[i];
					// The parent is never null here because every file comes from listing the
					// folder.
					final String[] parsedFileName = parseFileName(currentFile.getName(), currentFile.getParentFile().getName());
					
					/*
					 * Only accept parsed entries.
					 */
					if( parsedFileName != null ) {

						/*
						 * Parse the information and add it to the map.
						 */
						final String studyUid = parsedFileName[AppcEvaluationUtil.FILE_NAME_PART_INDEX_STUDY_UID];
						System.out.println("Parsed StudyUid from filename: " + studyUid );
						// The first file per study UID wins. The LinkedHashMap keeps insertion
						// order, and start and getParentTaskEntryByIndex rely on that order
						// through listOfTasks.
						if( !parsedTaskFolderMap.containsKey(studyUid) ) {
							System.out.println("New! -> add");
							parsedTaskFolderMap.put(studyUid, parsedFileName);
						}
						else {
							System.out.println("Duplicate! -> skip");
						}
					}
				}
			}
		}
		
		System.out.println("Resulting tasks: " + parsedTaskFolderMap.size());
		return parsedTaskFolderMap;
	}
	

	/**
	 * Parses the filename.
	 * 
	 * @param fileName The filename that has the extracted infromation for the
	 * requests (separated by '-')
	 * @param parentFolderName The name of the folder containing the file.
	 * 
	 * @return The array of fileName parts or null if the filename does not
	 * have four parts
	 * <br>[0] Accession Number 
	 * <br>[1] Patient ID
	 * <br>[2] Patient Birthdate
	 * <br>[3] Study UID
	 * <br>[4] Parent folder name
	 */
	protected String[] parseFileName(final String fileName, final String parentFolderName) {
		
		String[] parsedInfo = null;
		System.out.println ("parentFolderName: '" + parentFolderName + "'");
		System.out.println ("parseFileName: '" + fileName + "'");
		// A null or empty name returns null, and the caller skips it.
		if( fileName != null && !fileName.isEmpty() ) {
			
			// The name must split into exactly four parts. For example, "A1-P7-19800101-1.2.3.jsn"
			// gives four parts, but a hyphen inside any field gives five or more and the file is
			// skipped.
			final String[] fileNameParts = fileName.split("-");
			final int amountOfFileNameParts = fileNameParts.length;
			if( amountOfFileNameParts == AppcEvaluationUtil.FILE_NAME_PARTS ) {
				// We need an array with one more element (String[]{... , parentFolderName})
				parsedInfo = new String[AppcEvaluationUtil.FILE_NAME_PARTS + 1];
			
				/*
				 * Split and parse the fileName:
				 * 
				 * accessionNo - patient id - patient birthdate - study uid.jsn
				 * 
				 * 1. Accession Number
				 * 2. Patient ID
				 * 3. Patient Birthdate
				 * 4. Study UID
				 */
				for (int i = 0; i < amountOfFileNameParts; i++) {
					String currentFileNamePart = fileNameParts[i];
					System.out.println("fileNameParts-" + i + ": " + currentFileNamePart );
					// Remove filename extension.
					if( i == AppcEvaluationUtil.FILE_NAME_PART_INDEX_STUDY_UID ) {
						// Only a ".jsn" suffix is removed, found with lastIndexOf so the dots
						// inside the UID stay: "1.2.3.jsn" becomes "1.2.3". Any other extension
						// remains part of the study UID.
						final int posFileExtension = currentFileNamePart.lastIndexOf(".jsn");
						if( posFileExtension >= 0 ) {
							currentFileNamePart = currentFileNamePart.substring(0, posFileExtension);
						}
					}
					parsedInfo[i] = currentFileNamePart;
				}
				// Append parent's folder name at the end
				parsedInfo[AppcEvaluationUtil.FILE_NAME_PART_INDEX_PARENT_FOLDER] = parentFolderName;
			}
			else {
				System.out.println("Filename does not have the expected number of parts -> skip");
			}
		}
		
		return parsedInfo;
	}

	/**
	 * Do the evaluation request base on the given parameters.
	 * <br><br>
	 * Queries the Study and Series level and parses the results into 
	 * an entry.
	 * 
	 * @param parentTaskEntry The array of entry content 
	 * <br>[0] Accession Number 
	 * <br>[1] Patient ID
	 * <br>[2] Patient Birthdate
	 * <br>[3] Study UID
	 * <br>[4] Parent folder name
	 * 
	 * @param delay The delay between two successive requests in milliseconds.
	 * 
	 * @return The evaluated entry or null if no Study was found.
	 * 
	 * @throws Exception 
	 */
	protected AppcEvaluationEntry doEvaluation(
			final String[] parentTaskEntry, final long delay) throws Exception {

		AppcEvaluationEntry entry = null;
		List<Attributes> resStudy = null;
		List<Attributes> resSeries = null;
		if(parentTaskEntry != null && parentTaskEntry.length > 0) {
			
			// Index 3 is the study UID; a blank UID returns null without querying.
			final String styUid = parentTaskEntry[AppcEvaluationUtil.FILE_NAME_PART_INDEX_STUDY_UID];
			if(styUid == null || styUid.trim().isEmpty()) {
				return entry;
			}
			
			System.out.println("Query for styUid '" + styUid + "'");

			// The delay comes before each of the two queries, so one task waits up to twice the
			// delay: 500 ms gives 1000 ms per found study.
			if( delay > 0 ) {
				System.out.println("Wait " + delay + " ms");
				Thread.sleep(delay);
			}
			
			// Do Study Query and process results
			resStudy = this.doFindStudy(styUid);
			if (resStudy != null && resStudy.size() > 0) {

				System.out.println("Found studies: " +  resStudy.size());
				// Only the first returned study is analysed, even if several match.
				final Attributes foundStudy = resStudy.get(0);
				
				// Instantiate result entry here because we need to now that we found a Study
				entry = new AppcEvaluationEntry(parentTaskEntry);
			
				if( delay > 0 ) {
					System.out.println("Wait " + delay + " ms");
					Thread.sleep(delay);
				}
		
				// Do Series Query and process results
				resSeries = this.doFindSeries(styUid);
				if (resSeries != null && resSeries.size() > 0) {

					System.out.println("Found series: " + resSeries.size());

					System.out.println("Series found");
					System.out.println("Returned Series: ");
					System.out.println(resSeries);
				}
				else {

					System.out.println("No Series found -> do nothing");
				
				}
				
				// Analyze the found Study and Series.
				parser.parse(entry, foundStudy, resSeries);
				
			}
			else {

				System.out.println("No Study found -> do nothing");
			
			}
			
		}
		
		return entry;
	}

	/**
	 * Finalize and Shutdown the AppcEvaluator.
	 * Writes the Statistic to the appropriate file and closes the writer.
	 * 
	 * @throws Exception If there is a problem with finalizing or shutting down.
	 */
	public void shutdown() throws Exception {
		try {
			if( this.writer != null ) {
				// The statistic comes from the parser used throughout start, so shutdown must
				// follow start. Writer errors are printed and not rethrown.
				this.writer.writeStatistic(this.parser);
				this.writer.close();
			}
		}
		catch (Exception e) {
			System.out.println("There was a problem with the Writer!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves a given index's task parameters.
	 * @param index The index of the task.
	 * @return The parsed task entry.
	 */
	protected String[] getParentTaskEntryByIndex(int index) {
		// listOfTasks is only set in start, so calling this earlier throws a NullPointerException.
		final String[] foundEntry = parsedTaskFolder.get(listOfTasks.get(index));
		return foundEntry;
	}

}
