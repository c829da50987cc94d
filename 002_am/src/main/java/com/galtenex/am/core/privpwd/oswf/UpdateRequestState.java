/*
 * Workflow function that sets the workflow state of the request held in the workflow context to
 * the state named by the "setRequestState" argument, storing that state's numeric code.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class UpdateRequestState implements FunctionProvider {

	private Logger logger = Logger.getLogger(UpdateRequestState.class);

	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext
				.fromTransientMap(transientVars);
		UCMRequestTO request = workflowContext.getRequest();
		
		String requestState = MapUtils.getString(args, "setRequestState", null);
		logger.info("UpdateRequestState to " + requestState);
		
		IUCMConstant.WorkflowState state = null;
		try {
			// A missing argument yields null, and valueOf then throws just as it does for an
			// unknown name, so both end as a workflow exception naming the raw value.
			state = IUCMConstant.WorkflowState.valueOf(requestState);
		} catch (Exception e) {
			throw new UCMException.UCMWorkflowException("Invalid request state: " + requestState);
		}
		
		request.setIntWorkflowState(state.code());
	}

}
