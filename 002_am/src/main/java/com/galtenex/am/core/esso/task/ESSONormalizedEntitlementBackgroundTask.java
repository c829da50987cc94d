/*
 * Scheduled job that rebuilds the ESSO entitlement snapshot. preProcess deletes the existing
 * snapshot through the shared ESSONormalizedEntitlementService, process recreates it from
 * attributes on a single pool thread, and postProcess marks the run complete. preProcess must run
 * first because it stores the server session that process reads.
 */
package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.scheduler.JobDescription;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

@JobDescription(name = "ESSONormEntitle",productName = "CORE", moduleName = "ESSONormEntitle")
public class ESSONormalizedEntitlementBackgroundTask extends
		ESSOBackgroundTask {

	/** logger. */
	private Logger logger = Logger
			.getLogger(ESSONormalizedEntitlementBackgroundTask.class);
	/** the server context. */
	private IServerContext context;
	/** the session. */
	private ISession session;
	/** isCompleted indicate this task has been completed once within current server session. */
	private boolean isCompleted = false;
	
	@Override
	public void preProcess(IServerContext context) {
		// Cleared first so that isCompleted reads false while a run is in progress and stays false
		// if the run stops before postProcess.
		isCompleted = false;
		MethodLogger ml = MethodLogger.enter(logger, "preProcess");
		this.context = context;
		this.session = context.getServerSession();
		
		//delete existing data
		ESSONormalizedEntitlementService service = J2seServerContext
				.getInstance().getESSONormalizedEntitlementService();
		service.deleteExistingESSOEntitlementSnapshot(session);
		
		ml.exit();
	}

	@Override
	public void process(AtomicInteger failedObjectsCount) {
		MethodLogger ml = MethodLogger.enter(logger, "process");
		
		ESSONormalizedEntitlementService service = J2seServerContext
				.getInstance().getESSONormalizedEntitlementService();
		// job runs, insert!
		service.createESSOEntitlementTableFromAttribute(session);
		
		ml.exit();
	}

	@Override
	public void postProcess() {
		MethodLogger ml = MethodLogger.enter(logger, "postProcess");

		this.isCompleted = true;
		
		ml.exit();
	}
	
    public boolean isCompleted() {
        return this.isCompleted;
    }

	@Override
	public String taskGetId() {
		// The simple class name also names the base class's thread pool and appears in its log
		// messages.
		return getClass().getSimpleName();
	}

	@Override
	public Date getFirstTimeRun() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
        // Example: called at 14:25:10, this gives 03:25:10 the next day, because the minutes,
        // seconds and milliseconds keep their current values.
        cal.set(Calendar.HOUR_OF_DAY, 3);
		return cal.getTime();
	}

	@Override
	public Integer getPeriod() {
		//repeat forever in 24 hours for reloading
		int period = 24;
		return period;
	}

	@Override
	public String getRunOnServer() {
		return null;
	}

	@Override
	public long getThreadPoolTimeout() {
		// Ten seconds; if process has not finished by then, the base class calls shutdownNow on
		// the pool.
		return 10000;
	}

	@Override
	public int getMaxThreadPool() {
		// One thread is enough because the base class submits a single Threading runnable.
		return 1;
	}

    /**
     * The value 24 from getPeriod is passed to repeatHourlyForever as an hour count, so runs recur
     * daily from getFirstTimeRun.
     */
    public Trigger getJobTrigger() {
        return TriggerBuilder
                .newTrigger()
                .withIdentity("ESSOBgdTask-ESSONormEntitle")
                .startAt(getFirstTimeRun())
                .withSchedule(SimpleScheduleBuilder.repeatHourlyForever(getPeriod()))
                .build();
    }
}
