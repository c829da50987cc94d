/*
 * A scheduled background task that, when enabled, finds requests in the approved-for-checkout
 * state, loads each one fully, and submits the checkout-overdue action for those whose checkout
 * duration has passed. The scheduler calls taskRun each period, and taskRun assigns the context,
 * service and repository fields that the loop and createEvent read, so those fields are null until
 * the first run. A start event and a completion event are reported on every run, and the
 * completion event carries the log text captured during the run. A failure on one request is
 * counted and marks the run FAILED but does not stop the loop.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Background Task: UCM Checkout Overdue.<br>
 * Submits the check-out overdue action for requests approved for checkout
 * whose checkout duration has elapsed.
 */
public class UCMCheckoutOverdueTask implements IUCMBackgroundTask
{
	/**
	 * Holds the enable flag, period, first run time and target server that the scheduling methods
	 * read and that isPropertiesEquals compares against.
	 */
	private UCMConfiguration configuration;
	private IServerContext context;
	private Logger logger = Logger.getLogger(UCMCheckoutOverdueTask.class); 
	
	private IUCMService service;
	private UCMRepository repository;
	
	public UCMCheckoutOverdueTask(UCMConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public String taskGetId()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public void taskRun(IScheduledTask.IExecutionContext eContext)
	{
		// These must be set before createEvent is called, because it reads the server user from
		// context.
		this.context = eContext.getServerContext();
		this.service = this.context.getUCMService();
		this.repository = new UCMRepository(this.context);
		
		// output log4j message detaily to event message details
		StringWriter stringWriter = new StringWriter();
		// Adds an appender to this logger that copies its output into stringWriter until
		// removeWriterAppender is called, so the completion event can include the run's log text.
		IHousekeepingFunction.Helper.addWriterAppender(this.logger, stringWriter, null);
		
		long startTime = System.currentTimeMillis();
		int failedRequestsCount = 0;		
		// Computed once so both events show the same value: actual execution time plus the period,
		// e.g. a 30-minute period gives actual + 1,800,000 ms.
		Date nextExecutionTime = new Date(getNextExecTime(eContext));
		IEvent eventStart = createEvent(this.context.getServerSession(), eContext, failedRequestsCount, EnumConstant.EventTypeTO.CheckoutOverdueTaskStarted, EventResult.SUCCESSFUL);	
		eventStart.setField("issueTimeMilis", System.currentTimeMillis());
		// The event expires one hour (3,600,000 ms) after it is issued.
		eventStart.setField("expiredTimeMilis", System.currentTimeMillis()+(60*60*1000));
		eventStart.setField("startTime", new Date(startTime));
		eventStart.setField("startTime", new Date(startTime));
		eventStart.setField("nextExecTime", nextExecutionTime);
		this.context.getEventService().reportEvent(eventStart);		
		
		// The start event above is reported even when the task is disabled; only the request
		// processing is skipped.
		if (configuration.isCheckoutOverdueTaskEnabled())
		{
			MethodLogger ml = MethodLogger.enter(logger,"UCMCheckOutOverDueTask.taskRun");
			Collection <UCMRequestTO> requests = this.service.findUCMRequestByState(this.context.getServerSession(), IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT);
			if (requests.size() > 0)
			{
				logger.info("Found "+requests.size()+ " Request Approved for Checkout");
				// Created once, so every request in this run is measured against the same current
				// time.
				Calendar cal = Calendar.getInstance();
				for (UCMRequestTO request : requests)
				{
					logger.info("Get complete request");
					try
					{
						// If loading fails, the request is counted as failed and skipped without
						// being checked for overdue.
						request = repository.getCompleteRequest(this.context.getServerSession(), request, null);
					}
					catch (Exception e)
					{
						failedRequestsCount++;
						logger.error("UCMCheckoutOverdueTask failed to load request : " + request.getTitle() + "/" + request.getUUID(), e);
						continue;
					}
					if (checkOverdueCondition(request, cal))
					{
						try 
						{
							logger.info("Rejecting request, uuid : " + request.getUUID());
							request.setComment("Check-out Overdue");
							service.submitRequestAction(context.getServerSession(), request, IUCMConstant.WorkflowAction.CHECKOUT_OVERDUE_REQUEST);
							logger.info("Request title : " + request.getTitle() + ", UUID : " + request.getUUID() + ", is checkout overdue");
						}
						catch (Exception e)
						{
							failedRequestsCount++;
							logger.error("UCMCheckoutOverdueTask failed to process request : " + request.getTitle() + "/" + request.getUUID(), e);
						}
					}
					else
					{
						logger.info("Request title : " + request.getTitle() + ", UUID : " + request.getUUID() + ", is not checkout overdue");						
					}
				}
			}
			else
			{
				logger.info("No request is found");
			}
			ml.exit();
		}
		else
		{
			logger.info("UCM CheckoutOverdue task is disabled");
		}		
		
		// A single failed load or submit is enough to mark the whole run FAILED.
		EventResult result = (failedRequestsCount > 0 ?  EventResult.FAILED : EventResult.SUCCESSFUL);
		// Retrieve details from log4j message
		IEvent eventCompleted = createEvent(this.context.getServerSession(), eContext, failedRequestsCount, EnumConstant.EventTypeTO.CheckoutOverdueTaskCompleted, result);
		eventCompleted.setField("UCMCheckoutOverdueTaskDetail", stringWriter.toString());
		eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());	
		eventCompleted.setField("expiredTimeMilis", System.currentTimeMillis()+(60*60*1000));
		Long elapsedTime = System.currentTimeMillis() - startTime;	
		eventCompleted.setField("startTime", new Date(startTime));		
		eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));	
		eventCompleted.setField("elapsedTime", elapsedTime);	
		eventCompleted.setField("nextExecTime", nextExecutionTime);
		stringWriter.flush();
		// Detaches the appender so later log output no longer goes into this run's writer.
		IHousekeepingFunction.Helper.removeWriterAppender(logger);		
		this.context.getEventService().reportEvent(eventCompleted);
	}	
	
	/**
	 * The checkout duration is in hours and is converted to seconds. The reference time is the
	 * later of the last-modified time and the checkout start, with a null start counted as 0.
	 * Example: with a duration of 2 (7200 s), a last modification at 10:00 and a checkout start at
	 * 10:30, the check at 12:31 finds 7260 s, so it returns true. At exactly 12:30 it finds 7200
	 * s, which is not greater, so it returns false.
	 */
	public boolean checkOverdueCondition(UCMRequestTO request, Calendar cal)
	{
		int chkoutDuration = request.getCheckOutDuration() * 60 * 60;
		long lastModifiedTime = request.getLastModifiedTime().getTime();
		long startCheckout = (request.getCheckoutStartTime() != null? request.getCheckoutStartTime().getTime() : 0);
		long divideBy = (lastModifiedTime > startCheckout? lastModifiedTime : startCheckout);
		long range = cal.getTimeInMillis() - divideBy;
		logger.info("Request : " + request.getTitle() + "/" + request.getUUID() + ", Checkout duration : " + request.getCheckOutDuration() + ", LastModified : " + request.getLastModifiedTime() + ", StartCheckout : " + request.getCheckoutStartTime());
		
		// Integer division drops the leftover milliseconds before the strict comparison.
		return (range / 1000) > chkoutDuration;
	}

	@Override
	public long getFirstTimeRun()
	{
		return configuration.getCheckoutOverdueFirstTime().getTime();
	}

	@Override
	public long getPeriod()
	{
		// The configured period is in minutes and is returned in milliseconds, e.g. 15 becomes
		// 900,000.
		long period = configuration.getCheckoutOverdueTaskPeriod();
		// period set in minute
		period = period * 60 * 1000;
		return period;
	}

	@Override
	public String getRunOnServer()
	{
		IServer server = configuration.getBackgroundTaskServer();
		
		// Fails fast when no background task server is configured, since there would be no server
		// id to run on.
		if (server == null)
			throw new NullPointerException("Please specify server instance");
		
		return server.getId();
	}

	@Override
	public boolean isPropertiesEquals(UCMConfiguration configuration) {
		
		// Returns true only when the enable flag, the period and the first run time all match the
		// held configuration; any other property difference is ignored.
		if (configuration.isCheckoutOverdueTaskEnabled() == this.configuration.isCheckoutOverdueTaskEnabled()
				&& configuration.getCheckoutOverdueTaskPeriod() == this.configuration.getCheckoutOverdueTaskPeriod()
				&& configuration.getCheckoutOverdueFirstTime().getTime() == getFirstTimeRun())
			return true;
		
		return false;
	}
	
	private long getNextExecTime(IScheduledTask.IExecutionContext context) {
		long actual = context.getActualExecutionTime();
		long longPeriod = getPeriod();
		return actual + longPeriod;
	}
	
	private IEvent createEvent(ISession session, IScheduledTask.IExecutionContext eContext, int totalCredentialFailed, EnumConstant.EventTypeTO type, EventResult result){
		
		// Fills the event's other identifying arguments with fixed "-" values, so the only
		// identifier is the task id.
		UCMEvent ucmEvent = new UCMEvent(session, taskGetId(), "-", "-", "-");
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type, context.getServerUser(), context.getServerUser(), result);
		String eventMsg = createEventMessage(eContext, totalCredentialFailed);
		ucmEvent.setMessage(eventMsg);
		
		IResponse res = ucmEvent.toEventResponseData(null);
		return ucmEvent.toEvent(res);
	}
	
	private String createEventMessage(IScheduledTask.IExecutionContext context, int totalCredentialFailed){
		
		StringBuilder sb = new StringBuilder();
		sb.append("Checkout Overdue: "+configuration.isCheckoutOverdueTaskEnabled());
		sb.append(", CheckoutOverdue task id: "+taskGetId());
		// The failure count is added to the message only when it is positive, so a clean run
		// leaves it out.
		if(totalCredentialFailed > 0){
			sb.append(", Credential failed count: "+totalCredentialFailed);
		}
		String execTime = getNextExecTimeAsString(context, "Unknown");
		sb.append(", Next CheckoutOverdue run is: "+execTime);
		
		return sb.toString();
	}
	
	private String getNextExecTimeAsString(IScheduledTask.IExecutionContext context, String failMessage) {
		long longExecTime = getNextExecTime(context);
		String execTime = failMessage;
		// A non-positive time falls back to failMessage, which createEventMessage passes as
		// "Unknown".
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			execTime = date.toString();
		}
		return execTime;
	}
}
