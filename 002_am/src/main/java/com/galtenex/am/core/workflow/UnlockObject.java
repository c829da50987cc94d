/*
 * Workflow function that passes the session and request to the shared WorkflowRepository
 * instance's unlockObjects call; the other execute arguments are not used.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class UnlockObject extends AbstractWorkflowFunction<WorkflowRequest> {
	public UnlockObject() {
	}

	public void execute(IServerContext serverContext, ISession session, WorkflowRequest workflowRequest, String currentStep, String actionCalled, Map<String, Object> args,
			Map<String, Object> params, WorkflowResult result) {
		WorkflowRepository.getInstance().unlockObjects(session, workflowRequest);
	}
}
