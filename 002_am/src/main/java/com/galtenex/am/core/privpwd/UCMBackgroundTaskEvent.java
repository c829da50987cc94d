/*
 * Wraps one run of a background task with a start event and a completion event, both sent through
 * the server context's event service. The constructor takes the server context and server session
 * from the execution context. createEvent builds each event from them, using the server user and a
 * message that ends with the next run time. reportStartEvent registers stringWriter with the
 * logger, and reportCompleteEvent copies its text into the event and then removes the appender, so
 * on one instance the start call must come before the complete call. Both report methods log
 * exceptions instead of throwing them.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.Date;

import org.apache.log4j.Logger;

public class UCMBackgroundTaskEvent {

    
    private IScheduledTask.IExecutionContext eContext;
    private IServerContext serverContext;
    private IUCMBackgroundTask task;
    private ISession serverSession;
    private Date startTime;
    private Logger logger;
    private String taskId;
    
    /**
     * Shared by the two report methods: it is attached to the logger when the start event is
     * reported, and its text is read into the completion event's detail field.
     */
    private StringWriter stringWriter = new StringWriter();
        
    private static final String FIELD_EVENT_ISSUE_TIME_MILIS = "issueTimeMilis";
    private static final String FIELD_EVENT_EXPIRED_TIME_MILIS = "expiredTimeMilis";
	private static final String FIELD_EVENT_START_TIME_MILIS = "startTime";
    private static final String FIELD_EVENT_END_TIME_MILIS = "endTime";
    private static final String FIELD_EVENT_ELAPSED_TIME_MILIS = "elapsedTime";
    private static final String FIELD_TASK_NEXT_EXEC_TIME_MILIS = "nextExecTime";


    public UCMBackgroundTaskEvent(IScheduledTask.IExecutionContext _eContext, IUCMBackgroundTask _task, String _taskId, Date _startTime, Logger _logger) {
        eContext = _eContext;
        serverContext = _eContext.getServerContext();
        serverSession = serverContext.getServerSession();
        task = _task;
        startTime = _startTime;
        logger = _logger;
        taskId = _taskId;
    }





    /**
     * Builds a UCM-category event keyed by taskId, with null for the other three constructor
     * values and the server user passed as both user arguments. The message gets the next-run line
     * appended, and uses the text "Unknown" when no positive time can be computed.
     */
    private IEvent createEvent(EnumConstant.EventTypeTO eventType, EventResult eventResult, String message) {
        UCMEvent ucmEvent = new UCMEvent(serverSession, taskId, null, null, null);
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, eventType, serverContext.getServerUser(),
                serverContext.getServerUser(), eventResult);
        ucmEvent.setMessage(message + getNextExecTimeMessage("Unknown"));
        IResponse res = ucmEvent.toEventResponseData(null);
        return ucmEvent.toEvent(res);
    }
    
    /**
     * Returns two line breaks and a fixed label followed by the next run time; failMessage is used
     * only when the actual time plus the period is zero or negative.
     */
    private String getNextExecTimeMessage(String failMessage) {
        long longExecTime = getNextExecTime(eContext);
        String execTime = failMessage;
        if (longExecTime > 0) {
            Date date = new Date(longExecTime);
            execTime = date.toString();
        }
        return "\n\nNext task would be executed at: " + execTime;
    
    }


    /**
     * The next run is the actual execution time plus the task's period in milliseconds, e.g.
     * 1,000,000 plus 3,600,000 gives 4,600,000.
     */
    private long getNextExecTime(IScheduledTask.IExecutionContext context) {
        long actual = context.getActualExecutionTime();
        long longPeriod = task.getPeriod();
        return actual + longPeriod;
    }
    
    public void reportStartEvent (EnumConstant.EventTypeTO eventType, String message) {

        try {
            IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);
            
            IEvent eventStart = createEvent(EnumConstant.EventTypeTO.AccountDiscoveryStarted, EventResult.SUCCESSFUL, message);
            eventStart.setField(FIELD_EVENT_ISSUE_TIME_MILIS, System.currentTimeMillis());
            // set 1 hour expiry
            eventStart.setField(FIELD_EVENT_EXPIRED_TIME_MILIS, System.currentTimeMillis() + 3600000L);
            eventStart.setField(FIELD_EVENT_START_TIME_MILIS, startTime);
            Date nextExecutionTime = new Date(getNextExecTime(eContext));
            eventStart.setField(FIELD_TASK_NEXT_EXEC_TIME_MILIS, nextExecutionTime); 
            serverContext.getEventService().reportEvent(eventStart);
            
        } catch (Exception e) {
            logger.error("Failed to do preProcessing for '" + taskId + "'",
                    e);
        }
    }


    public void reportCompleteEvent(EnumConstant.EventTypeTO eventType, EventResult eventResult, String message) {

        try {
            IEvent eventCompleted = createEvent(EnumConstant.EventTypeTO.AccountDiscoveryCompleted, eventResult, message);            
            // The field name is the task id plus "Detail", e.g. "UCMCheckinOverdueTaskDetail" for
            // a task with that id, and its value is the text stringWriter has collected so far.
            eventCompleted.setField(taskId + "Detail", stringWriter.toString());
            
            eventCompleted.setField(FIELD_EVENT_ISSUE_TIME_MILIS, System.currentTimeMillis());
            // set 1 hour expiry
            eventCompleted.setField(FIELD_EVENT_EXPIRED_TIME_MILIS, System.currentTimeMillis() + 3600000L);
            // Elapsed milliseconds from the constructor's start time to now; a run started at
            // 1,000 and completing at 61,000 reports 60,000.
            Long elapsedTime = System.currentTimeMillis() - startTime.getTime();
            eventCompleted.setField(FIELD_EVENT_START_TIME_MILIS, startTime);
            eventCompleted.setField(FIELD_EVENT_END_TIME_MILIS, new Date(System.currentTimeMillis()));
            eventCompleted.setField(FIELD_EVENT_ELAPSED_TIME_MILIS, elapsedTime);
            Date nextExecutionTime = new Date(getNextExecTime(eContext));
            eventCompleted.setField(FIELD_TASK_NEXT_EXEC_TIME_MILIS, nextExecutionTime);

            // The event already holds the detail text as a String, so removing the appender here
            // does not change what is reported.
            stringWriter.flush();
            IHousekeepingFunction.Helper.removeWriterAppender(logger);
            
            serverContext.getEventService().reportEvent(eventCompleted);
        } catch (Exception e) {
            logger.error("Failed to do postProcessing for '" + taskId + "'.",
                    e);
        }
    }


    
    
}
