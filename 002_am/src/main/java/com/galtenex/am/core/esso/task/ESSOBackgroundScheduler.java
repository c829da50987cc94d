package com.galtenex.am.core.esso.task;

import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.util.Date;

/**
 * ESSOBackgroundScheduler is an extension of Scheduler but with some
 * modifications for the ESSO background tasks. Particularly, it should not run
 * the task while the server is not yet started.
 */
public class ESSOBackgroundScheduler extends Scheduler {

	/**
	 * Adds a wait for server start-up in front of the usual scheduled run.
	 */
	public ESSOBackgroundScheduler(IServerContext serverContext,
			IScheduledTask target, Date firstTime, long period,
			boolean skipMissedSchedule) {
		super(serverContext, target, firstTime, period, skipMissedSchedule);
	}

	@Override
	public void run() {
		// Do not execute the task if the server hasn't started yet.
		if (!serverContext.isServerStarted()) {
			// Task shouldn't be cancelled immediately since this
			// method might be called while the server is still
			// starting up, so just add a delay here.

			// Wait for some time to check again, up to 10 times.
			// If fail all those 10 times, then cancel the task.
			for (int i = 0; i < 10 && !serverContext.isServerStarted(); i++) {
				logger.info("Server not yet started, wait 1 minute");
				try {
					Thread.sleep(60 * 1000L);
				} catch (InterruptedException e) {
				}
				logger.info("Checking server status, isServerStarted="
						+ serverContext.isServerStarted());
			}

			if (!serverContext.isServerStarted()) {
				logger.warn("Server still not yet started, task cancelled, will wait for next schedule");
				return; // Skip the task this scheduling
			} else {
				logger.info("Server is started now, proceed to run task");
			}
		}

		ExecutionContext ec = new ExecutionContext(target, new Date().getTime());
		// A missed run is dropped only when skipMissedSchedule is set; otherwise it runs late.
		if (ec.isMissed() && skipMissedSchedule)
			return;

		try {
			ec.executing();

			// Log the start only for periods of a minute or longer
			if (period >= 60000L) {
				logger.info(ec.toString());
			}

			target.taskRun(ec);

			ec.completed();

			// Log the completion for 1. periods of a minute or longer, or
			// 2. when the execution time has exceeded 5s.
			if (period >= 60000L || ec.getCompletedTime()
					- ec.getActualExecutionTime() > 5000) {
				logger.info(ec.toString());
			}
		} catch (Throwable t) {
			// Catches Throwable so a failing task is logged instead of stopping later schedules.
			logger.error(ec.failed(), t);
		}
	}
}
