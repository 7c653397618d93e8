/*
 * Command-line tool that finds spool task files ending in ".jsn" in a source folder, applies
 * correction rules built from a proxy XML configuration, and moves the corrected files to a
 * destination folder. main checks the three path parameters, then constructs a SpoolTool, runs
 * doCorrection and calls shutdown in a finally block if construction succeeded. The constructor
 * reads the configuration, gives the "dcm4chee-proxy" device two single-thread executors and
 * builds the rule map that doCorrection passes on for each file. Files needing no correction, and
 * files whose correction fails, stay in the source folder.
 */
package com.dalvelia.ihe.service.dicomproxy.tools;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfiguration;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionProxy;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionSecurity;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionXDS;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationSpool;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRules;
import com.dalvelia.ihe.service.dicomproxy.tools.spoolcorrection.SpoolCorrections;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.net.Device;
import org.json.JSONObject;

/**
 * Usage: 
 *    -cfg <absolute-path-to-proxy-config.xml> 
 *    -src-folder <path-to-tasks-folder> 
 *    -dst-folder <path-for-successfuly-hanlded-tasks> 
 */
public class SpoolTool
{
    /**
     * Printed whenever argument parsing throws or a required parameter is missing, just before the
     * run is aborted.
     */
    protected static void dumpUsage()
    {
        System.out.println("Usage: -cfg <proxy-config.xml> -src-folder <path-to-tasks-files> -dst-folder <path-for-successfuly-corrected-files>");
        System.out.println("  cfg:        Absolute path to the \"proxy-config.xml\" file.");
        System.out.println("  src-folder: The tasks folder to be parsed for applicable corrections.");
        System.out.println("  dst-folder: The destination folder for successfuly corrected files.");
    }

    protected static class SpoolFileFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // The match is case-sensitive and ignores the directory, so only names with exactly
            // the ".jsn" suffix are processed.
            return name.endsWith(".jsn");
        }
    }

    public static void main(String[] args)
    {
        System.out.println("SpoolTool started.");
        BasicConfigurator.configure();
        // Sets console logging to TRACE, so every message the configuration and correction
        // libraries log is printed.
        Logger.getRootLogger().setLevel(Level.TRACE);

        File configFile = null;
        File srcFolder = null;
        File dstFolder = null;

        // parse the command line arguments
        try
        {
            // Each flag takes the next argument through ++i. Unknown arguments are skipped, and a
            // repeated flag keeps its last value. A flag given as the final argument makes
            // args[++i] throw, which the catch below turns into usage output and an abort.
            for (int i = 0; i < args.length; i++)
            {
                String param = args[i];

                if ("-cfg".equals(param))
                {
                    // Unlike the two folder paths, the config path is not trimmed.
                    configFile = new File(args[++i]);
                    if (!configFile.exists())
                        throw new RuntimeException("Config file does not exist: " + configFile.getAbsolutePath());
                }
                else if ("-src-folder".equals(param))
                {
                    srcFolder = new File(args[++i].trim());
                    if (!srcFolder.exists())
                        throw new RuntimeException("Source folder does not exist: " + srcFolder.getAbsolutePath());
                }
                else if ("-dst-folder".equals(param))
                {
                    dstFolder = new File(args[++i].trim());
                    if (!dstFolder.exists())
                        throw new RuntimeException("Destination folder does not exist: " + dstFolder.getAbsolutePath());
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            dumpUsage();
            System.out.println("SpoolTool run aborted.");
            return;
        }

        // Each missing parameter is reported before aborting, so the user sees them all in one
        // run.
        if ((configFile == null) || (srcFolder == null) || (dstFolder == null))
        {
            if (configFile == null)
                System.out.println("Missing parameter: -cfg");
            
            if (srcFolder == null)
                System.out.println("Missing parameter: -src-folder");
            
            if (dstFolder == null)
                System.out.println("Missing parameter: -dst-folder");
            
            dumpUsage();
            System.out.println("SpoolTool run aborted.");
            return;
        }
        
        // Okay, we have all parameters. Run the correction.
        SpoolTool corr = null;
        try
        {
            corr = new SpoolTool(configFile);
            corr.doCorrection(srcFolder, dstFolder);
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            System.out.println("KosCorrection run terminated with errors.");
            return;
        }
        finally
        {
            // corr stays null if the constructor throws, so shutdown runs only for a built tool.
            // Executors use non-daemon threads, which would keep the JVM alive if not shut down.
            if (corr != null)
                corr.shutdown();
        }

        System.out.println("SpoolTool finished.");
    }

    protected SpoolCorrections corrs;
    /**
     * Keyed by rule name. The constructor replaces this empty map with the one CorrectionRules
     * builds.
     */
    protected Map<String, CorrectionRule> rules = new HashMap<String, CorrectionRule>();

    /**
     * Both executors are kept in fields only so that shutdown can stop the threads the device was
     * given.
     */
    protected ScheduledExecutorService executor;
    protected ScheduledExecutorService scheduledExecutorService;

    public SpoolTool(File configFile) throws Exception
    {
        // read the configuration file
        CfgNodeDicomConfiguration dcmConf = readConfig(configFile);

        // device
        Device deviceProxy = dcmConf.findDevice("dcm4chee-proxy");
        deviceProxy.setExecutor(executor = Executors.newSingleThreadScheduledExecutor());
        deviceProxy.setScheduledExecutor(scheduledExecutorService = Executors.newSingleThreadScheduledExecutor());

        // app entity cache
        ApplicationEntityCache aeCache = new ApplicationEntityCache(dcmConf);

        // get the rules
        rules = CorrectionRules.createCorrectionRulesMap(aeCache, deviceProxy, Collections.singleton("all"));
        
        corrs = new SpoolCorrections();
    }

    public void doCorrection(File srcFolder, File dstFolder) throws Exception
    {
        // listFiles returns null when srcFolder is not a readable directory, so a real directory
        // is required here. The order of the returned files is not defined.
        File[] srcFiles = srcFolder.listFiles(new SpoolFileFilter());
        for (int s = 0; s < srcFiles.length; s++)
        {
            File srcFile = srcFiles[s];
            // Pads the file name to 80 columns so the status words line up. "a.jsn" gives 2
            // spaces, the name, 75 pad spaces and 1 separator, 83 characters in total. Longer
            // names are not truncated.
            StringBuilder sb = new StringBuilder(String.format("  %-80s ", srcFile.getName()));
            JSONObject spoolContent = SpoolFiles.readFile(srcFile);
            String serviceName = SpoolFiles.parseServiceName(srcFile);
            String ruleName = SpoolFiles.parseRuleName(srcFile);
            // A false result means no correction applies. The file is reported OK and left
            // untouched in the source folder.
            if (!corrs.checkCorrections(sb, spoolContent))
            {
                sb.append("OK");
                System.out.println(sb.toString());
            }
            else if (!corrs.doCorrections(sb, spoolContent, rules, serviceName, ruleName))
            {
                sb.append(" FAILED");
                System.out.println(sb.toString());
            }
            else
            {
                File dstFile = new File(dstFolder + File.separator + srcFile.getName());
                SpoolFiles.writeFile(dstFile, spoolContent);
                // Deletion happens only after writeFile returns, so an exception while writing
                // leaves the source file in place. The result of delete is ignored.
                srcFile.delete();
                sb.append(" DONE");
                System.out.println(sb.toString());
            }
        }
    }

    public void shutdown()
    {
        // The null checks cover a constructor that failed before the executors were created.
        // shutdown lets queued tasks finish instead of interrupting them.
        if (executor != null)
            executor.shutdown();

        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
    }

    protected CfgNodeDicomConfiguration readConfig(File configFile) throws Exception
    {
        // dicom configuration
        CfgNodeDicomConfiguration dcmConf = new CfgNodeDicomConfiguration(XmlNodeParser.readFile(configFile));
        // Four extensions are registered before close is called. The closed configuration is what
        // the constructor uses for device lookup and the AE cache.
        dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
        dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionProxy());
        dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionXDS());
        dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionSecurity());

        dcmConf.close();

        return dcmConf;
    }
}
