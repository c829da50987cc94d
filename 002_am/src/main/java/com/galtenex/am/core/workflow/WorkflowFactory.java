/*
 * Singleton that returns the workflow service of the J2SE server context, which is fetched once
 * when the class loads and then asked on every call.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

public class WorkflowFactory {

	private static final WorkflowFactory factory = new WorkflowFactory();
	private static BaseServerContext cx = J2seServerContext.getInstance();

	private WorkflowFactory() {
	}
	public static WorkflowFactory getInstance(){
		return factory;
	}
	
	public IWorkflowService getWorkflowService() {
		return cx.getWorkflowService();
	}
	
}
