/*
 * Decides whether the current user may go ahead with the request outside business hours, and works
 * both as an OSWorkflow validator and as a condition. The decision is delegated to the server
 * authorization context, using a UCMAuthzContext built from the user session and the request.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.privpwd.UCMAuthzContext;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.server.J2seServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class OffBizHourValidator implements Validator, Condition {
	private Logger logger = Logger.getLogger(OffBizHourValidator.class);
	
	public void validate(Map transientMap, Map properties, PropertySet propertySet)
			throws InvalidInputException, WorkflowException {
		// As a validator it reuses the condition and turns a false answer into
		// InvalidInputException, which makes the workflow reject the transition.
		if (!passesCondition(transientMap, properties, propertySet)) {
			throw new InvalidInputException("Off business hour validation failed");
		}
	}

	@Override
	public boolean passesCondition(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		// Starts as a denial, so a failed provider call yields false.
		AuthorizationResult authzResult = new AuthorizationResult(false);
		try {
			UCMRequestTO request = workflowContext.getRequest();
			ISession session = workflowContext.getUserSession();
			UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, request);
			authzResult = J2seServerContext.getInstance().getServerAuthzContext().onOffBizHourValidator(ucmAuthzCtx);
		} catch (AuthorizationException e) {
			logger.warn("Failed authz checking by external provider for credential " + this, e);
			authzResult.setAllowed(false);
			Challenge response = new Challenge();
			response.setMessage(e.getMessage());
			response.setCode(String.valueOf(e.getCode()));
			authzResult.setChallenge(response);
		}
		return authzResult.isAllowed();
	}
}
