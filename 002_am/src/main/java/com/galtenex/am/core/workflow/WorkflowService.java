/*
 * Creates admin requests, moves them through an OSWorkflow engine that stores its data in
 * Hibernate, and answers queries about them. The constructor finds the workflow configuration
 * file, keeps its URL and reads per-type action information once. Each operation then parses a
 * fresh configuration and builds a BasicWorkflow bound to a Hibernate session from
 * WorkflowRepository. startNewWorkflow and doAction follow the same order: build the engine's
 * input map, run the engine, stamp the request, save it, queue a success event for commit, commit,
 * run post-commit functions, then reload the request. If a step fails before commit, an audit
 * event is reported as failed.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.ModifyBaseObjectCommand;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ModifyBaseObjectCmdTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.config.DefaultConfiguration;
import com.opensymphony.workflow.spi.Step;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONException;

public class WorkflowService implements IWorkflowService {
	private static final Logger log = LogManager.getLogger(WorkflowService.class);
	/**
	 * Request-level entry, exit and success lines go to the logger named "RequestLog", apart from
	 * the class logger used for errors and traces.
	 */
	private static final Logger rlog = LogManager.getLogger("RequestLog");
	
	/**
	 * These names are looked up as action names in the workflow type information by getActionId
	 * and getNextActions, so they must match the action names in the configuration file.
	 */
	public static final String ACTION_APPROVE = "Approve";
	public static final String ACTION_REJECT  = "Reject";
	public static final String ACTION_WITHDRAW= "Withdraw";
	public static final String ACTION_DELETE  = "Delete";
	public static final String ACTION_EDIT    = "Edit";
	public static final String ACTION_SUBMIT  = "Submit";
	
	/**
	 * Set once by the constructor; createNewConfiguration re-reads this URL every time a workflow
	 * object is built.
	 */
	private URL              confUrl;
	/**
	 * Keyed by workflow type string and only read through getWorkflowType; wrapped unmodifiable so
	 * the map built at startup cannot change later.
	 */
	private final Map<String, TypeInfo>  workflowTypes;
	private final IServerContext serverContext;
	
  public WorkflowService(IServerContext serverContext, Map params) {
  	this.serverContext = serverContext;
  	
		String confFile = SystemProperties.getAdminWorkflowConfigFile();
		FileUtil.LoadedFile file = FileUtil.getFileInputStream(confFile, null);
		// A missing configuration file stops construction with an unchecked exception, so the
		// service never exists without a configuration URL.
		if (file == null) {
			log.error("Admin workflow configuration file cannot be found for: " + confFile);
			throw new SystemException.JavaRuntimeException("Admin workflow configuration file cannot be found for: " + confFile);
		} else {
			log.info("Admin workflow configuration file is loaded from" + (file.isLoadedFromClassPath?" classpath":"") + ": " + file.fullPath);
		}
		this.confUrl = file.url;
		
		// The configuration is parsed here only to extract type information; each workflow
		// instance later gets its own freshly loaded configuration.
		Configuration conf = createNewConfiguration();
		this.workflowTypes = Collections.unmodifiableMap(TypeInfo.extractWorkflowTypeInfos(conf));
  }
	
	/**
	 * Parses the file at confUrl into a new DefaultConfiguration on each call and wraps the
	 * checked FactoryException in an unchecked SystemException.
	 */
	private Configuration createNewConfiguration() {
	  try {
			DefaultConfiguration config = new DefaultConfiguration();
			config.load(confUrl);
			return config;
		} catch (FactoryException e) {
			throw new SystemException.JavaRuntimeException("while initialize workflow," + e.getMessage(), e);
		}
	}
	
	/**
	 * Looks up the admin workflow configuration module by object class and name in the server
	 * context and casts it; a different module type under that name would fail with
	 * ClassCastException.
	 */
	private AdminWorkflowConfiguration getAdminWorfklowConfiguration() {
	  return (AdminWorkflowConfiguration) serverContext.getModuleHandler(EnumConstant.ObjectClass.Configuration, "AdminWorkflowConfiguration");
	}
	
  @Override
  public String evaluateWorkflowRules(ISession session, IBaseObject baseObject, EnumConstant.ObjectClass resourceClass, AdminOperationTO.ActionTO resourceOperation, Map<String, String> params) {
		// Wraps the single class and operation in one-element lists so both overloads share one
		// rule evaluation path.
		return evaluateWorkflowRules(session, baseObject, Arrays.asList(resourceClass), Arrays.asList(resourceOperation), params);
	}

  @Override
  public String evaluateWorkflowRules(ISession session, IBaseObject baseObject, Collection<EnumConstant.ObjectClass> resourceClasses, Collection<AdminOperationTO.ActionTO> resourceOperations, Map<String, String> params) {
		AdminWorkflowConfiguration conf = getAdminWorfklowConfiguration();
		return conf.evaluateWorkflowRules(session, baseObject, resourceClasses, resourceOperations, params);
	}

  /**
   * Starts an engine entry for a new request, using initial action 1, and fills in id, name,
   * creator and status from the engine. It returns the saved request reloaded from the repository
   * rather than the object passed in.
   */
  private IWorkflowRequest startNewWorkflow(ISession session, WorkflowRequest workflowRequest, Map<String, String> inputs) {
		Preconditions.ensureParametersNotNull(session, workflowRequest);
  	if (rlog.isDebugEnabled()) rlog.debug("Enter startNewWorkflow: request=" + workflowRequest);

		AdminRequestEvent are = null;
  	HibernatePersistenceProvider.SessionWrapper sessionWrapper = null;
  	
  	// The status before submission is kept so executeOnCommit receives both the old and the new
  	// status.
  	String status = workflowRequest.getStatus();
  	
		if (log.isDebugEnabled()) log.debug("Submitting request: request=" + workflowRequest);
		
		try {
			// The event exists before any work starts, so a failure in any later step can still be
			// reported through reportFailureEvent.
			are = new AdminRequestEvent(session, EnumConstant.EventType.AdminRequest.Add, workflowRequest, ACTION_SUBMIT, "Request created");

			// Write operations pass false and a new UUID here, while the query methods pass true
			// and no UUID.
			sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(false, UUIDUtil.nextUUID(HibernatePersistenceProvider.SessionWrapper.class), null);
			Session hSession = sessionWrapper.getSession();
			Workflow workflow = createWorkflow(session, hSession);
		
			if (log.isTraceEnabled()) log.trace("Get hibernate session, " + hSession);
		
			// This map is handed to the engine as its transient inputs. Caller inputs are added
			// last, so an input key such as "session" or "amWorkflow" replaces the value set here.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("amWorkflow", workflowRequest);
			params.put("session", session);
			params.put("serverContext", WorkflowRepository.getInstance().getServerContext());
	    if (inputs != null) {
	    	params.putAll(inputs);
	    }
	    
			// The result object and the ordered function set are handed to the engine so workflow
			// functions can record into them; executeOnCommit reads both after the commit.
			WorkflowResult result = new WorkflowResult();
			LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>> executedFunctions = new LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>>();
			params.put("result", result);
			params.put("executedFunctions", executedFunctions);

			long entryId = workflow.initialize(workflowRequest.getTemplateId(), 1, params);
			if (log.isTraceEnabled()) log.trace("Request initialized");
			
			// The first current step supplies the request's status below, so the initial action
			// must leave the entry in at least one step.
			List<Step> steps = workflow.getCurrentSteps(entryId);

			// The numeric entry id becomes the request id padded to eight digits: entry 42 gives
			// "00000042", which is also used as the name.
			if (entryId != 0L) {
	      workflowRequest.setEntryUId(String.valueOf(entryId));
	      workflowRequest.setId(String.format("%1$08d", entryId));
	      workflowRequest.setName(workflowRequest.getId());
			}

			// One timestamp is shared by modified time, created time and the first history entry,
			// so they compare equal.
			Date modifiedTime = new Date();
	    workflowRequest.setModifiedTime(modifiedTime);
	    workflowRequest.setModifier(session.getAuthenticatedUser().getUUID());
	    workflowRequest.setCreatedTime(modifiedTime);
	    workflowRequest.setCreator(session.getAuthenticatedUser().getUUID());
	    workflowRequest.setStatus(steps.get(0).getStatus());
	    workflowRequest.setLastAction(ACTION_SUBMIT);
	    workflowRequest.addHistoryEntry(modifiedTime, ACTION_SUBMIT, session.getAuthenticatedUser().getUUID(), "");
	    // Submit records the modification fields of the first saveable before the save below.
	    retrieveModifiedFieldForUserGroup(workflowRequest, ACTION_SUBMIT);
			WorkflowRepository.getInstance().save(session, workflowRequest);
			
			// The success event is not sent now but registered with the session wrapper, so it is
			// reported only if the commit goes through.
			are.setWorkflowRequestInformation(workflowRequest).setSaveableInfos(serverContext, workflowRequest).setResult(EventResult.SUCCESSFUL);
			sessionWrapper.reportEventUponCommit(serverContext, are.getEvent());
			
			sessionWrapper.commit();
			if (log.isTraceEnabled()) log.trace("Save request to database");
			// Clearing the event after commit makes the catch blocks report nothing if
			// executeOnCommit or logging fails later, since the request is already stored.
			are = null;			
			
			// Post-commit functions run outside the transaction, with the status before submission
			// and the status the engine set.
			AbstractWorkflowFunction.executeOnCommit(executedFunctions, serverContext, session, workflowRequest, status, workflowRequest.getStatus(), ACTION_SUBMIT, result, null);
		
			rlog.info("Action is successful: action=" + ACTION_SUBMIT + ", workflowRequest" + workflowRequest);
	  	if (rlog.isDebugEnabled()) rlog.debug("Exit startNewWorkflow: request=" + workflowRequest);
		} catch (AuthorizationException e) {
			log.error("AuthorizationException while starting new workflow entry, workflowId=" + workflowRequest.getTemplateId() + ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, ACTION_SUBMIT, e);
			throw e;
		} catch (BaseRuntimeException e) {
			log.error("BaseRuntimeException while starting new workflow entry, workflowId=" + workflowRequest.getTemplateId() + ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, ACTION_SUBMIT, e);
			throw e;
		} catch (Exception e) {
			log.error("Exception while starting new workflow entry, workflowId=" + workflowRequest.getTemplateId() + ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, ACTION_SUBMIT, e);
			throw new SystemException.JavaRuntimeException("Exception while starting new workflow entry, workflowId=" + workflowRequest.getTemplateId(), e);
		}  finally {
			// The wrapper may be null if creating the event threw, so close is guarded.
			if (sessionWrapper != null) {
				sessionWrapper.close();
			}
		}
		
		// The request is re-read by UUID with the server session and then completed with the
		// caller's session, so the caller gets the stored state.
		workflowRequest = WorkflowRepository.getInstance().findWorkflowRequestByUUID(serverContext.getServerSession(), workflowRequest.getUUID());
		workflowRequest = WorkflowRepository.getInstance().getComplete(session, workflowRequest);
		return workflowRequest;
	}

	/**
	 * Builds an engine bound to the given Hibernate session and acting as the authenticated user's
	 * UUID. A new configuration per call keeps the session placed in the persistence arguments
	 * from being shared between calls.
	 */
	private Workflow createWorkflow(ISession session, Session hibernateSession) {
    if (session == null) {
	    throw new RuntimeException("Can not initialize workflow, session is Null");
    }
    Configuration config = createNewConfiguration();

    //	 関係するHibernateセションをセットする。
    config.getPersistenceArgs().put("session", hibernateSession);
    // OSWorkflow 2.7 stores make each entry's property set themselves (PropertySetManager), so no
    // property set delegate is passed.
		
    Workflow workflow = new BasicWorkflow(session.getAuthenticatedUser().getUUID());
    workflow.setConfiguration(config);
    
    return workflow;
  }

	/**
	 * Returns the engine's current steps for the request's entry. Any failure, including a
	 * non-numeric entry UId, is logged and yields null instead of an exception.
	 */
	public List<Step> getCurrentSteps(ISession session, WorkflowRequest workflowRequest) {
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(true, null, null);
    List<Step> steps = null;
		try {
			Workflow workflow = createWorkflow(session, sessionWrapper.getSession());
			if (log.isTraceEnabled()) log.trace("EntryUId=" + workflowRequest.getEntryUId());
		  long entry = Long.parseLong(workflowRequest.getEntryUId());
			steps = workflow.getCurrentSteps(entry);
		} catch (Exception e) {
			log.error("while getCurrentSteps", e);
		} finally {
		  // Whether the wrapper was started here only affects trace logging; the wrapper is closed
		  // in both cases.
		  if (! sessionWrapper.isStartedByMe()) {
		  	if (log.isTraceEnabled()) log.trace("Session is not startedByMe, " + sessionWrapper);
		  }
		  sessionWrapper.close();
		}
		return steps;
	}

	@Override
	public String[] getWorkflowNames(ISession session, Map<String, String> params) {
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(true, null, null);
		try {
			Session hSession = sessionWrapper.getSession();
			Workflow workflow = createWorkflow(session, hSession);
			return workflow.getWorkflowNames();
		} finally {
		  sessionWrapper.close();
		}
	}

	/**
	 * Asks the repository for entry ids whose current steps have the given status and loads one
	 * request per id, in the order the ids come back.
	 */
	public List<IWorkflowRequest> findByStatus(ISession session, String status, Map<String, String> params) throws WorkflowException {
		List<IWorkflowRequest> requests = new ArrayList<IWorkflowRequest>();
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(true, null, null);
		try {
			Workflow workflow = createWorkflow(session, sessionWrapper.getSession());

			Collection<Long> result = WorkflowRepository.getInstance().findCurrentStepsByStatus(workflow, status);
			Iterator<Long> iter = result.iterator();
			while (iter.hasNext()) {
				Long workflowId = iter.next();
				WorkflowRequest workflowRequest = WorkflowRepository.getInstance().findWorkflowRequestByEntryUId(session, workflowId.toString());
				requests.add(workflowRequest);
			}
		} finally {
		  sessionWrapper.close();
		}
		return requests;
	}

	@Override
	public List<String> getNextActions(ISession session, IWorkflowRequest request, Map<String, String> inputs) {
		List<String> result = new ArrayList<String>();
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(true, null, null);
		try {
			request = WorkflowRepository.getInstance().getComplete(session, request);
			Workflow workflow = createWorkflow(session, sessionWrapper.getSession());
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("amWorkflow", request);
			params.put("session", session);
			params.put("serverContext", WorkflowRepository.getInstance().getServerContext());
	    if (inputs != null) {
	    	params.putAll(inputs);
	    }
	    
			// The engine evaluates each action's conditions with the same input map shape as
			// doAction, so the names returned are the actions doAction would accept.
			int[] actionIds = workflow.getAvailableActions(Long.parseLong(request.getEntryUId()), params);
			
			// Use a set to drop duplicate action ids
	    Set<Integer> actionIdSet = new HashSet<Integer>();
			for (int i : actionIds) {
				actionIdSet.add(i);
			}

			// A request with no current step, such as one whose entry has ended, has no next
			// actions and gets an empty list.
			Step step = getCurrentStep(workflow, request);
			if (step == null) {
				log.debug("Step is null, request may have been deleted, request=" + request);
				return result;
			}
			// Ids are turned into names through the type information; ids with no name or a blank
			// name are left out, and set order decides the list order.
			TypeInfo info = getWorkflowType(request.getWorkflowType());
			for (Integer i : actionIdSet) {
				String name = info.getActionName(i);
				if (! TypeUtil.stringEmpty(name, true)) {
					result.add(name);
				}
			}		
		} catch (Exception e) {
			log.error("Exception occured when getting next available actions, msg=" + e.getMessage(), e);
			throw new SystemException.JavaRuntimeException("Exception occured when getting next available actions, msg=" + e.getMessage(), e);
		} finally {
		  sessionWrapper.close();
		}
		
		return result;
	}

	@Override
	public IWorkflowRequest approve(ISession session, IWorkflowRequest request, Map<String, String> params) {
		return doAction(session, request, ACTION_APPROVE, params);
	}

	@Override
	public IEditableWorkflowRequest create(ISession session, String workflowName, Map<String, String> params) {
		WorkflowRequest workflowRequest = WorkflowRepository.getInstance().createWorkflowRequest(session);
		workflowRequest.setTemplateId(workflowName);
		return workflowRequest;
	}

	@Override
	public IWorkflowRequest doAction(ISession session, IWorkflowRequest request, String action, Map<String, String> inputs) {
		Preconditions.ensureParametersNotNull(session, request, action);
		AdminRequestEvent are = null;
  	HibernatePersistenceProvider.SessionWrapper sessionWrapper = null;
  	
  	String status = request.getStatus();
  	
		if (log.isDebugEnabled()) log.debug("doAction: action=" + action + ", request=" + request);
		try {
			IEditableWorkflowRequest workflowRequest;
			// A request that cannot be edited is replaced by an editable copy from the repository,
			// and the copy is what the engine and the save work on.
			if (! request.isEditable()) {
				// get an editable copy of the request
				workflowRequest = WorkflowRepository.getInstance().editWorkflowRequest(session, request);
			} else {
				workflowRequest = (IEditableWorkflowRequest)request;
			}

			are = new AdminRequestEvent(session, EnumConstant.EventType.AdminRequest.Process, workflowRequest, action, "Request processed, action=" + action);
			// The status before the action is stored on the event so the audit record shows the
			// transition.
			are.setOldStatus(workflowRequest.getStatus());
			
			sessionWrapper = WorkflowRepository.getInstance().getSessionWrapper(false, UUIDUtil.nextUUID(HibernatePersistenceProvider.SessionWrapper.class), null);
			
			Session hSession = sessionWrapper.getSession();
			Workflow workflow = createWorkflow(session, hSession);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("amWorkflow", workflowRequest);
			params.put("session", session);
			params.put("serverContext", WorkflowRepository.getInstance().getServerContext());
	    if (inputs != null) {
	    	params.putAll(inputs);
	    }
	    
			WorkflowResult result = new WorkflowResult();
			LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>> executedFunctions = new LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>>();
			params.put("result", result);
			params.put("executedFunctions", executedFunctions);

			// The action name is resolved against the entry's current step before the engine runs,
			// so a name not offered in that step fails with InvalidState or InvalidAction and
			// nothing changes.
			int actionId = getActionId(workflowRequest, workflow, action);
			workflow.doAction(Long.parseLong(workflowRequest.getEntryUId()), actionId, params);

			Date modifiedTime = new Date();
	    ((WorkflowRequest)workflowRequest).setModifiedTime(modifiedTime);
	    ((WorkflowRequest)workflowRequest).setModifier(session.getAuthenticatedUser().getUUID());
	    ((WorkflowRequest)workflowRequest).setLastAction(action);
	    ((WorkflowRequest)workflowRequest).addHistoryEntry(modifiedTime, action, session.getAuthenticatedUser().getUUID(), "");
      // Only "Edit" and "Submit" produce a new modification entry; other actions pass a null
      // entry.
      retrieveModifiedFieldForUserGroup(workflowRequest, action);
	    WorkflowRepository.getInstance().save(session, workflowRequest);

			are.setWorkflowRequestInformation(workflowRequest).setSaveableInfos(serverContext, workflowRequest).setResult(EventResult.SUCCESSFUL);
			sessionWrapper.reportEventUponCommit(serverContext, are.getEvent());
			
			sessionWrapper.commit();
			if (log.isTraceEnabled()) log.trace("Save request to database");
			are = null;
			
			// Like startNewWorkflow, this passes the request the workflow ran on, so the new
			// status reflects the action's transition.
			AbstractWorkflowFunction.executeOnCommit(executedFunctions, serverContext, session, workflowRequest, status, workflowRequest.getStatus(), action, result, null);
			
			rlog.info("Action is successful: action=" + action + ", workflowRequest" + request);
		} catch (InvalidActionException e) {
			log.error("InvalidActionException in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
			com.galtenex.am.dto.exception.WorkflowException.InvalidAction exc = new com.galtenex.am.dto.exception.WorkflowException.InvalidAction("InvalidActionException in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, action, exc);
			throw exc;
		} catch (AuthorizationException e) {
			log.error("AuthorizationException in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, action, e);
			throw e;
		} catch (BaseRuntimeException e) {
			log.error("BaseRuntimeException in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, action, e);
			throw e;
		} catch (Exception e) {
			log.error("Exception in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
			reportFailureEvent(are, action, e);
			throw new SystemException.JavaRuntimeException("Exception in doAction, entry=" + request + ", action=" + action +  ", msg=" + e.getMessage(), e);
		} finally {
		  // The wrapper is still null if getting the editable copy or building the event failed,
		  // so close is guarded.
		  if (sessionWrapper != null) {
		  	sessionWrapper.close();
		  }
		}
		
		// The result is re-read using the UUID of the request passed in, not the editable copy.
		request = WorkflowRepository.getInstance().findWorkflowRequestByUUID(serverContext.getServerSession(), request.getUUID());
		request = WorkflowRepository.getInstance().getComplete(session, request);
		return request;
	}

	/**
	 * Marks the event failed, adds the action and message, and sends it at once through the event
	 * service, because the queued commit-time event is not reported when the commit does not
	 * happen. A null event does nothing.
	 */
	public void reportFailureEvent(AdminRequestEvent are, String action, Exception e) {
		try {
			if (are != null) {
				are.setResult(EventResult.FAILED);
				are.setMessage("Failed to process request, action=" + action + ": " + e.getMessage());
				// The exception stored on the event is the BaseException that extractBaseException
				// finds for e if there is one, otherwise e itself.
				BaseException baseExc = BaseException.extractBaseException(e);
				are.setException(baseExc != null ? baseExc : e);
				serverContext.getEventService().reportEvent(are.getEvent());
			}
		} catch (Throwable t) {
			log.warn("Exception occured when reporting failure event, msg=" + t.getMessage(), t);
		}
	}
	
	@Override
	public IEditableWorkflowRequest edit(ISession session, IWorkflowRequest request, Map<String, String> params) {
		IEditableWorkflowRequest editableRequest;
		if (! request.isEditable()) {
			editableRequest = WorkflowRepository.getInstance().editWorkflowRequest(session, request);
		} else {
			editableRequest = (IEditableWorkflowRequest)request;
		}
		return editableRequest;
	}

	@Override
	public IWorkflowRequest findByEntryUId(ISession session, String workflowRequestEntryUId, Map<String, String> params) {
		// The finders pass straight to WorkflowRepository and ignore the params map.
		return WorkflowRepository.getInstance().findWorkflowRequestByEntryUId(session, workflowRequestEntryUId);
	}

	@Override
	public IWorkflowRequest findByUUID(ISession session, String uuid, Map params) {
		return WorkflowRepository.getInstance().findWorkflowRequestByUUID(session, uuid);
	}

	@Override
	public IWorkflowRequest findById(ISession session, String workflowRequestId, Map<String, String> params) {
		return WorkflowRepository.getInstance().findWorkflowRequestById(session, workflowRequestId);
	}

	@Override
	public IWorkflowRequest getComplete(ISession session, IWorkflowRequest request, Map<String, String> params) {
		return WorkflowRepository.getInstance().getComplete(session, request);
	}

	@Override
	public IWorkflowRequest reject(ISession session, IWorkflowRequest request, Map<String, String> params) {
		return doAction(session, request, ACTION_REJECT, params);
	}

	@Override
	public void delete(ISession session, IWorkflowRequest request, Map<String, String> params) {
		doAction(session, request, ACTION_DELETE, params);
	}

	@Override
	public IWorkflowRequest submit(ISession session, IWorkflowRequest request, Map<String, String> params) {
		WorkflowRequest workflowRequest = (WorkflowRequest) request;
		if (rlog.isDebugEnabled()) rlog.debug("Enter submit: request=" + request);
		
		boolean emptyType   = TypeUtil.stringEmpty(workflowRequest.getSaveableType(), true);
		boolean emptyAction = TypeUtil.stringEmpty(workflowRequest.getSaveableAction(), true);
		if ( emptyType || emptyAction) {
			throw new IllegalArgumentException("WorkflowRequest's status and action must be specified, request=" + request);
		}

		if ( workflowRequest.isNew()) {
			request = startNewWorkflow(session, workflowRequest, params);
		} else {
			request = doAction(session, request, ACTION_EDIT, params);
		}

  	if (rlog.isDebugEnabled()) rlog.debug("Exit submit: request=" + request);
		return request;
	}

	@Override
	public List listById(ISession session, String workflowRequestId, Map<String, String> params) {
		return WorkflowRepository.getInstance().listWorkflowRequestById(session, workflowRequestId);
	}

	@Override
	public List listByIdStatusType(ISession session, String workflowRequestId, String status,
			String workflowType, Map<String, String> params) {
		if (log.isDebugEnabled()) log.debug("Enter listByIdStatusType: requestId=" + workflowRequestId + ", status=" + status + ", type=" + workflowType);

		List<IWorkflowRequest> result = WorkflowRepository.getInstance().listWorkflowRequestByIdStatusType(session, workflowRequestId, status, workflowType);
		if (log.isDebugEnabled()) log.debug("Exit listByIdStatusType: result.size=" + (result != null ? result.size() : null));
		
		return result;
	}

	@Override
	public IWorkflowRequest setCommentForLatestAction(ISession session, IWorkflowRequest request, String comment) {
		WorkflowRequest workflowRequest = (WorkflowRequest) request;
		// get an editable copy if the request is not editable
		if (! request.isEditable()) {
			workflowRequest = (WorkflowRequest) WorkflowRepository.getInstance().editWorkflowRequest(session, request);
		}
		List<HistoryEntry> histories = workflowRequest.getHistories();
		// The entry at index 0 is taken as the most recent, so an empty history fails here with
		// IndexOutOfBoundsException.
		HistoryEntry entry = histories.get(0);
		String loggedInUserUUID = session.getAuthenticatedUser().getUUID();
		if (! entry.getActorUUID().equals(loggedInUserUUID) ) {
			throw new AuthorizationException("Not authorized to set comment since the logged-in user is not the last actor, actorUUID=" + entry.getActorUUID() + ", session belongs to=" + loggedInUserUUID);
		}
		workflowRequest.setCommentForLatestAction(comment);
		WorkflowRepository.getInstance().save(session, workflowRequest);
		
		// Re-read by UUID with the server session and completed, as after the workflow actions.
		workflowRequest = WorkflowRepository.getInstance().findWorkflowRequestByUUID(serverContext.getServerSession(), workflowRequest.getUUID());
		workflowRequest = WorkflowRepository.getInstance().getComplete(session, workflowRequest);
		return workflowRequest;
	}

	@Override
	public boolean CheckAuthorizationOfActorAndTarget(ISession session, IWorkflowRequest wr, Map<String, String> params) {
		List<Step> steps = getCurrentSteps(session, (WorkflowRequest)wr);
		boolean isEnded   = steps.isEmpty();
		ISaveable[] saveables = isEnded ? wr.getSaveablesAsRequestCopy(serverContext) : wr.getSaveables(serverContext);
		for (ISaveable saveable : saveables) {

			IAuthorizationResult authzResult = null;
			// Commands check authorization themselves and leave authzResult null, so only editable
			// base objects can make the method return false.
			if (saveable instanceof ICommand) {
				if (isEnded && (saveable instanceof ICommand.AdminWorkflowSupport)) {
					((ICommand.AdminWorkflowSupport)saveable).checkAuthorizationOnRequestCopy(session);
				} else {
					((ICommand)saveable).checkAuthorization(session);
				}
			} else if (saveable instanceof IEditableBaseObject) {
			  IEditableBaseObject bo = (IEditableBaseObject)saveable;
	      // The operation is Delete for an object being deleted, Create for a new one and Edit
	      // otherwise; a new object gives an op id built from "Create" and the mapped object class
	      // name.
	      AdminOperationTO.ActionTO resourceAction = bo.isDeleting() ? AdminOperationTO.ActionTO.Delete : (bo.isNew() ? AdminOperationTO.ActionTO.Create : AdminOperationTO.ActionTO.Edit);
	      EnumConstant.ObjectClass resourceObjectClass = ResourceClassMap.getObjectClassForAuthz(bo.getObjectClass());
				authzResult = serverContext.getAuthorizationService().authorize(session, AdminOperationTO.OpIdTO.valueOf(resourceAction.name(), resourceObjectClass.name()), bo, bo.getObjectClass(), params);
			}
			if (authzResult != null && (! authzResult.isAllowed())) {
				return false;
			}
		}
		return true;
	}

	@Override
  public Boolean isUserWorkflowReqModifiedByOtherAdmin(ISession session,
      String requestUUID, Map<String, String> params) {

	  IWorkflowRequest wr = this.findByUUID(session, requestUUID, null);
	  wr=WorkflowRepository.getInstance().getComplete(session,wr);
    ISaveable[] savealbles = wr.getSaveables(J2seServerContext.getInstance());
    ISaveable s = savealbles[0];
    if (s instanceof ModifyUserCommand) {
      ModifyUserCommand cmd = (ModifyUserCommand) s;
      // get the uuids that have to lock
      Collection<String> uuids = cmd.getBaseObjectUUIDsToLock();
      // Every branch in the loop body returns, so only the first UUID is ever compared.
      for (Iterator<String> uuidIterator = uuids.iterator(); uuidIterator.hasNext();) {
        String uuid = uuidIterator.next();
        try {
          IUser user = UserRepository.findUserByUUID(J2seServerContext.getInstance().getServerSession(),uuid);
          ModifyBaseObjectCmdTO cmdTO = (ModifyBaseObjectCmdTO) cmd.toTO();
          BaseObjectTO bto = cmdTO.getBaseObject();
          if (user != null) {
            // True only when the versions differ and TypeUtil.dateEqual, called with 1000L, does
            // not find the admin modified times equal; a differing version alone gives false.
            if (user.getVersion() != bto.getVersion()
                && !TypeUtil.dateEqual(user.getAdminModifiedTime(), bto.getAdminModifiedTime(), 1000L) ) {
              return true;
            } else {
              return false;
            }
          } else {
            return true;
          }
        } catch (Throwable e) {
          if (e instanceof QueryException.ObjectNotFound) {
            return true;
          }
          log.info("isUserWorkflowReqModifiedByOtherAdmin, exception finding user with uuid=",e);
          return true;
        }
        
      }
    }
    return false;
  }
  
  /**
   * For Submit and Edit, records the modified fields of a ModifyBaseObjectCommand
   * in the request's modification history.
   */
  private void
      retrieveModifiedFieldForUserGroup(IEditableWorkflowRequest workflowRequest, String action)
                                                                                               throws
                                                                                               BaseRuntimeException,
                                                                                               JSONException,
                                                                                               BaseException,
                                                                                               DataValidationException {
    // Only the first saveable is inspected, so a request with no saveables fails with
    // ArrayIndexOutOfBoundsException.
    ISaveable[] savealbles = workflowRequest.getSaveables(serverContext);
    ISaveable s = savealbles[0];
    // The entry stays null for actions other than "Edit" or "Submit" (compared ignoring case) and
    // for saveables that are not ModifyBaseObjectCommand.
    ModifiedFieldsEntry modificationEntry = null;
    // Edit or Submit new modified fields
    if (action.equalsIgnoreCase(ACTION_EDIT)
        || action.equalsIgnoreCase(ACTION_SUBMIT)) {
      if (s instanceof ModifyBaseObjectCommand) {
        ModifyBaseObjectCommand cmd = (ModifyBaseObjectCommand) s;
        modificationEntry = cmd.generateModifiedFieldsEntry();
      }
      // The flag is set for "Edit" and "Submit" even when no entry was produced; for other actions
      // the request's existing flag goes to addModificationEntry unchanged.
      workflowRequest.setIncludeNewModificationHistory(true);
    }
    ((WorkflowRequest) workflowRequest).addModificationEntry(modificationEntry,
        workflowRequest.getIncludeNewModificationHistory());
  }

	/**
	 * Returns the first current step of the request's entry, or null when the engine returns null
	 * or an empty list; further steps are only logged as a warning.
	 */
	private Step getCurrentStep(Workflow workflow, IWorkflowRequest workflowRequest) {
		Step step = null;
	  List<Step> steps = workflow.getCurrentSteps(Long.parseLong(workflowRequest.getEntryUId()));
		if (steps != null) {
			if (steps.size() > 1) {
				log.warn("This workflow " + workflowRequest.getEntryUId() + " has more than one steps, steps.size==" + steps.size() + ", steps=" + steps + ". Only first step will be used");
			}
			if (steps.size() > 0) {
				step = steps.get(0);
			}
		}
		return step;
	}

	/**
	 * Maps an action name to the id defined for the entry's current step: "Approve" while in step
	 * 2 is looked up as step 2 with "Approve". No current step gives InvalidState, and no match
	 * gives InvalidAction.
	 */
	private int getActionId(IWorkflowRequest workflowRequest, Workflow workflow, String action) {
		TypeInfo info = getWorkflowType(workflowRequest.getWorkflowType());
		Step step = getCurrentStep(workflow, workflowRequest);
		if (step == null) {
			throw new com.galtenex.am.dto.exception.WorkflowException.InvalidState("Invalid state for workflow=" + workflowRequest + ", step is NULL");
		}
		
		Integer id = info.getActionIdByStatusIdActionName(step.getStepId(), action);
		if (id == null) {
			throw new com.galtenex.am.dto.exception.WorkflowException.InvalidAction("Invalid action for workflow=" + workflowRequest + ", there is no such action " + action + " in this state");
		}
		
		return id;
	}

	/**
	 * An unknown type string fails with a message listing every type read from the configuration
	 * at startup.
	 */
	private TypeInfo getWorkflowType(final String workflowType) {
    TypeInfo typeInfo = workflowTypes.get(workflowType);
    if (typeInfo == null) {
      throw new SystemException.JavaRuntimeException("Workflow Id, " + workflowType + ", is not recognized. Available: " + workflowTypes.keySet());
    }
    return typeInfo;
  }
}
