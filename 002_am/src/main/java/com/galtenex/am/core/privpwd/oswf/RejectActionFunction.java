/*
 * Refuses a rejection that has no comment when the UCM configuration makes approve/reject comments
 * mandatory; otherwise it lets the rejection through and leaves the request unchanged.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.J2seServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class RejectActionFunction implements FunctionProvider {
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		String comment = request.getComment();
		boolean isApproveRejectRequestCommentMandatory = J2seServerContext.getInstance().getUCMConfguration().isApproveRejectRequestCommentMandatory();
		// Both null and an empty string count as missing, while a single space passes because its
		// length is 1. Throwing the workflow exception aborts the transition.
		if (isApproveRejectRequestCommentMandatory && (comment == null || comment.length() < 1))
			throw new UCMException.UCMWorkflowException.EmptyComment("Please put a comment before rejecting a request");
	}
	
}
