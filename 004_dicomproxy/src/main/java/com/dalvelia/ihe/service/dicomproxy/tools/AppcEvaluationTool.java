/*
 * Command-line entry point that gathers folder paths and connection settings, then runs an
 * AppcEvaluator over a tasks folder and writes its results to a results folder. Arguments are
 * parsed first. The tasks and results folders are always required, while host, port and both AETs
 * are required only when no -cfg file is given. With a config file, its XML properties then
 * replace host, port and both AETs and may replace the device name. The evaluator is held in a
 * static field so a shutdown hook can call shutdown when the JVM exits after start returns or
 * fails.
 */
package com.dalvelia.ihe.service.dicomproxy.tools;

import com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation.AppcEvaluator;
import com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation.AppcEvaluatorBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AppcEvaluationTool {
	/**
	 * Option names matched exactly against each argument. All but -use-parent-folder-for-result
	 * take the following argument as their value.
	 */
	public static final String PROG_ARG_CONFIG                  = "-cfg";
	public static final String PROG_ARG_TASKS_FOLDER            = "-tasks-folder";
	public static final String PROG_ARG_RESULTS_FOLDER          = "-results-folder";
	public static final String PROG_ARG_LIMIT                   = "-limit";
	public static final String PROG_ARG_DEVICE_NAME             = "-deviceName";
	public static final String PROG_ARG_HOST                    = "-host";
	public static final String PROG_ARG_PORT                    = "-port";
	public static final String PROG_ARG_CALLING_AET             = "-callingAET";
	public static final String PROG_ARG_CALLED_AET              = "-calledAET";
	public static final String PROG_ARG_DELAY                   = "-delay";
	public static final String PROG_ARG_USE_PARENT_FOLDER       = "-use-parent-folder-for-result";
	
	/**
	 * Keys read from the XML properties file given by -cfg.
	 */
	public static final String CFG_KEY_DEVICE_NAME        = "deviceName";
	public static final String CFG_KEY_HOST               = "host";
	public static final String CFG_KEY_PORT               = "port";
	public static final String CFG_KEY_CALLING_AET        = "callingAET";
	public static final String CFG_KEY_CALLED_AET         = "calledAET";
	
	public static final String CFG_VALUE_DEFAULT_DEVICE_NAME  = "storescu";
	/**
	 * Default pause in milliseconds, used unless -delay is given.
	 */
	public static final long CFG_VALUE_DEFAULT_DELAY          = 250L;
	
	/**
	 * Static so the anonymous shutdown hook thread can reach the evaluator created in main.
	 */
	protected static AppcEvaluatorBase appcEvaluator = null;
	
	public static void main(String[] args) {
		System.out.println("AppcEvaluationTool started.");
		
		// configure log4j
		BasicConfigurator.configure();
		// The root log4j logger is set to TRACE, so every logger below it emits trace output,
		// including the trace blocks of the task classes.
		Logger.getRootLogger().setLevel(Level.TRACE);
		
		// parse parameters
		Properties config = null;
		File configFile = null, tasksFolder = null, resultsFolder = null;
		
		// Options from config file
		String deviceName = CFG_VALUE_DEFAULT_DEVICE_NAME;
		String callingAET = null, calledAET = null;
		String host       = null;
		// -1 marks an unset port, and any value of 0 or below counts as missing in the check
		// below.
		int port          = -1;
		
		// Options from the command line
		int limit             = -1;
		long delay            = CFG_VALUE_DEFAULT_DELAY;
		boolean useParentFolderForResult = false;
		
		try {
			// # Load from command line
			for (int i = 0; i < args.length; i++) {
				String param = args[i];
				if (PROG_ARG_CONFIG.equals(param)) {
					// Pre-incrementing i consumes the option's value, so for "-port 104" i moves
					// onto "104" and the loop's i++ then moves past it. An option given last with
					// no value throws ArrayIndexOutOfBoundsException, which is caught below.
					param = args[++i];
					configFile = new File(param);
					if (!configFile.exists()) {
						throw new RuntimeException("Config file does not exist: " + configFile.getAbsolutePath());
					}
				} else if (PROG_ARG_TASKS_FOLDER.equals(param)) {
					param = args[++i].trim();
					tasksFolder = new File(param);
					if (!tasksFolder.exists()){
						throw new RuntimeException("Tasks folder does not exist: " + tasksFolder.getAbsolutePath());
					}
				} else if (PROG_ARG_RESULTS_FOLDER.equals(param)) {
					param = args[++i].trim();
					resultsFolder = new File(param);
					if (!resultsFolder.exists()){
						throw new RuntimeException("Results folder does not exist: " + resultsFolder.getAbsolutePath());
					}
				} else if (PROG_ARG_DEVICE_NAME.equals(param)) {
					param = args[++i].trim();
					deviceName = param;
				} else if (PROG_ARG_HOST.equals(param)) {
					param = args[++i].trim();
					host = param;
				} else if (PROG_ARG_PORT.equals(param)) {
					param = args[++i].trim();
					// A non-numeric value throws NumberFormatException, which the catch below
					// reports along with the usage text.
					port = Integer.valueOf(param);
				} else if (PROG_ARG_CALLING_AET.equals(param)) {
					param = args[++i].trim();
					callingAET = param;
				} else if (PROG_ARG_CALLED_AET.equals(param)) {
					param = args[++i].trim();
					calledAET = param;
				} else if (PROG_ARG_LIMIT.equals(param)) {
					param = args[++i].trim();
					limit = Integer.valueOf(param);
				} else if (PROG_ARG_DELAY.equals(param)) {
					param = args[++i].trim();
					delay = Long.valueOf(param);
				} else if (PROG_ARG_USE_PARENT_FOLDER.equals(param)) {
					// A flag with no value, so i is not advanced here.
					useParentFolderForResult = true;
				} else {
					throw new RuntimeException("Unknown parameter: " + param);
				}
			}
			
		} catch (Throwable th) {
			th.printStackTrace();
			dumpUsage();
			System.out.println("AppcEvaluationTool aborted.");
			return;
		}
		// Host, port and both AETs must be given on the command line unless a config file is
		// used, which supplies them below.
		if ((tasksFolder == null) || (resultsFolder == null) || ((configFile == null) && ((host == null) || (port <= 0) || (callingAET == null) || (calledAET == null)))) {
			// Each missing option is printed on its own line before the usage text. For example,
			// "-tasks-folder t -results-folder r -host h" reports -port, -callingAET and
			// -calledAET.
			if (tasksFolder == null) {
				System.out.println("Missing parameter: " + PROG_ARG_TASKS_FOLDER);
			}
			if (resultsFolder == null) {
				System.out.println("Missing parameter: " + PROG_ARG_RESULTS_FOLDER);
			}
			if ((host == null) && (configFile == null)) {
				System.out.println("Missing parameter: " + PROG_ARG_HOST);
			}
			if ((port <= 0) && (configFile == null)) {
				System.out.println("Missing parameter: " + PROG_ARG_PORT);
			}
			if ((callingAET == null) && (configFile == null)) {
				System.out.println("Missing parameter: " + PROG_ARG_CALLING_AET);
			}
			if ((calledAET == null) && (configFile == null)) {
				System.out.println("Missing parameter: " + PROG_ARG_CALLED_AET);
			}
			dumpUsage();
			System.out.println("AppcEvaluationTool aborted.");
			return;
		}
		// # Load from config
		// if config is provided -> read it
		if (configFile != null) {
			try {
				config = readConfigFile(configFile);
				
				// notNull -> notEmpty -> use
				// DeviceName
				// An absent key keeps the current deviceName (-deviceName or "storescu"). Only an
				// empty value fails.
				String foundValue = config.getProperty(CFG_KEY_DEVICE_NAME, deviceName);
				if ((foundValue == null) || (foundValue.isEmpty())) {
					throw new Exception("The deviceName is missing from the configuration ('" + CFG_KEY_DEVICE_NAME + "')");
				}
				deviceName = foundValue;
				
				// host
				foundValue = config.getProperty(CFG_KEY_HOST);
				if ((foundValue == null) || (foundValue.isEmpty())) {
					throw new Exception("The host is missing from the configuration ('" + CFG_KEY_HOST + "')");
				}
				host = foundValue;
				
				// port
				foundValue = config.getProperty(CFG_KEY_PORT);
				if ((foundValue == null) || (foundValue.isEmpty())) {
					throw new Exception("The port is missing from the configuration ('" + CFG_KEY_PORT + "')");
				}
				// A non-numeric port value throws NumberFormatException, which is handled by the
				// catch below.
				port = Integer.valueOf(foundValue);
				
				// callingAET
				foundValue = config.getProperty(CFG_KEY_CALLING_AET);
				if ((foundValue == null) || (foundValue.isEmpty())) {
					throw new Exception("The callingAet is missing from the configuration ('" + CFG_KEY_CALLING_AET + "')");
				}
				callingAET = foundValue;
				
				// calledAET
				foundValue = config.getProperty(CFG_KEY_CALLED_AET);
				if ((foundValue == null) || (foundValue.isEmpty())) {
					throw new Exception("The calledAet is missing from the configuration ('" + CFG_KEY_CALLED_AET + "')");
				}
				calledAET = foundValue;
			} catch (Throwable th) {
				th.printStackTrace();
				System.out.println("AppcEvaluationTool aborted.");
				return;
			}
		}
		
		// run
		appcEvaluator = new AppcEvaluator(
				configFile,
				tasksFolder, resultsFolder,
				deviceName, callingAET, calledAET,
				host, port, limit, delay, useParentFolderForResult);
		
		// The hook runs when the System.exit calls below end the JVM, so "finished" is printed
		// before "ended".
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					System.out.println("AppcEvaluationTool ended.");
					// Reads the static field, which holds the evaluator created above by the time
					// any exit path below runs.
					appcEvaluator.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					// System.exit inside a shutdown hook blocks forever; halt ends the JVM with 1.
					Runtime.getRuntime().halt(1);
				}
			}
		});
		
		try {
			// When start throws, the program exits with status 1, and the shutdown hook still
			// calls shutdown.
			appcEvaluator.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		System.out.println("AppcEvaluationTool finished.");
		System.exit(0);
	}
	
	/**
	 * Prints one usage line followed by a description of every option, noting which are optional
	 * and their defaults.
	 */
	protected static void dumpUsage() {
		System.out.println("Usage: " + PROG_ARG_CONFIG + " <config.xml>"
				+ " " + PROG_ARG_TASKS_FOLDER + " <path-to-tasks-folder>"
				+ " " + PROG_ARG_RESULTS_FOLDER + " <path-to-results-folder>"
		);
		System.out.println("  " + PROG_ARG_CONFIG + ": Optional: Absolute path to the \"config.xml\" file.");
		System.out.println("  " + PROG_ARG_TASKS_FOLDER + ": The tasks folder to be parsed for available studyUids to query");
		System.out.println("  " + PROG_ARG_RESULTS_FOLDER + ": The results folder to place the found procedure codes");
		System.out.println("  " + PROG_ARG_HOST + ": The host of the endpoint");
		System.out.println("  " + PROG_ARG_PORT + ": The port of the endpoint");
		System.out.println("  " + PROG_ARG_CALLING_AET + ": The callingAET to use");
		System.out.println("  " + PROG_ARG_CALLED_AET + ": The calledAET to use");
		System.out.println("  " + PROG_ARG_DEVICE_NAME + ": Optional: The deviceName to use (default: " + CFG_VALUE_DEFAULT_DEVICE_NAME + ")");
		System.out.println("  " + PROG_ARG_DELAY + ": Optional: How long to wait in ms between CFinds (default: " + CFG_VALUE_DEFAULT_DELAY + ")");
		System.out.println("  " + PROG_ARG_LIMIT + ": Optional: Limit the processed tasks (default: " + 0 + ")");
		System.out.println("  " + PROG_ARG_USE_PARENT_FOLDER + ": Optional: If the parent folder of the provided tasks folder should be created within the provided results folder (default: false)");
	}
	
	/**
	 * Expects the java.util.Properties XML format. Malformed content raises
	 * InvalidPropertiesFormatException, and a missing file raises FileNotFoundException, both of
	 * which the caller's catch handles.
	 */
	protected static Properties readConfigFile(File configFile) throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
		Properties config = new Properties();
		config.loadFromXML(new FileInputStream(configFile));
		return config;
	}
}
