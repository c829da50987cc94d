/*
 * Runs a scheduled task only once the server reports itself started, then times the run, logs it
 * and catches any failure.
 */
package com.galtenex.am.server;

import java.util.Date;

/**
 * <p>
 * The UCM subclass of {@link Scheduler}.
 * 
 */
public class UCMScheduler extends Scheduler{

    UCMScheduler(IServerContext serverContext, IScheduledTask target, Date firstTime, long period,
            boolean skipMissedSchedule) {
        super(serverContext, target, firstTime, period, skipMissedSchedule);
    }

	@Override
	public void run() {

        //Waiting for server started
		if(!serverContext.isServerStarted()) {
			// Waits in one-minute sleeps for at most ten checks, so a run can hold its thread for
			// about ten minutes; an interrupt only cuts the current sleep short.
			final int MAX_RETRY = 10;
			int retry = 0;

			while(retry < MAX_RETRY && !serverContext.isServerStarted()){
				logger.info("Server not yet started, wait 1 minute");
				try {Thread.sleep(1*60*1000l);}catch(InterruptedException e){}
				logger.info("Checking server status, isServerStarted="+serverContext.isServerStarted());
				retry++;
			}

			if(!serverContext.isServerStarted()) {
				logger.warn("Server still not yet started, task cancelled, will wait for next schedule");
				// Giving up skips only this run; the task is tried again at its next scheduled
				// time.
				return;
			}else{
				logger.info("Server is started now, proceed to run task");
			}
		}

		ExecutionContext ec = new ExecutionContext(target, new Date().getTime());
		// A run the ExecutionContext marks as missed is dropped only when skipMissedSchedule is
		// set.
		if(ec.isMissed() && skipMissedSchedule) {
			return;
		}
		try {
			ec.executing();
			// Tasks with a period of a minute or more are logged before and after the run. Shorter
			// ones are logged only after it, and only when the run took over 5 seconds.
			if(period >= 60*1000l) {
				logger.info(ec.toString());
			}
			target.taskRun(ec);
			ec.completed();
			if(period >= 60*1000l || ec.getCompletedTime() - ec.getActualExecutionTime() > 5*1000l) { // if task takes more than 5 seconds, always log
				logger.info(ec.toString());
			}
		}catch(Throwable t) {
			String error = ec.failed().toString();
			logger.error(error, t);
		}
	}
}
