package com.galtenex.am.core.esso.task;

import com.galtenex.am.server.IScheduledTask;

import java.util.Date;

/**
 * An ESSO background task: a scheduled task with its first run time, its repeat period and the
 * server instance it runs on.
 */
public interface IESSOBackgroundTask extends IScheduledTask {

	/**
	 * Get the time of the first run.
	 *
	 * @return time of the first run
	 */
	Date getFirstTimeRun();

	/**
	 * Get the period between two runs.
	 *
	 * @return period between two runs
	 */
	Integer getPeriod();

	/**
	 * Get the id of the server instance running the task.
	 *
	 * @return server id, or null for any server
	 */
	String getRunOnServer();
}
