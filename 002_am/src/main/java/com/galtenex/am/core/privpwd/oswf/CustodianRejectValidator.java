/*
 * Workflow check that decides whether the current user may reject a request. passesCondition wraps
 * the session and request from the workflow context in a UCMAuthzContext. It hands that context to
 * the reject hook of the server authorization context. validate turns the same answer into its
 * outcome, so both workflow roles apply one rule.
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

/**
 * 
 * Reservation review - reject process
 * This class implements the OS-Workflow com.opensymphony.workflow.Validator and Condition.
 * The decision whether the current user may reject the request is delegated to the server
 * authorization context; an authorization failure denies it.
 * 
 *
 */
public class CustodianRejectValidator implements Validator, Condition{

	private Logger logger = Logger.getLogger(CustodianRejectValidator.class);
	
	/**
	 * Validation evaluates the condition, and a denial here raises InvalidInputException.
	 */
	public void validate(Map transientMap, Map args, PropertySet propertySet) throws InvalidInputException, WorkflowException {
		if (!passesCondition(transientMap, args, propertySet)) {
			throw new InvalidInputException("Not authorized to reject the request");
		}
	}

	public boolean passesCondition(Map transientMap, Map args, PropertySet propertySet) throws WorkflowException {

		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		// Begins as a denial, so false is returned unless the hook supplies a result.
		AuthorizationResult authzResult = new AuthorizationResult(false);
		try {
			ISession session = workflowContext.getUserSession();
			UCMRequestTO request = workflowContext.getRequest();
			
			UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, request);
			
			// The authorization context comes from the J2seServerContext singleton rather than
			// from the workflow's server context.
			authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCustodianRejectValidator(ucmAuthzCtx);
		}catch (AuthorizationException e) {
			logger.warn("Failed authz checking by external provider for credential "+this, e);
			authzResult.setAllowed(false);
			Challenge response = new Challenge();
			response.setMessage(e.getMessage());
			response.setCode(String.valueOf(e.getCode()));
			authzResult.setChallenge(response);
		}
		return authzResult.isAllowed();
	}

}
