package com.galtenex.am.core.privpwd;

import com.galtenex.am.server.IScheduledTask;

import java.util.Calendar;

/**
 * A UCM background task, run at a fixed rate from its first run time on the server instance
 * chosen in the UCM configuration.
 */
public interface IUCMBackgroundTask extends IScheduledTask {

	/**
	 * Get the time of the first run, in milliseconds since the epoch.
	 *
	 * @return time of the first run
	 */
	long getFirstTimeRun();

	/**
	 * Get the period between two runs, in milliseconds.
	 *
	 * @return period between two runs
	 */
	long getPeriod();

	/**
	 * Get the id of the server instance running the task.
	 *
	 * @return server id
	 */
	String getRunOnServer();

	/**
	 * Tell whether the task's settings in the given configuration equal the ones the task was
	 * made with, so a running task needs no rescheduling.
	 *
	 * @param configuration the UCM configuration
	 * @return true if the settings are the same
	 */
	boolean isPropertiesEquals(UCMConfiguration configuration);

	/**
	 * Default first run times.
	 */
	class FirstTimeRun {
		/** Midnight starting the day the class is loaded, in milliseconds since the epoch. */
		public static final long MIDNIGHT;

		static {
			// Uses the default time zone and runs once, at class load. If the class loads at
			// 14:30, MIDNIGHT is 00:00 of that day, 14.5 hours earlier, and stays in the past on
			// every later day.
			Calendar cal = Calendar.getInstance();
			// HOUR_OF_DAY is the 0 to 23 field. HOUR would only set the am/pm hour.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			MIDNIGHT = cal.getTimeInMillis();
		}
	}
}
