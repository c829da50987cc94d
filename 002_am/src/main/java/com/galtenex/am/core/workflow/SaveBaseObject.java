/*
 * Workflow function that saves a request's contents through GenericRepository and records the
 * result under this class's name. A failed command aborts the step with an exception.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.PersistenceResult;
import com.galtenex.am.server.IServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SaveBaseObject extends AbstractWorkflowFunction<WorkflowRequest> {

	private static final Logger log = LogManager.getLogger(SaveBaseObject.class);
	/**
	 * One repository instance, created once and shared by all executions of this function.
	 */
	private static final GenericRepository gr = new GenericRepository();

	public SaveBaseObject() {
	}

	@Override
	public void execute(IServerContext serverContext, ISession session, WorkflowRequest workflowRequest, String currentStep,
		String actionCalled, Map<String, Object> args, Map<String, Object> params, WorkflowResult result)
	{
		Result grResult = gr.saveWorkflowRequestContents(session, workflowRequest);

		{
			List<PersistenceResult> pResults = grResult.getActualResults();
			// The first command result carrying an exception is logged and rethrown as a runtime
			// exception, so nothing is stored in the workflow result for a failed save.
			for (PersistenceResult i : pResults) {
				if (i instanceof CommandResult) {
					CommandResult cmdResult = (CommandResult) i;
					String name = cmdResult.getCommandName();
					BaseException e = cmdResult.getBaseException();
					if (e != null) {
						log.error("An exception occured to a command, " + name + ", msg=" + e.getMessage(), e);
						throw new SystemException.JavaRuntimeException("An exception occured to a command, " + name + ", msg=" + e.getMessage(), e);
					}
				}
			}
		}

		// Keyed by the fully qualified class name, so later steps can look up this save's result.
		result.setFunctionResult(this.getClass().getName(), grResult);
	}
}
