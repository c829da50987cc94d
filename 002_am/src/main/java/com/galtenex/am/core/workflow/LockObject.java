/*
 * Workflow function that asks the shared WorkflowRepository to lock the objects of the given
 * request under the caller's session.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class LockObject extends AbstractWorkflowFunction<WorkflowRequest> {

	public LockObject() {
	}

	@Override
	public void execute(IServerContext serverContext, ISession session, WorkflowRequest workflowRequest, String currentStep,
		String actionCalled, Map<String, Object> args, Map<String, Object> params, WorkflowResult result)
	{
		// instanceof is false only for null here, so a null request is skipped instead of failing.
		if (workflowRequest instanceof WorkflowRequest) {
			WorkflowRepository.getInstance().lockObjects(session, workflowRequest);
		}
	}
}
