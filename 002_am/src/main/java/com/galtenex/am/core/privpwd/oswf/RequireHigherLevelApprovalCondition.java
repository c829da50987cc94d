/*
 * Tells the workflow whether the request's credential needs a further approval level. It asks the
 * server authorization context, passing a UCMAuthzContext built from the user session and the
 * request, both read from the UCMWorkflowContext in the transient map.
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
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * made sure next approval level is required
 * <p>
 * <code> <pre>
 * &lt;condition type=&quot;class&quot;&gt;
 * &lt;arg name=&quot;class.name&quot;&gt;
 * com.galtenex.am.core.privpwd.oswf.RequireHigherLevelApprovalCondition
 * &lt;/arg&gt;
 * &lt;/condition&gt;
 * 
 * </pre></code>
 * </p>
 */
public class RequireHigherLevelApprovalCondition implements Condition {

	private Logger logger = Logger.getLogger(RequireHigherLevelApprovalCondition.class);

	/*
	 * (non-Javadoc)
	 * @see com.opensymphony.workflow.Condition#passesCondition(java.util.Map,
	 * java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public boolean passesCondition(Map transientMap, Map properties,
			PropertySet propertySet) throws WorkflowException {

		UCMWorkflowContext workflowContext = UCMWorkflowContext
				.fromTransientMap(transientMap);
		// False is the fallback, so a failed provider call means no higher level is required and
		// the step guarded by this condition does not pass.
		AuthorizationResult authzResult = new AuthorizationResult(false);
		try {
			ISession userSession = workflowContext.getUserSession();
			UCMRequestTO request = workflowContext.getRequest();
			UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(userSession, request);
			authzResult = J2seServerContext.getInstance().getServerAuthzContext()
					.onCredentialRequireHigherLevelApproval(ucmAuthzCtx);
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
