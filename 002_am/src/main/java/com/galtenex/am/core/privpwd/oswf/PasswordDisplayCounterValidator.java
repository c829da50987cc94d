/*
 * Asks the server authorization context whether the request's password may be shown again given
 * its display counter. The class serves both as an OSWorkflow validator and as a condition, and it
 * reads the user session and request from the UCMWorkflowContext in the transient map.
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

public class PasswordDisplayCounterValidator implements Validator, Condition {

	private Logger logger = Logger.getLogger(PasswordDisplayCounterValidator.class);
	
	public void validate(Map transientMap, Map properties, PropertySet properySet) throws InvalidInputException,
			WorkflowException {
		
		// A false answer from the condition becomes InvalidInputException, so the transition is
		// refused.
		if (!this.passesCondition(transientMap, properties, properySet)) {
			throw new InvalidInputException("Password display counter validation failed");
		}
	}
	
	@Override
	public boolean passesCondition(Map transientMap, Map properties, PropertySet properySet) {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		// Default is not allowed, and that is what the method returns if the provider call throws.
		AuthorizationResult authzResult = new AuthorizationResult(false);
		try {
			ISession session = workflowContext.getUserSession();
			UCMRequestTO request = workflowContext.getRequest();
			UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, request);
			authzResult = J2seServerContext.getInstance().getServerAuthzContext().onPasswordDisplayCounterValidator(ucmAuthzCtx);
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
