/*
 * Base for OSWorkflow conditions. passesCondition unpacks the server context, session and workflow
 * object that the caller stored in the transient variables under the AbstractWorkflowFunction
 * keys. It hands them, with the raw args, to the subclass's execute. Unlike
 * AbstractWorkflowFunction, it records nothing in the executed-functions set, so conditions get no
 * onAfterCommit call.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public abstract class AbstractWorkflowCondition<E extends IWorkflowObject> implements Condition
{
	private static final Logger log = LogManager.getLogger(AbstractWorkflowCondition.class);




	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean passesCondition(Map transientVars,Map args,PropertySet ps) throws WorkflowException
	{
		IServerContext serverContext = (IServerContext) transientVars.get(AbstractWorkflowFunction.PARAM_serverContext);
		ISession session = (ISession) transientVars.get(AbstractWorkflowFunction.PARAM_session);
		E wobj = (E) transientVars.get(AbstractWorkflowFunction.PARAM_amWorkflow);
		WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
		Collection<Step> currentSteps = (Collection<Step>) transientVars.get("currentSteps");
		Integer actionId = (Integer) transientVars.get("actionId");
		WorkflowDescriptor descriptor = (WorkflowDescriptor) transientVars.get("descriptor");

		// Subclasses reach the full transient variables and the property set only through this
		// map, under PARAM_osWorkflowTransientVars and "propertySet".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(AbstractWorkflowFunction.PARAM_osWorkflowTransientVars, transientVars);
		params.put("propertySet", ps);

		// The subclass's boolean is returned unchanged as the condition's outcome.
		boolean result = execute(serverContext,session,wobj,args,params);

		if(log.isTraceEnabled())
		{
			log.trace("Executing condition " + this + ": result=" + result);
		}
		return result;
	}



	abstract public boolean execute(IServerContext serverContext,ISession session,E wobj,Map<String,Object>args,
			Map<String,Object> params);

}
