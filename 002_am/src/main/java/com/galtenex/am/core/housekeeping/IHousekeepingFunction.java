/*
 * Contract for one housekeeping step: initialize is called with the task runtime and properties,
 * then housekeep does the work. Helper hands each function a child logger of HousekeepingLog, and
 * adds or removes a named writer appender that copies a logger's output into a Writer.
 */
package com.galtenex.am.core.housekeeping;

import java.io.Writer;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public interface IHousekeepingFunction {
	public static final long ONE_MINUTE_IN_MS = 1000L * 60;
	public static final long ONE_HOUR_IN_MS = 1000L * 60 * 60;
	public static final long ONE_DAY_IN_MS = 1000L * 60 * 60 * 24;

	public void initialize(IHousekeepingTaskRuntime task, Map<String, String> props);
	public void housekeep();
	
	
	public static class Helper {
		/**
		 * Returns a logger named after the function class under the HousekeepingLog category.
		 */
		public static Logger getLogger(Class<? extends IHousekeepingFunction> functionClass) {
			return LogManager.getLogger("HousekeepingLog." + functionClass.getSimpleName());
			
		}

		public static void addWriterAppender(Logger logger, Writer writer, String conversionPattern) {
			// With no pattern given, each line starts with a millisecond timestamp followed by the
			// message.
			conversionPattern = (conversionPattern == null) ? "%d{yyyy-MM-dd HH:mm:ss.SSS} - %m%n" : conversionPattern;
			PatternLayout patternLayout = new PatternLayout();
			patternLayout.setConversionPattern(conversionPattern);
			WriterAppender writerAppender = new WriterAppender(patternLayout, writer);
			// removeWriterAppender looks the appender up by this fixed name, so both places must
			// use the same string.
			writerAppender.setName("HousekeepingWriterAppender");
			logger.addAppender(writerAppender);
		}

		public static void removeWriterAppender(Logger logger) {
			Appender appender = logger.getAppender("HousekeepingWriterAppender");
			if (appender != null) {
				// Closing the appender in log4j also closes its writer; a StringWriter can still
				// be read after closing.
				appender.close();
				logger.removeAppender(appender);
			}
		}
	}
}
