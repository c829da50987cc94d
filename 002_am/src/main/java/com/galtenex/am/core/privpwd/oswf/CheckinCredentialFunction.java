/*
 * Workflow step that checks a request's single credential back in through the UCM service. It
 * reads the server context, user session, request and Hibernate wrapper from the workflow context.
 * It then builds a check-in context, calls checkInEx and logs the result.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.UCMCheckInContextTO;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.UCMCheckinResult;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * This class implements the os-workflow FunctionProvider interface, and will invoke check-in  
 * FIXME: Currently this function does not support multiple request.
 * 
 *
 */
public class CheckinCredentialFunction implements FunctionProvider{

	private Logger logger = Logger.getLogger(CheckinCredentialFunction.class);
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		IServerContext context = workflowContext.getServerContext();
		ISession session = workflowContext.getUserSession();
		IUCMService service = context.getUCMService();
		
		UCMRequestTO request = workflowContext.getRequest();
		LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
		// A request must carry exactly one credential; zero or several both stop the step with
		// MultiCredNotSupportedOrNullCred.
		if(credentials.size() != 1){
			throw new UCMException.UCMWorkflowException.MultiCredNotSupportedOrNullCred("Multiple credential in one request is not supported or credential is null");
		}
		UCMCredentialTO credential = request.getCredentials().get(0);
		 
		// The method logger records the user, the request's UUID and title, and the credential id.
		// Exit is logged only when check-in returns without throwing.
		MethodLogger ml = MethodLogger.enter(logger,
	             "workflow.checkinFunc",
	             session.getUserId(),
	             request.getUUID()+"/"+request.getTitle(),
	             credential.getId()
		);
		
		// The workflow context reports whether this check-in comes from the overdue-check-in task,
		// and the check-in context carries that flag to the service.
		boolean isCheckInByCheckInOverdueTask = workflowContext.isCheckInByCheckInOverdueTask(); 
		
		UCMCheckInContextTO checkinContext = new UCMCheckInContextTO(session, credential, request.getUUID());
		checkinContext.setCheckInByCheckInOverdueTask(isCheckInByCheckInOverdueTask);
		
		checkinContext.setSessionWrapper(workflowContext.getHibernateWrapper());
		
		// When the check-in is triggered by the overdue-check-in task, the expiry is stamped with
		// the current time.
		if (isCheckInByCheckInOverdueTask) {
			checkinContext.setExpiryDate(new Date());
		}
		// The result is only logged; nothing in it changes what this step does.
		UCMCheckinResult result = service.checkInEx(checkinContext);
		logger.info(result);
   
        ml.exit();
    }
        
}
