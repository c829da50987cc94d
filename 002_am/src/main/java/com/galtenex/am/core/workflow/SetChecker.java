/*
 * Workflow function that stamps the request with the current time as its checked time and with the
 * session's authenticated user UUID as its checker.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IEditableWorkflowObjectInternal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;

import java.util.Date;
import java.util.Map;

public class SetChecker extends AbstractWorkflowFunction<IEditableWorkflowObjectInternal> {

	public SetChecker() {
	}

	@Override
	public void execute(IServerContext serverContext, ISession session, IEditableWorkflowObjectInternal amWorkflow, String currentStep,
		String actionCalled, Map<String, Object> args, Map<String, Object> params, WorkflowResult result)
	{
		// The time comes from the server clock when this step runs.
		amWorkflow.setCheckedTime(new Date());
		amWorkflow.setChecker(session.getAuthenticatedUser().getUUID());
	}
}
