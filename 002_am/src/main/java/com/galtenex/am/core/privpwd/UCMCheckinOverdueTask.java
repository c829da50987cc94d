/*
 * Scheduled task that finds checked-out credentials whose checkouts are overdue and either checks
 * them in or marks them overdue. taskRun first reports a start event. Only when the configuration
 * enables the task does it list activated credentials in the CHECKED_OUT workflow state, and for
 * each overdue checkout entry it loads the locking request and calls one of two helpers, chosen by
 * the credential's force check-in flag. It ends by reporting a completion event whose result is
 * FAILED if any entry failed. taskRun stores the server context, UCM service and repository in
 * fields that the helpers read, so the helpers depend on taskRun having set them first.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSaveParamRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class UCMCheckinOverdueTask implements IUCMBackgroundTask {

	private Logger logger = Logger.getLogger(UCMCheckinOverdueTask.class);
	/**
	 * Holds only CHECKED_OUT, added in the constructor, and is passed to listCredentials as the
	 * workflow state filter.
	 */
	private List<IUCMConstant.WorkflowState> workflowReqeustFilter =  new ArrayList<IUCMConstant.WorkflowState>();
    private final UCMConfiguration configuration;
    /**
     * Set at the start of each taskRun and read by the helper methods and createEvent.
     */
    private IServerContext context;
    private IUCMService service;

    
    private UCMRepository repository;

    public UCMCheckinOverdueTask(UCMConfiguration configuration) {
        this.configuration = configuration;
        
        workflowReqeustFilter.add(IUCMConstant.WorkflowState.CHECKED_OUT);
        
    }


    
    /**
     * Returns the simple class name, "UCMCheckinOverdueTask", which keys the events and appears in
     * their messages.
     */
    @Override
    public String taskGetId() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void taskRun(IScheduledTask.IExecutionContext eContext) {
        
        context = eContext.getServerContext();
        
        // Local writer whose collected text becomes the completion event's
        // UCMCheckinOverdueTaskDetail field; the appender is removed near the end of taskRun.
        StringWriter stringWriter = new StringWriter();
        IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);
        long startTime = System.currentTimeMillis();
        int failedCredentialsCount = 0;
        // Computed once so that the start and completion events report the same next run time.
        Date nextExecutionTime = new Date(getNextExecTime(eContext));
        
        // The failure count is still zero here, so the start message carries no failure count.
        IEvent eventStart = createEvent(context.getServerSession(), eContext, failedCredentialsCount, EnumConstant.EventTypeTO.CheckinOverdueTaskStarted, EventResult.SUCCESSFUL);
        
        eventStart.setField("issueTimeMilis", System.currentTimeMillis());
        // set 1 hour expiry
        eventStart.setField("expiredTimeMilis", System.currentTimeMillis() + 3600000L);
        eventStart.setField("startTime", new Date(startTime));
        eventStart.setField("nextExecTime", nextExecutionTime);
        context.getEventService().reportEvent(eventStart);
        
        
        // When the task is disabled, no credential is touched, but both events are still reported
        // and the completion event is SUCCESSFUL.
        if (configuration.isCheckinOverdueTaskEnabled()) {
            MethodLogger ml = MethodLogger.enter(logger, "UCMCheckInOverDueTask.taskRun");
            service = context.getUCMService();
            repository = new UCMRepository (context);
            
                UCMSearchParams searchParams=new UCMSearchParams();
                searchParams.setObjectStatus(EnumConstant.ObjectStatus.Activated);
                Collection<UCMCredentialTO> credentials = repository.listCredentials(context.getServerSession(), null, null, null,
                        null, null, workflowReqeustFilter, searchParams);
                
                
                
                if (credentials != null) {
                    logger.info("Found " + credentials.size() + " checkedout credentials");
                    // Each overdue entry of a credential is handled separately, so one credential
                    // can lead to several check-in actions.
                    for (UCMCredentialTO credentialTO : credentials) {
                        IUCMCredential credential =  new UCMCredential(credentialTO);
                        Collection<UCMCheckoutEntry> entries = credential.getCheckinOverdueEntries();

                        if(!entries.isEmpty()){

                            Collection<UCMCheckoutEntry> checkinOverdueEntries = credential.getCheckinOverdueEntries();

                            for (UCMCheckoutEntry checkinOverdueEntrie : checkinOverdueEntries) {
                                // Failures are caught per entry: each one adds one to
                                // failedCredentialsCount and the loop carries on, so three failing
                                // entries on one credential count as three.
                                try {
                                    UCMResultCriteriaRequestTO resultCriteria = new UCMResultCriteriaRequestTO(false);
                                    resultCriteria.setIncludeCredential(true);
                                    resultCriteria.setIncludeWorkflow(true);
                                    UCMRequestTO request=repository.getRequestTOByUuid(
                                            Session.SERVER_SESSION,
                                            checkinOverdueEntrie.getLockingRequest(),
                                            resultCriteria);

                                    // The credential's force check-in flag chooses between an
                                    // immediate check-in and marking the checkout overdue.
                                    if (credential.isForceCheckIn()) {
                                        logger.info("Credential '"+ credential.getId() +  "' is force checkin by background task");
                                        checkinWithForceCheckInTrue(credential, request);

                                    } else {
                                        logger.info("Credential '"+ credential.getId() +  "' is set to checkinOverdue by background task");
                                        setCheckinOverdueWhenForceCheckInFalse(credential,request);
                                    }
                                } catch (Exception e) {
                                    failedCredentialsCount++;
                                    logger.error("UCMCheckinOverdueTask failed to process credential " + credentialTO.getId(), e);
                                }
                            }
                            
                        }else{
                            logger.info("Checkout Entries for Credential : " + credential.getId() + " is not empty");
                        }
                    }
                } else {
                    logger.info("CheckinOverdue credentials is not found");
                }
            ml.exit();

 
        } else {
            logger.info("UCM CheckinOverdue task is disabled");
        }
        EventResult result;
        // A single failed entry makes the whole run FAILED, e.g. a count of 1 out of 50 entries.
        result = failedCredentialsCount > 0 ? EventResult.FAILED : EventResult.SUCCESSFUL;
        IEvent eventCompleted = createEvent(context.getServerSession(), eContext, failedCredentialsCount, EnumConstant.EventTypeTO.CheckinOverdueTaskCompleted, result);
        eventCompleted.setField("UCMCheckinOverdueTaskDetail", stringWriter.toString());
        eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
        eventCompleted.setField("expiredTimeMilis", System.currentTimeMillis() + 3600000L);
        Long elapsedTime = System.currentTimeMillis() - startTime;
        eventCompleted.setField("startTime", new Date(startTime));
        eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
        eventCompleted.setField("elapsedTime", elapsedTime);
        eventCompleted.setField("nextExecTime", nextExecutionTime);
        
        stringWriter.flush();
        IHousekeepingFunction.Helper.removeWriterAppender(logger);
        context.getEventService().reportEvent(eventCompleted);

    }
    
	/**
	 * Produces text such as "Checkin Overdue: true, CheckinOverdue task id: UCMCheckinOverdueTask,
	 * Next CheckinOverdue run is: " followed by the date; the failed count part appears only when
	 * the count is above zero.
	 */
	private String createEventMessage (
			IScheduledTask.IExecutionContext context,
			int totalCredentialFailed) {
		StringBuilder sb = new StringBuilder();
		sb.append("Checkin Overdue: " + configuration.isCheckinOverdueTaskEnabled());
		sb.append(", CheckinOverdue task id: " + taskGetId());
		if (totalCredentialFailed > 0) {
			sb.append(", Credential failed count: " + totalCredentialFailed);
		}
		String execTime = getNextExecTimeAsString(context, "Unknown");
		sb.append(", Next CheckinOverdue run is: " + execTime);
		
		return sb.toString();
	}
	
	/**
	 * Returns failMessage instead of a date when the actual time plus the period is zero or
	 * negative.
	 */
	private String getNextExecTimeAsString(IScheduledTask.IExecutionContext context, String failMessage) {
		long longExecTime = getNextExecTime(context);
		String execTime = failMessage;
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			execTime = date.toString();
		}
		return execTime;
	}

	/**
	 * Actual execution time plus the period in milliseconds; a 30-minute setting adds 1,800,000.
	 */
	private long getNextExecTime(IScheduledTask.IExecutionContext context) {
		long actual = context.getActualExecutionTime();
		long longPeriod = this.getPeriod();
		return actual + longPeriod;
	}
	
	/**
	 * Without force check-in, a request still in the CHECKED_OUT state gets the
	 * CHECKIN_OVERDUE_REQUEST action, flagged as coming from this task; otherwise the credential
	 * itself is updated.
	 */
	private void setCheckinOverdueWhenForceCheckInFalse(IUCMCredential credential, UCMRequestTO request) {
		logger.info ("Cred isForceCheckIn==false");
		
		if ((request != null)&&(request.getIntWorkflowState()  == IUCMConstant.WorkflowState.CHECKED_OUT.code())) {
			logger.info ("Request found so submit workflow action checkInOverdue");
            UCMSaveParamRequestTO saveParam = new UCMSaveParamRequestTO();

			saveParam.setCheckInByCheckInOverdueTask(true); 
			request= service.submitRequestAction(
					Session.SERVER_SESSION, request,
					IUCMConstant.WorkflowAction.CHECKIN_OVERDUE_REQUEST,
					saveParam);
		}else{
			logger.info ("Request not found");
			// The credential is marked overdue only when every checkout entry is overdue: 2
			// checkouts with 1 overdue leave it unmarked, while 2 with 2 overdue mark it.
			if(credential.getCheckoutEntries().size()==credential.getCheckinOverdueEntries().size()){
			    credential.setCheckInOverDue();
			}
			
			// Saves only when the credential reports changes, so an unmarked credential causes no
			// update.
			if(credential.isDirty()){
                repository.updateCredential(Session.SERVER_SESSION, new UCMSaveParamCredentialTO (false), credential);
			}
			
		}
		
		
	}

	/**
	 * With force check-in and no locking request, the credential is checked in directly through
	 * checkInEx, using a context flagged as coming from this task with an expiry of now. When a
	 * request exists, the CHECKIN_REQUEST workflow action is submitted instead.
	 */
	private void checkinWithForceCheckInTrue( IUCMCredential credential, UCMRequestTO request) {
		
		if(request==null) {
			// Create Checkin Context				
			UCMCheckInContextTO checkInContext = new UCMCheckInContextTO(Session.SERVER_SESSION, credential.toCredentialTO(), null);
			checkInContext.setCheckInByCheckInOverdueTask(true);
			checkInContext.setExpiryDate(new Date());
			context.getUCMService().checkInEx(checkInContext);
		} else {
            UCMSaveParamRequestTO saveParam = new UCMSaveParamRequestTO();
            saveParam.setCheckInByCheckInOverdueTask(true);
            request = service.submitRequestAction(Session.SERVER_SESSION, request, IUCMConstant.WorkflowAction.CHECKIN_REQUEST, saveParam);
		}
		
	}

	@Override
	public long getFirstTimeRun() {
		return configuration.getCheckinOverdueFirstTime().getTime();
	}

	/**
	 * Converts the configured period from minutes to milliseconds: 30 gives 1,800,000.
	 */
	@Override
	public long getPeriod() {
		long period = configuration.getCheckinOverdueTaskPeriod();
		period = (period * 60000); // property is in minutes
		return period;
	}

	/**
	 * Throws NullPointerException with a message when no background task server is configured,
	 * rather than returning null.
	 */
	@Override
	public String getRunOnServer() {
		IServer server = configuration.getBackgroundTaskServer();
		if (server == null) {
			throw new NullPointerException("Please specify server instance");
		}
		return server.getId();
	}
	
	/**
	 * Returns true only when the enabled flag, the period in minutes and the first run time in
	 * milliseconds all match this task's configuration.
	 */
	@Override
	public boolean isPropertiesEquals(UCMConfiguration configuration) {
		if (
				(configuration.isCheckinOverdueTaskEnabled() == this.configuration.isCheckinOverdueTaskEnabled())
				&& (configuration.getCheckinOverdueTaskPeriod() == this.configuration.getCheckinOverdueTaskPeriod())
				&& (configuration.getCheckinOverdueFirstTime().getTime() == getFirstTimeRun())
				) {
			return true;
		}
		return false;
	}
	/**
	 * Builds a UCM-category event keyed by the task id, with dashes for the other three values,
	 * the server user for both user arguments, and the message from createEventMessage.
	 */
	private IEvent createEvent(ISession session, IScheduledTask.IExecutionContext eContext,
			int totalCredentialFailed, EnumConstant.EventTypeTO type, EventResult result) {
		UCMEvent ucmEvent = new UCMEvent(session, this.taskGetId(), "-", "-", "-");
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type,
				context.getServerUser(), context.getServerUser(), result);
		String eventMsg = this.createEventMessage(eContext, totalCredentialFailed);
		ucmEvent.setMessage(eventMsg);
		IResponse res = ucmEvent.toEventResponseData(null);
		return ucmEvent.toEvent(res);
	}
}
