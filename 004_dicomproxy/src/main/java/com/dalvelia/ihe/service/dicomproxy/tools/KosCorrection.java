/*
 * Command-line tool that runs KOS corrections for a set of rules, in one of two modes, and feeds
 * each study it finds into the inherited per-study correction step. main parses and validates the
 * arguments and builds the instance. It then runs either the date-range walk or the tasks-folder
 * walk, prints the shared statistics, and calls shutdown in a finally block. The date-range walk
 * opens one find association per rule and sends a study-level C-FIND for each day from "from" up
 * to "to". The tasks-folder walk descends through subfolders, reads the task files whose names
 * carry the rule name, and queries each study by patient ID and study UID. Both walks end in
 * doCorrection(rule, association, date, attributes), which counts into the same statistics object.
 */
package com.dalvelia.ihe.service.dicomproxy.tools;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ConnectionAssociationSource;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.json.JSONObject;

/**
 * Entry point and the two study-selection walks, layered on KosTool, which supplies the rules
 * list, statistics, taskFormat and the per-study correction step.
 */
public class KosCorrection extends KosTool {

  /**
   *        Property: log4jBasicConfig
   *        Default:  true
   *        Define if log4j Basic configuration is done, so
   *        every package could use it without depending
   *        log requirements to log4j manual config.
   *        If set to false it is assumed that Logger was
   *        used from the caller application.
   */
  public static final String SysPropLog4jBasicConfig = "log4jBasicConfig";

  /**
   *  Hauptprogramm
   *
   * @param args {@link #dumpUsage()}
   */
  public static void main(String[] args) {
    System.out.println("KosCorrection run started.");
    // Boolean.valueOf is true only for "true" in any letter case, so any other value of the
    // property turns the basic configuration off, and leaving the property unset keeps it on.
    boolean doLog4JBasicConfig = Boolean.valueOf(System.getProperty(SysPropLog4jBasicConfig, "true"));
    if (doLog4JBasicConfig) {
      BasicConfigurator.configure();
      // Setting the root logger to ERROR keeps lower-level library log output off the console,
      // which is reserved for the run report.
      Logger.getRootLogger().setLevel(Level.ERROR);
    }
    // Null here means the option was not given; the checks after parsing rely on that, and delay
    // defaults to 250 ms.
    File configFile = null;
    Set<String> rules = null;
    KosTool.Op operation = null;
    String fixAET = null;
    boolean correction = false;
    boolean simpleUpdate = false;
    boolean allowNoTaskPatId = false;
    boolean logXdsRq = false;
    boolean logOrgXdsDoc = false;
    long delay = 250;
    File dumpFolder = null;
    Date from = null;
    Date to = null;
    File tasksFolder = null;
    Set<String> handlersToUse = null;
    // Parameter
    try {
      // Options that take a value read it with ++i, so an option given last without a value throws
      // ArrayIndexOutOfBoundsException, and the catch below turns that into the usage text.
      for (int i = 0; i < args.length; i++) {
        String param = args[i];
        if ("-cfg".equals(param)) {
          configFile = new File(args[++i]);
          if (!configFile.exists()) throw new RuntimeException("Config file does not exist: " + configFile.getAbsolutePath());
        } else if ("-rules".equals(param)) {
          // Splits on commas and trims each token; StringTokenizer skips empty tokens, and the set
          // drops duplicates, so "a,,a" yields just {a}.
          final StringTokenizer tok = new StringTokenizer(args[++i], ",");
          rules = new HashSet<String>();
          while (tok.hasMoreTokens()) {
            rules.add(tok.nextToken().trim());
          }
        } else if ("-from".equals(param)) {
          // Parsed with the same taskFormat that dumpStatistics uses to print the range, so what
          // is printed matches the input format.
          from = taskFormat.parse(args[++i]);
        } else if ("-to".equals(param)) {
          to = taskFormat.parse(args[++i]);
        } else if ("-tasks-folder".equals(param)) {
          tasksFolder = new File(args[++i].trim());
          if (!tasksFolder.exists()) throw new RuntimeException("Task folder does not exist: " + tasksFolder.getAbsolutePath());
        } else if ("-fix-aet".equals(param)) {
          fixAET = args[++i];
        } else if ("-delay".equals(param)) {
          // A non-numeric value throws NumberFormatException, which aborts the run with usage; a
          // negative value is rejected by the checks further down.
          delay = Integer.parseInt(args[++i]);
        } else if ("-op".equals(param)) {
          // If this yields null, the required-parameter check below reports -op as missing.
          operation = KosTool.Op.parse(args[++i]);
        } else if ("-correction".equals(param)) {
          correction = true;
        } else if ("-dump".equals(param)) {
          dumpFolder = new File(args[++i]);
        } else if ("-handlers".equals(param)) {
          final StringTokenizer tok = new StringTokenizer(args[++i], ",");
          handlersToUse = new HashSet<String>();
          while (tok.hasMoreTokens()) {
            handlersToUse.add(tok.nextToken().trim());
          }
        } else if ("-simpleUpdate".equals(param)) {
          simpleUpdate = true;
        } else if ("-allowNoTaskPatId".equals(param)) {
          allowNoTaskPatId = true;
        } else if ("-logXdsRq".equals(param)) {
          logXdsRq = true;
        } else if ("-logOrgXdsDoc".equals(param)) {
          logOrgXdsDoc = true;
        } else {
          throw new RuntimeException("Unknown parameter: " + param);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
      dumpUsage();
      System.out.println("KosCorrection run aborted.");
      return;
    }
    // Exactly one mode is allowed: without -tasks-folder both -from and -to are needed, and with
    // it neither may be set. For example, "-from" given alone stops the run with the first
    // message.
    if (tasksFolder == null) {
      if ((from == null) || (to == null)) {
        System.out.println("Ether -tasks-folder has to be specified, or -from and -to.");
        dumpUsage();
        System.out.println("KosCorrection run aborted.");
        return;
      }
    } else if ((from != null) || (to != null)) {
      System.out.println("If -tasks-folder is specified, -from and -to must not be set.");
      dumpUsage();
      System.out.println("KosCorrection run aborted.");
      return;
    }
    // Each missing item is printed before aborting, so a single run reports every absent required
    // option at once.
    if ((configFile == null) || (rules == null) || (operation == null) || (delay < 0)) {
      if (configFile == null)
        System.out.println("Missing parameter: -cfg");
      if (rules == null)
      System.out.println("Missing parameter: -rules");
      if (operation == null)
      System.out.println("Missing parameter: -op");
      if (delay < 0)
        System.out.println("Parameter: -delay must be 0 or greater");
      dumpUsage();
      System.out.println("KosCorrection run aborted.");
      return;
    }
    // The dump folder is not created here; it must already exist.
    if ((dumpFolder != null) && !dumpFolder.exists()) {
      System.out.println("Dump folder does not exist: " + dumpFolder.getAbsolutePath());
      dumpUsage();
      System.out.println("KosCorrection run aborted.");
      return;
    }
    // Declared outside the try so that the catch and the finally can still reach the instance.
    KosCorrection corr = null;
    try {
      corr = new KosCorrection(configFile,
                               rules,
                               fixAET,
                               operation,
                               correction,
                               delay,
                               dumpFolder,
                               handlersToUse,
                               simpleUpdate,
                               allowNoTaskPatId,
                               logXdsRq,
                               logOrgXdsDoc);
      System.out.println();
      System.out.println("KosCorrection processing started.");
      // The mode chosen by the checks above decides both the walk and which statistics header is
      // printed.
      if (tasksFolder == null) {
        corr.doCorrection(from, to);
        System.out.println("KosCorrection processing finished.");
        corr.dumpStatistics(from, to);
      } else {
        corr.doCorrection(tasksFolder);
        System.out.println("KosCorrection processing finished.");
        corr.dumpStatistics(tasksFolder);
      }
    } catch (Throwable th) {
      th.printStackTrace();
      if (corr != null) {
        if (tasksFolder == null)
          corr.dumpStatistics(from, to);
        else
          corr.dumpStatistics(tasksFolder);
      }
      System.out.println("KosCorrection run terminated with errors.");
      return;
    } finally {
      // Runs on success and on failure alike, but only if the instance was built.
      if (corr != null) corr.shutdown();
    }
    System.out.println("KosCorrection run finished successful.");
  }

  /**
   * Usage
   */
  protected static void dumpUsage()  {
    System.out.println("Usage: -cfg <proxy-config.xml> -rules <rule1,rule2|all> -from <yyyy.mm.dd> -to <yyyy.mm.dd> -tasks-folder <path-to-tasks-files> -delay <milliseconds> -correction");
    System.out.println("  cfg:              Absolute path to the \"proxy-config.xml\" file.");
    System.out.println("  rules:            A commaseparated list of proxy rule nodes or \"all\". (all not allowed in tasks-folder mode)");
    System.out.println("  tasks-folder:     The tasks folder to be parsed for applicable corrections. (if present, from and to must not be present)");
    System.out.println("  from:             The start date, inclusive. Format: yyyy.mm.dd. (requires to, tasks-folder not allowed)");
    System.out.println("  to:               The end date, exclusive. Format: yyyy.mm.dd. (requires from, tasks-folder not allowed)");
    System.out.println("  op:               Operation to be performed: update/register/auto for metadata update/provide and register/choose minimal required.");
    System.out.println("  delay:            Delay between requests in milliseconds; default=250.");
    System.out.println("  dump:             Specify a folder for dumping process information. If not present dumping is deactivated.");
    System.out.println("  fix-aet:          Check if the specified AET exists in the KOS object and replace this with the AET configured in dcmUseKosRetrieveAET.");
    System.out.println("  correction:       KOS files will only be modified if this parameter is present.");
    System.out.println("  handlers:         A commaseparated list of Correction-Handlers to use (default: all; available: "+getCommaseparatedListOfAvailableHandlers()+").");
    System.out.println("  simpleUpdate:     If the XdsUpdate should just reuse all existing metadata of the original document without altering them.");
    System.out.println("  allowNoTaskPatId: If the PatId within the Task-File is optional (PatId of the Study returned by the PACS will be used instead).");
    System.out.println("  logXdsRq:         If the created Xds-Requests should be logged, if correction is not enabled (testrun).");
    System.out.println("  logOrgXdsDoc:     If the original document (returned from the XdsQuery or newly created), before applying the Correction-Handlers, should be logged");
  }

  /**
   * This fixed list feeds only the usage text in this class.
   */
  protected static String getCommaseparatedListOfAvailableHandlers() {
    return "AccessionNumbersHandler,AuthorHandler,CreationDateHandler,CustomizableFlagsHandler,ModalitiesHandler,SendingFacilityHandler,StudyInstanceChecker";
  }

  /**
   * Erstellung
   * @param configFile			Configuration XML mit Site Beschreibungen
   * @param selRules				Selected rules. (or null if all)
   * @param fixAET					AET to be replaced in the KOS object (or null).
   * @param operation 			Desired operation (update/register/combined).
   * @param correction			If changes should be made, else just logging.
   * @param delay						Delay between requests in miliseconds (0=immediat).
   * @param dumpFolder			Folder for dumping process information.
   * @param handlersToUse   Set of correction-handler which should be used. Null (or empty set) means use all available.
   * @param simpleUpdate    If the XdsUpdate should just reuse all existing metadata of the original document without altering them.
   * @param allowNoTaskPatId If the PatId within the Task-File is optional (PatId of the Study returned by the PACS will be used instead).
   * @param logXdsRq        If the created Xds-Requests should be logged, if correction is not enabled (testrun)
   * @param logOrgXdsDoc    If the original document (returned from the XdsQuery or newly created), before applying the Correction-Handlers, should be logged
   * @throws Exception
   */
  public KosCorrection(File configFile,
                       Set<String> selRules,
                       String fixAET,
                       KosTool.Op operation,
                       boolean correction,
                       long delay,
                       File dumpFolder,
                       Set<String> handlersToUse,
                       boolean simpleUpdate,
                       boolean allowNoTaskPatId,
                       boolean logXdsRq,
                       boolean logOrgXdsDoc) throws Exception {
    // Forwards every option unchanged; all setup is done by the superclass constructor.
    super(configFile, selRules, fixAET, operation, correction, delay, dumpFolder, handlersToUse, simpleUpdate, allowNoTaskPatId, logXdsRq, logOrgXdsDoc);
  }

  /**
   * Prüfen und dumpen
   * @param from
   * @param to
   * @throws Exception
   */
  public void doCorrection(Date from, Date to) throws Exception {
    // Rules are handled one after another in list order, and each gets its own association inside
    // the called method.
    for (int r = 0; r < rules.size(); r++) {
      CorrectionRule rule = rules.get(r);
      doCorrection(rule, from, to);
    }
    // Called only after the loop, so every rule has been walked before the executor is shut down.
    executor.shutdown();
  }

  /**
   * Prüfen und dumpen
   * @param rule
   * @param from
   * @param to
   * @throws Exception
   */
  public void doCorrection(CorrectionRule rule, Date from, Date to) throws Exception {
    // One find association serves every day queried for this rule and is released in the finally
    // block.
    IAssociationSource assSrc = new ConnectionAssociationSource(rule.getQueryInfo());
    Association as = assSrc.openFindAssociation();
    try {
      // Works on a copy, because curr is advanced in place below; the caller's "from" stays
      // unchanged for dumpStatistics.
      Date curr = new Date(from.getTime());
      while (curr.getTime() < to.getTime()) {
        // A study-level query that matches on StudyDate only. The null attributes ask the PACS to
        // return patient name, patient ID and study UID for each match.
        Attributes qryStudies = new Attributes();
        qryStudies.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
        qryStudies.setDate(Tag.StudyDate, VR.DA, new Date[]{curr});
        qryStudies.setNull(Tag.PatientName, VR.PN);
        qryStudies.setNull(Tag.PatientID, VR.LO);
        qryStudies.setNull(Tag.StudyInstanceUID, VR.UI);
        // Every study found for the day is corrected, with the loop's day passed as its date.
        List<Attributes> qryResults = KosCreator.find(as, qryStudies, null);
        for (int i = 0; i < qryResults.size(); i++) {
          doCorrection(rule, as, curr, qryResults.get(i));
        }
        // Steps by one calendar day in the local zone, so a clock change keeps the time of day. With the
        // strict < above, "to" is exclusive: a range one day wide queries exactly one day, and
        // equal dates query nothing.
        Calendar cal = Calendar.getInstance();
        cal.setTime(curr);
        cal.add(Calendar.DATE, 1);
        curr.setTime(cal.getTimeInMillis());
      }
    } catch (Exception e) {
      System.out.println("Error in query: " + as);
      throw e;
    } finally {
      // A failed release is only logged, so it cannot replace an exception already on its way out.
      try {
        as.release();
      } catch (IOException io) {
        System.out.println("IOException on release association: " + io.toString());
      }
    }
  }

  /**
   * Dumpen
   * @param from
   * @param to
   */
  public void dumpStatistics(Date from, Date to) {
    // "(excl.)" marks the end date as exclusive, matching the loop's strict < comparison.
    System.out.println(taskFormat.format(from) + " - " + taskFormat.format(to) + " (excl.)");
    System.out.println(statistics);
  }

  /**
   * Selects task files whose names contain "-<rule>-". The surrounding dashes keep rule "A" from
   * matching "x-AB-y", while "x-A-y" still matches.
   */
  protected static class RuleTaskFilter implements FilenameFilter {
    protected String ruleNamePart;
    public RuleTaskFilter(String ruleName) {
      this.ruleNamePart = "-" + ruleName + "-";
    }

    @Override
    public boolean accept(File dir, String name) {
      return name.contains(ruleNamePart);
    }

  }

  /**
   * Prüfen und dumpen
   * @param tasksFolder
   * @throws Exception
   */
  public void doCorrection(File tasksFolder) throws Exception {
    // Each rule walks the whole folder tree on its own, so a folder is visited once per rule.
    for (int i = 0; i < rules.size(); i++) {
      doCorrection(tasksFolder, rules.get(i));
    }
  }

  /**
   * Prüfen und dumpen
   * @param tasksFolder
   * @param rule
   * @throws Exception
   */
  public void doCorrection(File tasksFolder, CorrectionRule rule) throws Exception {
    // Subfolders are handled first, depth-first, and only then the task files at this level. Each
    // folder visited opens its own association in doCorrection(rule, tasks).
    File[] subs = tasksFolder.listFiles(new FolderFilter());
    for (int i = 0; i < subs.length; i++) {
      doCorrection(subs[i], rule);
    }
    File[] tasks = tasksFolder.listFiles(new RuleTaskFilter(rule.getName()));
    doCorrection(rule, tasks);
  }

  protected void doCorrection(CorrectionRule rule, File[] tasks) throws Exception {
    IAssociationSource assSrc = new ConnectionAssociationSource(rule.getQueryInfo());
    Association as = assSrc.openFindAssociation();
    try {
      for (int t = 0; t < tasks.length; t++) {
        File task = tasks[t];
        // Each task file is read as a JSON object: "pat" carries the patient data and "dat" the
        // study data.
        JSONObject spool = SpoolFiles.readFile(task);
        String patId = null;
        JSONObject spoolPat = null;
        // With allowNoTaskPatId, a missing "pat" gives null through optJSONObject and patId stays
        // null. Otherwise getJSONObject throws JSONException, which stops the whole run.
        if (allowNoTaskPatId) {
          spoolPat = spool.optJSONObject("pat");
        }
        else {
          spoolPat = spool.getJSONObject("pat");
        }
        if (spoolPat != null) {
          if (allowNoTaskPatId) {
            patId = SpoolInfo.getOptPacsPatId(spoolPat);
          }
          else {
            patId = SpoolInfo.getPacsPatId(spoolPat);
          }
        }
        String styUid = SpoolInfo.getStudyUid(spool.optJSONObject("dat"));
        // Matches on patient ID and study UID; study date and patient name are left as return
        // keys, so the study date can be taken from the PACS answer.
        Attributes qryStudies = new Attributes();
        qryStudies.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
        qryStudies.setNull(Tag.StudyDate, VR.DA);
        qryStudies.setNull(Tag.PatientName, VR.PN);
        qryStudies.setString(Tag.PatientID, VR.LO, patId);
        qryStudies.setString(Tag.StudyInstanceUID, VR.UI, styUid);
        List<Attributes> qryResults = KosCreator.find(as, qryStudies, null);
        // When the PACS returns nothing, a result holding only the task's patient ID and study UID
        // is built so the correction still runs. It has no StudyDate, so getDate below returns
        // null for it.
        if (qryResults.isEmpty()) {
          Attributes qryResult = new Attributes();
          qryResult.setString(Tag.PatientID, VR.LO, patId);
          qryResult.setString(Tag.StudyInstanceUID, VR.UI, styUid);
          qryResults.add(qryResult);
        } else if (qryResults.size() != 1) {
          String taskId = rule.getName() + "-" + taskFormat.format(SpoolInfo.getTaskTime(spool)) + "-" + patId + "-" + styUid + ": ";
          System.out.println(taskId + "ERROR: Muliple query results: " + qryResults.size());
          Statistics.SiteStatistics stat = statistics.getSite(rule.getName());
          stat.inc("Studies");
          stat.inc("  Error");
          continue;
        }
        Attributes qryResult = qryResults.get(0);
        // The date comes from the PACS result, unlike the date-range walk, which passes its loop
        // day.
        doCorrection(rule, as, qryResult.getDate(Tag.StudyDate), qryResult);
      }
    } finally {
      // Released even when a task fails, so one bad task file does not leave the association open.
      try {
        as.release();
      } catch (IOException io) {
        System.out.println("IOException on release association: " + io.toString());
      }
    }
  }

  /**
   * Dumpen
   * @param tasksFolder
   */
  public void dumpStatistics(File tasksFolder) {
    // "(rek.)" marks that the statistics cover the folder and all its subfolders.
    System.out.println(tasksFolder.getAbsolutePath() + " (rek.)");
    System.out.println(statistics);
  }

}
