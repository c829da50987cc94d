/*
 * Adds one to the password display counter of the workflow's request and logs the new value, as an
 * OSWorkflow function; the request comes from the UCMWorkflowContext stored in the transient map.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.dto.bean.UCMRequestTO;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The FunctionProvider to increase passwordDisplayCounter.
 * <p>
 * <code> <pre>
 * &lt;function type=&quot;class&quot;&gt;
 *	   &lt;arg name=&quot;class.name&quot;&gt;com.galtenex.am.core.privpwd.oswf.IncreasePasswordDisplayCounter&lt;/arg&gt;
 * &lt;/function&gt;
 * </pre></code>
 * </p>
 * 
 */
public class IncreasePasswordDisplayCounter implements FunctionProvider {

	private Logger logger = Logger.getLogger(IncreasePasswordDisplayCounter.class);
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		// No upper bound is checked here, so a counter of 2 becomes 3 and is written back to the
		// same request object that later steps read.
		int currentCounter = request.getPasswordDisplayCounter() + 1;
		logger.info("Increase password display counter to " + currentCounter);
		request.setPasswordDisplayCounter(currentCounter);
	}
}
