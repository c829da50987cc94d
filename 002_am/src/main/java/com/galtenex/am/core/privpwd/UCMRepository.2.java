package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMReqApprovalTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class UCMRepository {    
    private Logger    logger = Logger.getLogger(UCMRepository.class);
    
    private final IServerContext context;
    
    /**
     * Lists pending-approval requests on credentials tied to the user or the user's groups,
     * skipping the user's own requests. Each returned request carries its attributes, credential
     * links, change history, request IP, credentials and available actions. The whole method runs
     * inside one session wrapper, which the finally block always closes.
     */
    public List<UCMRequestTO> listMyTasks(ISession session) {
        String userUUID = session.getUserUUID();

        //get group UUIDs of the current user
        List<String> groupUUIDList = new ArrayList<String>();
        // If getGroups() is null, the group list stays empty and only direct user links are
        // matched.
        if (session.getAuthenticatedUser().getGroups() != null) {
            groupUUIDList = new ArrayList<String>();
            for (IGroup group : session.getAuthenticatedUser().getGroups()) {
                groupUUIDList.add(group.getUUID());
            }
        }
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
            sb.append("from UCMRequestTO req where req.UUID in ");
            sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 in ");
            // Relation 11 links a request (UUID1) to its credentials (UUID2); relation 1 then
            // links each credential to users or groups, so a request shows only when one of its
            // credentials names this user or one of the user's groups.
            queryParams.add(11);
            sb.append("(select req.UUID from UCMRequestTO req where req.intWorkflowState in (?)) ");
            queryParams.add(IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
            sb.append("and rel.UUID2 in ");
            sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and (rel.UUID2 = ? ");
            // With no groups the clause is left out entirely, since an empty IN list cannot be
            // written in the query.
            if (!groupUUIDList.isEmpty()) {
                sb.append(" or rel.UUID2 in ");
                sb.append(QueryHelper.buildInQuery(groupUUIDList));
            }
            // Closes the inner select, the relation subselect and the outer IN, so the parentheses
            // stay balanced whether or not the group clause was added.
            sb.append("))) ");
            queryParams.add(1);
            queryParams.add(userUUID);
            // Requests the user created are never listed as the user's own tasks, even when the
            // user holds an approving role on them.
            sb.append("and req.creatorUUID != ? ");
            queryParams.add(session.getUserUUID());
            
            logger.trace("listMyTasks [" + sb.toString() +"], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Query query = sw.getSession().createQuery(sb.toString());
            // Positional parameters are bound in list order, so each queryParams.add must follow
            // the placeholder it fills; the group IN list is inlined, not bound, and so adds no
            // entry.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMRequestTO> requests = query.list();
            List<UCMRequestTO> returnedRequests = new ArrayList<UCMRequestTO>();
            
            for (UCMRequestTO request : requests) {
                request.getAttributes().addAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));
                request.getCredentialRelations().addAll(getRelationsByObj1(sw.getSession(), request.getUUID(), 11));

                //take the request IP from the first change history entry that has one
                List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), request.getUUID(), 31);
                if (rels != null && rels.size() > 0) {
                    for (int i = 0; i < rels.size(); i++) {
                        UCMRelationTO rel = rels.get(i);
                        if (rel.asChangeHistory.getRequestIP() != null && rel.asChangeHistory.getRequestIP().length() > 0) {
                            request.setRequestIP(rel.asChangeHistory.getRequestIP());
                            break;
                        }
                    }
                }
                LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<UCMRelationTO>();
                // rels is iterated here without a null check, so getRelationsByObj1 must return a
                // non-null list.
                for (UCMRelationTO rel : rels) {
                    lazyList.add(rel);
                }
                request.setChangeHistory(lazyList);
                
                UCMSearchParams searchParams = new UCMSearchParams();
                searchParams.setRequestUUID(request.getUUID());
                searchParams.setComplete(true);
                List<UCMCredentialTO> credentials = findCredentials(session, searchParams);
                
                // credentials.get(0) assumes the request has at least one credential; an empty
                // result throws IndexOutOfBoundsException.
                AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext()
                        .onCheckAddRequestToMyTasks(sw.getSession(), session, credentials.get(0), request);
                if (authzResult.isAllowed()) {
                    // Each credential overwrites the max checkout duration, so the value from the
                    // last credential's safe is the one kept.
                    for (UCMCredentialTO credential : credentials) {
                        IPasswordSafe safe = findPasswordSafeByUUID(session, credential.getSafeUUID(), true, null);
                        request.setMaxCheckoutDuration(safe.getAttributeIntegerValueWithDefault("MaxCheckOutDuration"));
                        request.addCredentials(credential);
                    }
                    UCMCredentialTO cred = (UCMCredentialTO) request.getCredentials().get(0);
                    String safeUUID = cred.getSafeUUID();
                    IPasswordSafe safe = findPasswordSafeByUUID(session, safeUUID, true, null);
                    boolean isAllowApproverSelection = safe.getAttributeBooleanValueWithDefault("AllowApproverSelection");
                    // When the safe does not allow approver selection, the request is skipped only
                    // if both lookups return lists, neither containing the current approval level
                    // nor the request UUID. A null from either lookup keeps the request.
                    if (!isAllowApproverSelection) {
                        //skip requests where the user is neither approver at the current level nor custodian
                        List<Integer> currentApproverLevels = getCurrentApprovalLevel(sw.getSession(), groupUUIDList, request, userUUID);
                        List<String> custodianUUID = getCustodianUUID(sw.getSession(), groupUUIDList, request, userUUID);
                        if (currentApproverLevels != null && custodianUUID != null
                                && !currentApproverLevels.contains(request.getCurrentApprovalLevel())
                                && !custodianUUID.contains(request.getUUID())) {
                            continue;
                        }
                    }
                    // If preparing the available actions fails, the error is logged and the
                    // request is still returned, just without those actions.
                    try {
                        UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request, false);
                        UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
                        workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
                    }
                    catch (Exception e) {
                        logger.warn(e);
                    }
                    returnedRequests.add(request);
                }
            }
            return returnedRequests;
        }
        finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    /////////////////////////////////////////////////////
    //Private Methods for Business Logic
    /////////////////////////////////////////////////////
    private List<String> getCustodianUUID(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUUID) {
        StringBuffer sb = new StringBuffer("select rel.UUID1 from UCMRelationTO rel ");
        
        sb.append("where rel.relation = ? and rel.UUID2 in ");
        sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and rel.attr1Char16 = ? and (rel.UUID2 = ? ");
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        sb.append(")) ");
        
        // This OR sits outside the parenthesised subselect, at the top level of the WHERE clause,
        // so it binds looser than "rel.relation = ? and ...".
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        
        Query q = hs.createQuery(sb.toString());
        q.setParameter(0, 11);
        q.setParameter(1, 1);
        q.setParameter(2, IUCMConstant.Role.Custodian.name());
        q.setParameter(3, userUUID);
        
        return q.list();
    }
    /**
     * Returns attr1Int of the approver role relations that belong to this request's credentials
     * and name the user or one of the user's groups. The caller compares these values with the
     * request's current approval level.
     */
    private List<Integer> getCurrentApprovalLevel(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUUID) {
        StringBuffer sb = new StringBuffer("select rel.attr1Int from UCMRelationTO rel ");
        
        sb.append("where rel.UUID1 in(");
        sb.append("select rel.UUID2 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 = ?");
        sb.append(") ");
        sb.append("and rel.attr1Char16 = ? and (rel.UUID2 = ?");
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        sb.append(") ");
        
        Query q = hs.createQuery(sb.toString());
        q.setParameter(0, 11);
        q.setParameter(1, req.getUUID());
        q.setParameter(2, IUCMConstant.Role.Approver.name());
        q.setParameter(3, userUUID);
        
        return q.list();
    }
    
    private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, IPasswordSafe safe) {
        if (safe == null) {
            safe = findPasswordSafeByUUID(sess, cred.getSafeUUID(), true, null);
        }
        // Approver selection needs both the safe flag and at least one required approval level;
        // the safe is looked up from the credential when none is passed.
        return safe.allowApproverSelection() && cred.getRequiredApprovalLevels() > 0;
    }
    
    private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, UCMRequestTO req, IPasswordSafe safe) {
        // Also requires that the request has not gone past the credential's last required level,
        // so a request at level 2 of 2 still qualifies.
        return (approverSelectionAllowed(sess, cred, safe)) && (req.getCurrentApprovalLevel() <= cred.getRequiredApprovalLevels());
    }
    	
    /////////////////////////////////////////////////////
    //Public Methods for Business Logic
    /////////////////////////////////////////////////////
    public List<UCMReqApprovalTO> listReqHistory(ISession session, UCMSearchParams searchPrm) {

        List<UCMReqApprovalTO> lists = new ArrayList<UCMReqApprovalTO>();

        List<String> userUUIDList = new ArrayList<String>(); 
        List<String> credUUIDList = new ArrayList<String>(); 
        List<String> workflowStateCodeList = new ArrayList<String>();
        List<String> workflowActionNameList = new ArrayList<String>();
        List<String> excludeUserUUIDList = new ArrayList<String>();
        
        String[] assignedUsers = searchPrm.requestHistory.getCommaDelimitedUsers();
        if (assignedUsers != null) {
        	Disjunction criteria = Restrictions.disjunction();
            Map<String, String> params = new HashMap<String, String>();
            userUUIDList.clear();
            for (String user : assignedUsers) {
        		// Terms pile up in one disjunction, so the lookup for the n-th user also matches
        		// every earlier user id. Only the first object found is taken, which can be an
        		// earlier user's UUID again.
        		criteria.add(Restrictions.like("id", user, LikeExpression.MatchMode.exact));
        		
        		String assignedUserStoreId = searchPrm.requestHistory.getAssignedUserStoreId();
            	Collection<? extends IBaseObject> bos = findBaseObjectsByCriteria(session, assignedUserStoreId, criteria, EnumConstant.ObjectClass.User, true, true, params);
            	if (bos != null && bos.size() > 0) {
            		for (Iterator iterator = bos.iterator(); iterator.hasNext();) {
                		IBaseObject bo = (IBaseObject) iterator.next();
                		userUUIDList.add(bo.getUUID());
                		break;
                	}
            	}
            	else {
            		logger.warn("Failed to retrieve complete data of user id '" + user + 
	                       (assignedUserStoreId != null && assignedUserStoreId.length() > 0 ? " from user store " + assignedUserStoreId : ""));
            	}
        	}
            if (userUUIDList.size() == 0) {
                //if no user is found, set lists empty
                return lists;
            }
        }
        
        String[] credentialIds = searchPrm.requestHistory.getCommaDelimitedCredentialIds();
        if (credentialIds != null) {
        	credUUIDList.clear();
            List<UCMCredentialTO> credTOs = findCredentialsByIds(session, Arrays.asList(credentialIds));
            if (credTOs != null) {
            	for (UCMCredentialTO credTO : credTOs) {
            		if (credTO != null) {
            			credUUIDList.add(credTO.getUUID());
            		}
            	}
            }            
            if (credUUIDList.size() == 0) {
                //if no credential is found, set lists empty
                return lists;
            }
        }        
        
        workflowStateCodeList.clear();
        workflowStateCodeList.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() + "");
        workflowStateCodeList.add(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code() + "");
        workflowStateCodeList.add(IUCMConstant.WorkflowState.WITHDRAWN.code() + "");
        
        workflowActionNameList.clear();
        workflowActionNameList.add(IUCMConstant.WorkflowAction.APPROVE.getName());
        workflowActionNameList.add(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName());
        workflowActionNameList.add(IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName());
        // Including rejected requests adds REJECT to the action filter. The state list is built
        // but never used in the query.
        if (searchPrm.requestHistory.isIncludeRejectedRequest()) {
            workflowStateCodeList.remove(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code() + "");
            workflowActionNameList.add(IUCMConstant.WorkflowAction.REJECT.getName());
        }
        
        excludeUserUUIDList.clear();
        // History rows made by the system user are always left out, plus any extra user named in
        // the search parameters.
        excludeUserUUIDList.add("$SYSTEM-USER");
        String excludeUserUuid = searchPrm.requestHistory.getExcludeUserUuid();
        if (excludeUserUuid != null && excludeUserUuid.length() > 0) {
            excludeUserUUIDList.add(excludeUserUuid);
        }
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
            sb.append("select req.UUID as req_uuid, req.title as req_title, req.createdTime as req_created_time, ");
            sb.append(" req.creatorUUID as req_requester_uuid, req.intWorkflowState as req_state, relhist.UUID2 as hist_actor_uuid, ");
            sb.append(" relhist.attr2Int as hist_approval_level, relhist.sequence as hist_sequence, relhist.attr2Char32 as hist_action, ");
            sb.append(" relcred.UUID2 as cred_uuid, cred.id as cred_id, cred.userId as cred_userid, cred.targetResourceUUID as tr_uuid ");
            sb.append("from UCMRequestTO req, UCMRelationTO relhist, UCMRelationTO relcred, UCMCredentialTO cred ");
            // Bind positions here are 0: start time, 1: end time, 2: relation 31, 3: relation 11,
            // and the ? placeholders appear in that same order. The list parameters are named and
            // bound separately.
            sb.append("where req.createdTime >= ? ");
            queryParams.add(searchPrm.requestHistory.getStartTime());
            sb.append("and req.createdTime <= ? ");
            queryParams.add(searchPrm.requestHistory.getEndTime());
            sb.append("and relhist.relation = ? ");
            queryParams.add(31);
            sb.append("and relhist.UUID1 = req.UUID ");
            sb.append("and relhist.attr2Char32 in (:workflowActionNames) ");       
            sb.append("and relhist.UUID2 not in (:excludeUserUUIDs) ");
            sb.append("and relcred.UUID1 = req.UUID ");            
            sb.append("and relcred.relation = ? ");
            queryParams.add(11);
            sb.append("and cred.UUID = relcred.UUID2 ");            
            
            // The optional filters are added only when their lists are non-empty; the matching
            // setParameterList calls below must be guarded by the same conditions.
            if (!userUUIDList.isEmpty()) {
                sb.append("and relhist.UUID2 in (:userUUIDs) ");
            }
            
            if (!credUUIDList.isEmpty()) {
            	sb.append("and relcred.UUID2 in (:credUUIDs) ");
            }
            
            logger.trace("listReqHistory [" + sb.toString() +"], params=" + queryParams
                    + ", workflowActionNames=" + workflowActionNameList + ", excludeUserUUIDs=" + excludeUserUUIDList
                    + ", userUUIDs=" + userUUIDList + ", credUUIDs=" + credUUIDList);
            
            sw = getSessionWrapper(true, null, null);
            Query query = sw.getSession().createQuery(sb.toString());
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            query.setParameterList("workflowActionNames", workflowActionNameList);
            query.setParameterList("excludeUserUUIDs", excludeUserUUIDList);
            if (!userUUIDList.isEmpty()) {
                query.setParameterList("userUUIDs", userUUIDList);
            }
            if (!credUUIDList.isEmpty()) {
                query.setParameterList("credUUIDs", credUUIDList);
            }
            List<Object[]> resultList = query.list();
            
            if (resultList != null) {
                List<UCMReqApprovalTO> rTmpApprovals = new ArrayList<UCMReqApprovalTO>();
                for (int i = 0, j = resultList.size(); i < j; i++) {
                    Object[] objs = resultList.get(i);
                    if (objs != null) {
	                    UCMReqApprovalTO rTmpApproval = new UCMReqApprovalTO();
	                    // Column index k follows the select clause order; adding or reordering
	                    // selected fields means changing these cases to match.
	                    for (int k = 0, t = objs.length; k < t; k++) {
	                        Object obj = objs[k];
	                        switch (k) {
	                        case 0: 
	                            rTmpApproval.setReqUuid((String)obj);
	                            continue;
	                        case 1: 
	                            rTmpApproval.setReqTitle((String)obj);
	                            continue;
	                        case 2: 
	                            rTmpApproval.setReqCreatedTime((Date)obj);
	                            continue;
	                        case 3: 
	                            rTmpApproval.setReqRequesterUuid((String)obj);
	                            continue;
	                        case 4: 
	                            rTmpApproval.setReqState((Integer)obj);
	                            continue;
	                        case 5: 
	                            rTmpApproval.setHistActorUuid((String)obj);
	                            continue;
	                        case 6: 
                                rTmpApproval.setHistApprovalLevel((Integer)obj);
                                continue;
	                        case 7: 
	                            // The history sequence is read as epoch milliseconds and becomes
	                            // the history time; a null here throws NullPointerException.
	                            rTmpApproval.setHistTime(new Date(((Long)obj).longValue()));
	                            continue;
	                        case 8: 
                                rTmpApproval.setHistAction((String)obj);
                                continue;
	                        case 9: 
	                            rTmpApproval.setCredUuid((String)obj);
	                            continue;
	                        case 10: 
	                            rTmpApproval.setCredId((String)obj);
	                            continue;
	                        case 11: 
	                            rTmpApproval.setCredUserId((String)obj);
	                            continue;
	                        case 12: 
                                rTmpApproval.setTrUuid((String)obj);
                                continue;
	                        default:
	                            break;
	                        }
	                    }
	                    
	                    // Lookups that find nothing leave the ids empty and still keep the row.
	                    if (rTmpApproval.getTrUuid() != null && !rTmpApproval.getTrUuid().isEmpty()) {
	                    	IPasswordTargetResource tr = findPasswordTargetResourceByUUID(session, rTmpApproval.getTrUuid(), false, true, null);
	                    	if (tr != null) {
	                    		rTmpApproval.setTrId(tr.getId());
	                    		rTmpApproval.setTrHandler(tr.getObjectClass().toString());
	                    	}
	                    }
	                    
	                    if (rTmpApproval.getReqRequesterUuid() != null && !rTmpApproval.getReqRequesterUuid().isEmpty()) {
	                    	IBaseObject user = findBaseObjectByUUID(session, rTmpApproval.getReqRequesterUuid(), EnumConstant.ObjectClass.User, false, true, null);
	                    	if (user != null) {
	                    		rTmpApproval.setReqRequesterId(user.getId());
	                    	}
	                    }
	                    
	                    if (rTmpApproval.getHistActorUuid() != null && !rTmpApproval.getHistActorUuid().isEmpty()) {
	                    	IBaseObject user = findBaseObjectByUUID(session, rTmpApproval.getHistActorUuid(), EnumConstant.ObjectClass.User, false, true, null);
	                    	if (user != null) {
	                    		rTmpApproval.setHistActorId(user.getId());
	                    		rTmpApproval.setHistActorName(user.getName());
	                    	}
	                    }
	                    
	                    rTmpApprovals.add(rTmpApproval);
                    }
                }
                lists = rTmpApprovals;
            }
        }
        finally {
            if (sw != null) {
                sw.close();
            }
        }
        
        return lists;     
    }
    
    /**
     * Lists pending requests with at least one required approval level, from requesters under the
     * configured nested group, that this user has rights to approve at the request's current
     * level. Returns an empty list when no nested group is configured, when the user is not a
     * member, or when the user has no requesters.
     */
    public List<UCMRequestTO> listMyTasksForNestedGroup(ISession session) {
    	MethodLogger ml = MethodLogger.enter(logger, "UCMRepository:listMyTasksForNestedGroup");
    	INestedGroup nestedGroup = (INestedGroup) context.getQueryService().findObjectByIdClass(context.getServerSession(), "NestedGroupId", 
    			EnumConstant.ObjectClass.NestedGroup, null);
    	if(nestedGroup == null){
    		logger.trace("Nested group is null");
    		return new ArrayList<UCMRequestTO>();
    	}
    	nestedGroup = (INestedGroup) context.getQueryService().getCompleteObject(context.getServerSession(), nestedGroup, null, null);
    	String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
    	String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");
    	String handlerClass = RealmRepository.getInstance().getCompleteUserStore(userStoreId).getHandlerClass(); 
    	
    	// The stored object only supplies the configuration; the working instance is built by the
    	// user store's handler class.
    	nestedGroup = NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);
    	IUser approver = session.getUser();
    	if(!nestedGroup.isMember(approver)){
    		logger.debug("Approver is not member of nested group");
    		return new ArrayList<UCMRequestTO>();
    	}	
    	
    	Collection<String> uuids = nestedGroup.getAllRequesterUUIDs(approver);
    	
    	// Returning early here also avoids binding an empty list to the IN parameter below.
    	if(uuids.size() == 0){
    		logger.debug("There is no requesters for this approver");
    		return new ArrayList<UCMRequestTO>();
    	}
    	
    	HibernatePersistenceProvider.SessionWrapper sw = null;
    	try {
            sw = getSessionWrapper(true, null, null);
            
            Query query = sw.getSession().createQuery("from UCMRequestTO req where req.intWorkflowState in (?) and req.creatorUUID in (:uuids) and req.requiredApprovalLevels > 0 ");
            query.setParameter(0, IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
            query.setParameterList("uuids", uuids);
    		
            List<UCMRequestTO> lists = query.list();
            List<UCMRequestTO> requestTOs = new ArrayList<UCMRequestTO>();
            for (UCMRequestTO requestTO : lists) {
            	
            	IUser requester = context.getQueryService().getUserByUUID(context.getServerSession(), requestTO.getCreatorUUID(), null);
        		if(nestedGroup.isHasApprovalRights(requester, approver, requestTO.getCurrentApprovalLevel())) {
        			logger.debug("Has approval rights. Requester : " + requester.getId() + " ,Approver : " + approver.getId() + 
        					" ,Level : " + requestTO.getCurrentApprovalLevel()); 
        			requestTO.getCredentialRelations().addAll(
                            getRelationsByObj1(sw.getSession(), 
                                                             requestTO.getUUID(), 
                                                             11));
            		UCMSearchParams searchParams = new UCMSearchParams();
                    searchParams.setRequestUUID(requestTO.getUUID());
                    List<UCMCredentialTO> credentials = findCredentials(session, searchParams);
                    for (UCMCredentialTO credential : credentials) {
                    	requestTO.addCredentials(credential);
                    }
                    
                    requestTOs.add(requestTO);
            	}
            }
            
            return requestTOs;
        }
        finally {
            if (sw != null) {
                sw.close();
            }
            // ml.exit() runs only on this path; the earlier returns leave the method without
            // calling it.
            ml.exit();
        }    	
    }
}
