/*
 * Adapts Quartz's job callback to the server's own execution-context interface. Quartz calls
 * execute(JobExecutionContext), which wraps that context together with the server context
 * singleton in a ScheduledJobExecutionContext and passes it to the subclass's abstract execute.
 * The wrapper holds no copies of its own: times, next fire time and String job parameters are read
 * from the Quartz context on every call.
 */
package com.galtenex.am.core.scheduler;

import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * ScheduledJob is a job executed at a scheduled time by ISchedulerService. ISchedulerService
 * uses quartz as an underlying infrastructure.<br/>
 * <p/>
 * Job-grouping is determined according to the module name and product name when invoking
 * methods of ISchedulerService.
 */
public abstract class ScheduledJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Each run builds a fresh context around the server context singleton and this run's
        // Quartz context.
        execute(new ScheduledJobExecutionContext(J2seServerContext.getInstance(), context));

    }

    /**
     * Subclasses do their work here; they also need a JobDescription annotation, or
     * SchedulerService refuses to schedule them.
     */
    abstract public void execute(IExecutionContext2 context);

    public static class ScheduledJobExecutionContext implements IExecutionContext2 {
        private final IServerContext serverContext;

        private final JobExecutionContext quartzContext;

        public ScheduledJobExecutionContext(IServerContext serverContext, JobExecutionContext quartzContext) {
            super();
            this.serverContext = serverContext;
            this.quartzContext = quartzContext;
        }

        /**
         * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getActualExecutionTime()
         */
        @Override
        public long getActualExecutionTime() {
            return quartzContext.getFireTime().getTime();
        }

        /**
         * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getScheduledTime()
         */
        @Override
        public long getScheduledTime() {
            return quartzContext.getScheduledFireTime().getTime();
        }

        /**
         * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#isMissed()
         */
        @Override
        public boolean isMissed() {
            // Missed means the job fired more than 10000 ms after its scheduled time: scheduled
            // 1000 and fired 11500 gives 1000 < 1500, true; fired 11000 gives 1000 < 1000, false.
            return getScheduledTime() < getActualExecutionTime() - 10000;
        }

        /**
         * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getServerContext()
         */
        @Override
        public IServerContext getServerContext() {
            return serverContext;
        }

        /**
         * @see com.galtenex.am.core.scheduler.IExecutionContext2#getNextScheduledTime()
         */
        @Override
        public long getNextScheduledTime() {
            Date date = quartzContext.getNextFireTime();
            // Returns 0 when Quartz reports no next fire time, meaning the trigger will not fire
            // again.
            return date == null ? 0L : quartzContext.getNextFireTime().getTime();
        }

        /**
         * @see com.galtenex.am.core.scheduler.IExecutionContext2#getJobParam()
         */
        @Override
        public Map<String, String> getJobParam() {
            Map<String, String> param = null;
            // Only String values are copied and values of other types are left out; when there are
            // none the result is null rather than an empty map, so callers must check for null.
            for (Map.Entry<String, Object> e : quartzContext.getJobDetail().getJobDataMap().entrySet()) {
                if (e.getValue() instanceof String) {
                    if (param == null) {
                        param = new HashMap<>();
                    }
                    param.put(e.getKey(), (String) e.getValue());
                }
            }
            return param;
        }
    }
}
