package com.dalvelia.ihe.service.monitor;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects the log lines of a task: between beginTaskLogging and endTaskLogging, everything the
 * same thread logs.
 */
public class HandlerTraceLogAppender extends AppenderSkeleton {

	protected final ThreadLocal<StringBuilder> task = new ThreadLocal<StringBuilder>();

	public HandlerTraceLogAppender(String name) {
		setName(name);
		setLayout(new PatternLayout("%d{ISO8601} %-5p [%c{1}] %m%n"));
	}

	public void beginTaskLogging() {
		task.set(new StringBuilder());
	}

	/**
	 * The lines logged since beginTaskLogging, null if it was not called in this thread.
	 */
	public StringBuilder endTaskLogging() {
		StringBuilder sb = task.get();
		task.remove();
		return sb;
	}

	@Override
	protected void append(LoggingEvent event) {
		StringBuilder sb = task.get();
		if (sb == null)
			return;
		sb.append(layout.format(event));
		String[] th = event.getThrowableStrRep();
		if (th != null)
			for (String line : th)
				sb.append(line).append('\n');
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
