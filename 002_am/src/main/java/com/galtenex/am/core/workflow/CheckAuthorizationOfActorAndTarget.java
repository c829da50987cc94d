/*
 * Workflow condition that casts the workflow object to IWorkflowRequest and returns the workflow
 * service's actor-and-target authorization check for the session, passing it a new empty map.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

public class CheckAuthorizationOfActorAndTarget extends
		AbstractWorkflowCondition<IWorkflowObject> {

	@Override
	public boolean execute(IServerContext serverContext, ISession session, IWorkflowObject amWorkflow, Map<String, Object> args,
			Map<String, Object> params) {
		Map<String, String> map = new HashMap<String,String>();
		
		session.getAuthenticatedUser().getUUID().equals(amWorkflow.getMaker());
		
		// Throws ClassCastException if the workflow object is not an IWorkflowRequest.
		IWorkflowRequest wr = (IWorkflowRequest) amWorkflow;
		
		return serverContext.getWorkflowService().CheckAuthorizationOfActorAndTarget(session, wr, map);
	}
}
