package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The CRUD operations of UCMRepository for {@link UCMRelationTO} (and
 * {@link UCMRelationTO.RoleAssgFacade}).
 *
 */
public class UCMRepositoryRelation {

	/**
	 * Logger based on owner class name.
	 */
	private Logger logger = Logger.getLogger(UCMRepositoryRelation.class);

	/**
	 * Server context that is used to do query and cruds
	 */
	private IServerContext context;

	public UCMRepositoryRelation(IServerContext context) {
		super();
		this.context = context;
		// A null context falls back to the shared J2SE server context, so the field is never null
		// after construction.
		if (this.context == null) {
			this.context = J2seServerContext.getInstance();
		}
	}

	public List<UCMRelationTO> getRelationTOs(ISession session, String uuid1, String uuid2, int relation) {
		
		List<UCMRelationTO> relations = null;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			ArrayList<Serializable> queryParams = new ArrayList<Serializable>();
			StringBuffer sb = new StringBuffer();
			sb.append("from UCMRelationTO where UUID1 = ? and UUID2 = ? and relation = ? order by createdTime desc");
			queryParams.add(uuid1);
			queryParams.add(uuid2);
			queryParams.add(relation);
			logger.debug("getRelationTOs [" + sb.toString() + "], params=" + queryParams);
			
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery(sb.toString());
	        for (int i = 0; i < queryParams.size(); i++) {
	        	query.setParameter(i, queryParams.get(i));
	        }

			// Any failure, including from the query, is rethrown as UCMException. The wrapper is
			// closed in every case.
			relations = (List<UCMRelationTO>) query.list();
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
		return relations;
	}
	
	public UCMRelationTO getCurrentApprover(ISession session, String uuid1, String uuid2) {
		List<UCMRelationTO> relations = getRelationTOs(session, uuid1, uuid2, UCMRelationTO.REL_CURRENTAPPROVER);
		
		// Rows come newest first by createdTime, so the first element is the latest approver
		// relation; null when there is none.
		return relations == null || relations.isEmpty() ? null : relations.get(0);
	}
		
	/**
	 * Validate that one of the given users or groups is a selected next approver
	 * of the request, with workflow state PENDING_APPROVAL at the given level.
	 * @param hibernateSession Hibernate session
	 * @param uuid1 UCMRequest UUID
	 * @param userGroupList user and group uuids to look for
	 * @param approverLevel approval level
	 * @return true if a matching relation exists
	 */
	public boolean validateSelectedNextApprover(Session hibernateSession,
			String uuid1,
			List<String> userGroupList,
			int approverLevel){
		
		StringBuffer sql = new StringBuffer("from UCMRelationTO ");
		sql.append("where UUID1 = ? ");
		sql.append("and UUID2 in ");
		// The group list is inserted into the query text through buildInQuery, so it adds no
		// positional parameters and the four below stay at indexes 0 to 3.
		sql.append(QueryHelper.buildInQuery(userGroupList));
		sql.append("and relation = ? and attr1Int = ? and attr2Int = ?");
		org.hibernate.Query query = hibernateSession.createQuery(sql.toString());
		query.setParameter(0, uuid1);
		query.setParameter(1, UCMRelationTO.REL_NEXTAPPROVER);
		query.setParameter(2, IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
		query.setParameter(3, approverLevel);
		
		logger.debug(new StringBuilder("validateSelectedNextApprover [")
				.append(query.getQueryString()).append("], params:")
				.append(uuid1).append(",")
				.append(UCMRelationTO.REL_NEXTAPPROVER).append(",")
				.append(IUCMConstant.WorkflowState.PENDING_APPROVAL.code()).append(",")
				.append(approverLevel).toString());
		List<?> queryResult = query.list();
		// Only existence matters; the rows themselves are discarded.
		return queryResult != null && queryResult.size()>0;
	}
	
	/**
	 * Get the selected next approver relations of a request at the given level.
	 * 
	 * @param hs Hibernate session
	 * @param uuid1 UCMRequest UUID
	 * @param approverLevel approval level
	 * @return list of matching relations
	 */
	public List<UCMRelationTO> getSelectedNextApprover(Session hs, String uuid1, int approverLevel) {
		StringBuffer sql = new StringBuffer("from UCMRelationTO ");
		
		sql.append("where UUID1 = ? ");
		sql.append("and relation = ? ");
		sql.append("and attr2Int = ? ");
		org.hibernate.Query query = hs.createQuery(sql.toString());
		query.setParameter(0, uuid1);
		query.setParameter(1, UCMRelationTO.REL_NEXTAPPROVER);
		query.setParameter(2, approverLevel);
		
		logger.debug(new StringBuilder("getSelectedNextApprover [")
				.append(query.getQueryString()).append("], params:")
				.append(uuid1).append(",")
				.append(UCMRelationTO.REL_NEXTAPPROVER).append(",")
				.append(approverLevel).toString());
		List<?> queryResult = query.list();
		return (List<UCMRelationTO>) queryResult;
	}
	
	/**
	 * Get all relation info by specified uuid1 value on obj1 field and relation type.
	 * 
	 * @param hs Hibernate session
	 * @param uuid1 value that described by obj1 field
	 * @param relation Relation type
	 * @return list of UCMRelationTO that has uuid1 on obj1 field
	 */
	@SuppressWarnings("unchecked")
	public List<UCMRelationTO> getRelationTOsByObj1(Session hs, String uuid1,
			int relation) {
		
		
		org.hibernate.Query query = hs.createQuery("from UCMRelationTO where UUID1 = ? and relation = ? order by createdTime desc");
		query.setParameter(0, uuid1);
		query.setParameter(1, relation);
		logger.debug("getRelationsByObj1 [" + query.getQueryString() + "], params:" + uuid1 + "," + relation);
		List<?> queryResult = query.list();
		return (List<UCMRelationTO>) queryResult;
	}
	
	/**
	 * Get privileges from relations table and store it in list.
	 * 
	 * @param hibernateSession Hibernate session
	 * @param credential Managed credential
	 * @return Collection of UCMCredentialPrivilegeTO
	 */
	public Collection<UCMCredentialPrivilegeTO> getUCMPrivileges(Session hibernateSession, IUCMCredential credential) {
        List<UCMRelationTO> relations = getRelationTOsByObj1(hibernateSession, credential.getUUID(), UCMRelationTO.REL_ROLEASSG);
        // Null is passed through; an empty relation list gives an empty collection.
        if (relations == null) {
        	return null;
        }
        	
		Collection<UCMCredentialPrivilegeTO> privileges = new ArrayList<UCMCredentialPrivilegeTO>();
        for (UCMRelationTO relation : relations) {
        	UCMRelationTO.RoleAssgFacade roleFacade = relation.asRoleAssg;
        	// Relations whose principal no longer resolves to an object are skipped, so the result
        	// can be shorter than the relation list.
        	if (!isObjectExist(roleFacade.getPrincipalUUID())) {
        		continue;
        	}
    		UCMCredentialPrivilegeTO privTO = new UCMCredentialPrivilegeTO(roleFacade.getCredentialUUID(), 
    				roleFacade.getPrincipalUUID(), 
    				roleFacade.getPrincipalObjectClass(), 
    				roleFacade.getRole(), 
    				roleFacade.getApprovalLevel(), 
    				relation.getSequence());
    		privileges.add(privTO);    
		}

		return privileges;
	}

	public List<UCMCredentialPrivilegeTO> getNextApprover(ISession session, String credentialUuid, int currentApprovalLevel) {
		
		List<UCMRelationTO> relations = null;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			ArrayList<Serializable> queryParams = new ArrayList<Serializable>();
			StringBuffer sb = new StringBuffer();
			sb.append("from UCMRelationTO where UUID1 = ? and relation = ? and ((attr1Char16 = ? and attr1Int = ?) or attr1Char16 = ?) order by createdTime desc");
			queryParams.add(credentialUuid);
			queryParams.add(UCMRelationTO.REL_ROLEASSG);
			queryParams.add(IUCMConstant.Role.Approver.name());
			// Approvers are matched one level above the caller's level, for example level 2 for
			// currentApprovalLevel 1. Custodian rows match at any level.
			queryParams.add(currentApprovalLevel+1);
			queryParams.add(IUCMConstant.Role.Custodian.name());
			logger.debug("getNextApprover [" + sb.toString() + "], params=" + queryParams);
			
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery(sb.toString());
	        for (int i = 0; i < queryParams.size(); i++) {
	        	query.setParameter(i, queryParams.get(i));
	        }

			relations = query.list();
			
	        // Returns null, not an empty list, when no relation matches. A non-empty result can
	        // still yield an empty list if every principal is filtered out below.
	        if (relations == null || relations.isEmpty()) {
	        	return null;
	        }

			List<UCMCredentialPrivilegeTO> privileges = new ArrayList<UCMCredentialPrivilegeTO>();
	        for (UCMRelationTO relation : relations) {
	        	UCMRelationTO.RoleAssgFacade roleFacade = relation.asRoleAssg;
	        	if (!isObjectExist(roleFacade.getPrincipalUUID())) {
	        		continue;
	        	}
	    		UCMCredentialPrivilegeTO privTO = new UCMCredentialPrivilegeTO(roleFacade.getCredentialUUID(), 
	    				roleFacade.getPrincipalUUID(), 
	    				roleFacade.getPrincipalObjectClass(), 
	    				roleFacade.getRole(), 
	    				roleFacade.getApprovalLevel(), 
	    				relation.getSequence());
	    		privileges.add(privTO);    
			}

			return privileges;
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}
	
	/**
	 * Get all relations information by relation and creator user.
	 * The user UUID is stored in creatorUUID.
	 */
	@SuppressWarnings("unchecked")
	public List<UCMRelationTO> getLatestRelationsByRelationAndCreator(ISession session, UCMRequestTO request) {
		List<UCMRelationTO> lst = null;
		
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			String clientType = request.getCheckOutSsoProtocol();
			// Only the TOAD and VNC protocols map to a relation type; any other protocol keeps -1
			// and is queried with it. A null protocol throws NullPointerException here, before a
			// session is opened.
			int relation = -1;
			if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.TOAD.name())) {
				relation = UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE;
			} else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name())) {
				relation = UCMRelationTO.REL_REQ_WITH_VNC;
			}
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();		
			Query q = hSession.createQuery("from UCMRelationTO where relation=? and creatorUUID=?");
			q.setParameter(0, relation);
			q.setParameter(1, session.getUserUUID() );
			lst = q.list();
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
		return lst;
	}
	
	/**
	 * Get list of custodian uuid on specified user uuid, group, and request uuid.
	 * @param hs Hibernate session
	 * @param groupUUIDList Usergroups uuid
	 * @param req Request
	 * @param userUuid User uuid
	 * @return List of custodian uuid
	 */
	@SuppressWarnings("unchecked")
	public List<String> getCustodianUuid(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUuid){
		StringBuffer sb = new StringBuffer(
		"select rel.UUID1 from UCMRelationTO rel ");
		
		sb.append("where rel.relation = ? and rel.UUID2 in ");
		sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? ");
		sb.append("and rel.attr1Char16 = ? and (rel.UUID2 = ? ");
		// The group IN clause is added only for a non-empty list, since an empty IN list would
		// form an invalid query. A null list throws NullPointerException.
		if(!groupUUIDList.isEmpty()) {
			sb.append(" or rel.UUID2 in ");
			sb.append(QueryHelper.buildInQuery(groupUUIDList));
		}
		sb.append(")) ");
		
		org.hibernate.Query q = hs.createQuery(sb.toString());
		// Parameters bind in textual order: outer relation 11, inner relation 1, inner role name,
		// then the user UUID. The IN list from buildInQuery carries no positional parameters here.
		q.setParameter(0, UCMRelationTO.REL_REQCRED);
		q.setParameter(1, UCMRelationTO.REL_ROLEASSG);
		q.setParameter(2, IUCMConstant.Role.Custodian.name());
		q.setParameter(3, userUuid);
		
		return q.list();
	}
	
	/**
	 * Get list of approval level on specified user uuid, group and request uuid
	 * @param hs Hibernate session
	 * @param groupUUIDList Usergroups uuid
	 * @param req Request
	 * @param userUuid User uuid
	 * @return List of approval levels
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> getCurrentApprovalLevel(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUuid){
		StringBuffer sb = new StringBuffer(
		"select rel.attr1Int from UCMRelationTO rel ");
		
		sb.append("where rel.UUID1 in(");
		sb.append("select rel.UUID2 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 = ?");
		sb.append(") ");
		sb.append("and rel.attr1Char16 = ? and (rel.UUID2 = ?");
		// The empty list case is skipped, as in getCustodianUuid, so the clause stays "(rel.UUID2
		// = ?)".
		if(!groupUUIDList.isEmpty()) {
			sb.append(" or rel.UUID2 in ");
			sb.append(QueryHelper.buildInQuery(groupUUIDList));
		}
		sb.append(") ");
		
		org.hibernate.Query q = hs.createQuery(sb.toString());
		q.setParameter(0, UCMRelationTO.REL_REQCRED);
		q.setParameter(1, req.getUUID());
		q.setParameter(2, IUCMConstant.Role.Approver.name());
		q.setParameter(3, userUuid);
		
		return q.list();
	}
	
	/**
	 * Find existing relation for specified relation argument. If existing
	 * relation needed to be updated then return it otherwise return new one.
	 * 
	 * @param hs Hibernate session
	 * @param relation Relation
	 * @return Instance of existing or new one relation
	 */
    public UCMRelationTO editRelation(org.hibernate.Session hs, UCMRelationTO relation) {
    	
    	UCMRelationTO editable = null;
        // UUID1 is the only key field checked. Null UUID2 or any sequence value is passed to the
        // query unchanged.
        if (relation.getUUID1() == null || relation.getUUID1().length() == 0) {
        	throw new SystemException.JavaRuntimeException("UUID1 is not set on relation " + relation.getRelation());
        }
        // The lookup key is UUID1, relation, UUID2 and sequence. Two relations differing only in
        // sequence are separate rows.
        Query query = hs.createQuery("from UCMRelationTO where UUID1 = ? and relation = ? and UUID2 = ? and sequence = ?");
        query.setString(0, relation.getUUID1());
        query.setInteger(1, relation.getRelation());
        query.setString(2, relation.getUUID2());
        query.setLong(3, relation.getSequence());
        logger.debug("editRelation [" + query.getQueryString() + "], params:" + relation.getUUID1() + "," + relation.getRelation() + "," + relation.getUUID2() + "," + relation.getSequence());
        List<?> queryResult = query.list();
        if (queryResult.size() > 0) {
        	editable = (UCMRelationTO) queryResult.get(0); 
        }
        // When no row matches, the caller's object itself is returned and becomes the instance to
        // save. When a row matches, the persistent row is overwritten from the argument and the
        // argument stays detached.
        if (editable == null) {
        	editable = relation;
        } else {
        	editable.setFrom(relation);
        }
        return editable;
    }
    
    /**
     * Save or delete relation to the underlying database.
     * 
     * @param hs Hibernate session
     * @param relations Relation
     */
    public void saveRelations(org.hibernate.Session hs, LazyLoadedList<UCMRelationTO> relations) {
    	if (relations == null) {
    		return;
    	}

    	// Removed entries are deleted before current ones are saved, so a relation that was
    	// removed and then added again with the same key is rewritten, not deleted after its save.
    	// Each entry is first resolved by editRelation, so the session deletes or updates the
    	// persistent instance that matches on UUID1, relation, UUID2 and sequence.
    	for (int i = 0; i < relations.removedSize(); i++) {
    		UCMRelationTO r = relations.getRemoved(i);
	        UCMRelationTO editable = editRelation(hs, r);
	        hs.delete(editable);
    	}
    	for (int i = 0; i < relations.size(); i++) {
    		UCMRelationTO r = relations.get(i);	        
	        UCMRelationTO editable = editRelation(hs, r);
	        hs.saveOrUpdate(editable);
    	}
    	// The list is marked clean only after every delete and saveOrUpdate has been issued. An
    	// exception from any of them leaves the removed and current entries in place so the caller
    	// can retry.
    	relations.markClean();
    }
    
    /**
     * Save the latest relations into underlying database.
     * The delete and the insert run in separate transactions.
     */
    public void saveLatestRelationsByRelationAndCreator(ISession session, LazyLoadedList<UCMRelationTO> relations) {
    	
		if (relations == null || relations.size() < 1) {
    		return;
		}

    	// Every relation of the first entry's type created by the session user is removed before
    	// inserting, so the list replaces that user's earlier set. The type is taken from the
    	// first entry only, so all entries are expected to share one relation type. The delete
    	// commits in its own session and swallows failures, so an insert failure afterwards leaves
    	// the old rows already gone.
    	deleteRelationByRelationAndCreator(session, relations.get(0));
    	
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
			Session hSession = sw.getSession();
			
	    	for (int i = 0; i < relations.size(); i++) {
	    		UCMRelationTO r = relations.get(i);	        
		        logger.debug("Insert relation: " + r.toString());
		        hSession.saveOrUpdate(r);
	    	}
	    	// Nothing is stored unless this commit runs. An exception from any saveOrUpdate skips
	    	// it and the wrapper is closed without committing.
	    	sw.commit();
		} finally {			
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
    }

	public void insertApprovalComment(String requestUuid, String actorUuid, 
			String action, String comment, int workflowState, int approvalLevel) {
		
		// Null, empty and whitespace-only comments are not stored and no session is opened.
		if (comment == null || comment.isEmpty() || comment.trim().isEmpty()) {
			logger.debug("Comment is empty, saving comment to relation table skipped");
			return;
		}
		
		HibernatePersistenceProvider.SessionWrapper sw = null;
		MethodLogger ml = MethodLogger.enter(logger, 
				"ucmRepositoryRelation.insertApprovalComment",
				requestUuid, actorUuid, action, comment,
				String.valueOf(workflowState), String.valueOf(approvalLevel));
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
			Session hSession = sw.getSession();		
			UCMRelationTO relation = new UCMRelationTO();
			relation.setUUID1(requestUuid);
			relation.setRelation(UCMRelationTO.REL_CHGHIST);
			relation.setUUID2(actorUuid);
			// The current millis serve as sequence, so editRelation normally finds no existing
			// row. Two comments by the same actor on the same request in the same millisecond
			// would overwrite one another.
			relation.setSequence(System.currentTimeMillis());
			relation.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());
			relation.setObjectClass2(EnumConstant.ObjectClass.User.name());
			relation.setCreatedTime(new Date());
			relation.setAttr2Char32(action);
			// Anything over 128 characters is cut to its first 128, which matches the width the
			// attr4Char128 setter name gives.
			if (comment.length() > 128) {
				logger.warn("Comment length more then 128 characters, comment will be truncated to 128 characters, original comment: '" + comment + "'");
				comment = comment.substring(0, 128);
			}
			relation.setAttr4Char128(comment);
			relation.setAttr1Int(workflowState);
			relation.setAttr2Int(approvalLevel);
		        
			UCMRelationTO editable = editRelation(hSession, relation);
			hSession.saveOrUpdate(editable);
		} finally {
			// This path calls sw.close() instead of commit; whether the save persists depends on
			// the wrapper's close behaviour.
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}		
	}
    /**
     * Delete all records that described by specified uuid value.
     * 
     * @param hs Hibernate session
     * @param uuid1 Value that describe by obj1 field
     * @return Number of deleted row on database.
     */
    public int deleteAllRelationsByObj1(org.hibernate.Session hs, String uuid1) {
    	// This is a bulk HQL delete, so it bypasses entity instances loaded in the session and
    	// their cascades. The returned count is the number of rows removed.
    	org.hibernate.Query query = hs.createQuery("delete from UCMRelationTO where UUID1 = ?");
    	query.setParameter(0, uuid1);
    	logger.debug("deleteAllRelationsByObj1 [" + query.getQueryString() + "], params:" + uuid1);
    	return query.executeUpdate();
    }
    
    /**
     * Delete records that specified by uuid value on obj1 field and 
     * relation type
     * 
     * @param hs Hibernate session
     * @param uuid1 Value that described by ob1 field
     * @param relation Relation type
     * @return Number of deleted row on database
     */
    public int deleteRelationsByObj1(org.hibernate.Session hs, String uuid1, int relation) {
    	
    	org.hibernate.Query query = hs.createQuery("delete from UCMRelationTO where UUID1 = ? and relation = ?");
    	query.setParameter(0, uuid1);
    	query.setParameter(1, relation);
    	logger.debug("deleteAllRelationsByObj1 [" + query.getQueryString() + "], params:" + uuid1 + "," + relation);
    	return query.executeUpdate();
    }
    
    public void deleteRelationByRelationAndCreator(ISession session, UCMRelationTO relation) {
    	HibernatePersistenceProvider.SessionWrapper sw = null;
    	try {
    		sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
        	Query qr = sw.getSession().createQuery("delete from UCMRelationTO where relation=? and creatorUUID=?");
        	qr.setInteger(0, relation.getRelation());
        	qr.setString(1, session.getUserUUID());
        	qr.executeUpdate();
        	logger.debug("Delete relation=" + relation.getRelation() + " and creatorUUID=" + session.getUserUUID());
        	sw.commit();
    	} catch (Exception e) {
    		logger.debug("Relation not found:" + relation.toString());
    	} finally {
    		UCMRepositoryHelper.closeSessionWrapper(sw);
    	}
    }
    
    private boolean isObjectExist(String uuid) {
    	IBaseObject object = context.getQueryService().findObjectByUUID(context.getServerSession(), uuid, null);
    	return (object != null ? true : false);
    }
}
