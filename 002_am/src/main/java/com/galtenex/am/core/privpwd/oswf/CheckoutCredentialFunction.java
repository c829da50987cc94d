/*
 * Workflow step that checks a request's single credential out through the UCM service with a
 * computed expiry. It rejects a request whose reserved start time is still in the future, or that
 * does not hold exactly one credential. It then derives the expiry from the request's timing and
 * durations. Finally it calls checkOutEx, with shared-root access taken from the request.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.UCMCheckoutContext;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.UCMCheckoutResult;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * This class implements the os-workflow FunctionProvider interface, and will invoke checkout* feature of the  
 * Credential Vault Service.
 * 
 * FIXME: Currently this function does not support multiple request.
 * 
 *
 */
public class CheckoutCredentialFunction implements FunctionProvider{

	private Logger logger = Logger.getLogger(CheckoutCredentialFunction.class);
	
    public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
    	UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		IServerContext context = workflowContext.getServerContext();
		ISession session = workflowContext.getUserSession();
		IUCMService service = context.getUCMService();
		
		UCMRequestTO request = workflowContext.getRequest();
		
		MethodLogger ml = MethodLogger.enter(logger,
	             "workFlow.checkOutFunc",
	             request.getUUID()+"/"+request.getTitle()
	    );
			  
		// A null start time means there is no reservation, so checkout may proceed at once.
		if ((request.getCheckoutStartTime() != null) && (request.getCheckoutStartTime().getTime() > new Date().getTime())) {
			throw new UCMException.UCMWorkflowException.UnableCheckoutReqBeforeStartTime("Request "+request.getTitle()+" cannot be checked-out before "+request.getCheckoutStartTime());
		}
		
		LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
		if(credentials.size() != 1){
			throw new UCMException.UCMWorkflowException.MultiCredNotSupportedOrNullCred("Multiple credential in one request is not supported or credential is null");
		}
		UCMCredentialTO credential = request.getCredentials().get(0);
	    
		// Both values are whole hours, since their sum is added to the HOUR_OF_DAY field below.
		int checkoutduration = request.getCheckOutDuration() + request.getCheckOutDurationExtention();

		Date dateApproval = request.getLastModifiedTime();
		Date dateReservationTime = request.getCheckoutStartTime();
		
		Date dateBasis;
		// The basis is the later of the last-modified time and the reservation start; with no
		// reservation, the last-modified time is used.
		if (dateReservationTime != null && dateApproval.getTime() <= dateReservationTime.getTime()) {
			dateBasis = dateReservationTime;
		}
		else {
			dateBasis = dateApproval;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(dateBasis);
		// Example: last modified at 10:00, start at 14:00, duration 4 plus extension 2 gives basis
		// 14:00 and expiry 20:00. With a start at 09:00 instead, the basis is 10:00 and the expiry
		// 16:00.
		cal.add(Calendar.HOUR_OF_DAY, checkoutduration);

		
		UCMCheckoutContext checkoutCtx = new UCMCheckoutContext(session, new UCMCredential(credential), request.getUUID(), cal.getTime());
		checkoutCtx.setSharedRootAccess(request.isSharedRootEnabled());
		
		UCMCheckoutResult result = service.checkOutEx(checkoutCtx );
		logger.info(result);
   
        // Exit is not logged when a rule above or the checkout itself throws.
        ml.exit();
    }
}
