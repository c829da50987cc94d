package com.galtenex.am.server;

import com.galtenex.am.core.util.TypeUtil;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This is a classic 'JRE' Timer Scheduled Task wrapper. You can plug in your
 * Scheduled component and business logic into this template. Follow these rules
 * when you intend to do something Scheduled.</p>
 * <li/>Implement {@link IScheduledTask} and create an Scheduler instance
 * <li/>Put in your code in 'taskRun' method. Do not worry about unhandled
 * Exceptions, it will be handled anyway. But use your own Try Catch according
 * to your own judgment when necessary.
 * <li/>An Execution Context is passed to you with information about this
 * execution. You can use that to know which scheduled time you are at, or any
 * relevant information about this execution.
 * 
 */
class Scheduler extends TimerTask
{
    /** Module Logger */
    static Logger logger = Logger.getLogger(Scheduler.class);
    /** Target Scheduled Task object handled by this scheduler */
    IScheduledTask target;
    /** @See Timer method */
    Date firstTime;
    /** @See Timer method */
    long period;
    /** Whether a run that is behind its scheduled time is skipped */
    boolean skipMissedSchedule;
    /** Server Context for internal use access */
    IServerContext serverContext;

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
    Scheduler(IServerContext serverContext, IScheduledTask target,
              Date firstTime, long period, boolean skipMissedSchedule)
    {
        this.serverContext = serverContext;
        this.target = target;
        this.firstTime = firstTime;
        this.period = period;
        this.skipMissedSchedule = skipMissedSchedule;
    }

    /**
     * Represent the execution context parameters that may be useful to the
     * Scheduled Task for execution.
     */
    class ExecutionContext implements IScheduledTask.IExecutionContext
    {
        /** Scheduled Time */
        private long scheduledTime;
        /** Actual Execution Time. */
        private long actualExecutionTime;
        private long completedTime;
        /** Status for debugging */
        String state = "initiating";
        /** Target */
        IScheduledTask task;

        /**
         * Construct an Context with Task and Scheduled Time and record actual
         * Execution Time.
         * 
         * @param task
         *        Target Task
         * @param scheduledTime
         *        Scheduled Time
         */
        ExecutionContext(IScheduledTask task, long scheduledTime)
        {
            this.task = task;
            this.scheduledTime = scheduledTime;
            this.actualExecutionTime = System.currentTimeMillis();
        }

        /**
         * Return whether this task is missed. It is considered 'missed' if this
         * execution is 10 seconds behind scheduled time. This is intended for
         * Scheduled Task to decide on whether to skip the actual processing
         * based on this indication. For example a task may wish to perform
         * synchronization with some external source, at fixed interval. If the
         * server has been busy and not able to do this execution at fixed
         * interval, it MAY skip this run and try next cycle. If at given time,
         * this returns 'false', it should do processing. This API is only
         * provided for convenience. Task may choose to ignore this or not.
         * 
         * @return true/false whether the execution was too late with respect to
         *         scheduled time.
         */
        @Override
        public boolean isMissed()
        {
            // Missed means more than 10 s late. Example: scheduled at 1000 ms and started at 12001
            // ms gives 1000 < 2001, so it is missed; started at 11000 ms gives 1000 < 1000, so it
            // is not.
            return getScheduledTime() < getActualExecutionTime() - 10 * 1000;
        }

        /** Flag it as Executing state */
        ExecutionContext executing()
        {
            state = "executing";
            return this;
        }

        /**
         * Marks a run that threw; the catch in run() passes this context to the log so the message
         * names the failed task.
         */
        ExecutionContext failed()
        {
            state = "failed to execute";
            return this;
        }

        /** Flag it as Completed state */
        ExecutionContext completed()
        {
            state = "completed";
            // completedTime stays 0 until this runs, so an elapsed time is only worked out once
            // the state is completed.
            this.completedTime = System.currentTimeMillis();
            return this;
        }

        @Override
        public String toString()
        {
            String s = "TimerTask-" + task.taskGetId() + " " + state
                        + " task, scheduledTime=" + TypeUtil.dateToString(getScheduledTime())
                        + ", actualExecutionTime="
                        + TypeUtil.dateToString(getActualExecutionTime());
            // Elapsed time is added only for the completed state, since completedTime is still 0
            // in any other state.
            if (state.equals("completed"))
            {
                s = s + ", elapsedTime="
                    + (getCompletedTime() - getActualExecutionTime()) + " ms";
            }
            return s;
        }

        @Override
        public long getScheduledTime()
        {
            return scheduledTime;
        }

        @Override
        public long getActualExecutionTime()
        {
            return actualExecutionTime;
        }

        public long getCompletedTime()
        {
            return completedTime;
        }

        @Override
        public IServerContext getServerContext()
        {
            return serverContext;
        }
    }

    /*
     * This is the class called by Java Timer periodically and signal Scheduled
     * Task to do What it has to do.
     */
    @Override
    public void run()
    {
        // When the server has not started yet, this run blocks the Timer thread for up to 10
        // one-minute sleeps, so later runs of every task on the same Timer are held back
        // meanwhile.
        if (!serverContext.isServerStarted())
        {
            // wait 10 minutes to see if it's not started...
            for (int i = 0; i < 10 && !serverContext.isServerStarted(); i++)
            {
                logger.info("Server not yet started, wait 1 minute");
                try
                {
                    // An interrupt only cuts this one sleep short; the loop still stops after 10
                    // tries or once the server reports started.
                    Thread.sleep(1 * 60 * 1000);
                } catch (InterruptedException noproblem)
                {
                }
                logger.info("Checking server status, isServerStarted="
                            + serverContext.isServerStarted());
            }
            if (!serverContext.isServerStarted())
            {
                // Giving up is not a cancel: the TimerTask is left scheduled, so the next period
                // tries again.
                logger.warn("Server still not yet started, task cancelled, will wait for next schedule");
                return;
            }
            logger.info("Server is started now, proceed to run task");
        }
        // scheduledExecutionTime() comes from the Timer, so a run held back by the start-up wait
        // or a busy Timer is measured against its planned time and can count as missed.
        ExecutionContext ec = new ExecutionContext(target, scheduledExecutionTime());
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
            // completed() must come after taskRun so the elapsed time covers the whole task; if
            // taskRun throws, it is never called.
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
