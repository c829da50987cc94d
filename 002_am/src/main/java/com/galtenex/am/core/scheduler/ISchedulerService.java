package com.galtenex.am.core.scheduler;

import com.galtenex.am.dto.bean.ScheduledJobStatus;

import java.util.List;
import java.util.Map;

import org.quartz.Trigger;

/**
 * Scheduler service to schedule delayed task.
 */
public interface ISchedulerService {
    /**
     * Prefix of the system properties that configure the schedulers.
     */
    public static final String PARAM_PREFIX = "am.scheduler.";

    /**
     * am.scheduler.names field contains a comma-separated string of Quartz scheduler names.
     */
    public static final String PARAM_NAMES = "names";

    /**
     * A scheduler name used to create an embedded instance inside a java process.
     */
    public static final String PARAM_NAME_LOCAL = "local";

    /**
     * A scheduler name for a clustered scheduler using a backend database.
     */
    public static final String PARAM_NAME_DEFAULT_CLUSTER = "default-cluster";

    /**
     * A second clustered scheduler name, configured like default-cluster on the same JDBC job
     * store settings.
     */
    public static final String PARAM_NAME_UCM_CLUSTER = "ucm-cluster";

    /**
     * submit a job. If the job is already submitted, it will be overwritten.
     *
     * @param schedulerName
     *            the scheduler to use
     * @param jobClass
     *            the job class
     * @param trigger
     *            the timing when to execute this job
     */
    public void scheduleJob(String schedulerName, Class<? extends ScheduledJob> jobClass, Trigger trigger);

    /**
     * submit a job. If the job is already submitted, it will be overwritten.
     *
     * @param schedulerName
     *            the scheduler to use
     * @param jobClass
     *            the job class
     * @param trigger
     *            the timing when to execute this job
     * @param jobIdentity
     *            optional identity string associated with this job. IdentityString
     *            needs to be specific in situation where multiple job with same class
     *            runs under same scheduler.
     * @param jobParam
     *            user param in key/value pairs. Do not define entries in this param
     *            map with non-String values.
     */
    public void scheduleJob(String schedulerName, Class<? extends ScheduledJob> jobClass, Trigger trigger,
            String jobIdentity, Map<String, String> jobParam);

    /**
     * Removes the job keyed by the class's name and group; jobs whose name comes from a name
     * generator cannot be cancelled this way.
     */
    public void cancelJob(String schedulerName, Class<? extends ScheduledJob> jobClass);

    /**
     * The identity must match the one given at scheduling, since it is appended to the job name as
     * "-identity".
     */
    public void cancelJob(String schedulerName, Class<? extends ScheduledJob> jobClass, String jobIdentity);

    /**
     * One entry per job that has at least one trigger, across all schedulers; a scheduler that
     * fails to answer is skipped.
     */
    public List<ScheduledJobStatus> getScheduledJobStatuses();

    /**
     * Probe the scheduler to see if a particular job type has scheduled, and returns
     * the detailed status information, or null if the job is not scheduled.
     */
    public ScheduledJobStatus getScheduledJobStatus(Class<? extends ScheduledJob> jobClass);

    /**
     * Probe the scheduler to see if a particular job type has scheduled with a particular job
     * identity string, and returns the detailed status information.
     */
    public ScheduledJobStatus getScheduledJobStatus(Class<? extends ScheduledJob> jobClass, String jobIdentity);
}
