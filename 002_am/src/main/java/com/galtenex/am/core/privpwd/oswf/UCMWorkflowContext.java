package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.DefaultConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The workflow context to be passed in transientMap. <br>
 * This context purpose is for runtime loaded objects to be shared among multiple functions
 *
 */
public class UCMWorkflowContext {
	private IServerContext serverContext;
	private ISession userSession;
	private UCMRequestTO request;
	/**
	 * The hibernate session wrapper that allow loaded instances across multiple 
	 * workflow functions/conditions
	 */
	private HibernatePersistenceProvider.SessionWrapper hibernateWrapper;
	private Map transientMap = new HashMap();
	private Workflow workflow;
	/**
	 * To indicate this check-in is invoked by check-in overdue task.
	 */
	private boolean checkInByCheckInOverdueTask = false;
	
	public UCMWorkflowContext(ISession session, HibernatePersistenceProvider.SessionWrapper sessionWrapper, UCMRequestTO request) throws FactoryException {
		this(session, sessionWrapper, request, false);
	}
	
	/**
	 * Constructor of UCMWorkflowContext for check-in.
	 * @param session
	 * @param sessionWrapper
	 * @param request
	 * @param checkinByCheckinOverdueTask check-in by check-in overdue task?
	 * @throws FactoryException
	 */
	public UCMWorkflowContext(ISession session, HibernatePersistenceProvider.SessionWrapper sessionWrapper, 
			UCMRequestTO request, boolean checkinByCheckinOverdueTask) throws FactoryException {
		// All functions in one workflow run share this Hibernate session wrapper, so objects
		// loaded by one step stay usable in later steps.
		this.hibernateWrapper = sessionWrapper;
		this.serverContext = J2seServerContext.getInstance();
		this.userSession = session;
		this.request = request;
		// The request title becomes the caller name of the BasicWorkflow.
		this.workflow = getWorkflow(sessionWrapper, request.getTitle());
		this.checkInByCheckInOverdueTask = checkinByCheckinOverdueTask;
		// register this context so workflow functions can look it up
		transientMap.put("ucm.cx", this);
	}
	
	public UCMRequestTO getRequest() {
		return request;
	}
	
	public IServerContext getServerContext() {
		return serverContext;
	}
	
	public ISession getUserSession() {
		return userSession;
	}

	/**
	 * Returns null if the map was not made by this context; callers dereference the result without
	 * checking.
	 */
	public static UCMWorkflowContext fromTransientMap(Map transientMap) {
		return (UCMWorkflowContext) transientMap.get("ucm.cx");
	}
	
	public Map getTransientMap() {
		return transientMap;
	}
	
	public HibernatePersistenceProvider.SessionWrapper getHibernateWrapper() {
		return hibernateWrapper;
	}
	
	public Workflow getWorkflow() {
		return workflow;
	}
	
	public boolean isCheckInByCheckInOverdueTask() {
		return checkInByCheckInOverdueTask;
	}

	private Workflow getWorkflow(HibernatePersistenceProvider.SessionWrapper sessionWrapper, String caller) throws FactoryException {
		DefaultConfiguration wfcfg = J2seServerContext.getInstance().getUCMConfguration().getDefaultWorkflowConfig();
		// This changes the shared default configuration in place, so each new context points its
		// persistence at its own Hibernate session.
		wfcfg.getPersistenceArgs().put("session", sessionWrapper.getSession());
		// OSWorkflow 2.7 stores make each entry's property set themselves (PropertySetManager), so no
		// property set delegate is passed.
		Workflow workflow = new BasicWorkflow(caller);
		workflow.setConfiguration(wfcfg);
		return workflow;
	}
	
}
