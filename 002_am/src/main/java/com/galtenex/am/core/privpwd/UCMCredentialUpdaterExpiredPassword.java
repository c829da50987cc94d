/*
 * Runs a scheduled pass over credentials whose password has expired, split into the preProcess,
 * process and postProcess steps of UCMBackgroundTask. preProcess stores the server context,
 * attaches a StringWriter to this class's logger, reports a started event and returns the expired
 * credentials. It returns an empty list when the feature is off or nothing is found. process
 * updates the password of each credential set for automatic update, reports a password-expired
 * event for the others, and adds failures to a shared AtomicInteger. postProcess reports a
 * completed event with the captured log and the failure count, then detaches the writer;
 * preProcess must run first, since it sets the context the others read.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class UCMCredentialUpdaterExpiredPassword extends UCMBackgroundTask {
    private Logger logger = Logger.getLogger(UCMCredentialUpdaterExpiredPassword.class);
    private final UCMConfiguration configuration;
    /**
     * Assigned in preProcess and read by process, postProcess and createEvent.
     */
    private IServerContext context;

    public UCMCredentialUpdaterExpiredPassword(UCMConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String taskGetId() {
        // The simple class name also serves as the event source id in createEvent.
        return this.getClass().getSimpleName();
    }
    
    @Override
    public List<?> preProcess(IScheduledTask.IExecutionContext eContext, long startTime, StringWriter stringWriter, Date nextExecutionTime) {
    	MethodLogger ml = MethodLogger.enter(logger, "UCMCredUpdaterPaswdExp.preProcess");
    	context = eContext.getServerContext();
    	// postProcess removes this appender, so the captured log covers everything this logger
    	// writes between the two calls.
    	IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);
    	int failedCredentialsCount = 0;
    	// The start event is reported whether or not the feature is enabled, always with a failure
    	// count of zero.
    	IEvent eventStart = createEvent(context.getServerSession(), eContext, failedCredentialsCount,
    			EnumConstant.EventTypeTO.CredUpdaterPaswdExpStarted, EventResult.SUCCESSFUL);
    	eventStart.setField("issueTimeMilis", System.currentTimeMillis());
    	// The event expires one hour (3,600,000 ms) after it is issued.
    	eventStart.setField("expiredTimeMilis", System.currentTimeMillis() + 60 * 60 * 1000);
    	eventStart.setField("startTime", new Date(startTime));
    	eventStart.setField("nextExecTime", nextExecutionTime);
    	context.getEventService().reportEvent(eventStart);
    	Collection<UCMCredentialTO> credentials = null;
    	// Gated by the password-expired flag, which the event message also reports.
    	if (configuration.isCredentialUpdaterPasswordExpiredEnabled()) {
    		UCMRepository repository = new UCMRepository(context);
    		credentials = repository.listExpiredCredentials(context.getServerSession());
    	} else {
    		logger.info("UCM credential updater task is disabled");
    	}
    	ml.exit();
    	// Callers always get a non-null ArrayList: empty when disabled or when the repository
    	// gives null, otherwise a new list holding the found credentials.
    	if (credentials == null) {
    		return new ArrayList<UCMCredentialTO>();
    	}
    	return new ArrayList<UCMCredentialTO>(credentials);
    }
    
    @Override
    public void process(List<?> objects, AtomicInteger failedObjectsCount) {
    	MethodLogger ml = MethodLogger.enter(logger, "UCMCredentialUpdater.process");
    	// A null list does nothing, but a non-empty list is expected, since the first element is
    	// read for the log line.
    	if (objects != null) {
    		@SuppressWarnings("unchecked")
    		List<UCMCredentialTO> credentials = (List<UCMCredentialTO>)objects;
    		logger.info("Checking for group of target resource : " + credentials.get(0).getTargetResourceUUID());
    		// The repository is only used to look up the parts of multipart credentials.
    		UCMRepository repository = new UCMRepository(context);
    		for (UCMCredentialTO credentialTO : credentials) {
	            UCMCredential credential = new UCMCredential(credentialTO);
	            // An exception for one credential is logged, and the caller-owned counter is
	            // incremented atomically; the loop then goes on, and postProcess reads the total.
	            try {
	            	if (credential.isAutoPasswordUpdate()) {
	    	        	// credential has expired, update the password
	            		logger.info("Credential " + credential.getId() + " is expired, updating the password. State: " + credential.getWorkflowState());
	    	        	UCMSearchParams searchParams = new UCMSearchParams();
	    	        	searchParams.setFromBackgroundTask(true);
	    	        	
	    	        	// Runs under the server session, with search params marking the call as
	    	        	// coming from a background task.
	    	        	context.getUCMService().updatePasswordAndClearCheckOutEntries(Session.SERVER_SESSION, credential, searchParams);
	            	} else {
	            		logger.warn("Credential: " + credential.getId() + " will not be updated, autoUpdatePassword is " + credential.isAutoPasswordUpdate());
	        			logger.info("Trigger an UCMCredPasswordExpiredEvent for credential: " + credential.getId() + ", PasswordExpired is "
	        					+ credential.isPasswordExpired());
	        			
	        			// For a multipart credential, one expired event is reported for each part
	        			// found by the parent UUID, and none for the parent itself.
	        			if(credentialTO.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart){
	        				// multipart object: check installed credential of multipart object
	        				List<UCMCredentialPartTO> credentialPartsTO = repository.findCredentialByParentUUID(credentialTO.getUUID());
	        				for(int i=0; i< credentialPartsTO.size(); i++){
	        					UCMCredentialPart credentialPart = new UCMCredentialPart(credentialPartsTO.get(i));
	        					UCMCredPasswordExpiredEvent event = new UCMCredPasswordExpiredEvent(Session.SERVER_SESSION , credentialPart);
	        					event.report(context);
	        				}
	        			}else{	// single credential
	        				UCMCredPasswordExpiredEvent event = new UCMCredPasswordExpiredEvent(Session.SERVER_SESSION , credential);
	        				event.report(context);
	        			}
	        		}
	            } catch (Exception e) {
	            	logger.error("Update password failed for credential: " + credential.toString(), e);
	            	failedObjectsCount.incrementAndGet();
	            }
	        }
    	}
		ml.exit();
    }

	@Override
	public void postProcess(IScheduledTask.IExecutionContext eContext, long startTime, long elapsedTime, StringWriter stringWriter,
			Date nextExecutionTime, AtomicInteger failedObjectsCount) {
		MethodLogger ml = MethodLogger.enter(logger, "UCMCredUpdaterPaswdExp.postProcess");
		// FAILED as soon as at least one credential threw; otherwise SUCCESSFUL.
		EventResult result = failedObjectsCount.get() > 0 ? EventResult.FAILED : EventResult.SUCCESSFUL;
		IEvent eventCompleted = createEvent(context.getServerSession(), eContext, failedObjectsCount.get(),
		    			EnumConstant.EventTypeTO.CredUpdaterPaswdExpCompleted, result);
		// Holds everything logged since preProcess attached the writer.
		eventCompleted.setField("UCMCredentialUpdaterDetail", stringWriter.toString());
		eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
		eventCompleted.setField("expiredTimeMilis", System.currentTimeMillis() + 60 * 60 * 1000);
		eventCompleted.setField("startTime", new Date(startTime));
		eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
		eventCompleted.setField("elapsedTime", elapsedTime);
		eventCompleted.setField("nextExecTime", nextExecutionTime);
		stringWriter.flush();
		// The appender is detached before the completed event is reported.
		IHousekeepingFunction.Helper.removeWriterAppender(logger);
		context.getEventService().reportEvent(eventCompleted);
		ml.exit();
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
    	// server user as both initiator and target owner, and the text from createEventMessage.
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
		// With the feature enabled and no failures, the message reads "Credential Updater Password
		// Expired: true, CredentialUpdaterPasswordExpired task id:
		// UCMCredentialUpdaterExpiredPassword, Next CredentialUpdaterPasswordExpired run is:
		// <date>".
		sb.append("Credential Updater Password Expired: " + configuration.isCredentialUpdaterPasswordExpiredEnabled());
		sb.append(", CredentialUpdaterPasswordExpired task id: " + taskGetId());
		if (failedCredentialsCount > 0) {
			sb.append(", Total credential update failed: " + failedCredentialsCount);
		}
		String execTime = getNextExecTimeAsString(context, "Unknown");
		sb.append(", Next CredentialUpdaterPasswordExpired run is: " + execTime);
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
		// For example, a period of 24 hours adds 86,400,000 ms to the actual execution time.
		long actual = context.getActualExecutionTime();
		long longPeriod = this.getPeriod();
		return actual + longPeriod;
	}
    
    /** users time interval */
    @Override
    public long getFirstTimeRun() {
    	return this.configuration.getCredentialUpdaterPasswordExpiredFirstTime().getTime();
    }
    
    /** users time interval */
    @Override
    public long getPeriod() {
    	long period = this.configuration.getCredentialUpdaterPasswordExpiredPeriod();
        // Unlike the pending-reset updater, this period is configured in hours; 24 becomes 24 * 60
        // * 60 * 1000 = 86,400,000 ms.
        period = period * 60 * 60 * 1000;
        return period;
    }
    
    @Override
    public String getRunOnServer() {
    	IServer server = this.configuration.getBackgroundTaskServer();
    	if (server == null) {
    		// A missing background task server is reported as a NullPointerException with a
    		// message, not as a null id.
    		throw new NullPointerException("Please specify server instance");
    	}
    	return server.getId();
    }
    
    @Override
    public boolean isPropertiesEquals(UCMConfiguration configuration) {
    	// True only when the password-expired enabled flag, the period and the first-run time all
    	// match this task's configuration.
    	if (configuration.isCredentialUpdaterPasswordExpiredEnabled() == this.configuration.isCredentialUpdaterPasswordExpiredEnabled() &&
    			configuration.getCredentialUpdaterPasswordExpiredPeriod() == this.configuration.getCredentialUpdaterPasswordExpiredPeriod() &&
    			configuration.getCredentialUpdaterPasswordExpiredFirstTime().getTime() == getFirstTimeRun()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    @Override
	public int getMaxThreadPool() {
		// The thread pool size comes straight from configuration, with no bounds applied here.
		return configuration.getCredentialUpdaterPasswordExpiredMaxThreadPool();
	}
	
	@Override
	public long getThreadPoolTimeout() {
		long timeout = configuration.getCredentialUpdaterPasswordExpiredThreadPoolTimeout();
		// Configured in hours, like getPeriod; 2 becomes 7,200,000 ms.
		timeout = timeout * 60 * 60 * 1000; //convert to millisecond;
		return timeout;
	}
}
