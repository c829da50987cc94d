/*
 * Runs a scheduled pass over credentials in the pending-reset state. For each one it either
 * retries the password update, when automatic update is set, or reports a pending-manual-reset
 * event. taskRun captures this class's log output in a StringWriter for the whole run. It reports
 * a started event, walks the credentials, then reports a completed event carrying the captured log
 * and the failure count. A per-credential failed-updating counter, checked by isSkipUpdate and
 * advanced by handlingFailedUpdatingCounter, decides which runs attempt a credential and which
 * skip it. Scheduling values come from UCMConfiguration.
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
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class UCMCredentialUpdater implements IUCMBackgroundTask {
    private Logger logger = Logger.getLogger(UCMCredentialUpdater.class);
    private final UCMConfiguration configuration;
    /**
     * Assigned at the start of each taskRun and read by createEvent, so events can only be built
     * once taskRun has begun.
     */
    private IServerContext context;

    public UCMCredentialUpdater(UCMConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String taskGetId() {
        // The simple class name also serves as the event source id in createEvent.
        return this.getClass().getSimpleName();
    }

    @Override
    public void taskRun(IScheduledTask.IExecutionContext eContext) {
    	context = eContext.getServerContext();
    	StringWriter stringWriter = new StringWriter();
    	// The writer is attached before anything is logged, so the completed event's detail field
    	// holds the whole log of this run; the finally block detaches it even if the run throws.
    	IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);
    	try {
    	long startTime = System.currentTimeMillis();
    	int failedCredentialsCount = 0;
    	// Computed once as the scheduler's actual execution time plus getPeriod, and reused in
    	// both the start and completed events.
    	Date nextExecutionTime = new Date(getNextExecTime(eContext));
    	IEvent eventStart = createEvent(context.getServerSession(), eContext, failedCredentialsCount,
    			EnumConstant.EventTypeTO.CredUpdaterStarted, EventResult.SUCCESSFUL);
    	eventStart.setField("issueTimeMilis", System.currentTimeMillis());
    	// The event expires one hour (60 * 60 * 1000 = 3,600,000 ms) after it is issued.
    	eventStart.setField("expiredTimeMilis", System.currentTimeMillis() + 60 * 60 * 1000);
    	eventStart.setField("startTime", new Date(startTime));
    	eventStart.setField("nextExecTime", nextExecutionTime);
    	context.getEventService().reportEvent(eventStart);
    	// When disabled, the start and completed events are still reported, with a failure count
    	// of zero.
    	if (configuration.isCredentialUpdaterEnabled()) {
    		MethodLogger ml = MethodLogger.enter(logger, "UCMCredUpdater.taskRun");
    		UCMRepository repository = new UCMRepository(context);
    		// list of pending-reset credentials
            Collection<UCMCredentialTO> credentials = repository.listPendingResetCredentials(context.getServerSession());
            // A null result means there is nothing to process, and the loop is skipped.
            if (credentials != null) {
            	logger.info("Found " + credentials.size() + " pending-reset credentials");
            	for (UCMCredentialTO credentialTO : credentials) {
            		
            		// Only counts of 1 and above are handled; a count of 0 or below goes to the
            		// else branch, and the credential is left untouched in this run.
            		if(!(credentialTO.getFailedUpdating() < 1)){		  // if the failed counter is 0, it never failed
            			
            			// Skipped credentials still have their counter advanced, so the count
            			// keeps moving until it wraps back into the window that isSkipUpdate lets
            			// through.
            			if(isSkipUpdate(credentialTO.getFailedUpdating())){	// check occurence of failed update, if divisible, current task skip it
            				logger.info("Skip credential, id : " + credentialTO.getId() + ", it is already failed to update for several times");
            				handlingFailedUpdatingCounter(credentialTO, repository, context.getServerSession());  // increase failed update counter value to be implement in the next run task
            				continue;
            			
            			}
            			
            			UCMCredential credential = new UCMCredential(credentialTO);
                    	// An exception for one credential is logged and counted, and the loop goes
                    	// on with the next; the count decides the completed event's result.
                    	try {
                    		if (credential.isAutoPasswordUpdate()) {
        	    	        	// previous checkins have been done, no need to do them but update password only
        	    	        	logger.info("Credential " + credential.getId() + " pending_reset, looks like previous checkin did not update password succsesfully, retry now...");
        	    	        	UCMSearchParams searchParams = new UCMSearchParams();
        	    	        	searchParams.setFromBackgroundTask(true);
        	    	        	
        	    	        	// Runs under the server session, with search params marking the
        	    	        	// call as coming from a background task.
        	    	        	context.getUCMService().updatePasswordAndClearCheckOutEntries(Session.SERVER_SESSION, credential, searchParams);
                    		} else {
                    			logger.warn("Credential: " + credential.getId() + " will not be updated, autoUpdatePassword is " + credential.isAutoPasswordUpdate());
        	        			logger.info("Trigger an UCMPendingManualResetPasswordEvent for credential: " + credential.getId() + " and credential state is " + credential.getWorkflowState().name());
        	        			
        	        			// For a multipart credential, one event is reported for each part
        	        			// found by the parent UUID, and none for the parent itself.
        	        			if(credentialTO.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart){
        	        				// multipart object: check installed credential of multipart object
        	        				List<UCMCredentialPartTO> credentialPartsTO = repository.findCredentialByParentUUID(credentialTO.getUUID());
        	        				for(int i=0; i< credentialPartsTO.size(); i++){
        	        					UCMCredentialPart credentialPart = new UCMCredentialPart(credentialPartsTO.get(i));
        	        					UCMPendingManualResetPasswordEvent ucmEvent = new UCMPendingManualResetPasswordEvent(Session.SERVER_SESSION , credentialPart);
        	        					ucmEvent.report(context);
        	        				}
        	        			}else{	// single credential
        	        				UCMPendingManualResetPasswordEvent ucmEvent = new UCMPendingManualResetPasswordEvent(Session.SERVER_SESSION , credential);
        	        				ucmEvent.report(context);
        	        			}
                    		}
                    	} catch (Exception e) {
                    		logger.error("Update password failed for credential: " + credential.toString(), e);
                    		failedCredentialsCount++;
                    	}
            		}else{	// skip update if the attribute value is less than 1
            			logger.info("Skip credential, id : " + credentialTO.getId() + ", failed counter is less than 1.");
            		}
                }
            }
        	// The method logger is only entered in the enabled branch, so it is also exited there.
        	ml.exit();
    	} else {
    		logger.info("UCM credential updater task is disabled");
    	}
    	// Skipped credentials do not count as failures; only exceptions raised while handling a
    	// credential turn the result to FAILED.
    	EventResult result = failedCredentialsCount > 0 ? EventResult.FAILED : EventResult.SUCCESSFUL;
    	IEvent eventCompleted = createEvent(context.getServerSession(), eContext, failedCredentialsCount,
    			EnumConstant.EventTypeTO.CredUpdaterCompleted, result);
    	eventCompleted.setField("UCMCredentialUpdaterDetail", stringWriter.toString());
    	eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
    	eventCompleted.setField("expiredTimeMilis", System.currentTimeMillis() + 60 * 60 * 1000);
    	Long elapsedTime = System.currentTimeMillis() - startTime;
    	eventCompleted.setField("startTime", new Date(startTime));
    	eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
    	eventCompleted.setField("elapsedTime", elapsedTime);
    	eventCompleted.setField("nextExecTime", nextExecutionTime);
    	stringWriter.flush();
    	context.getEventService().reportEvent(eventCompleted);
    	} finally {
    		IHousekeepingFunction.Helper.removeWriterAppender(logger);
    	}
    }
    
    /**
     * Create an event
     * 
     * @param session
     * @param eContext
     * @param totalCredentialsFailed
     * @param type
     * @param result
     * @return
     */
    private IEvent createEvent(ISession session, IScheduledTask.IExecutionContext eContext, int totalCredentialsFailed, 
    		EnumConstant.EventTypeTO type, EventResult result) {
    	// Uses this task's id as the source and "-" for the other three string arguments, the
    	// server user as both initiator and target owner, and the text from createEventMessage;
    	// the response data is then turned into the IEvent that is reported.
    	UCMEvent ucmEvent = new UCMEvent(session, taskGetId(), "-", "-", "-");
        ucmEvent.setBaseEventInfo(
        		EnumConstant.EventCategoryTO.UCM, 
        		type,
        		context.getServerUser(), //initiator
                context.getServerUser(), //targetCredOwner
                result);
        String eventMsg = createEventMessage(eContext, totalCredentialsFailed);
        ucmEvent.setMessage(eventMsg);
        IResponse res = ucmEvent.toEventResponseData(null);
        return ucmEvent.toEvent(res);
    }

    /**
     * Create an event message
     * 
     * @param context
     * @param failedCredentialsCount
     * @return
     */
    private String createEventMessage(IScheduledTask.IExecutionContext context, int failedCredentialsCount) {
		StringBuilder sb = new StringBuilder();
		// With the task enabled and 2 failures, the message reads "Credential Updater: true,
		// CredentialUpdater task id: UCMCredentialUpdater, Total credential update failed: 2, Next
		// CredentialUpdater run is: <date>"; with no failures, the total part is left out.
		sb.append("Credential Updater: " + configuration.isCredentialUpdaterEnabled());
		sb.append(", CredentialUpdater task id: " + taskGetId());
		if (failedCredentialsCount > 0) {
			sb.append(", Total credential update failed: " + failedCredentialsCount);
		}
		String execTime = getNextExecTimeAsString(context, "Unknown");
		sb.append(", Next CredentialUpdater run is: " + execTime);
        return sb.toString();
	}
    
    /**
     * Get next exec time as String
     * 
     * @param context
     * @param failMessage
     * @return
     */
    private String getNextExecTimeAsString(IScheduledTask.IExecutionContext context, String failMessage) {
		long longExecTime = getNextExecTime(context);
		
		String execTime = failMessage;
		// A time of zero or below gives back failMessage instead of a date string.
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			execTime = date.toString();
		}
		return execTime;
	}
    
    /*
     * Return next time schedular run
     */
    private long getNextExecTime(IScheduledTask.IExecutionContext context) {
		// For example, a period of 30 minutes adds 1,800,000 ms to the actual execution time.
		long actual = context.getActualExecutionTime();
		long longPeriod = this.getPeriod();
		return actual + longPeriod;
	}
    
    /** users time interval */
    @Override
    public long getFirstTimeRun() {
    	return this.configuration.getCredentialUpdaterFirstTime().getTime();
    }
    
    /** users time interval */
    @Override
    public long getPeriod() {
    	long period = this.configuration.getCredentialUpdaterPeriod();
        // The period is configured in minutes; 15 becomes 15 * 60 * 1000 = 900,000 ms.
        period = period * 60 * 1000;
        return period;
    }
    
    @Override
    public String getRunOnServer() {
    	IServer server = this.configuration.getBackgroundTaskServer();
    	// A missing background task server is reported as a NullPointerException with a message,
    	// not as a null id.
    	if (server == null) {
    		throw new NullPointerException("Please specify server instance");
    	}
    	return server.getId();
    }
    
    @Override
    public boolean isPropertiesEquals(UCMConfiguration configuration) {
    	// True only when the enabled flag, the period and the first-run time all match this task's
    	// configuration.
    	if (configuration.isCredentialUpdaterEnabled() == this.configuration.isCredentialUpdaterEnabled() &&
    			configuration.getCredentialUpdaterPeriod() == this.configuration.getCredentialUpdaterPeriod() &&
    			configuration.getCredentialUpdaterFirstTime().getTime() == getFirstTimeRun()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Using this method when password updater fails to reset, 
     * Working as an incrementor, if the attribute exceeds the limit of maximum ceiling,
     * reset its value to 1.   
     * 
     * @param credentialTO
     */
    
    private void handlingFailedUpdatingCounter(UCMCredentialTO credentialTO, UCMRepository repository, ISession serverSession){
    	MethodLogger ml = MethodLogger.enter(logger, "UCMCredentialUpdater.handlingFailedUpdatingCounter");
		int countFailedUpdating = credentialTO.getFailedUpdating();
		
		logger.info("Retrieving Failed Updating Attribute. Number of sequential failed : " + countFailedUpdating);
		
		// Wraps the counter: a count at or above the ceiling goes back to 1, and anything lower
		// goes up by one.
		if(countFailedUpdating >= UCMConfiguration.DEF_CredentialUpdaterMaximumUpdating.getCeiling()){
			logger.info("Failure of sequential updater already exceeds the limit, reset attribute value to 1");
			countFailedUpdating = 1;
		}else{
			logger.info("Increse the attribute value");
			countFailedUpdating++;
		}
		
		// The new count is written onto the transfer object, and only that attribute is saved
		// through the repository.
		credentialTO.setAttribute("FailedUpdating", countFailedUpdating);
        repository.saveAttribute(credentialTO.getAttribute("FailedUpdating"));
        ml.exit();
	}
    
    /**
     * Using this method to determine which occurence of failed to update a password 
     * is divisible with pre defined policy of maximum occurence. 
     * 
     * @param failUpdate Failed occurence of password updater attribute
     * @return true if skip, 
     * 		   false otherwise.
     * 
     * */
    
    private boolean isSkipUpdate(int failUpdate){
    	MethodLogger ml = MethodLogger.enter(logger, "UCMCredentialUpdater.isSkipUpdate");
    	int max = configuration.getCredentialUpdaterMaximumUpdating();
    	int ceiling = UCMConfiguration.DEF_CredentialUpdaterMaximumUpdating.getCeiling();
    	// With, say, a ceiling of 10 and a maximum of 3: counts 1 to 3 give mod 1 to 3 and are
    	// processed; 4 to 9 exceed the maximum and are skipped; 10 gives mod 0 and is skipped,
    	// then reset to 1 so the next run processes it again.
    	int mod = failUpdate % ceiling;
    	ml.exit();
    	if(mod == 0 || mod > max){
    		return true;
    	}else{
    		return false;
    	}
    }
    
}
