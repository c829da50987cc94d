/*
 * Scheduled key maintenance: each run rolls keys over, then housekeeps them, and reports Started
 * and Completed events to the server's event service. The run's log output is captured through a
 * writer appender on this class's logger and attached to the Completed event, together with timing
 * and an overall success flag. The nested Factory loads a subclass by class name and picks its
 * constructor by whether a key-info handler is given. It then initialises the instance, registers
 * it as a timer task only when rollover is enabled, and reports an Initialize event. Schedule
 * settings come from getProperties, which derives them from the subclass's interval and server id.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.PropertiesUtil;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class KeyMaintainer implements IScheduledTask {

    /**
     * Shared by every instance; taskRun attaches, and later removes, a writer appender on it to
     * capture the run's log lines.
     */
    private static Logger log = LogManager.getLogger(KeyMaintainer.class);

    /**
     * Called once by the Factory right after construction; an exception here aborts creation.
     */
    protected abstract void initialize();

    protected abstract void rollover();

    protected abstract void housekeep();

    /**
     * Used both as the fixed-rate period and as the delay from now to the first run.
     */
    protected abstract long getRolloverIntervalInMillis();

    protected abstract boolean isRolloverEnabled();

    /**
     * An id that TypeUtil.stringEmpty reports as empty makes the task run on any server ("*").
     */
    protected abstract String getRolloverServerId();

    protected abstract IServerContext getServerContext();

    public abstract void stop();

    @Override
    public String taskGetId() {
        // The simple class name, so two instances of the same subclass report the same task id.
        return this.getClass().getSimpleName();
    }

    @Override
    public void taskRun(IExecutionContext context) {
        IServerContext serverContext = getServerContext();
        StringWriter stringWriter = new StringWriter();
        // Attached before any of the run's logging, so everything logged through log until removal
        // lands in stringWriter.
        IHousekeepingFunction.Helper.addWriterAppender(log, stringWriter, null);
        long startTime = System.currentTimeMillis();
        // Computed once at the start and reused in both events; with actual time T and a period of
        // 3600000 it is T + 3600000 ms.
        Date nextExecutionTime = new Date(getNextExecTime(context, this));
        IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Started, null, null,
                null, TypeUtil.listSingleValue(serverContext.getServerSession()));
        eventStart.setResult(EventResult.SUCCESSFUL);
        eventStart.setField("startTime", new Date(startTime));
        eventStart.setField("nextExecTime", nextExecutionTime);
        serverContext.getEventService().reportEvent(eventStart);

        boolean isAllSuccess = true;
        // Rollover and housekeeping have separate try blocks, so housekeeping still runs after a
        // failed rollover; either failure only clears isAllSuccess.
        try {
            log.debug("To do key rollover for instance=" + this);
            this.rollover();
            log.info("Done key rollover for instance=" + this);

        }
        catch (Exception e) {
            log.error("Key rollover failed for instance=" + this + ", msg=" + e.getMessage(), e);
            isAllSuccess = false;
        }
        try {
            log.debug("To do key housekeeping for instance=" + this);
            this.housekeep();
            log.info("Done key housekeeping for instance=" + this);
        }
        catch (Exception e) {
            log.error("Key housekeeping failed for instance=" + this + ", msg=" + e.getMessage(), e);
            isAllSuccess = false;
        }

        String eventMsg = createEventMessage(context, this);
        IEvent eventCompleted = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Completed, eventMsg, null,
                null, TypeUtil.listSingleValue(serverContext.getServerSession()));
        // The log text is read here, before the appender is removed a few steps later.
        eventCompleted.setField("keyMaintainerDetail", stringWriter.toString());
        Long elapsedTime = System.currentTimeMillis() - startTime;
        eventCompleted.setField("startTime", new Date(startTime));
        eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
        eventCompleted.setField("elapsedTime", elapsedTime);
        eventCompleted.setField("nextExecTime", nextExecutionTime);
        stringWriter.flush();
        IHousekeepingFunction.Helper.removeWriterAppender(log);
        // FAILED when rollover or housekeeping threw, otherwise SUCCESSFUL.
        eventCompleted.setResult(isAllSuccess ? EventResult.SUCCESSFUL : EventResult.FAILED);
        serverContext.getEventService().reportEvent(eventCompleted);
    }

    /**
     * Yields for example "Rollover Enabled: true, KeyMaintainer task id: <simple class name>, Next
     * KeyMaintainer run is: <date>", with Unknown in place of the date when no positive time is
     * available.
     */
    private String createEventMessage(IExecutionContext context, KeyMaintainer task) {
        StringBuilder sb = new StringBuilder();
        sb.append("Rollover Enabled: " + task.isRolloverEnabled());
        sb.append(", KeyMaintainer task id: " + this.taskGetId());
        String execTime = getNextExecTimeAsString(context, task, "Unknown");
        sb.append(", Next KeyMaintainer run is: " + execTime);
        return sb.toString();
    }

    /**
     * Returns failMessage when the computed time is not positive, which covers the -1 returned on
     * a parse failure.
     */
    private String getNextExecTimeAsString(IExecutionContext context, KeyMaintainer task, String failMessage) {
        long longExecTime = getNextExecTime(context, task);
        String execTime = failMessage;
        if (longExecTime > 0) {
            Date date = new Date(longExecTime);
            execTime = date.toString();
        }
        return execTime;
    }

    /**
     * Adds the task's "period" property to the context's actual execution time; an unparsable
     * period is logged and gives -1.
     */
    private long getNextExecTime(IExecutionContext context, KeyMaintainer task) {
        long actual = context.getActualExecutionTime();
        String period = task.getProperties().getProperty("period", "0");
        try {
            long longPeriod = Long.parseLong(period);
            return actual + longPeriod;
        }
        catch (NumberFormatException e) {
            log.error("Failed to get task property: 'period'. Cannot parse '" + period + "' to long value");
        }
        return -1;
    }

    /**
     * Final, so every subclass schedules the same way: the first run one interval after the call,
     * then runs at a fixed rate of one interval, with missed runs skipped. firstTime is recomputed
     * from the clock on each call, so the two calls in the Factory yield slightly different
     * values.
     */
    final public Properties getProperties() {
        Properties props = new Properties();
        String serverId = getRolloverServerId();
        props.setProperty("firstTime",
                com.galtenex.am.core.util.TypeUtil.dateToString(new Date(System.currentTimeMillis() + getRolloverIntervalInMillis())));
        props.setProperty("mode", "scheduleAtFixedRate");
        props.setProperty("period", String.valueOf(getRolloverIntervalInMillis()));
        props.setProperty("runOn", com.galtenex.am.core.util.TypeUtil.stringEmpty(serverId, true) ? "*" : serverId);
        props.setProperty("skipMissedSchedule", "true");
        return props;
    }

    public static class Factory {

        private Factory() {
            // static factory methods only
        }

        private static Logger log = LogManager.getLogger(Factory.class);

        public static final KeyMaintainer newInstance(String className, IServerContext serverContext, IKeyInfoSetHandler keyInfoSetHandler,
                Map<String, String> params) {

            KeyMaintainer maintainer;

            try {
                log.debug("Creating new KeyMaintainer, className=" + className);

                Class<? extends KeyMaintainer> clazz;
                try {
                    // Unchecked cast; the isAssignableFrom test below is what rejects other
                    // classes.
                    clazz = (Class<? extends KeyMaintainer>) Class.forName(className);
                }
                catch (ClassNotFoundException e) {
                    throw new SystemException.JavaRuntimeException("Failed to find class with className=" + className + ", msg=" + e.getMessage(), e);
                }
                if (!KeyMaintainer.class.isAssignableFrom(clazz)) {
                    String message = "The class " + clazz.getName() + " does not implement " + KeyMaintainer.class.getName() + ", className="
                            + className;
                    throw new SystemException.JavaRuntimeException(message);
                }

                // With a handler, the class needs a public (IServerContext, IKeyInfoSetHandler,
                // Map) constructor, otherwise a public (IServerContext, Map) one; an absent
                // constructor surfaces through the catch below.
                if (keyInfoSetHandler != null) {
                    Constructor<? extends KeyMaintainer> constructor = clazz.getConstructor(IServerContext.class, IKeyInfoSetHandler.class, Map.class);
                    maintainer = constructor.newInstance(serverContext, keyInfoSetHandler, params);

                } else {
                    Constructor<? extends KeyMaintainer> constructor = clazz.getConstructor(IServerContext.class, Map.class);
                    maintainer = constructor.newInstance(serverContext, params);
                }

                log.info("KeyMaintainer created, className=" + className + ", instance=" + maintainer);

            }
            catch (Exception e) {
                log.error("Failed to create new KeyMaintainer, because " + e.getMessage(), e);
                throw new SystemException.JavaRuntimeException("Failed to create new KeyMaintainer, because " + e.getMessage(), e);
            }
            // Initialisation failures are reported separately from creation failures and name the
            // created instance.
            try {
                maintainer.initialize();
            }
            catch (Exception e) {
                log.error("Failed to initialize key for instance=" + maintainer + ", msg=" + e.getMessage(), e);
                throw new SystemException.JavaRuntimeException("Failed to initialize key for instance=" + maintainer + ", msg=" + e.getMessage(), e);
            }
            // Only rollover-enabled maintainers are put on the timer; others are returned and
            // reported but not scheduled here.
            if (maintainer.isRolloverEnabled()) {
                serverContext.addTimerTask(maintainer, maintainer.getProperties(), null);
            }
            Properties wprop = PropertiesUtil.wrap(maintainer.getProperties(), null, true, true);

            Date firstTime = PropertiesUtil.getPropertyAsDate(wprop, "firstTime", null);
            // A date within the first two days after the epoch is moved by
            // PropertiesUtil.rollToNextTimeOfDay; a firstTime built from the current clock plus
            // the interval is normally far beyond that and is reported unchanged.
            if (firstTime != null && firstTime.getTime() < 172800000L) {// 172800000 ms = 2 days
                firstTime = PropertiesUtil.rollToNextTimeOfDay(firstTime);
            }
            IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Initialize, null, null,
                    null, TypeUtil.listSingleValue(serverContext.getServerSession()));
            eventStart.setResult(EventResult.INCONCLUSIVE);
            eventStart.setField("nextExecTime", firstTime);
            serverContext.getEventService().reportEvent(eventStart);
            return maintainer;
        }

        /**
         * Passing no handler selects the (IServerContext, Map) constructor.
         */
        public static final KeyMaintainer newInstance(String className, IServerContext serverContext, Map<String, String> params) {
            return newInstance(className, serverContext, null, params);
        }

        /**
         * Unregisters from the timer first, then stops the maintainer; removal is attempted even
         * when rollover was disabled and the task was never added.
         */
        public static final void destroyInstance(IServerContext serverContext, KeyMaintainer maintainer) {
            serverContext.removeTimerTask(maintainer);
            maintainer.stop();
        }
    }

}
