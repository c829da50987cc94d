/*
 * Workflow function that sets the workflow state of the one credential attached to the request in
 * the workflow context, using the state name passed in the "setCredentialState" argument. A
 * request with more than one credential or with none is rejected with a workflow exception, and so
 * is an argument that is not a WorkflowState constant name. The state is written only when the
 * credential's checkout entry count equals its overdue-for-checkin entry count.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class UpdateCredentialState implements FunctionProvider {
	
	private Logger logger = Logger.getLogger(UpdateRequestState.class);

	public void execute(@SuppressWarnings("rawtypes") Map transientVars, 
			@SuppressWarnings("rawtypes") Map args, PropertySet ps) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientVars);
		UCMRequestTO request = workflowContext.getRequest();

		LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
		// The multi-credential check runs before the empty check, so only a request with exactly
		// one credential reaches the update.
		if(credentials.size() > 1){
			throw new UCMException.UCMWorkflowException("Multiple credentials in one request is not supported");
		}

		if(credentials.size() > 0){
			UCMCredentialTO credential = credentials.get(0);
			
			String credentialState = MapUtils.getString(args, "setCredentialState", null);
			logger.info("UpdateCredentialState to " + credentialState);
			
			IUCMConstant.WorkflowState state = null;
			try {
				// valueOf throws for a null or unknown name, and both cases are turned into a
				// workflow exception that carries the raw argument.
				state = IUCMConstant.WorkflowState.valueOf(credentialState);
			} catch (Exception e) {
				throw new UCMException.UCMWorkflowException("Invalid credential state: " + credentialState);
			}
			
			UCMCredential cred = new UCMCredential(credential);
			// only update the state when every checkout entry is overdue for checkin
			if (cred.getCheckoutEntries().size() == cred.getCheckinOverdueEntries().size()) {
				credential.setIntWorkflowState(state.code());
			}
		}else{
			throw new UCMException.UCMWorkflowException("Credential not found");
		}
	}

}
