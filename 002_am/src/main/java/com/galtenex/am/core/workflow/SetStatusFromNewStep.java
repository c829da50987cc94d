/*
 * Workflow function that sets the object's status to the name the workflow type information gives
 * for the created step's id, not the step's own status string.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IEditableWorkflowObjectInternal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.workflow.spi.Step;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SetStatusFromNewStep extends AbstractWorkflowFunction<IEditableWorkflowObjectInternal> {
	final private static Logger log = LogManager.getLogger(SetStatusFromNewStep.class);
	public void execute(IServerContext serverContext, ISession session, IEditableWorkflowObjectInternal amWorkflow, String currentStep, String actionCalled, Map<String, Object> args,
			Map<String, Object> params, WorkflowResult result) {
		// The type info is expected in the transient variables map under workflowInfo, and a
		// created step must be present for the id lookup below.
		@SuppressWarnings("unchecked")
		Map<String, Object> vars = (Map<String, Object>)params.get("transientVars");
		TypeInfo workflowInfo = (TypeInfo) vars.get("workflowInfo");
		Step step = getCreatedStep(params);
		String status = workflowInfo.getStatusName(step.getStepId());
		if (log.isTraceEnabled()) {
			log.trace("Setting status to " + status);
		}
		amWorkflow.setStatus(status);
	}
}
