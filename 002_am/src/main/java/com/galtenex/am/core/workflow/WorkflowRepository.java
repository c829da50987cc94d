/*
 * Singleton access layer for workflow requests: it runs HQL lookups through the server's query
 * service, creates, edits and saves requests through the update service, and locks or unlocks the
 * objects a request touches. Several public lookups first check that the session may view
 * requests, and the server's own session always passes that check. Lock and unlock share one
 * helper that gathers the UUIDs to act on, so for a given request both act on the same set. The
 * workflow engine lookups each build one field expression and pass it to the engine's query.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.AbstractHasAttributes;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.query.FieldExpression;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WorkflowRepository {

	Logger log = LogManager.getLogger(WorkflowRepository.class);

	/**
	 * Created eagerly when the class loads and the constructor is private, so getInstance hands
	 * this one object to every caller.
	 */
	private static final WorkflowRepository repository = new WorkflowRepository();

	/**
	 * Both services are taken from the server context once, when the singleton is built, so the
	 * context must already be available when this class is first loaded.
	 */
	private IQueryService query = J2seServerContext.getInstance().getQueryService();
	private IUpdateService update = J2seServerContext.getInstance().getUpdateService();
	private GenericRepository gr = new GenericRepository();

	private WorkflowRepository() {
	}

	public static WorkflowRepository getInstance() {
		return repository;
	}

	/**
	 * Wraps a single field expression around the given name and returns the engine's result list
	 * as is.
	 */
	public Collection<Long> findCurrentStepsByWorkflowName(Workflow workflow, String workflowName) throws WorkflowException {
		WorkflowExpressionQuery query = new WorkflowExpressionQuery(new FieldExpression(8, 2, 1, workflowName));
		List<Long> entryId = workflow.query(query);
		return entryId;
	}

	public Collection<Long> findCurrentStepsByStatus(Workflow workflow, String status) throws WorkflowException {
		WorkflowExpressionQuery query = new WorkflowExpressionQuery(new FieldExpression(7, 2, 1, status));
		List<Long> entryId = workflow.query(query);
		return entryId;		
	}
	
	public String findOwnerById(Workflow workflow, String id) throws WorkflowException {
		WorkflowExpressionQuery query = new WorkflowExpressionQuery(new FieldExpression(3, 2, 1, id));
		workflow.query(query);
		return null;
	}

	/**
	 * Unlike the other single-row lookups here, this one enforces the View right and throws
	 * AuthorizationException when it is denied. When several rows share the UUID, the first row
	 * the query returns is used, and no match gives null.
	 */
	public WorkflowRequest findWorkflowRequestByUUID(ISession session, String UUID){
		if(!hasRight(session, AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.WorkflowRequest)) {
			throw new AuthorizationException("You are not authorized to view requests");
		}
		List result = query.findByQuery(session, "from WorkflowRequest where UUID=?", Arrays.asList(new String[]{UUID}), null);
		if(result.size()<1) return null;
		return (WorkflowRequest) result.get(0);
	}

	
	/**
	 * No right check is made here; an empty result gives null, and otherwise the first row wins.
	 */
	public WorkflowRequest findWorkflowRequestByEntryUId(ISession session, String workflowId) {
		List result = query.findByQuery(session, "from WorkflowRequest where entryUId=?", Arrays.asList(new String[]{workflowId}), null);
		if(result.size()<1) return null;
		return (WorkflowRequest)result.get(0);
	}
	
	public WorkflowRequest findWorkflowRequestById(ISession session, String workflowId) {
		List result = query.findByQuery(session, "from WorkflowRequest where id=?", Arrays.asList(new String[]{workflowId}), null);
		if(result.size() < 1) {
			return null;
		}
		return (WorkflowRequest)result.get(0);
	}

	/**
	 * The id goes straight into a like clause, so the caller supplies any wildcard, whereas
	 * listWorkflowRequestByIdStatusType appends one itself.
	 */
	public List listWorkflowRequestById(ISession session, String workflowId) {
		return query.findByQuery(session, "from WorkflowRequest where id like ?", Arrays.asList(new String[]{workflowId}), null);
	}
	
	/**
	 * A denied session gets an empty list rather than an exception. Each non-blank filter adds one
	 * clause and one parameter in the same order, joined by AND, so the placeholders line up with
	 * queryParams. For example, id " 12 " and type "X" with a blank status give "where id like ?
	 * AND saveableType = ?" with parameters "12%" and "X". If all three are blank, every request
	 * is returned, newest first.
	 */
	public List<IWorkflowRequest> listWorkflowRequestByIdStatusType(ISession session, String workflowRequestId,String status,String type){
		
		if(!hasRight(session, AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.WorkflowRequest)) {
			log.debug("Not authorized to view request, uer=" + session.getAuthenticatedUser());
			return Collections.emptyList();
		}
		boolean first = true;
		StringBuffer where = new StringBuffer();
		List<String> queryParams = new ArrayList<String>();
		if(!TypeUtil.stringEmpty(workflowRequestId, true)) {
			if(first) {
				first = false;
			}
			else {
				where.append(" AND ");
			}
			where.append("id like ?");
			// The id is trimmed and suffixed with %, so it acts as a prefix match.
			queryParams.add(workflowRequestId.trim() + "%");
		}
		if(!TypeUtil.stringEmpty(status,true)) {
			if(first) {
				first = false;
			}
			else {
				where.append(" AND ");
			}
			where.append("status = ?");
			queryParams.add(status.trim());
			first =false;
		}
		if(!TypeUtil.stringEmpty(type,true)) {
			if(first) {
				first = false;
			}
			else {
				where.append(" AND ");
			}
			where.append("saveableType = ?");
			queryParams.add(type.trim());
		}
		String queryString = "from WorkflowRequest";
		// The where keyword is added only when at least one filter was set.
		if(where.length()>0) queryString+=" where "+where.toString();
		queryString+=" order by madeTime desc";
		return query.findByQuery(session, queryString, queryParams, null);
	}

	/**
	 * A full load is only possible for requests that extend AbstractHasAttributes; any other
	 * implementation yields null.
	 */
	public WorkflowRequest getComplete(ISession session, IWorkflowRequest workflowRequest) {
		if (workflowRequest instanceof AbstractHasAttributes) {
		 	return (WorkflowRequest)query.getCompleteHasAttributesObject(session, (AbstractHasAttributes)workflowRequest, null, null);
		}
		return null;
	}

	/**
	 * All given requests are passed in a single saveAll call, with no session supplied.
	 */
	public void storeWorkflowRequest(WorkflowRequest... workflowRequests) {
		update.saveAll(null,workflowRequests,null);
	}



	public WorkflowRequest createWorkflowRequest(ISession session) {
		return (WorkflowRequest) update.create(session, EnumConstant.ObjectClass.WorkflowRequest, null);
	}

	public void save(ISession session, IEditableWorkflowRequest workflowRequest) {
		update.save(session,workflowRequest,null);
	}

	/**
	 * Casts the context's persistence manager to PersistenceManager to reach its session wrapper,
	 * so a ClassCastException follows if the context supplies another class.
	 */
	HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean isReadOnly, String txId, Map params) {
		return ((PersistenceManager)J2seServerContext.getInstance().getPersistenceManager()).getSessionWrapper(isReadOnly, txId, params);
	}

	/**
	 * Returns the editable form that save takes; the cast assumes the update service returns an
	 * IEditableWorkflowRequest for a workflow request.
	 */
	public IEditableWorkflowRequest editWorkflowRequest(ISession session, IWorkflowRequest request) {
		return (IEditableWorkflowRequest) J2seServerContext.getInstance().getUpdateService().edit(session, request, null);
	}
	
	public IServerContext getServerContext() {
		return J2seServerContext.getInstance();
	}
	
	public void lockObjects(ISession session, IWorkflowRequest request) {
		try {
			// Locks are recorded against the request's UUID, and no lock call is made when the set
			// is empty.
			Set<String> uuidsToLock = retrieveUUIDsToLockOrUnlock(session, request);
			if (!uuidsToLock.isEmpty()) {
				((PersistenceManager)getServerContext().getUpdateService()).lockObjects(session, uuidsToLock.toArray(new String[uuidsToLock.size()]), request.getUUID(), null);
			}
		} catch (com.galtenex.am.dto.exception.WorkflowException.FailedToLock e) {
			// FailedToLock is rethrown unchanged, while any other throwable, errors included, is
			// wrapped in FailedToLock. Callers therefore see only that one type.
			throw e;
		} catch (Throwable t) {
			throw new com.galtenex.am.dto.exception.WorkflowException.FailedToLock("Failed to lock for request=" + request, t);
		}
	}

	/**
	 * Existing editable objects contribute their own UUID, and new ones are skipped. Commands
	 * contribute the UUIDs they report, with null treated as none. Other saveable kinds add
	 * nothing. The set removes duplicates, so an object that is edited directly and also named by
	 * a command appears once.
	 */
	private Set<String> retrieveUUIDsToLockOrUnlock(ISession session, IWorkflowRequest request) {
		Set<String> uuidsToLock = new HashSet<String>();
		for(ISaveable saveable : request.getSaveables(getServerContext())) {
			if (saveable instanceof IEditableBaseObject) {
				if (!((IEditableBaseObject) saveable).isNew()) {
					uuidsToLock.add(((IEditableBaseObject)saveable).getUUID());
				}
			} else if (saveable instanceof ICommand) {
				Collection<String> uuids = ((ICommand)saveable).getBaseObjectUUIDsToLock();
				if (uuids != null) {
					uuidsToLock.addAll(uuids);
				}
			}
		}
		return uuidsToLock;
	}
	
	/**
	 * Works over the same UUID set as lockObjects, so a request unlocks what it locked as long as
	 * its saveables have not changed in between. Failures are funnelled into FailedToUnlock in the
	 * same way.
	 */
	public void unlockObjects(ISession session, IWorkflowRequest request) {
		try {
			Set<String> uuidsToUnlock = retrieveUUIDsToLockOrUnlock(session, request);
			if (!uuidsToUnlock.isEmpty()) {
				((PersistenceManager)getServerContext().getUpdateService()).unlockObjects(session, uuidsToUnlock.toArray(new String[uuidsToUnlock.size()]), request.getUUID(), null);
			}
		} catch (com.galtenex.am.dto.exception.WorkflowException.FailedToUnlock e) {
			throw e;
		} catch (Throwable t) {
			throw new com.galtenex.am.dto.exception.WorkflowException.FailedToUnlock("Failed to unlock for request=" + request, t);
		}
	}
	
	// The server's own session is always granted; any other session needs a right for the operation.
	private boolean hasRight(ISession session, AdminOperationTO.ActionTO actionTO, EnumConstant.ObjectClass objectClass) {
		// A null session, action or object class is rejected before any check runs. The operation
		// id is formed from the action and class names, for example View with WorkflowRequest.
		Preconditions.ensureParametersNotNull(session,actionTO,objectClass);
		return session == getServerContext().getServerSession()
			|| getServerContext().getAuthorizationService().checkRoleBySessionAndOpId(session, AdminOperationTO.OpIdTO.valueOf(actionTO.name(), objectClass.name())).isAllowed();
	}

	/**
	 * Lists the caller's own requests that are Pending or Rejected, newest first. The status list
	 * is inlined into the HQL by buildInQuery, while the maker UUID is bound as the only
	 * parameter. The View action and the WorkflowRequest class are passed along with the query.
	 */
	public List<IWorkflowRequest> findWorkflowRequestToTrack(ISession session, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session);
		// Requires an authenticated user on the session, because its UUID identifies the maker.
		String maker = session.getAuthenticatedUser().getUUID();
		
		List<String> queryList = new ArrayList<String>();
		
		queryList.add(maker);
		
		String status = QueryHelper.buildInQuery(Arrays.asList("Pending", "Rejected"));
		
		StringBuilder sb = new StringBuilder("from WorkflowRequest ");
		sb.append(" where maker = ? ");
		sb.append(" and (status in " + status + ") "); 
		sb.append(" order by madeTime desc");
		
		return (List) gr.findByQuery(session, AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.WorkflowRequest, null, sb.toString(), queryList, false, null);
	}
	
	/**
	 * Selects Pending requests whose maker is anyone except the caller, newest first, and passes
	 * the Process action rather than View. The two placeholders take the maker UUID and "Pending",
	 * in that order.
	 */
	public List<IWorkflowRequest> findWorkflowRequestToDo(ISession session, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session);
		String maker = session.getAuthenticatedUser().getUUID();
		
		List<String> queryList = new ArrayList<String>();
		
		queryList.add(maker);
		queryList.add("Pending");
		
		StringBuilder sb = new StringBuilder("from WorkflowRequest where maker != ? ");
		sb.append(" and status = ? order by madeTime desc");
		
		return (List) gr.findByQuery(session, AdminOperationTO.ActionTO.Process, EnumConstant.ObjectClass.WorkflowRequest, null, sb.toString(), queryList, false, null);
	}
}
