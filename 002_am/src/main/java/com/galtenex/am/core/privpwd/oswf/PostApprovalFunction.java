/*
 * Records who approved the request's first credential and, when that credential needs no approval,
 * reports an automatic approval event. The request and the acting session come from the
 * UCMWorkflowContext in the transient map. Entry and exit are logged with the request, the user id
 * and the name of the request's workflow state.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMSubmitRequestActionEvent;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.J2seServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The FunctionProvider to record the last approver on the request's credential
 * <p/>
 * <code> <pre>
 * &lt;function type=&quot;class&quot;&gt;
 *	   &lt;arg name=&quot;class.name&quot;&gt;
 * com.galtenex.am.core.privpwd.oswf.PostApprovalFunction
 * &lt;/arg&gt;
 * &lt;/function&gt;
 * </pre></code>
 * </p>
 * 
 */
public class PostApprovalFunction implements FunctionProvider {

	private Logger logger = Logger.getLogger(PostApprovalFunction.class);

	/*
	 * (non-Javadoc)
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map,
	 * java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	public void execute(Map transientMap, Map properties,
			PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext
				.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		ISession session = workflowContext.getUserSession();
		LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
		MethodLogger ml = MethodLogger.enter(logger,
				"workFlow.postApprovalFunc",
				request.getUUID() + "/" + request.getTitle(),
				session.getUserId(), IUCMConstant.WorkflowState.valueOf(
						request.getIntWorkflowState()).name());

		// Only index 0 is read, so the request must carry at least one credential; any others are
		// left untouched.
		UCMCredentialTO credential = credentials.get(0); // only process the
															// first credential
		if (credential.getRequiredApprovalLevels() > 0) {
			credential.setLastApproved(session.getUserUUID(), new Date());
		} else {
			// auto approved by server
			credential.setLastApproved(Session.SERVER_SESSION.getUserUUID(),
					new Date());
		}
		
		// auto approve event should be reported by server
		if (credential.getRequiredApprovalLevels() == 0) {
			UCMSubmitRequestActionEvent approvedBySystemEvent = new UCMSubmitRequestActionEvent(
					session, new UCMCredential(credential), request,
					IUCMConstant.WorkflowAction.APPROVE, EventResult.SUCCESSFUL,
					"Auto system approval", null, null);
			approvedBySystemEvent.report(J2seServerContext.getInstance());
		}
		ml.exit();
	}

}
