package com.galtenex.am.server;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Scheduler for housekeeping tasks. Behaves like {@link Scheduler}, but uses
 * the current time as the scheduled time of each run.
 */
public class SchedulerForHousekeeping extends Scheduler
{
    /** Module Logger */
    static Logger logger = Logger.getLogger(SchedulerForHousekeeping.class);

    /**
     * Define a Scheduled Task. @See Timer method of same parameters.
     * 
     * @param target
     *        Scheduled Task Object to be handled by this Scheduler
     * @param firstTime
     *        @See Timer method
     * @param period
     *        @See Timer method
     * @param skipMissedSchedule
     *        If this is true, this task may not be able to execute all the
     *        scheduled time when it is missed for example, server is restarted,
     *        or server is too busy, etc.
     */
    public SchedulerForHousekeeping(IServerContext serverContext,
                                    IScheduledTask target, Date firstTime,
                                    long period, boolean skipMissedSchedule)
    {
        // Every setting is kept by Scheduler; this class differs only in how the scheduled time of
        // a run is chosen.
        super(serverContext, target, firstTime, period, skipMissedSchedule);
    }

    @Override
    public void run()
    {
        // This start-up wait is the same as in Scheduler: up to 10 one-minute sleeps on the Timer
        // thread, then this run is skipped if the server still has not started.
        if (!serverContext.isServerStarted())
        {
            // wait 10 minutes to see if it's not started...
            for (int i = 0; i < 10 && !serverContext.isServerStarted(); i++)
            {
                logger.info("Server not yet started, wait 1 minute");
                try
                {
                    Thread.sleep(1 * 60 * 1000);
                } catch (InterruptedException noproblem)
                {
                }
                logger.info("Checking server status, isServerStarted="
                            + serverContext.isServerStarted());
            }
            if (!serverContext.isServerStarted())
            {
                logger.warn("Server still not yet started, task cancelled, will wait for next schedule");
                return;
            }
            logger.info("Server is started now, proceed to run task");
        }
        /* The current time is used as the scheduled time of this run. */
        ExecutionContext ec = new Scheduler.ExecutionContext(target, new Date().getTime());
        /*
         * The Task has indicated that Missed schedule should be skipped always.
         * Therefore, if it is indeed missed, simply skip this run.
         */
        if (ec.isMissed() && skipMissedSchedule) { return; }
        try
        {
            ec.executing();
            /*
             * Do not log always...quiet unless above threshold
             */
            if (period >= 60 * 1000)
            {
                logger.info(ec.toString());
            }
            target.taskRun(ec);
            ec.completed();
            /*
             * Only log if takes long time to complete or infrequent scheduled
             * tasks.
             */
            if ((period >= 60 * 1000)
                || ((ec.getCompletedTime() - ec.getActualExecutionTime()) > 5 * 1000))
            {
                logger.info(ec.toString());
            }
        } catch (Throwable t)
        {
            /*
             * Just log. If the module did not handle its exception, it may
             * recover by itself.
             */
            logger.error(ec.failed(), t);
        }
    }
}
