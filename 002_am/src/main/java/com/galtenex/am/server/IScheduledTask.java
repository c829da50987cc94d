package com.galtenex.am.server;

/**
 * A scheduled task.
 */
public interface IScheduledTask {

    /**
     * Task identifier name.
     */
    String taskGetId();

    /**
     * Task planned and actual run time.
     */
    interface IExecutionContext {
        /**
         * Time the run actually started, as opposed to getScheduledTime().
         */
        long getActualExecutionTime();

        long getScheduledTime();

        /**
         * Is missed or on-time.
         * 
         * @return true if the execution was missed
         */
        boolean isMissed();

        IServerContext getServerContext();
    }

    /**
     * Task to run.
     * 
     * @param tie planned and actual run time, and context.
     */
    void taskRun(IExecutionContext tie);
}
