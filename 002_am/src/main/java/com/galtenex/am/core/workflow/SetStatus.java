/*
 * Workflow function that copies the status of the step created by the current transition onto the
 * workflow object.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IEditableWorkflowObjectInternal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.workflow.spi.Step;

import java.util.Map;

public class SetStatus extends AbstractWorkflowFunction<IEditableWorkflowObjectInternal> {
	public void execute(IServerContext serverContext, ISession session, IEditableWorkflowObjectInternal amWorkflow, String currentStep, String actionCalled, Map<String, Object> args,
			Map<String, Object> params, WorkflowResult result) {
		Step step = getCreatedStep(params);
		// Without a created step the status falls back to the action name in brackets, e.g. action
		// submit gives [submit].
		amWorkflow.setStatus(step != null ? step.getStatus() : '[' + actionCalled +']');
	}
}
