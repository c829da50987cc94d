/*
 * Builds one Quartz scheduler per configured scheduler name and routes job scheduling, status
 * queries and cancellation to them by name. The constructor merges built-in defaults with
 * am.scheduler.* system properties, turns each scheduler's settings into org.quartz.* properties,
 * adds JDBC data-source settings for JobStoreTX schedulers, and creates the schedulers without
 * starting them. startAllSchedulers must be called before any job fires, and stop shuts them all
 * down. Scheduling, querying and cancelling all derive the Quartz job key from the job class's
 * JobDescription annotation plus an optional identity, so the three derivations must stay in step.
 */
package com.galtenex.am.core.scheduler;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.ScheduledJobStatus;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.RAMJobStore;

/**
 * A thin wrapper over Quartz schedulers.<br/>
 */
public class SchedulerService implements ISchedulerService, IModuleFeature.IStopable {
    private static final Logger log = LogManager.getLogger(SchedulerService.class);

    /**
     * Maps each scheduler name to its Quartz scheduler. It is filled once in the constructor and
     * then wrapped unmodifiable, so no scheduler can be added later, and a lookup by an unknown
     * name finds nothing.
     */
    private final Map<String, Scheduler> schedulers;

    private final IServerContext serverContext;

    /**
     * A constructor. Note that while all schedulers are initialized during the construction, these
     * are NOT started; i.e.the scheduling thread is NOT started despite the all necessary
     * initialization. In order to start the scheduling thread, {@link #startAllSchedulers} must be
     * called explicitly.
     *
     * @param serverContext
     */
    public SchedulerService(IServerContext serverContext) {
        // Any failure below, such as a bad property or a Quartz configuration error, aborts
        // construction with a JavaRuntimeException, so no half-built service is returned.
        try {
            this.serverContext = serverContext;

            Map<String, Scheduler> map = new HashMap<>();

            // Fill the am.scheduler.XXX parameters in 2 levels; first, take the default values,
            // and then, the values specified in system properties.
            Map<String, String> defaultQuartzProps = MapUtil.filterByPrefix(DEFAULT_QUARTZ_PROPS,
                    PARAM_PREFIX, true, false);
            // System properties are filtered the same way as the defaults, so both maps hold keys
            // relative to am.scheduler., for example local.threadPool.threadCount.
            Map<String, String> systemQuartzProps = MapUtil.filterByPrefix(
                    MapUtil.toMap(System.getProperties(), new HashMap<String, String>()), PARAM_PREFIX,
                    true, false);
            // The name list is the default names followed by any new names from system properties.
            // A system property can add a scheduler but cannot remove a default one:
            // names=local,extra yields local, default-cluster, ucm-cluster, extra.
            List<String> names = MapUtil.getPropertyAsStringList(defaultQuartzProps, PARAM_NAMES);
            List<String> systemNames = MapUtil.getPropertyAsStringList(systemQuartzProps, PARAM_NAMES);
            if (systemNames != null) {
                for (String name : systemNames) {
                    if (names.contains(name) == false) {
                        names.add(name);
                    }
                }
            }

            if (names != null) {
                for (String name : names) {
                    // Fill in 2 levels as described above
                    Map<String, String> schedulerProps = MapUtil.filterByPrefix(systemQuartzProps, name + ".",
                            false, false);
                    Map<String, String> defaultSchedulerProps = MapUtil.filterByPrefix(defaultQuartzProps,
                            name + ".", false, false);
                    // If a property is missing in system properties, it is replenished from the default values.
                    for (Map.Entry<String, String> defaultProp : defaultSchedulerProps.entrySet()) {
                        // System values take precedence, and each default key missing from system
                        // properties is copied in with a warning. With no am.scheduler.* system
                        // properties at all, every default key of every default scheduler is
                        // logged as a warning.
                        if (schedulerProps.containsKey(defaultProp.getKey()) == false) {
                            log.warn("Missing scheduler property. Using default '" + defaultProp.getKey() + "="
                                    + defaultProp.getValue() + "'");
                            schedulerProps.put(defaultProp.getKey(), defaultProp.getValue());
                        }
                    }
                    // These properties are directly applied to a scheduler, so only keep the properties
                    // prefixed with scheduler name, then add a 'org.quartz.' before each key.
                    schedulerProps = toQuartzProperties(MapUtil.filterByPrefix(schedulerProps, name + ".", true,
                            false));

                    // configure the JDBC job store data source
                    configureDatabase(schedulerProps);

                    // This runs after configureDatabase, so the logged set includes the
                    // data-source entries, with passwords masked by printProperties.
                    printProperties(name, schedulerProps);
                    Properties props = MapUtil.toProperties(schedulerProps, null);
                    // A separate factory per name builds the scheduler from that name's properties
                    // only; Quartz hands it back in standby, so no job fires until
                    // startAllSchedulers.
                    Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();

                    map.put(name, scheduler);
                    log.info("Scheduler " + name + " is created but not started yet: " + scheduler);
                }
            }

            // make the map a unmodifiable map
            schedulers = Collections.unmodifiableMap(map);

        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException("Failed to initialize Quartz scheduler", e);
        }
    }

    /**
     * Start all schedulers. Starting a scheduler means starting the scheduling thread for this
     * scheduler. Any schedulers which are not started is useless.
     */
    public void startAllSchedulers() {
        // Throws at the first scheduler that fails to start. Schedulers later in the map's
        // unspecified iteration order stay unstarted, while those already started keep running.
        log.info("Starting all schedulers: " + schedulers.keySet());
        for (Map.Entry<String, Scheduler> i : schedulers.entrySet()) {
            try {
                Scheduler scheduler = i.getValue();
                log.debug("Scheduler " + i.getKey() + " is about to be started: " + scheduler);
                scheduler.start();
                log.info("Scheduler " + i.getKey() + " is started: " + scheduler);
            } catch (SchedulerException e) {
                throw new SystemException.JavaRuntimeException("Failed to start Quartz scheduler: " + i.getKey(), e);
            }
        }
    }

    /**
     * Prefixes every key with org.quartz., so threadPool.threadCount becomes
     * org.quartz.threadPool.threadCount; the result is a new map and the input is left untouched.
     */
    private Map<String, String> toQuartzProperties(Map<String, String> schedulerProps) {
        Map<String, String> quartz = new HashMap<>();
        for (Map.Entry<String, String> i : schedulerProps.entrySet())
            quartz.put("org.quartz." + i.getKey(), i.getValue());
        return quartz;
    }

    private void printProperties(String schedulerName, Map<String, String> schedulerProps) {
        log.info("Quartz configuration for scheduler " + schedulerName + ": ");
        for (String key : schedulerProps.keySet()) {
            String value = schedulerProps.get(key);
            // A key containing password in any letter case has its value masked: a non-empty value
            // prints as asterisks, and a null or empty one prints as null.
            if (key.toLowerCase().indexOf("password") < 0)
                log.info("  + " + key + "=" + value);
            else
                log.info("  + " + key + "=" + (value != null && value.length() > 0 ? "**********" : null));
        }
    }

    /**
     * Expects the org.quartz.-prefixed keys that toQuartzProperties produces. For any job store
     * other than JobStoreTX, such as the local scheduler's RAMJobStore, it adds nothing.
     */
    private void configureDatabase(Map<String, String> schedulerProps) {
        if (JobStoreTX.class.getName().equals(schedulerProps.get("org.quartz.jobStore.class")) == false)
            return;

        // Connection settings come from the am.domain.store.* system properties and are the same
        // for every JobStoreTX scheduler; a property that is not set is read as null.
        String datasource = System.getProperty("am.domain.store.datasource");
        String url = System.getProperty("am.domain.store.url");
        String driver = System.getProperty("am.domain.store.driver_class");
        String username = System.getProperty("am.domain.store.username");
        String password = System.getProperty("am.domain.store.password");

        IDbConnectionProvider dbProvider = DbConnectionProviderFactory.newConnectionProvider(null);
        // DbUtil picks, from the connection provider, the driver delegate class that Quartz uses
        // to build its SQL.
        String dialect = DbUtil.getQuartzDialect(dbProvider);
        schedulerProps.put("org.quartz.jobStore.driverDelegateClass", dialect);

        // One data source per scheduler: Quartz closes a scheduler's data source when that
        // scheduler shuts down, so a shared one would leave the other schedulers without it.
        String ds = "am5-" + schedulerProps.get("org.quartz.scheduler.instanceName");
        // For example, the default-cluster scheduler gets the data source name
        // am5-default-cluster.
        schedulerProps.put("org.quartz.jobStore.dataSource", ds);
        // A non-blank JNDI name wins; only without one are the driver, URL, user and password
        // passed to Quartz.
        if (TypeUtil.stringEmpty(datasource, true) == false) {
            schedulerProps.put("org.quartz.dataSource." + ds + ".jndiURL", datasource);
        } else {
            schedulerProps.put("org.quartz.dataSource." + ds + ".driver", driver);
            schedulerProps.put("org.quartz.dataSource." + ds + ".URL", url);
            schedulerProps.put("org.quartz.dataSource." + ds + ".user", username);
            schedulerProps.put("org.quartz.dataSource." + ds + ".password", password);
        }
    }

    @Override
    public void scheduleJob(String schedulerName, Class<? extends ScheduledJob> jobClass, Trigger trigger) {
        // Delegates with no identity and no parameters, so the job key comes from the class alone,
        // and an earlier job of the same class in this scheduler is replaced.
        scheduleJob(schedulerName, jobClass, trigger, null, null);
    }

    @Override
    public void scheduleJob(final String schedulerName, final Class<? extends ScheduledJob> jobClass, final Trigger trigger,
            String jobIdentity, Map<String, String> jobParam) {
        // These checks run outside the try block, so whatever they throw reaches the caller
        // unwrapped, while failures inside the try are wrapped in SystemException.
        Preconditions.checkEmptyString(schedulerName, true, "Scheduler name has to be specified");
        Preconditions.checkNull(jobClass, "jobClass has to be specified");

        Scheduler sc = schedulers.get(schedulerName);
        Preconditions.checkNull(sc,"Scheduler, "+schedulerName+", cannot be found. Make sure the scheduler " +
                "instance is configured in amsystem.properties");

        try {
            // - Figure out the job name and group name (jobName, groupName)
            // - Create a job object using jobName and groupName
            // - Submit job with the given trigger
            JobDescription desc = jobClass.getAnnotation(JobDescription.class);
            // Because this check is inside the try, the missing-annotation
            // IllegalArgumentException reaches the caller wrapped in SystemException, unlike in
            // getScheduledJobStatus.
            if (desc == null) {
                throw new IllegalArgumentException("ScheduledJob must have JobDescrption annotation, jobClass=" + jobClass);
            }
            String jobName;
            // Names are chosen in this order: a configured generator, then a non-blank name, then
            // the class's simple name. The generator is instantiated on each call through its
            // no-argument constructor.
            if (desc.nameGenerator() != IJobNameGenerator.class) {
                IJobNameGenerator nameGenerator = (IJobNameGenerator) desc.nameGenerator().newInstance();
                jobName = nameGenerator.bestowAName(jobClass);
            } else if (TypeUtil.stringEmpty(desc.name(), true)) {
                jobName = jobClass.getSimpleName();
            } else {
                jobName = desc.name();
            }

            // For example, class ReportJob with no name, identity 42, product am and module core
            // gives job ReportJob-42 in group am-core; a blank identity adds nothing and gives
            // ReportJob.
            if (TypeUtil.stringEmpty(jobIdentity, true) == false)
                jobName += "-" + jobIdentity;

            JobDetail detail = JobBuilder.newJob(jobClass).withIdentity(jobName, desc.productName() + "-" + desc.moduleName())
                    .build();
            Set<Trigger> triggers = new HashSet<>();
            triggers.add(trigger);

            // Entries are stored as Strings in the JobDataMap, and
            // ScheduledJobExecutionContext.getJobParam later hands back only String-valued
            // entries.
            if (jobParam != null && !jobParam.isEmpty()) {
                for (Map.Entry<String, String> e : jobParam.entrySet()) {
                    detail.getJobDataMap().put(e.getKey(), e.getValue());
                }
            }

            // With replace set to true, an existing job with the same key and its triggers are
            // overwritten, which gives the overwrite-on-resubmit behaviour the interface promises.
            sc.scheduleJob(detail, triggers, true);

            log.info("Job is scheduled, scheduler=" + schedulerName + ", job=" + detail);
            // Reads the stored job and its triggers back from the scheduler, only for debug
            // logging.
            printJobStatus(schedulerName, detail.getKey().getName(), detail.getKey().getGroup());
        } catch (Exception e) {
            throw new SystemException("Failed during scheduled job submission, schedulerName=" + schedulerName + ", jobClass="
                    + jobClass.getName() + ", jobIdentity=" + jobIdentity, e);
        }
    }

    private void printJobStatus(String schedulerName, String name, String groupName) throws SchedulerException {
        Scheduler sc = schedulers.get(schedulerName);
        Preconditions.checkNull(sc,"Scheduler, "+schedulerName+", cannot be found. Make sure the scheduler " +
                "instance is configured in amsystem.properties");

        JobDetail job = sc.getJobDetail(JobKey.jobKey(name, groupName));
        List<? extends Trigger> triggers = sc.getTriggersOfJob(JobKey.jobKey(name, groupName));
        StringBuilder sb = new StringBuilder();
        sb.append("Job " + job);
        sb.append("\nTriggers " + triggers);
        log.debug(sb.toString());
    }

    @Override
    public List<ScheduledJobStatus> getScheduledJobStatuses() {
        List<ScheduledJobStatus> result = new ArrayList<>();
        for (Map.Entry<String, Scheduler> i : schedulers.entrySet()) {
            String schedulerName = i.getKey();
            try {
                Scheduler sc = i.getValue();

                // Lists jobs in every group of each scheduler, including jobs whose group was not
                // built from a JobDescription.
                Set<JobKey> jobKeys = sc.getJobKeys(GroupMatcher.anyJobGroup());

                for (JobKey key : jobKeys) {
                    sc.getJobDetail(key);
                    List<? extends Trigger> triggers = sc.getTriggersOfJob(key);

                    // Jobs without triggers are skipped rather than reported with empty times.
                    if (triggers == null || triggers.isEmpty()) {
                        continue;
                    }

                    // Only the first trigger returned is reported; a job submitted through
                    // scheduleJob carries a single trigger.
                    Trigger trigger = triggers.iterator().next();

                    // The previous fire time is null until the trigger has fired once, and the
                    // next fire time is null once it will not fire again.
                    Date startTime = trigger.getStartTime();
                    Date nextFireTime = trigger.getNextFireTime();
                    Date lastFireTime = trigger.getPreviousFireTime();

                    result.add(new ScheduledJobStatus(schedulerName, key.getName(), key.getGroup(), startTime,
                            nextFireTime, lastFireTime));
                }
            } catch (SchedulerException e) {
                // ignore
                log.info("Failed to get scheduled job details for scheduler=" + schedulerName, e);
            }
        }
        // A scheduler that fails is logged and skipped, so the list may hold statuses from only
        // some of the schedulers.
        return result;
    }

    @Override
    public ScheduledJobStatus getScheduledJobStatus(Class<? extends ScheduledJob> jobClass) {
        return getScheduledJobStatus(jobClass, null);
    }

    @Override
    public ScheduledJobStatus getScheduledJobStatus(Class<? extends ScheduledJob> jobClass, String jobIdentity) {
        // Unlike in scheduleJob, these annotation checks sit outside any try, so the
        // IllegalArgumentException reaches the caller directly.
        JobDescription desc = jobClass.getAnnotation(JobDescription.class);
        if (desc == null) {
            throw new IllegalArgumentException("ScheduledJob must have JobDescrption annotation, jobClass=" + jobClass);
        }
        // The generator is never invoked here, so names it would produce cannot be rebuilt; only
        // names derived from the annotation can be looked up.
        if (desc.nameGenerator() != IJobNameGenerator.class) {
            throw new IllegalArgumentException("Scheduled job with generated job name cannot be queried for status");
        }

        String jobName;
        // The name and group are derived the same way as in scheduleJob and cancelJob; changing
        // one without the others makes lookups miss.
        if (TypeUtil.stringEmpty(desc.name(), true)) {
            jobName = jobClass.getSimpleName();
        } else {
            jobName = desc.name();
        }

        if (TypeUtil.stringEmpty(jobIdentity, true) == false)
            jobName += "-" + jobIdentity;

        String groupName = desc.productName() + "-" + desc.moduleName();

        // just use the first scheduler & job
        for (Map.Entry<String, Scheduler> i : schedulers.entrySet()) {
            // Schedulers are searched in the map's unspecified order and the first with a trigger
            // for the key wins. If the same key exists in more than one scheduler, which one is
            // reported is not fixed.
            String schedulerName = i.getKey();
            try {
                Scheduler sc = i.getValue();

                JobDetail job = sc.getJobDetail(JobKey.jobKey(jobName, groupName));
                List<? extends Trigger> triggers = sc.getTriggersOfJob(JobKey.jobKey(jobName, groupName));

                if (triggers == null || triggers.isEmpty()) {
                    continue;
                }

                Trigger trigger = triggers.iterator().next();

                Date startTime = trigger.getStartTime();
                Date nextFireTime = trigger.getNextFireTime();
                Date lastFireTime = trigger.getPreviousFireTime();

                return new ScheduledJobStatus(schedulerName, job.getKey().getName(), job.getKey().getGroup(), startTime,
                        nextFireTime, lastFireTime);
            } catch (SchedulerException e) {
                // ignore
                log.info("Failed to get scheduled job details for schedulerName=" + schedulerName + ",jobName=" + jobName
                        + ", jobGroupName=" + groupName + ", jobClass=" + jobClass + ", jobIdentity=" + jobIdentity, e);
            }
        }
        // Returns null when no scheduler holds a trigger for the key, including when every lookup
        // failed.
        return null;
    }

    @Override
    public void cancelJob(String schedulerName, Class<? extends ScheduledJob> jobClass) {
        cancelJob(schedulerName, jobClass, null);
    }

    @Override
    public void cancelJob(String schedulerName, Class<? extends ScheduledJob> jobClass, String jobIdentity) {
        Preconditions.checkEmptyString(schedulerName, true, "Scheduler name has to be specified");
        Preconditions.checkNull(jobClass, "jobClass has to be specified");
        Scheduler sc = schedulers.get(schedulerName);

        Preconditions.checkNull(sc,"Scheduler, "+schedulerName+", cannot be found. Make sure the scheduler " +
                "instance is configured in amsystem.properties");

        // Placeholders keep the error message readable if the failure happens before the name and
        // group are computed.
        String jobName = "not known yet";
        String groupName = "not known yet";
        try {
            // - Figure out the job name and group name (jobName, groupName)
            JobDescription desc = jobClass.getAnnotation(JobDescription.class);
            if (desc == null) {
                throw new IllegalArgumentException("ScheduledJob must have JobDescrption annotation, jobClass=" + jobClass);
            }
            // Generated names are rejected, as in getScheduledJobStatus, because only names
            // derived from the annotation can be rebuilt here.
            if (desc.nameGenerator() != IJobNameGenerator.class) {
                throw new IllegalArgumentException("Scheduled job with generated job name cannot cancelled by this method");
            }
            if (TypeUtil.stringEmpty(desc.name(), true)) {
                jobName = jobClass.getSimpleName();
            } else {
                jobName = desc.name();
            }

            if (TypeUtil.stringEmpty(jobIdentity, true) == false)
                jobName += "-" + jobIdentity;

            groupName = desc.productName() + "-" + desc.moduleName();

            // deleteJob also removes the job's triggers. A missing job returns false and is only
            // logged, so cancelling twice is not an error.
            if (sc.deleteJob(JobKey.jobKey(jobName, groupName)))
                log.info("Job cancelled, schedulerName=" + schedulerName + ", jobName=" + jobName + ", jobGroupName="
                        + groupName + ", jobClass=" + jobClass);
            else
                log.info("Job cannot be found for cancellation, schedulerName=" + schedulerName + ", jobName=" + jobName
                        + ", jobGroupName=" + groupName + ", jobClass=" + jobClass);
        } catch (Exception e) {
            throw new SystemException("Failed during scheduled job cancellation, schedulerName=" + schedulerName + ",jobName="
                    + jobName + ", jobGroupName=" + groupName + ", jobClass=" + jobClass + ", jobIdentity=" + jobIdentity, e);
        }
    }

    @Override
    public void stop() {
        // Each scheduler's failure is caught and logged and the loop goes on, so the remaining
        // schedulers still shut down.
        for (Map.Entry<String, Scheduler> i : schedulers.entrySet()) {
            String schedulerName = i.getKey();
            try {
                log.info("Shutting down scheduler, " + schedulerName);
                Scheduler sc = i.getValue();
                // Passing true makes shutdown wait for running jobs to finish, so stop can block
                // for as long as the slowest running job takes.
                sc.shutdown(true);
                log.info("Scheduler, " + schedulerName + " is shutdown, schedulerObject=" + sc);
            } catch (Throwable t) {
                log.info("Exception occurred when shutting down scheduler, " + schedulerName, t);
            }
        }

    }

    /**
     * Further configuration properties, relative to the name in PARAM_NAMES.
     * Note that am.scheduler.XXX keys will be converted to org.quartz.XXX keys before 
     * they're submitted to Quartz.
     *
     */
    public static final Map<String, String> DEFAULT_QUARTZ_PROPS;

    static {
        // The defaults define three schedulers, each with five worker threads: local keeps jobs in
        // memory with RAMJobStore, while default-cluster and ucm-cluster are clustered over a
        // database through JobStoreTX.
        Map<String, String> map = new HashMap<>();

        map.put(PARAM_PREFIX + PARAM_NAMES, PARAM_NAME_LOCAL + "," + PARAM_NAME_DEFAULT_CLUSTER + ","
                + PARAM_NAME_UCM_CLUSTER);

        /********************************************************************************
         * Local scheduler, keeping its jobs in memory.
         ********************************************************************************/
        map.put(PARAM_PREFIX + PARAM_NAME_LOCAL + "." + "scheduler.instanceName", PARAM_NAME_LOCAL);
        // The implementation class which generates the instance IDs
        map.put(PARAM_PREFIX + PARAM_NAME_LOCAL + "." + "scheduler.instanceIdGenerator.class",
                AMInstanceIdGenerator.class.getName());
        // With instanceId set to AUTO, Quartz asks the configured generator,
        // AMInstanceIdGenerator, for the id, so each node reports its server id.
        map.put(PARAM_PREFIX + PARAM_NAME_LOCAL + "." + "scheduler.instanceId", "AUTO");
        map.put(PARAM_PREFIX + PARAM_NAME_LOCAL + "." + "threadPool.threadCount", "5");
        map.put(PARAM_PREFIX + PARAM_NAME_LOCAL + "." + "jobStore.class", RAMJobStore.class.getName());

        /********************************************************************************
         * Clustered scheduler sharing a backend database.
         ********************************************************************************/
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "scheduler.instanceName", PARAM_NAME_DEFAULT_CLUSTER);
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "scheduler.instanceIdGenerator.class",
                AMInstanceIdGenerator.class.getName());
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "scheduler.instanceId", "AUTO");
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "threadPool.threadCount", "5");
        // isClustered lets nodes that share the database coordinate, so each firing runs on one
        // node; Quartz needs a distinct instance id per node for this.
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "jobStore.isClustered", "true");
        map.put(PARAM_PREFIX + PARAM_NAME_DEFAULT_CLUSTER + "." + "jobStore.class", JobStoreTX.class.getName());

        /********************************************************************************
         * Clustered scheduler sharing a backend database.
         ********************************************************************************/
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "scheduler.instanceName", PARAM_NAME_UCM_CLUSTER);
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "scheduler.instanceIdGenerator.class",
                AMInstanceIdGenerator.class.getName());
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "scheduler.instanceId", "AUTO");
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "threadPool.threadCount", "5");
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "jobStore.isClustered", "true");
        map.put(PARAM_PREFIX + PARAM_NAME_UCM_CLUSTER + "." + "jobStore.class", JobStoreTX.class.getName());

        // The map is made unmodifiable so the defaults cannot change at runtime; the constructor
        // only reads them.
        DEFAULT_QUARTZ_PROPS = Collections.unmodifiableMap(map);
    }
}
