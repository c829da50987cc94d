/*
 * Resets the password of the single credential on the workflow's request by passing it to the UCM
 * service together with the acting user's session. The server context, session, service and
 * request all come from the UCMWorkflowContext held in the transient map.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * The FunctionProvider to manually reset the password of the request's credential.
 * <p>
 * <code> <pre>
 * &lt;function type=&quot;class&quot;&gt;
 *	   &lt;arg name=&quot;class.name&quot;&gt;com.galtenex.am.core.privpwd.oswf.ManualResetPasswordFunction&lt;/arg&gt;
 * &lt;/function&gt;
 * </pre></code>
 * </p>
 * 
 */
public class ManualResetPasswordFunction implements FunctionProvider {
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		IServerContext context = workflowContext.getServerContext();
		ISession session = workflowContext.getUserSession();
		IUCMService service = context.getUCMService();
		UCMRequestTO request = workflowContext.getRequest();
		// \u4ec5\u652f\u6301\u5355\u51ed\u8bc1\u7684\u5bc6\u7801\u68c0\u51fa\uff0c\u66ff\u6362\u64cd\u4f5c
		LazyLoadedList<UCMCredentialTO> crdlist = request.getCredentials();
		// Exactly one credential is required; an empty list, or two or more credentials, aborts
		// the transition with a workflow exception before the service is called.
		if (crdlist.size() != 1)
			throw new UCMException.UCMWorkflowException.MultiCredNotSupportedOrNullCred(
					"Multiple credential in one request is not supported or credential is null");
		UCMCredentialTO crdto = request.getCredentials().get(0);
		// The reset runs under the user session from the context, not under the server session.
		service.manualResetPassword(session, crdto, null);
	}
}
