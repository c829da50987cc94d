package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.server.IServerContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Adapts the OSWorkflow FunctionProvider callback to a typed execute call and records each
 * executed function class for later post-commit callbacks.
 */
public abstract class AbstractWorkflowFunction<E extends IWorkflowObject> implements FunctionProvider
{
	private static final Logger log = LogManager.getLogger(AbstractWorkflowFunction.class);


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final void execute(Map transientVars,Map args,PropertySet ps) throws WorkflowException
	{
		IServerContext serverContext = (IServerContext) transientVars.get(PARAM_serverContext);
		ISession session = (ISession) transientVars.get(PARAM_session);
		E wobj = (E) transientVars.get(PARAM_amWorkflow);
		WorkflowDescriptor descriptor = (WorkflowDescriptor) transientVars.get("descriptor");
		WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
		// OSWorkflow 2.7 hands the current steps over as a Collection (2.8 as a List).
		Collection<Step> currentSteps = (Collection<Step>) transientVars.get("currentSteps");
		// The current step name is only resolved when exactly one step is active; with zero or
		// several parallel steps it is "".
		String currentStep = (currentSteps.size() == 1) ? descriptor.getStep(currentSteps.iterator().next().getStepId()).getName() : "";
		Integer actionId = (Integer) transientVars.get("actionId");
		// OSWorkflow 2.7's getAction does not look among the initial actions, whose id the engine
		// also passes while it initialises an entry.
		ActionDescriptor action = actionId == null ? null : descriptor.getAction(actionId);
		if (action == null && actionId != null) {
			action = descriptor.getInitialAction(actionId);
		}
		// With no action, the action name is "".
		String actionCalled = action != null ? action.getName() : "";
		WorkflowResult result = (WorkflowResult) transientVars.get(PARAM_result);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(AbstractWorkflowFunction.PARAM_osWorkflowTransientVars, transientVars);
		params.put("propertySet", ps);

		// The caller must place this set in the transient variables beforehand, or the add below
		// fails with a NullPointerException.
		LinkedHashSet<Class<? extends AbstractWorkflowFunction>> executedFunctions
				= (LinkedHashSet<Class<? extends AbstractWorkflowFunction>>) transientVars.get(PARAM_executedFunctions);

		// Only the class is recorded; since the set is linked, each class appears once, in order
		// of first execution.
		executedFunctions.add(this.getClass());

		if(log.isTraceEnabled())
		{
			log.trace("Executing function " + this);
		}

		execute(serverContext,session,wobj,currentStep,actionCalled,args,params,result);
	}



	abstract public void execute(IServerContext serverContext,ISession session,E wobj,String currentStep,String actionCalled,
		Map<String,Object> args,Map<String,Object> params,WorkflowResult result);

	/**
	 * The step the running result has created, from the transient variables a function gets in
	 * params. OSWorkflow 2.7 does not put it under "createdStep" (2.8 does), so there it is the
	 * entry's current step once the result has moved to it; null when there is none or several.
	 */
	@SuppressWarnings("unchecked")
	static Step getCreatedStep(Map<String, Object> params)
	{
		Map<String, Object> vars = (Map<String, Object>) params.get(PARAM_osWorkflowTransientVars);
		Step step = (Step) vars.get("createdStep");
		if (step == null) {
			try {
				List<Step> steps = ((WorkflowStore) vars.get("store")).findCurrentSteps(((WorkflowEntry) vars.get("entry")).getId());
				step = steps.size() == 1 ? steps.get(0) : null;
			} catch (StoreException e) {
				throw new IllegalStateException("Cannot read the current steps of the workflow entry", e);
			}
		}
		return step;
	}

	/**
	 * Can be overridden to perform any post commit actions.
	 *
	 * @param serverContext
	 * @param session
	 * @param wobj
	 * @param previousStatus
	 * @param currentStatus
	 * @param previousActionCalled
	 * @param result
	 * @param params
	 */
	public void onAfterCommit(IServerContext serverContext,ISession session,E wobj,String previousStatus,
			String currentStatus,String previousActionCalled,WorkflowResult result,Map<String,Object> params)
	{
	}


	/**
	 * Calls {@link #onAfterCommit} on a new instance of each executed function.
	 */
	public static final void executeOnCommit(LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>> executedFunctions,
			IServerContext serverContext,ISession session,IWorkflowObject wobj,String previousStatus,
			String currentStatus,String previousActionCalled,WorkflowResult result,Map<String,Object> params)
	{
		if(log.isDebugEnabled())
		{
			log.debug("Executing onAfterCommit of functions " + executedFunctions);
		}

		for(Class<? extends AbstractWorkflowFunction<IWorkflowObject>> i : executedFunctions)
		{
			AbstractWorkflowFunction<IWorkflowObject> function;
			try
			{
				// Requires an accessible no-argument constructor; a class without one is logged
				// and skipped.
				function = i.newInstance();
			}
			catch(Throwable t)
			{
				log.error("Failed to create new instance of function " + i.getName() + ", it should have an empty accessible constructor, msg="
						+ t.getMessage(),t);
				continue;
			}

			try
			{
				if(log.isTraceEnabled())
				{
					log.trace("Executing onAfterCommit of function " + function);
				}
				function.onAfterCommit(serverContext,session,wobj,previousStatus,currentStatus,previousActionCalled,result,params);
			}
			catch(Throwable t)
			{
				log.error("Exception occured when calling onAfterCommit of function, " + function + ", msg=" + t.getMessage(),t);
			}
		}
	}


	public static final String PARAM_serverContext = "serverContext";
	public static final String PARAM_session = "session";
	public static final String PARAM_amWorkflow = "amWorkflow";
	public static final String PARAM_result = "result";
	public static final String PARAM_executedFunctions = "executedFunctions";
	public static final String PARAM_workflowInfo = "workflowInfo";
	public static final String PARAM_isTransientDataPrepared = "isTransientDataPrepared";
	public static final String PARAM_transientDataPreparationException = "transientDataPreparationException";
	public static final String PARAM_osWorkflowTransientVars = "transientVars";

}
