/*
 * Moves the workflow request's approval level forward by one after an approval, as an OSWorkflow
 * function. It takes the shared UCMWorkflowContext from the transient map and reads the request's
 * required and current levels. It writes the new level back onto that same request object, so
 * later functions and conditions in the same transition see it.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The FunctionProvider to increase currentApprovedLevel.
 * \u589e\u52a0\u6b63\u5728\u5ba1\u6279\u7684\u6b65\u9aa4\u6570\u91cf.
 * <p>
 * <code> <pre>
 * &lt;function type=&quot;class&quot;&gt;
 *	   &lt;arg name=&quot;class.name&quot;&gt;com.galtenex.am.core.privpwd.oswf.IncreaseCurrentApprovedLevel&lt;/arg&gt;
 * &lt;/function&gt;
 * </pre></code>
 * </p>
 * 
 */
public class IncreaseCurrentApprovedLevel implements FunctionProvider {
	
	private Logger logger = Logger.getLogger(IncreaseCurrentApprovedLevel.class);
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		// here we do update the request and push current approved level forward
		
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		
		// Entry and exit are logged with the request id, its title and both levels as they stood
		// before the change.
		MethodLogger ml = MethodLogger.enter(logger, "workFlow.postApproval",
				request.getUUID() + "/" + request.getTitle(), "requiredLevel=" + request.getRequiredApprovalLevels(),
				"curLevel=" + request.getCurrentApprovalLevel());

		// Only a request that needs approval advances: required 2 and current 0 gives 1, while a
		// required level of 0 or less leaves the current level as it is.
		int currentApprovedLevel = request.getRequiredApprovalLevels() > 0 ?
				request.getCurrentApprovalLevel() + 1 :
					request.getCurrentApprovalLevel();
		if (request.getRequiredApprovalLevels() > 0)
			logger.info("Increase current approved level to " + currentApprovedLevel);
		
		request.setCurrentApprovalLevel(currentApprovedLevel);

		ml.exit();
	}
	
}
