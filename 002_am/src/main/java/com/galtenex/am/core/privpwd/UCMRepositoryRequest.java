/*
 * Searches, enriches, saves and deletes checkout request records through Hibernate queries,
 * returning UCMRequestTO and UCMReqApprovalTO objects. Each search builds HQL text with positional
 * or named parameters, opens a session wrapper from UCMRepositoryHelper, runs the query, then
 * fills each request through the four helper repositories held as fields: attributes, credentials,
 * relations, workflow actions and configuration values. getRequestTOs is the central search path;
 * the by-uuid lookups, the new-approval lists and updateRequest all go through it. Writes go
 * through saveRequest, which uses editRequest to merge onto any persisted row and stores relations
 * and attributes in the same Hibernate session before a single commit. Every method that opens a
 * session wrapper closes it in a finally block.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCheckoutAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCriteriaTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMReqApprovalTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Holds a server context and four helper repositories, all set once in the constructor; no other
 * field changes after construction, so one instance can serve any number of calls.
 */
public class UCMRepositoryRequest {

	private Logger logger = Logger.getLogger(UCMRepositoryRequest.class);
	/**
	 * Never null after construction, because a null constructor argument falls back to the J2SE
	 * server context singleton; used for session wrappers, the query service and module handlers.
	 */
	private IServerContext context;
	
	/**
	 * Helper repositories that the search methods call for credentials, relations, base objects
	 * such as safes and users, and attributes.
	 */
	private UCMRepositoryCredential repositoryCredential;
	private UCMRepositoryRelation repositoryRelation;
	private UCMRepositoryBaseObject repositoryBaseObject;
	private UCMRepositoryAttribute repositoryAttribute;

	/**
	 * The null check only covers the context field: the four helper repositories are built with
	 * ctx exactly as passed, so they receive null when the caller passes null.
	 */
	public UCMRepositoryRequest(IServerContext ctx){
		context = ctx;
		if (context == null)
			context = J2seServerContext.getInstance();
		repositoryCredential = new UCMRepositoryCredential(ctx);
		repositoryRelation = new UCMRepositoryRelation(ctx);
		repositoryBaseObject = new UCMRepositoryBaseObject(ctx);
		repositoryAttribute = new UCMRepositoryAttribute(ctx);
	}
	
	/**
	 * Runs one paged HQL search over requests in creation order, then enriches each row according
	 * to resultCriteria. A null resultCriteria is replaced by new
	 * UCMResultCriteriaRequestTO(false). The criteria object may be changed in place by
	 * redefineApproverCriteria. Any exception, including one thrown during enrichment, is rethrown
	 * as UCMException, and the session wrapper is closed in every case.
	 */
	public List<UCMRequestTO> getRequestTOs(ISession session, UCMSearchCriteriaRequestTO criteria, UCMResultCriteriaRequestTO resultCriteria) {
		MethodLogger ml = MethodLogger.enter(logger, getClass().getSimpleName() + ".getRequestTOs");

		List<UCMRequestTO> res = new ArrayList<UCMRequestTO>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
		
		try{
			if (resultCriteria==null)
				resultCriteria = new UCMResultCriteriaRequestTO(false);
	
			// Change approver uuid to few entries: user uuid, group uuids..
			criteria = redefineApproverCriteria(session, criteria);
			
			// The alias UCMRequest must match the alias passed to the generator on the next line,
			// because every condition it writes refers to that alias.
			StringBuffer sql = new StringBuffer("from UCMRequestTO UCMRequest ");
			UCMCriteriaGeneratorRequest generator = new UCMCriteriaGeneratorRequest(criteria, "UCMRequest");
			StringBuffer sqlCriteria = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			// genCriteria appends the condition text and the matching values to params in the same
			// order, so the n-th ? in the text is bound to params index n-1 in the loop further
			// down.
			generator.genCriteria(sqlCriteria, params);
			// With no conditions the WHERE clause is left out, and the query returns every
			// request, limited only by the page bounds.
			if(sqlCriteria.length()>0)
				sql.append("where ").append(sqlCriteria);
	
			// A fixed order by creation time is what gives idxStart and idxEnd their meaning as
			// positions in a sequence across calls.
			sql.append(" order by UCMRequest.createdTime ");
			
			// The query and its parameters are printed to standard output whatever the log level,
			// besides the debug log below.
			System.out.println("query::"+sql.toString());
			
			// Array parameters, as produced by multi-value criteria such as the expanded approver
			// list, are printed through Arrays.asList so their elements show rather than the array
			// identity.
			for(int i=0; i<params.size(); i++){
				Object obj = params.get(i);
				if(obj instanceof Integer[]){
					System.out.println("param#"+(i+1)+":::" + Arrays.asList(((Integer[]) obj)).toString());
				}	
				else if(obj instanceof String[]){
					System.out.println("param#"+(i+1)+":::" + Arrays.asList(((String[]) obj)).toString());
				}
				else{
					System.out.println("param#"+(i+1)+":::" + params.get(i));
				}
			}

			logger.debug("getRequestTO [" + sql.toString() + "], params" + params);
			logger.debug(resultCriteria.toString());
			
            // Read paths in this class pass true as the second argument, while saveRequest and
            // deleteRequest pass false.
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			
			// The 201-row cap set here is replaced below by the page size from resultCriteria,
			// so only that value limits the page.
			Query q = sw.getSession().createQuery(sql.toString()).setMaxResults(201);

			// Hibernate positional parameters are zero-based, so params index i binds the (i+1)-th
			// ? in the text.
			for(int i=0; i<params.size(); i++)
				q.setParameter(i, params.get(i));

			// idxStart is the zero-based offset of the first row returned.
			q.setFirstResult(resultCriteria.getIdxStart());
			// Hibernate's setMaxResults takes a row count, not an end index, so the page size is
			// idxEnd minus idxStart; for example start 20, end 40 yields rows 20 to 39.
			q.setMaxResults(resultCriteria.getIdxEnd() - resultCriteria.getIdxStart());
			
			List<?> queryResult = q.list();
			
			// Get the configuration baseobjectTO
			Map<String, String> mapParams = new HashMap<String, String>();
			mapParams.put("paramSkipChecking", "true");
			// The configuration object is read once per call, before the row loop, and its values
			// are applied to every request below; paramSkipChecking is passed as the string "true"
			// in the map.
			BaseObjectTO configuration =  repositoryBaseObject.getUCMConfigurationTO(session, true, mapParams);

			// Copy result into list and load attributes and others as per result criteria
			for(Object obj : queryResult){
				// The HQL selects whole entities with no projection, so each row is a
				// UCMRequestTO.
				UCMRequestTO request = (UCMRequestTO)obj;
				if(resultCriteria.isIncludeAttribute())
					request.getAttributes().addAll(repositoryAttribute.getAttributeTOsByUuid(sw.getSession(), request.getUUID()));
				
				if(resultCriteria.isIncludeCredential()){

					// Credentials come from a separate credential search keyed on the request
					// uuid, asking for complete credential objects.
					UCMSearchCriteriaCredentialTO criteriaCredential = new UCMSearchCriteriaCredentialTO();
					criteriaCredential.setRequestUuid(UCMSearchCriteriaTO.OPERATOR.equal, request.getUUID());
					List<UCMCredentialTO> credentials = repositoryCredential.getCredentialTOs(session, criteriaCredential, new UCMResultCriteriaCredentialTO(true));
					request.getCredentials().loadAll(credentials);
				    
					// Credential relations are the REL_REQCRED relations whose first object is
					// this request.
					request.getCredentialRelations().loadAll(repositoryRelation.getRelationTOsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_REQCRED));
				    
				    if (credentials != null && credentials.size() > 0) {
				    	// Only the first credential of the request is used
				    	UCMCredentialTO cred = credentials.get(0);
				    	if (cred != null) {
				    		// Everything from here to the resource block runs only when
				    		// credentials were requested and at least one was found; the safe of
				    		// the first credential supplies the maximum checkout duration.
				    		IPasswordSafe safe = repositoryBaseObject.getPasswordSafeByUuid(session, cred.getSafeUUID(), true, true, null);
				    		request.setMaxCheckoutDuration(safe.getAttributeIntegerValueWithDefault("MaxCheckOutDuration"));
				    		
				    		// True only when the safe allows approver selection, the credential
				    		// needs at least one approval level, and the request's current level
				    		// does not exceed that count; for example required 2 and current 3
				    		// gives false.
				    		request.setAllowApproverSelection(approverSelectionAllowed(session, cred, request, safe));
				    		
				    		// The expiry time of the first checkout entry returned for the calling
				    		// user becomes the request's checkout expiry time; with no entries it
				    		// is left unset.
				    		List<UCMCheckoutEntryTO> entries = cred.getCheckoutEntries(session.getUserUUID(), null, null, -1L);
				    		if (entries != null && !entries.isEmpty()) {
						    	if (entries != null && entries.isEmpty() == false)
						    		request.setCheckoutExpiryTime(entries.get(0).getExpiryTime());
				    		}
				    		    		
				    		// The authz context is built with the Requester role; each
				    		// business-hour approver of the next level is added as a principal TO
				    		// to the request's list.
				    		UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, new UCMCredential(cred), IUCMConstant.Role.Requester, request);
				    		Set<IPrincipal> listApproverForBizHour = J2seServerContext.getInstance().getServerAuthzContext().listNextLevelApproverForBizHour(ucmAuthzCtx);
				    		if (listApproverForBizHour != null) {
					    		for (IPrincipal approver : listApproverForBizHour) {
					    			request.getListNextApprovers().add(approver.toPrincipalTO());
					    		}
				    		}
				    		else {
				    			// A null set from the authz context leaves the request with a null
				    			// list, while an empty set leaves the existing list as it was.
				    			request.setListNextApprovers(null);
				    		}
				    		
				    		// Selected-next-approver relations for the request's current level
				    		// carry a role name in attr1Char16: Approver fills the next approver
				    		// uuid and Custodian the custodian uuid, and a later relation with the
				    		// same role overwrites an earlier one.
				    		List<UCMRelationTO> nextApprovers = repositoryRelation.getSelectedNextApprover(sw.getSession(), request.getUUID(), request.getCurrentApprovalLevel());
				    		if (nextApprovers != null) {
				    			for(UCMRelationTO nextApprover:nextApprovers) {
				    				if (IUCMConstant.Role.Approver.name().equals(nextApprover.getAttr1Char16())) {
				    					request.setNextApproverUuid(nextApprover.getUUID2());
				    				}
				    				else if (IUCMConstant.Role.Custodian.name().equals(nextApprover.getAttr1Char16())) {
				    					request.setCustodianUuid(nextApprover.getUUID2());
				    				}
				    			}
				    		}
				    		
				    		if (resultCriteria.isIncludeAvailableLoginStrategy()) {
				    			// The login strategy map is built from the request, the
				    			// configuration object read above and the first credential's safe.
				    			request.setAvailableLoginStrategy(UCMRequestCheckoutPolicy.getLoginStrategyMap(context, session, request, configuration, safe));
				    		}

				    		// Set resource
				    		if (resultCriteria.isIncludeResource()) {
				    			String resourceUuid = request.getResourceUuid();
				    			// The resource is loaded only for a non-empty resource uuid; a
				    			// null or empty uuid leaves the resource unset.
				    			if(resourceUuid != null && !resourceUuid.isEmpty())
				    				request.setResource(repositoryBaseObject.getResourceTOByUuid(session, resourceUuid, true, true, null));
				    		}
				    	}
				    }
				}

				if(resultCriteria.isIncludeWorkflow()){
					// The workflow context uses the same session wrapper as the search, so
					// workflow state is read inside this call's Hibernate session.
					UCMWorkflowContext c = new UCMWorkflowContext(session, sw, request);
					UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
					workflowRequest.injectAvailableActions(session, c.getWorkflow(), c.getTransientMap());
				}
				
				if(resultCriteria.isIncludeChangeHistory()){
					// The change history relations are copied one by one into a LazyLoadedList
					// before being set on the request.
					List<UCMRelationTO> rels = repositoryRelation.getRelationTOsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_CHGHIST);
					LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<UCMRelationTO>();
					for(UCMRelationTO rel: rels){
						lazyList.add(rel);
					}
					request.setChangeHistory(lazyList);
				}

				// These configuration values are applied to every returned request whatever the
				// result criteria ask for.
				request.setRequestCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsCreateRequestCommentMandatory"));
				request.setApproveRejectCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsApproveRejectRequestCommentMandatory"));
				request.setPwdDisplayTime(configuration.getAttributeIntegerValueWithDefault("PwdDisplay.timeoutInMS"));
				request.setAvailableCheckoutReason(configuration.getAttributeStringMultiValuesWithDefault("CheckoutReason"));

				// Fetch checkout attribute
				request.setCheckoutAttribute(genCheckoutAttributeTO(sw.getSession(), request));
				
				//Set Request IP
				List<UCMRelationTO> rels = repositoryRelation.getRelationTOsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_CHGHIST);
				// The change history is queried here even when it was already loaded above; the
				// first relation in returned order with a non-empty request IP sets the request
				// IP, and later ones are skipped.
				if (rels != null && rels.size() > 0) {
					for (int i=0; i < rels.size(); i++) { 
						UCMRelationTO rel = rels.get(i);
						if ((rel.asChangeHistory.getRequestIP() != null) && (rel.asChangeHistory.getRequestIP().length() > 0)) {
							request.setRequestIP(rel.asChangeHistory.getRequestIP());
							break;
						}
					}
				}
				
				// Runs after every setter call on the request, so it is the last change made to
				// the request before it is added to the result.
				request.markClean();
				
				res.add(request);
		    }
			
			logger.debug("Result size:" + (res != null ? res.size() : "null"));
		}catch(Exception e){
			// Checked and unchecked failures alike reach callers as UCMException, with the
			// original exception kept as the cause.
			throw new UCMException(e.getMessage(), e);
		}finally{
			// sw is still null when a failure happens before the wrapper is opened;
			// closeSessionWrapper is called in that case too.
			UCMRepositoryHelper.closeSessionWrapper(sw);
			ml.exit();
		}

		return res;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, UCMResultCriteriaRequestTO resultCriteria){
		// resultCriteria must be non-null here, because its toString is evaluated for the trace
		// message before the search runs, unlike getRequestTOs, which accepts null.
		logger.trace("getRequestTOByUuid, uuid:" + uuid + ",resultCriteria:" + resultCriteria.toString());
		UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
		criteria.setUuid(UCMSearchCriteriaTO.OPERATOR.equal, uuid);
		List<UCMRequestTO> requests = getRequestTOs(session, criteria, resultCriteria);
		// An equality match on uuid yields at most one request in practice; an empty result gives
		// null.
		return requests != null && requests.size() > 0 ? requests.get(0) : null;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, boolean makeComplete){
		logger.trace("getRequestTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete);
		UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
		criteria.setUuid(UCMSearchCriteriaTO.OPERATOR.equal, uuid);
		// makeComplete is passed straight to the result criteria constructor, which decides how
		// much enrichment getRequestTOs performs.
		List<UCMRequestTO> requests = getRequestTOs(session, criteria, new UCMResultCriteriaRequestTO(makeComplete));
		return requests != null && requests.size() > 0 ? requests.get(0) : null;
	}
	
	/**
	 * Lists pending-approval requests whose credential is role-assigned to the caller or one of
	 * the caller's groups, excluding the caller's own requests, then filters them through an
	 * authorization check and the caller's approval levels. Unlike getRequestTOs, exceptions are
	 * not wrapped.
	 */
	public List<UCMRequestTO> listMyTasks(ISession session) {
		String userUUID = session.getUserUUID();
		// groupUUIDList stays null when the user has no group collection, and is then passed as
		// null to the approval-level lookups below.
		List<String> groupUUIDList = null;
		if(session.getAuthenticatedUser().getGroups() != null)
		{
			groupUUIDList = new ArrayList<String>();
			for(IGroup group : session.getAuthenticatedUser().getGroups()) {
				groupUUIDList.add(group.getUUID());
			}
		}
        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
        	// First sub-condition
        	sb.append("from UCMRequestTO req where req.UUID in ");
        		sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 in ");
        			queryParams.add(UCMRelationTO.REL_REQCRED);
        			sb.append("(select req.UUID from UCMRequestTO req where req.intWorkflowState in (?)) ");
        				queryParams.add(IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
        			sb.append("and rel.UUID2 in ");
        				sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and (rel.UUID2 = ? ");
        					queryParams.add(UCMRelationTO.REL_ROLEASSG);
        					queryParams.add(userUUID);
        					if(groupUUIDList != null && !groupUUIDList.isEmpty()) {
        						// Group uuids are written into the text by
        						// QueryHelper.buildInQuery rather than bound, so the query keeps
        						// five positional parameters added in the same order as their ?
        						// marks.
        						sb.append(" or rel.UUID2 in ");
        						sb.append(QueryHelper.buildInQuery(groupUUIDList));
        					}
        				sb.append("))) ");
        	// Second sub-condition
        	sb.append("and req.creatorUUID != ? ");
        	queryParams.add(session.getUserUUID());
        	
    		logger.trace("listMyTasks ["+ sb.toString()+ "], params=" + queryParams);
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);

            Query query = sw.getSession().createQuery(sb.toString());
    		for (int i = 0; i < queryParams.size(); i++) {
				query.setParameter(i, queryParams.get(i));
			}
			List<UCMRequestTO> requests = query.list();
    		
			List<UCMRequestTO> returnedRequests = new ArrayList<UCMRequestTO>();
			for (UCMRequestTO request:requests) {
				request.getAttributes().addAll(repositoryAttribute.getAttributeTOsByUuid(sw.getSession(), request.getUUID()));
				request.getCredentialRelations().addAll(repositoryRelation.getRelationTOsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_REQCRED));
				
				// The same relation list feeds both the request IP, taken from the first entry
				// with a non-empty IP, and the change history set below.
				List<UCMRelationTO> rels = repositoryRelation.getRelationTOsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_CHGHIST);
				if (rels != null && rels.size() > 0) {
					for (int i=0; i < rels.size(); i++) { 
						UCMRelationTO rel = rels.get(i);
						if ((rel.asChangeHistory.getRequestIP() != null) && (rel.asChangeHistory.getRequestIP().length() > 0)) {
							request.setRequestIP(rel.asChangeHistory.getRequestIP());
							break;
						}
					}
				}
				LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<UCMRelationTO>();
				for (UCMRelationTO rel: rels) {
					lazyList.add(rel);
				}
				request.setChangeHistory(lazyList);
				
				UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
				searchCriteria.setRequestUuid(UCMSearchCriteriaTO.OPERATOR.equal, request.getUUID());
				List<UCMCredentialTO> credentials = repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(true));
				// The authorization check is made with the first credential only, so the
				// credential search must return at least one credential for each task.
				AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCheckAddRequestToMyTasks(sw.getSession(), session, credentials.get(0), request);
				if (authzResult.isAllowed()) {
					// Each credential overwrites the maximum checkout duration, so the value of
					// the last credential's safe remains.
					for (UCMCredentialTO credential:credentials) {
						request.setMaxCheckoutDuration(credential.getSafe().getAttributeIntegerValueWithDefault("MaxCheckOutDuration"));
						request.addCredentials(credential);
					}
					UCMCredentialTO cred = request.getCredentials().get(0);
					// When the safe forbids approver selection, a request is skipped only if both
					// lists are non-null, its current level is not among the caller's levels and
					// its uuid is not in the custodian list; for example levels [1], request level
					// 2 and no custodian match skips it.
					boolean isAllowApproverSelection = cred.getSafe().getAttributeBooleanValueWithDefault("AllowApproverSelection");
					if (isAllowApproverSelection == false) {
						List<Integer> currentApproverLevels= repositoryRelation.getCurrentApprovalLevel(sw.getSession(), groupUUIDList, request, userUUID);
						List<String> custodianUUID = repositoryRelation.getCustodianUuid(sw.getSession(), groupUUIDList, request, userUUID);
						if (currentApproverLevels != null && custodianUUID != null && !currentApproverLevels.contains(request.getCurrentApprovalLevel()) && !custodianUUID.contains(request.getUUID())) {
							continue;
						}
					}
					// A failure while preparing workflow actions is only logged as a warning; the
					// request is still returned without those actions.
					try {
				        UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request, false);
				        UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
				        workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
					} catch (Exception e) {
						logger.warn(e);
					}
					returnedRequests.add(request);
				}
			}
			return returnedRequests;
        } finally {
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
    }

	/**
	 * Builds approval history rows for requests created within a time range, joining each request
	 * with its change history and its credential. Assigned user ids and credential ids narrow the
	 * rows; when ids are given but none resolve to a uuid, an empty list is returned without
	 * querying.
	 */
	public List<UCMReqApprovalTO> getRequestHistory(ISession session, UCMSearchParams searchPrm) {
        List<String> userUUIDList = new ArrayList<String>();
        List<String> credUUIDList = new ArrayList<String>();
        
		// Build user uuid list if assigned user ids were provided
		String[] assignedUsers = searchPrm.requestHistory.getCommaDelimitedUsers();
		if (assignedUsers != null) {
			// The same params map is passed to every user lookup in the loop.
			Map<String, String> params = new HashMap<String, String>();

			// query for each user
			userUUIDList.clear();
			for (String user:assignedUsers) {
				Disjunction criteria = Restrictions.disjunction();
				// Each assigned user id is matched exactly against the id attribute, in the user
				// store named by the search parameters.
				criteria.add(Restrictions.like("id", user, LikeExpression.MatchMode.exact));

				String assignedUserStoreId = searchPrm.requestHistory.getAssignedUserStoreId();
				
				Collection<? extends IBaseObject> bos = repositoryBaseObject.getBaseObjectsByCriteria(session, assignedUserStoreId, criteria, EnumConstant.ObjectClass.User, true, true, params);
				// Only the first matching user object contributes its uuid; an id with no match is
				// logged and skipped.
				if ((bos != null) && (bos.size() > 0)) {
					Iterator iterator = bos.iterator();
					if (iterator.hasNext()) {
						IBaseObject bo = (IBaseObject)iterator.next();
						userUUIDList.add(bo.getUUID());
					}
				} else {
					logger.warn("Failed to retrieve complete data of user id '"+ user + (assignedUserStoreId != null && assignedUserStoreId.length() > 0 ? " from user store " + assignedUserStoreId : ""));
				}
			}
			// Reached only when user ids were given, so an all-unresolved list ends the search
			// instead of dropping the user filter.
			if (userUUIDList.size() == 0) {
				return new ArrayList<UCMReqApprovalTO>();
			}
		}

		// Build credential uuid list if credential ids were provided
		String[] credentialIds = searchPrm.requestHistory.getCommaDelimitedCredentialIds();
		if (credentialIds != null) {
			credUUIDList.clear();
			// Credentials are looked up by id in one call, and null entries in the answer are
			// skipped.
			List<UCMCredentialTO> credTOs = repositoryCredential.getCredentialsTOByIds(session, credentialIds, false);
			if(credTOs != null) {
				for(UCMCredentialTO credTO : credTOs) {
					if(credTO != null) {
						credUUIDList.add(credTO.getUUID());
					}
				}
			}
			// As with users, credential ids that all fail to resolve give an empty result rather
			// than an unfiltered one.
			if(credUUIDList.size() == 0) {
				return new ArrayList<UCMReqApprovalTO>();
			}
		}

		// filter by request status and workflow action
		List<String> workflowStateCodeList = new ArrayList<String>();
		List<String> workflowActionNameList = new ArrayList<String>();
        List<String> excludeUserUUIDList = new ArrayList<String>();

		workflowStateCodeList.clear();
		workflowStateCodeList.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()+"");
		workflowStateCodeList.add(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code()+"");
		workflowStateCodeList.add(IUCMConstant.WorkflowState.WITHDRAWN.code()+"");
    	
		workflowActionNameList.clear();
    	// History rows count only for these action names; the three approve actions are always
    	// included.
    	workflowActionNameList.add(IUCMConstant.WorkflowAction.APPROVE.getName());
    	workflowActionNameList.add(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName());
    	workflowActionNameList.add(IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName());

		// With rejected requests included, the REJECT action name also qualifies a history row.
		if (searchPrm.requestHistory.isIncludeRejectedRequest()) {
			workflowStateCodeList.remove(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code()+"");
	    	workflowActionNameList.add(IUCMConstant.WorkflowAction.REJECT.getName());
	    }

		// exclude user
    	excludeUserUUIDList.clear();
    	// The system user entry is always excluded from history actors, and one extra user uuid
    	// may be added.
    	excludeUserUUIDList.add("$SYSTEM-USER");
		String excludeUserUuid = searchPrm.requestHistory.getExcludeUserUuid();
		if ((excludeUserUuid != null) && (excludeUserUuid.length() > 0)) {
			excludeUserUUIDList.add(excludeUserUuid);
		}

        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
        	// The thirteen selected columns are read by position in the switch below, so their
        	// order here must match its case numbers.
        	sb.append("select req.UUID as req_uuid, req.title as req_title, req.createdTime as req_created_time, ");
        	sb.append(" req.creatorUUID as req_requester_uuid, req.intWorkflowState as req_state, relhist.UUID2 as hist_actor_uuid, ");
        	sb.append(" relhist.attr2Int as hist_approval_level, relhist.sequence as hist_sequence, relhist.attr2Char32 as hist_action, ");
        	sb.append(" relcred.UUID2 as cred_uuid, cred.id as cred_id, cred.userId as cred_userid, cred.targetResourceUUID as tr_uuid ");
        	sb.append("from UCMRequestTO req, UCMRelationTO relhist, UCMRelationTO relcred, UCMCredentialTO cred ");

        	// ucm request
        	sb.append("where req.createdTime >= ? ");
        	queryParams.add(searchPrm.requestHistory.getStartTime());
        	sb.append("and req.createdTime <= ? ");
        	queryParams.add(searchPrm.requestHistory.getEndTime());

    		// approval history
        	sb.append("and relhist.relation = ? ");
        	queryParams.add(UCMRelationTO.REL_CHGHIST);
        	sb.append("and relhist.UUID1 = req.UUID ");
        	// A history row qualifies when its action is in the action list, or when it is the
        	// REQUEST action on a request that needs zero approval levels; the action list is
        	// written into the text, while the REQUEST name is bound.
        	sb.append("and (relhist.attr2Char32 in " + QueryHelper.buildInQuery(workflowActionNameList) +" or ");
            sb.append("(relhist.attr2Char32 in (?) and req.requiredApprovalLevels = 0)) ");	// Auto-approve
        	queryParams.add(IUCMConstant.WorkflowAction.REQUEST.getName());
        	// Bound values are, in order: start time, end time, REL_CHGHIST, the REQUEST action
        	// name and REL_REQCRED; the uuid lists are written into the text.
        	sb.append("and relhist.UUID2 not in " + QueryHelper.buildInQuery(excludeUserUUIDList) + " ");
        	
        	// request credential relation
        	sb.append("and relcred.UUID1 = req.UUID ");
        	sb.append("and relcred.relation = ? ");
        	queryParams.add(UCMRelationTO.REL_REQCRED);
        	
        	// credential
        	sb.append("and cred.UUID = relcred.UUID2 ");
        	
        	// filter by assigned users
        	if (!userUUIDList.isEmpty()) {
	        	// The assigned-user filter applies to the actor of the history row, not to the
	        	// requester of the request.
	        	sb.append("and relhist.UUID2 in " + QueryHelper.buildInQuery(userUUIDList) + " ");
	        }
        	
        	// filter by credentials
        	if (!credUUIDList.isEmpty()) {
	        	sb.append("and relcred.UUID2 in " + QueryHelper.buildInQuery(credUUIDList) + " ");
	        }
        	
    		logger.trace("listReqHistory ["+ sb.toString()+ "], params=" + queryParams);
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);

            Query query = sw.getSession().createQuery(sb.toString());
    		for (int i = 0; i < queryParams.size(); i++) {
				query.setParameter(i, queryParams.get(i));
			}
			
			// Each result row is an Object array holding the thirteen selected columns.
			List<Object[]> queryResult = query.list();
    		
			//load User's username, target resource name and handler
			List<UCMReqApprovalTO> returnedRequests = new ArrayList<UCMReqApprovalTO>();
			if(queryResult != null) {
				for(Object[] resultCols : queryResult) {
					if(resultCols != null) {
						UCMReqApprovalTO reqApproval = new UCMReqApprovalTO();
						Object obj;
						for(int i=0; i<resultCols.length; i++) {
							obj = resultCols[i];
							switch(i) {
							case 0:
								// req_uuid
								reqApproval.setReqUuid((String) obj);
								break;
							case 1:
								// req_title
								reqApproval.setReqTitle((String) obj);
								break;
							case 2:
								// req_created_time
								reqApproval.setReqCreatedTime((java.util.Date) obj);
								break;
							case 3:
								// req_requester_uuid
								reqApproval.setReqRequesterUuid((String) obj);
								break;
							case 4:
								// req_state
								reqApproval.setReqState((Integer) obj);
								break;
							case 5:
								// hist_actor_uuid
								reqApproval.setHistActorUuid((String) obj);
								break;
							case 6:
								// hist_approval_level
								reqApproval.setHistApprovalLevel((Integer) obj);
								break;
							case 7:
								// hist_time
								reqApproval.setHistTime(new Date((Long) obj));
								break;
							case 8:
								// hist_action
								reqApproval.setHistAction((String) obj);
								break;
							case 9:
								// cred_uuid
								reqApproval.setCredUuid((String) obj);
								break;
							case 10:
								// cred_id
								reqApproval.setCredId((String) obj);
								break;
							case 11:
								// cred_userid
								reqApproval.setCredUserId((String) obj);
								break;
							case 12:
								// tr_uuid
								reqApproval.setTrUuid((String) obj);
								break;
							}
						}

						// Each row can trigger up to three base-object lookups: the target
						// resource, the requester and the history actor, each skipped when its
						// uuid is null or empty.
						if ((reqApproval.getTrUuid() != null) && !reqApproval.getTrUuid().isEmpty()) {
							IPasswordTargetResource tr = repositoryBaseObject.getConnectorByUuid(session, reqApproval.getTrUuid(), false, true, null);
							if (tr != null) {
								reqApproval.setTrId(tr.getId());
								// The handler value is the target resource's object class as text.
								reqApproval.setTrHandler(tr.getObjectClass().toString());
							}
						}
						
						if((reqApproval.getReqRequesterUuid() != null) && !reqApproval.getReqRequesterUuid().isEmpty()) {
							IBaseObject user = repositoryBaseObject.getBaseObjectByUuid(session, reqApproval.getReqRequesterUuid(), EnumConstant.ObjectClass.User, false, true, null);
							if(user != null) {
								reqApproval.setReqRequesterId(user.getId());
							}
						}
						
						if((reqApproval.getHistActorUuid() != null) && !reqApproval.getHistActorUuid().isEmpty()) {
							IBaseObject user = repositoryBaseObject.getBaseObjectByUuid(session, reqApproval.getHistActorUuid(), EnumConstant.ObjectClass.User, false, true, null);
							if(user != null) {
								reqApproval.setHistActorId(user.getId());
								reqApproval.setHistActorName(user.getName());
							}
						}
						
						returnedRequests.add(reqApproval);
					}
				}
			}
			return returnedRequests;
        } finally {
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
	}

	/**
	 * Lists pending requests of users for whom the caller has approval rights through the
	 * configured nested group. An empty list is returned when no nested group object exists, when
	 * the caller is not a member, or when the caller has no requesters.
	 */
	public List<UCMRequestTO> listMyTasksForNestedGroup(ISession session) {
		MethodLogger ml = MethodLogger.enter(logger, getClass().getSimpleName() + ".listMyTasksForNestedGroup");
		// The nested group configuration is found by the fixed id NestedGroupId through the server
		// session, not the caller's session.
		INestedGroup nestedGroup = (INestedGroup)context.getQueryService().findObjectByIdClass(context.getServerSession(), "NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);
		if (nestedGroup == null) {
			logger.trace("Nested group is null");
			return new ArrayList<UCMRequestTO>();
		}
		// The complete object is loaded before reading its UserStoreId and TopGroupId attributes.
		nestedGroup = (INestedGroup)context.getQueryService().getCompleteObject(context.getServerSession(), nestedGroup, null, null);

		String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
		String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");

		String handlerClass =  RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, userStoreId).getHandlerClass();
		// nestedGroup is replaced by the instance the factory builds from the user store's handler
		// class, and every later membership and rights check uses that instance.
		nestedGroup =  NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);

		//Check if connected user is member of nested group or not
		IUser approver = session.getUser();
		if(!nestedGroup.isMember(approver)){
			logger.debug("Approver is not member of nested group");
			return new ArrayList<UCMRequestTO>();
		}

		Collection<String> uuids = nestedGroup.getAllRequesterUUIDs(approver);
		if(uuids.size() == 0){
			logger.debug("There is no requesters for this approver");
			return new ArrayList<UCMRequestTO>();
		}
        HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);

            // The query mixes one positional parameter, the pending state, with the named list
            // uuids; requests needing zero approval levels are excluded.
            Query query = sw.getSession().createQuery("from UCMRequestTO req where req.intWorkflowState in (?) and req.creatorUUID in (:uuids) and req.requiredApprovalLevels > 0 ");
			query.setParameter(0, IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
			// setParameterList expands the requester uuid collection into the IN list.
			query.setParameterList("uuids", uuids);
			List<UCMRequestTO> lists = query.list();
			List<UCMRequestTO> requestTOs = new ArrayList<UCMRequestTO>();
			for(UCMRequestTO requestTO : lists){
				IUser requester = context.getQueryService().getUserByUUID(context.getServerSession(), requestTO.getCreatorUUID(), null);
				// Approval rights are checked at the request's current level, for each request
				// separately.
				if(nestedGroup.isHasApprovalRights(requester, approver, requestTO.getCurrentApprovalLevel())){
					logger.debug("Has approval rights. Requester : " + requester.getId() + " ,Approver : "+ approver.getId()+" ,Level : "+requestTO.getCurrentApprovalLevel());
					requestTO.getCredentialRelations().addAll(repositoryRelation.getRelationTOsByObj1(sw.getSession(), requestTO.getUUID(), UCMRelationTO.REL_REQCRED));

					UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
					searchCriteria.setRequestUuid(UCMSearchCriteriaTO.OPERATOR.equal, requestTO.getUUID());
					List<UCMCredentialTO> credentials = repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(true));
					for(UCMCredentialTO credential : credentials){
						requestTO.addCredentials(credential);
					}

					requestTOs.add(requestTO);
				}
			}
			return requestTOs;
		}finally{
			// The wrapper is closed directly here rather than through
			// UCMRepositoryHelper.closeSessionWrapper.
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}
	}

	/**
	 * Lists the caller's own requests that are not completed and whose credential lies on a target
	 * resource or in a safe selected by the dynamic tags of the access policy rules matching the
	 * caller's groups. With no matching rule it returns an empty list without opening a session.
	 */
	public List<UCMRequestTO> listMyRequestsByAccessPolicy(ISession session) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			Collection<IGroup> groups;
			IUser user;

			groups = new ArrayList<IGroup>();
			user = (IUser)QueryUtil.getCompleteObject(session.getUser());
			groups.addAll(user.getGroups());

			List<String> groupUUIDs = new ArrayList<String>();
			for (IGroup group : groups) {
				groupUUIDs.add(group.getUUID());
			}

			UCMAccessPolicy policy = (UCMAccessPolicy)context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "DynamicRequesterAccessPolicy");
			List<UCMRule> rules = policy.getRules(groupUUIDs);

			List<UCMRequestTO> requests = new ArrayList<UCMRequestTO>();
			if (rules.isEmpty() == false) {
				List<String> dynamicTagsUUID = new ArrayList<String>();
				for (UCMRule rule : rules) {
					IBaseObject dynamicTag = rule.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
					// Each rule contributes the uuid of its dynamicTagSelection object; a rule
					// without one would fail here on getUUID.
					dynamicTagsUUID.add(dynamicTag.getUUID());
				}

				Map<String, Object> queryParams = new HashMap<String, Object>();
		        StringBuffer sb = new StringBuffer();
				sb.append("from UCMRequestTO req where req.UUID in ");
					sb.append("(select r.UUID1 from UCMRelationTO r where ");
						sb.append("r.relation = :param1 and r.UUID2 in (");
						// The relation number is bound as an integer under param1.
						queryParams.put("param1", 11);
							// Get target resources by dynamic tags' uuid
							Map<String, String> params = new HashMap<String, String>();
							sb.append("select cr.UUID from UCMCredentialTO cr where cr.targetResourceUUID in (");
							List<String> allowedTargetRscUUIDs = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordTargetResource, dynamicTagsUUID.toArray(new String[0]), params);
							for (String uuid : allowedTargetRscUUIDs) {
								// Uuids are written into the text as quoted literals; for uuids a
								// and b the list reads ('a','b') once the trailing comma is
								// removed.
								sb.append("'").append(uuid).append("'").append(",");
							}
							if (allowedTargetRscUUIDs.isEmpty() == false) {
								sb.deleteCharAt(sb.lastIndexOf(","));
							}
							else {
								// An empty uuid list becomes (''), so the IN clause is never
								// empty.
								sb.append("''");
							}
							sb.append(")");

							// Get safes' uuid by dynamic tags' uuid
							List<String> allowedPwdSafeUUIDs = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordSafe, dynamicTagsUUID.toArray(new String[0]), params);
							sb.append(" or cr.safeUUID in(");
							for (String uuid : allowedPwdSafeUUIDs) {
								sb.append("'").append(uuid).append("'").append(",");
							}
							if (allowedPwdSafeUUIDs.isEmpty() == false) {
								sb.deleteCharAt(sb.lastIndexOf(","));
							}
							else {
								sb.append("''");
							}
							sb.append("))");
						// The first closing parenthesis ends the credential subquery and the
						// second the relation subquery; completed requests are then excluded.
						sb.append(") and req.intWorkflowState != :param5 ");
							queryParams.put("param5", IUCMConstant.WorkflowState.COMPLETED.code());
					sb.append("and req.creatorUUID = :param6");
						queryParams.put("param6", session.getUserUUID());

				logger.trace("listMyRequests ["+ sb.toString()+ "], params=" + queryParams);

				sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);

				Session hSession = sw.getSession();
				Query query = hSession.createQuery(sb.toString());
				// Named parameters are bound from the map, so the order of binding does not
				// matter.
				for (String key : queryParams.keySet()) {
					query.setParameter(key, queryParams.get(key));
				}
				requests = query.list();
				for (UCMRequestTO request : requests) {

					request.getAttributes().loadAll(repositoryAttribute.getAttributeTOsByUuid(context, sw.getSession(), request.getUUID()));

					UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
					searchCriteria.setRequestUuid(UCMSearchCriteriaTO.OPERATOR.equal, request.getUUID());
					List<UCMCredentialTO> credentials = repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(true));
					request.getCredentials().loadAll(credentials);

			        UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request);
			        UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
			        workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
				}
				// The commit follows enrichment of every request, so work done through the wrapper
				// during enrichment is committed with it.
				sw.commit();

			}
			return requests;
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}

	/**
	 * Lists the caller's own requests that are not completed and whose credential is reached
	 * through a relation giving the caller, or one of the caller's groups, the Requester role.
	 */
	public List<UCMRequestTO> getMyRequests(ISession session) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			Collection<IGroup> groups;
			IUser user;

			groups = new ArrayList<IGroup>();
			user = (IUser)QueryUtil.getCompleteObject(session.getUser());
			groups.addAll(user.getGroups());

			Map<String, Object> queryParams = new HashMap<String, Object>();
	        StringBuffer sb = new StringBuffer();
			sb.append("from UCMRequestTO req where req.UUID in ");
				sb.append("(select r.UUID1 from UCMRelationTO r where ");
					sb.append("r.relation = :param1 and r.UUID2 in (");
						// Both relation numbers, param1 here and param3 below, are bound as plain
						// integers.
						queryParams.put("param1", 11);
						sb.append("select r2.UUID1 from UCMRelationTO r2 where ");
							sb.append("(r2.UUID2 = :param2 ");
								queryParams.put("param2", session.getUserUUID());

								// Each group adds an OR term with its uuid written as a quoted
								// literal, while the user uuid itself is bound as param2.
								for (IGroup group : groups) {
									sb.append("or r2.UUID2 = '" + group.getUUID() + "'");
								}
							sb.append(") and r2.relation = :param3 and attr1Char16 = :param4) ");
								queryParams.put("param3", 1);
								queryParams.put("param4", IUCMConstant.Role.Requester.name());
					sb.append(") and req.intWorkflowState != :param5 ");
						queryParams.put("param5", IUCMConstant.WorkflowState.COMPLETED.code());
				sb.append("and req.creatorUUID = :param6");
					queryParams.put("param6", session.getUserUUID());

			logger.trace("listMyRequests ["+ sb.toString()+ "], params=" + queryParams);

			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);

			Session hSession = sw.getSession();
			Query query = hSession.createQuery(sb.toString());
			for (String key : queryParams.keySet()) {
				query.setParameter(key, queryParams.get(key));
			}
			List<UCMRequestTO> requests = query.list();
			for (UCMRequestTO request : requests) {

				request.getAttributes().loadAll(repositoryAttribute.getAttributeTOsByUuid(context, sw.getSession(), request.getUUID()));

				UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
				searchCriteria.setRequestUuid(UCMSearchCriteriaTO.OPERATOR.equal, request.getUUID());
				List<UCMCredentialTO> credentials = repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(true));
				request.getCredentials().loadAll(credentials);

		        UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request);
		        UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
		        workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
			}
			// The commit comes after every request has been enriched through the same wrapper.
			sw.commit();
			return requests;
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}
	
	/**
	 * Get new requests for approval by role assignment (approver uuid).
	 */
	public List<UCMRequestTO> getNewRequestTOsForApprovalByRoleAssigment(ISession session, String quickSearch) {

		// Returns null, never an empty list, when nothing matches. The search asks for pending
		// requests with at least one required level, at current level 1, approver level 1 and the
		// new-request flag, with workflow actions left out; requests that already have a current
		// approver are then dropped.
		List<UCMRequestTO> res = null;

		UCMResultCriteriaRequestTO result = new UCMResultCriteriaRequestTO(true);
		result.setIncludeWorkflow(false);
		UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
		criteria.setApproverUuid(session.getUserUUID());
		criteria.setApproverLevel(1);
		criteria.setRequiredApprovalLevel(UCMSearchCriteriaTO.OPERATOR.greaterThan, 0);
		criteria.setCurrentApprovalLevel(1);
		criteria.setState(IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
		criteria.setQuickSearch(quickSearch);
		criteria.setIsNewRequest(true);

		List<UCMRequestTO> requests = getRequestTOs(session, criteria, result);
		if (requests != null) {
			res = new ArrayList<UCMRequestTO>();
			for (UCMRequestTO request : requests) {
				// A request stays only when hasCurrentApprover finds no approver relation for its
				// first credential at the current level.
				if (!hasCurrentApprover(session, request)) {
					res.add(request);
				}
			}
			if (res.size() == 0)
				res = null;
		}

		return res;
	}

	/**
	 * Get new requests for approval by nested group (approver uuid).
	 */
	public List<UCMRequestTO> getNewRequestTOsForApprovalByNestedGroup(ISession session, String quickSearch) {
		// Returns null when the nested group is missing, the caller is not a member, the caller
		// has no requesters or nothing matches after filtering. The search is limited to the
		// requesters the nested group assigns to the caller, and workflow actions stay included.
		List<UCMRequestTO> res = null;

		INestedGroup nestedGroup = (INestedGroup)context.getQueryService().findObjectByIdClass(context.getServerSession(), "NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);
		if (nestedGroup != null) {
			nestedGroup = (INestedGroup)context.getQueryService().getCompleteObject(context.getServerSession(), nestedGroup, null, null);

			String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
			String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");

			String handlerClass =  RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, userStoreId).getHandlerClass();

			nestedGroup =  NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);

			//Check if connected user is member of nested group or not
			IUser approver = session.getUser();
			if(nestedGroup.isMember(approver)) {
				Collection<String> requesterUuids = nestedGroup.getAllRequesterUUIDs(approver);
				if (requesterUuids != null && requesterUuids.isEmpty() == false) {
					
					UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
					UCMResultCriteriaRequestTO result = new UCMResultCriteriaRequestTO(true);
					
					criteria.setApproverUuid(session.getUserUUID());
					criteria.setRequiredApprovalLevel(UCMSearchCriteriaTO.OPERATOR.greaterThan, 0);
					criteria.setCurrentApprovalLevel(1);
					criteria.setState(IUCMConstant.WorkflowState.PENDING_APPROVAL);
					// The requester uuids are passed as an array, so the criterion matches any of
					// them.
					criteria.setRequesterUuid(requesterUuids.toArray(new String[requesterUuids.size()]));
					criteria.setIsNewRequest(true);
					
					List<UCMRequestTO> requests = getRequestTOs(session, criteria, result);
					if (requests != null) {
						res = new ArrayList<UCMRequestTO>();
						for (UCMRequestTO request : requests) {
							if (!hasCurrentApprover(session, request)) {
								res.add(request);
							}
						}
						if (res.size() == 0)
							res = null;
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Get new requests for approval by role assignment and nested group (approver uuid).
	 */
	public List<UCMRequestTO> getNewRequestTOsForApproval(ISession session, String quickSearch) {
		
		// Both lookups always run. When the role-assignment list is null or empty the nested-group
		// list is returned as is, possibly null; otherwise nested-group requests are appended
		// unless the list already contains an equal request. For example [A,B] and [B,C] give
		// [A,B,C].
		List<UCMRequestTO> res = getNewRequestTOsForApprovalByRoleAssigment(session, quickSearch);
		List<UCMRequestTO> tmp = getNewRequestTOsForApprovalByNestedGroup(session, quickSearch);
		
		if (res == null || res.isEmpty()) {
			res = tmp;
		}
		else if (tmp != null && tmp.isEmpty() == false) {
			
			for (UCMRequestTO request : tmp) {
				if (res.contains(request) == false)
					res.add(request);
			}
		}
		
		return res;
	}

	/**
	 * Returns the object to persist. When no row has the request's uuid, the given object itself
	 * is used and receives a new URL-safe Base64 uuid if its uuid is null or empty. Otherwise the
	 * persistent instance is loaded from the session and setFrom copies the given request onto it.
	 */
	public UCMRequestTO editRequest(Session hs, UCMRequestTO request){
		Query q = hs.createQuery("from UCMRequestTO where UUID=?");
		q.setParameter(0, request.getUUID());
		
		List<?> l = q.list();
		UCMRequestTO editable;
		if (l.size() == 0){
			editable = request;
			if (request.getUUID() == null || request.getUUID().length()==0){
				editable.setUUID(UUIDUtil.nextUUIDBase64URLSafe());
			}
		} else {
			editable = (UCMRequestTO)hs.get(UCMRequestTO.class, request.getUUID());
			editable.setFrom(request);
		}
		
		return editable;
	}
	
	/**
	 * Saves one request inside a transaction owned by the caller; nothing is committed here.
	 * Relations and attributes are taken from the passed request, not from the merged object, and
	 * are saved in the same Hibernate session.
	 */
	UCMRequestTO saveRequest(Session hs, UCMRequestTO request){
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveRequest", request.toString());
		UCMRequestTO editable = null;
		try{
			// Truncate request title if necessary
			if (request.getTitle() != null && request.getTitle().length() > 256) {
				logger.warn("Attempt to save Request Title longer than 256 chars:"+request.getTitle());
				request.setTitle(request.getTitle().substring(0,256));
			}
			
			editable = editRequest(hs, request);
			hs.saveOrUpdate(editable);

			// Now store relations
			repositoryRelation.saveRelations(hs, request.getChangeHistory());
			repositoryRelation.saveRelations(hs, request.getCredentialRelations());
			repositoryAttribute.saveAttributes(hs, request.getAttributes());
		}finally{
			ml.exit();
		}
		return editable;
	}
	
	/**
	 * Saves all given requests in one session and commits once at the end, so a failure before the
	 * commit leaves none of them committed.
	 */
	public void saveRequest(ISession session, UCMRequestTO...requests){
        HibernatePersistenceProvider.SessionWrapper sw = null;

        try{
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            
            Session hSession = sw.getSession();
            for(UCMRequestTO request : requests){
                // Truncate request title if necessary
            	if (request.getTitle() != null && request.getTitle().length() > 256) {
    				logger.warn("Attempt to save Request Title longer than 256 chars:"+request.getTitle());
    				request.setTitle(request.getTitle().substring(0,256));
    			}
            	saveRequest(hSession, request);
            }
            
            sw.commit();
        }
        finally{
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
		
	}
	
	/**
	 * Applies only the fields set on the incoming request to the stored one and saves it,
	 * returning true; it returns false for a null request, a null or empty uuid, or an unknown
	 * uuid. The stored request is loaded in full, so the later save also stores its loaded
	 * relations and attributes.
	 */
	public boolean updateRequest(ISession session, UCMRequestTO request){
		if(request != null){
	        // load the request TO
	 		String uuid = request.getUUID();
	 		if (uuid != null && uuid.isEmpty() == false) {
	 			
	 			UCMRequestTO oldRequest = getRequestTOByUuid(session, uuid, true);
		 		if(oldRequest != null){
		 			// requiredApprovalLevel
		 			int requiredApprovalLevel = request.getRequiredApprovalLevels();
		 			// An int value counts as set when it is greater than -1; for example -1 keeps
		 			// the stored level, while 2 over a stored 1 replaces it.
		 			if (requiredApprovalLevel > -1
			 				&& requiredApprovalLevel != oldRequest.getRequiredApprovalLevels()) {
		 				oldRequest.setRequiredApprovalLevels(requiredApprovalLevel);
		 			}
		 			// currentApprovalLevel
	 				int currentApprovalLevel = request.getCurrentApprovalLevel();
	 				if (currentApprovalLevel > -1
			 				&& currentApprovalLevel != oldRequest.getCurrentApprovalLevel()) {
	 					oldRequest.setCurrentApprovalLevel(currentApprovalLevel);
	 				}
	 				
	 				// LastModifierUUID
	 				String actorUuid = request.getLastModifierUUID();
	 				// The modified time changes only when a last-modifier uuid is supplied, and
	 				// then it is set to the current time.
	 				if(actorUuid != null && !actorUuid.isEmpty()){
	 					oldRequest.setLastModifierUUID(actorUuid);
	 					oldRequest.setLastModifiedTime(new Date());// Always replace Last modified time by current time
	 				}
	 				
	 				// State
	 				int state = request.getIntWorkflowState();
	 				if(state > -1 && state != oldRequest.getIntWorkflowState()){
	 					oldRequest.setIntWorkflowState(state);
	 				}
	 				
	 				// Comment
	 				String newComment = request.getComment();
	 				if(newComment != null && !newComment.isEmpty()){
	 					oldRequest.setComment(newComment);
	 				}
	 				
	 				// check out duration
	 				int duration = request.getCheckOutDuration();
	 				if(duration > -1 && duration != oldRequest.getCheckOutDuration()){
	 					oldRequest.setCheckOutDuration(duration);
	 				}
	 				
					// is super user
					boolean isSuperUserEnabled = request.isSharedRootEnabled();
					// A boolean has no unset value, so the incoming shared-root flag always wins,
					// false included.
					if(isSuperUserEnabled != oldRequest.isSharedRootEnabled()){
						oldRequest.setSharedRootEnabled(isSuperUserEnabled);
					}
	 				
					// re-save the request
					saveRequest(session, oldRequest);
					return true;
		 		}
	 		}
		}
		return false;
	}
	
    /**
     * Deletes the request row, every relation whose first object is the request, its attributes,
     * and its workflow entry with that entry's current and history steps, all in one session with
     * one commit. Any failure is rethrown as a runtime SystemException.
     */
    public void deleteRequest(ISession ses, UCMRequestTO request){
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        try{
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);

            // delete request entry
            UCMRequestTO r = (UCMRequestTO)sw.getSession().get(request.getClass(), request.getUUID());
            sw.getSession().delete(r);
            
            Query q=sw.getSession().createQuery("delete from UCMRequestTO where UUID=?");
            q.setString(0, r.getUUID());
            q.executeUpdate();
            
            // delete relations that have UUID1 == request UUID
            Query q2=sw.getSession().createQuery("delete from UCMRelationTO where UUID1=?");
            q2.setString(0, r.getUUID());
            q2.executeUpdate();
            
            // delete attributes directly by uuid
            repositoryAttribute.deleteAttributesByUuid(sw.getSession(), EnumConstant.ObjectClass.UCMRequest, request.getUUID());
            
            // delete request workflow instance and steps
            Query q31 = sw.getSession().createQuery("delete from HibernateCurrentStep where entry=?");
            q31.setLong(0, r.getWorkflowId());
            q31.executeUpdate();
            
            Query q32 = sw.getSession().createQuery("delete from HibernateHistoryStep where entry=?");
            q32.setLong(0, r.getWorkflowId());
            q32.executeUpdate();

            Query q3 = sw.getSession().createQuery("delete from HibernateWorkflowEntry where id=?");
            q3.setLong(0, r.getWorkflowId());
            q3.executeUpdate();

            sw.commit();
        }
        catch(Exception e){
            throw new SystemException.JavaRuntimeException("Error submitting checkout request", e);
        }
        finally{
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
    }

	/**
	 * True when the safe allows approver selection and the credential needs at least one approval
	 * level; the session argument is not used.
	 */
	private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, IPasswordSafe safe) {
        return (safe.allowApproverSelection() && cred.getRequiredApprovalLevels() > 0);
	}

	private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, UCMRequestTO req, IPasswordSafe safe) {
		// Adds a bound on the request's level: for example, a request at level 2 of a 2-level
		// credential allows selection, and one at level 3 does not.
		return (approverSelectionAllowed(sess, cred, safe) && (req.getCurrentApprovalLevel() <= cred.getRequiredApprovalLevels()));
	}
	
	/**
	 * Fills the part of the checkout attribute object that belongs to the request's SSO protocol,
	 * from name and value pairs stored as relations of the protocol's relation type. The protocol
	 * name is compared case-insensitively and must not be null; an unmatched protocol or an
	 * unknown attribute name leaves the object empty.
	 */
	private UCMCheckoutAttributeTO genCheckoutAttributeTO(Session hsession , UCMRequestTO req){
		UCMCheckoutAttributeTO attribute = new UCMCheckoutAttributeTO();
		String clientType = req.getCheckOutSsoProtocol();
		//If client is TOAD, read attribute of TOAD client
        if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.TOAD.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientExePath")){
        				attribute.TOAD.setClientExePath(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        			else if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientConfPath")){
        				attribute.TOAD.setClientConfPath(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        			else if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName")){
        				attribute.TOAD.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_VNC);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.ssoProtocolPort")){
        				attribute.VNC.setClientPort(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }
        else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLSERVER_MANAGEMENT_STUDIO.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_SQLSERVER_MANAGEMENT_STUDIO);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientAuthType")){
        				attribute.SqlServerMS.setClientAuthType(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.PLSQLDEV.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_PLSQLDEV);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName")){
        				attribute.OracleClient.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.DATASTUDIO.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_DATASTUDIO);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName")){
        				attribute.DataStudio.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLPLUS.name())){
        	// SQLPLUS fills the same OracleClient database name as PLSQLDEV, each from its own
        	// relation type.
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_SQLPLUS);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName")){
        				attribute.OracleClient.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.MSTSC.name())){
        	List<UCMRelationTO> lstRelation = repositoryRelation.getRelationTOsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_MSTSC);
        	if(lstRelation != null){
        		for(UCMRelationTO relationTO : lstRelation){
        			if(relationTO.asRequestAttributeHistory.getAttributeName().equals("ConnectToAdministerServer")){
        				attribute.MSTSC.setConnectToAdministerServer(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}else if(relationTO.asRequestAttributeHistory.getAttributeName().equals("EnableDirectoryMapping")){
        				attribute.MSTSC.setDirectoryMapping(relationTO.asRequestAttributeHistory.getAttributeValue());
        			}
        		}
        	}
        }
		return attribute;
	}
	
	/**
	 * If one of criteria params is approver uuid, then change this into a collection of few entries: user uuid, group uuids.
	 */
	private UCMSearchCriteriaRequestTO redefineApproverCriteria(ISession session, UCMSearchCriteriaRequestTO criteria) {
		// Only a single string value is expanded; an array value, a missing user or a user with no
		// groups leaves the criteria unchanged. For user u in groups g1 and g2 the criterion
		// becomes equal to [u, g1, g2].
		UCMCriteriaTO approverUuid = criteria.getApproverUuid();
		if (approverUuid != null) {

			Object value = approverUuid.getValue();
			if (value != null && value instanceof String) {
				
				String uuid = (String)value;
				IUser user = (IUser)repositoryBaseObject.getBaseObjectByUuid(session, uuid, EnumConstant.ObjectClass.User, true, true, null);
				if (user != null) {
					Collection<IGroup> groups = user.getGroups();
					if (groups != null && groups.isEmpty() == false) {
						// Index#0 is for user, following indices are for groups
						String[] arrGroupUuid = new String[groups.size()+1];
						arrGroupUuid[0] = uuid;
						int i = 1;
						for (IGroup group:groups) {
							arrGroupUuid[i++] = group.getUUID();
						}
						criteria.setApproverUuid(UCMSearchCriteriaTO.OPERATOR.equal, arrGroupUuid);
					}
				}
			}
		}
		return criteria;
	}
	
	/**
	 * To check whether the approver of current level exists or not
	 *
	 * return: TRUE - with current approver
	 * 		FALSE - without current approver
	 */
	private boolean hasCurrentApprover(ISession session, UCMRequestTO request) {
		// Uses the first loaded credential, so the request must carry at least one credential; any
		// approver relation found for that credential and request counts as a current approver.
		UCMCredentialTO credential = request.getCredentials().get(0);
		
		return repositoryRelation.getCurrentApprover(session, request.getUUID(), credential.getUUID()) != null;
	}
}
