package com.galtenex.am.core.scheduler;

import com.galtenex.am.server.IScheduledTask;

import java.util.Map;

/**
 * Extends IExecutionContext with more scheduling related information.
 */
public interface IExecutionContext2 extends IScheduledTask.IExecutionContext {
    /**
     * Milliseconds since the epoch of the next fire, or 0 when the trigger will not fire again.
     */
    long getNextScheduledTime();

    /**
     * Only the String entries of the job data map; null rather than an empty map when there are
     * none.
     */
    Map<String, String> getJobParam();
}
