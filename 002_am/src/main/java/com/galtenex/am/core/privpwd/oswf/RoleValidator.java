/*
 * Checks whether the current user holds the roles named in the workflow step's "roles" argument,
 * as an OSWorkflow validator or condition. It builds a UCMAuthzContext from the user session, the
 * request, that role spec as a string and an optional checkRequester flag. It then hands that
 * context to the server authorization context.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.privpwd.UCMAuthzContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.server.J2seServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class RoleValidator implements Validator, Condition {
	private static final Logger logger = Logger.getLogger(RoleValidator.class);

	public void validate(Map transientMap, Map properties, PropertySet propertySet) throws InvalidInputException,
			WorkflowException {
		// A failed check becomes InvalidInputException, which stops the transition.
		if (!this.passesCondition(transientMap, properties, propertySet)) {
			throw new InvalidInputException("Role validation failed");
		}
	}

	@Override
	public boolean passesCondition(Map transientMap, Map properties, PropertySet propertySet) {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);

		ISession session = workflowContext.getUserSession();

		// The string form of the role spec goes both into the log entry and into the authorization
		// context.
		Object requiredRolesSpec = properties == null ? null : properties.get("roles");

		MethodLogger ml = MethodLogger.enter(logger, "workFlow.RoleValidator", session.getUserId(),
				requiredRolesSpec.toString());

		// checkRequester defaults to false when the argument is absent or the map is null.
		boolean isCheckRequester = MapUtils.getBoolean(properties, "checkRequester", false);

		AuthorizationResult authzResult = new AuthorizationResult(false);
		try {
			UCMRequestTO request = workflowContext.getRequest();
			UCMAuthzContext ucmAuthzContext = new UCMAuthzContext(session, request, requiredRolesSpec.toString(),
					isCheckRequester);
			authzResult = J2seServerContext.getInstance().getServerAuthzContext()
					.onCredentialCheckRoleValidator(ucmAuthzContext);
		} catch (AuthorizationException e) {
			logger.warn("Failed authz checking by external provider for credential " + this, e);
			authzResult.setAllowed(false);
			Challenge response = new Challenge();
			response.setMessage(e.getMessage());
			response.setCode(String.valueOf(e.getCode()));
			authzResult.setChallenge(response);
		} finally {
			ml.exit();
		}
		return authzResult.isAllowed();
	}
}
