package com.galtenex.am.core.scheduler;

/**
 * The way to generate job names for particular job.
 */
public interface IJobNameGenerator {
    /**
     * Must return the same name for the same class on every call, because the name becomes the
     * Quartz job key and rescheduling overwrites by key.
     */
    public String bestowAName(Class<? extends ScheduledJob> jobClass);
}
