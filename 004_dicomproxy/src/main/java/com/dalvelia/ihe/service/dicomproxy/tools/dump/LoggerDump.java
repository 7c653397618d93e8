/*
 * Diagnostic helpers that print logging setup to standard output. testLoggers sends test messages
 * through log4j and SLF4J under the KosCorrection logger name, then prints the SLF4J logger
 * object. dumpLoggers prints the java.util.logging global logger and every named JUL logger with
 * its level. It then prints the log4j root logger, the current log4j loggers, the root logger's
 * appenders and the level of the org.dcm4che3 logger.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.dump;

import com.dalvelia.ihe.service.dicomproxy.tools.KosCorrection;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.LoggerFactory;

public class LoggerDump
{
	public static void testLoggers( )
	{
		Logger Log = Logger.getLogger(KosCorrection.class);
		// One name is logged through both APIs, so the output shows which paths produce messages;
		// the info call shows whether that level gets through.
		Log.error("This is a test");
		
		org.slf4j.Logger LOG = LoggerFactory.getLogger(KosCorrection.class);
		LOG.error( "This is a test (error)" );
		LOG.info( "This is a test (info)" );
		
		// The class of the printed logger shows which SLF4J binding is in use.
		System.out.println("slf4j logger is: " + LOG);
	}
	
	public static void dumpLoggers( )
	{
		System.out.println();
		System.out.println("LOGGER DUMP (BEGIN)");
		System.out.println();
		
		System.out.println("JAVA Root Logger:");
		java.util.logging.Logger javaRoot = java.util.logging.Logger.getGlobal();
		System.out.println(" " + javaRoot.getName() + " -> " + javaRoot.getLevel());
		System.out.println("JAVA Loggers:");
        Enumeration<String> javaLoggers = java.util.logging.LogManager.getLogManager( ).getLoggerNames( );
        while (javaLoggers.hasMoreElements()) 
        {
            java.util.logging.Logger javaLogger = java.util.logging.LogManager.getLogManager().getLogger(javaLoggers.nextElement());
            System.out.println(" " + javaLogger.getName() + "[" + javaLogger + "]" + " -> " + javaLogger.getLevel());
        }
        
		System.out.println();
		
		System.out.println("Log4J Root Logger:");
		Logger l4jRoot = Logger.getRootLogger();
		System.out.println(" " + l4jRoot.getName() + " -> " + l4jRoot.getLevel());
		System.out.println("Log4J Loggers:");
		// getCurrentLoggers leaves out the root logger, which is why the root is printed on its
		// own; a logger that inherits its level prints null.
		Enumeration<Logger> l4jLoggers = org.apache.log4j.LogManager.getCurrentLoggers();
		while(l4jLoggers.hasMoreElements())
		{
			Logger l4jLogger = l4jLoggers.nextElement();
			System.out.println(" " + l4jLogger.getName() + "[" + l4jLogger + "]" + " -> " + l4jLogger.getLevel());
		}

		System.out.println("Log4J Appenders:");
		// Only appenders attached directly to the root logger are listed; appenders on other
		// loggers are not shown.
		Enumeration<Appender> appenders = Logger.getRootLogger().getAllAppenders();
		while(appenders.hasMoreElements())
		{
			Appender appender = appenders.nextElement();
			// Threshold, conversion pattern and console target are printed where the appender
			// and layout kinds provide them; other kinds print the layout and appender class.
			System.out.println(" " + appender.getName() + "[" + appender + "]" + " -> " + appender.getFilter() + "/" + (appender instanceof AppenderSkeleton ? ((AppenderSkeleton)appender).getThreshold() : null) + " (" + (appender.getLayout() instanceof PatternLayout ? ((PatternLayout)appender.getLayout()).getConversionPattern() : appender.getLayout()) + ")" + " to " + (appender instanceof ConsoleAppender ? ((ConsoleAppender)appender).getTarget() : appender.getClass().getSimpleName()));
		}

		System.out.println();
		System.out.println("Specific Loggers:");
		// getLogger creates the logger if it does not exist yet, so a null level means no level is
		// set on it and it inherits one.
		Logger dcmLogger = Logger.getLogger("org.dcm4che3");
		System.out.println(dcmLogger.getName( ) + " -> " + dcmLogger.getLevel());

		System.out.println();
		System.out.println("LOGGER DUMP (END)");
		System.out.println();
	}
}
