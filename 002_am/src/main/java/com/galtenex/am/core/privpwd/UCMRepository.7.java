package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository for credential queries and updates; each public method opens its own session wrapper
 * and always closes it in a finally block.
 */
public class UCMRepository {

    private Logger logger = Logger.getLogger(UCMRepository.class);
    private final IServerContext context;

    /**
     * Lists credentials matching every non-null filter, each loaded with its decrypted password,
     * checkout entries, attributes and tag descriptors. A null roles list turns off role checks;
     * an empty one is filled with every role, which changes the caller's list.
     */
    public Collection<UCMCredentialTO> listCredentials(ISession session, List<IUCMConstant.Role> roles, EnumConstant.ObjectClass credentialType, List<IPasswordSafe> safe,
            List<IPasswordTargetResource> targetResource, List<IUCMCredentialTag> tag, List<IUCMConstant.WorkflowState> credentialState,
            UCMSearchParams searchParams) {



        searchParams = (null == searchParams) ? new UCMSearchParams() : searchParams;
        EnumConstant.ObjectClass persistenceClass = (null == credentialType) ? EnumConstant.ObjectClass.UCMCredential : credentialType;
        boolean ADFTemplateOnly = searchParams.isAdfTemplateOnly();
        String assignedUserId = searchParams.getAssignedUser();
        boolean filterAssignedUser = (assignedUserId != null);
        String assignedRole = searchParams.getAssignedRole();
        boolean filterAssignedRole = (assignedRole != null);
        HibernatePersistenceProvider.SessionWrapper sw = null;

        try {
            List<Object> queryParams = new ArrayList<Object>();
            StringBuffer sb = new StringBuffer();
            // The HQL is built piece by piece and queryParams gets values in the same order as the
            // '?' marks. Any new clause must add its parameters at the point where it appends its
            // text.
            sb.append("from ").append(UCMObjectClassPersistenceMapping.getPersistenceClass(persistenceClass).getSimpleName()).append(" c");
            if (ADFTemplateOnly) {
                sb.append(", Attribute a");
            }
            if (filterAssignedUser) {
                sb.append(", UCMRelationTO rel");
            }
            // This flag is true once the " where" keyword has been written. Later clauses then
            // open with " and" instead of " where".
            boolean orClause = false;
            if (credentialType != null) {
                boolean orClauseInner = false;
                if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                sb.append((orClause) ? " c.class = ? " : " where (c.class = ? ");
                orClauseInner = true;
                orClause = true;
                queryParams.add(persistenceClass.name());
                if (orClauseInner) sb.append(")");
            }
            else {
                // With no type given, every mapped object class is ORed together. For mappings A
                // and B this builds " where (c.class = ?  or  c.class = ? )" with params [A, B].
                boolean orClauseInner = false;
                for (UCMObjectClassPersistenceMapping ocMapping : UCMObjectClassPersistenceMapping.values()) {
                    EnumConstant.ObjectClass oc = ocMapping.getObjectClass();
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.class = ? " : " where (c.class = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(oc.name());
                }
                if (orClauseInner) sb.append(")");
            }
            if (credentialState != null) {
                boolean orClauseInner = false;
                // The states are ORed inside a single parenthesised group. That group is ANDed
                // with the filters before it.
                for (IUCMConstant.WorkflowState state : credentialState) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.intWorkflowState = ? " : " where (c.intWorkflowState = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(state.code());
                }
                if (orClauseInner) sb.append(")");
            }
            if (searchParams.getObjectStatus() != null) {
                boolean orClauseInner = false;
                if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                sb.append((orClause) ? " c.status = ? " : " where (c.status = ? ");
                orClauseInner = true;
                orClause = true;
                queryParams.add(searchParams.getObjectStatus().name());
                if (orClauseInner) sb.append(")");
            }
            if (safe != null) {
                boolean orClauseInner = false;
                for (IPasswordSafe sf : safe) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.safeUUID = ? " : " where (c.safeUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(sf.getUUID());
                }
                if (orClauseInner) sb.append(")");
            }
            if (targetResource != null) {
                boolean orClauseInner = false;
                for (IPasswordTargetResource target : targetResource) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.targetResourceUUID = ? " : " where (c.targetResourceUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(target.getUUID());
                }
                if (orClauseInner) sb.append(")");
            }
            String targetRscStoreId = null;
            if (searchParams.getTargetResourceStoreId() != null) {
                targetRscStoreId = searchParams.getTargetResourceStoreId();
            }
            // An explicit target resource list takes priority over the store id. When both are
            // present, only the list filters.
            if (targetRscStoreId != null && (targetResource == null || targetResource.size() == 0)) {
                // Here orClause is only false when no class mapping exists, so this clause usually
                // joins with " and".
                if (orClause) sb.append(" and ");
                // A store id such as "S1" matches target UUIDs that start with "S1:". An empty
                // store id instead selects UUIDs that contain no colon at all.
                if (targetRscStoreId.length() > 0) {
                    sb.append("c.targetResourceUUID like ?");
                    queryParams.add(targetRscStoreId + ":%");
                }
                else {
                    sb.append("c.targetResourceUUID not like ?");
                    queryParams.add("%:%");
                }
            }
            // Credentials are matched through a subquery on tag descriptors. Tags are ORed
            // together, and each tag's listed values are ORed inside that tag's own group. A tag
            // with a null value list matches on tagId alone.
            if (tag != null && tag.size() > 0) {
                boolean orClauseInner = false;
                sb.append((orClause) ? " and ( c.UUID in(" : " where ( c.uuid in(");
                orClause = true;
                sb.append(" select t.credentialUUID from UCMCredentialTagDescriptor t");
                boolean first = true;
                for (IUCMCredentialTag t : tag) {
                    sb.append((orClauseInner) ? " or" : "");
                    sb.append((first) ? " where (t.tagId = ?" : " (t.tagId = ?");
                    orClauseInner = true;
                    first = false;
                    queryParams.add(t.getId());
                    if (t.getTypeValue() != null) {
                        sb.append(" and (");
                        boolean second = true;
                        for (String value : t.getTypeValue()) {
                            sb.append((second) ? " t.tagValue = ?" : " or t.tagValue = ?");
                            second = false;
                            queryParams.add(value);
                        }
                        sb.append(" )");
                    }
                    sb.append(")");
                }
                sb.append("))");
            }
            // The extra Attribute join keeps only credentials whose target resource has an
            // attribute named "_ADFTemplate".
            if (ADFTemplateOnly) {
                sb.append((orClause) ? " and a.UUID = c.targetResourceUUID " : " where a.UUID = c.targetResourceUUID ");
                orClause = true;
                sb.append(" and a.name = ?");
                queryParams.add("_ADFTemplate");
            }
            String id = searchParams.getCredentialId();
            if (id != null) {
                sb.append((orClause) ? " and " : " where ");
                // The id filter is a substring match. Searching for "adm" becomes the pattern
                // "%adm%".
                sb.append(" c.id like ? ");
                orClause = true;
                queryParams.add("%" + id + "%");
            }

            if (filterAssignedUser) {
                sb.append((orClause) ? " and " : " where ");
                // This joins through the role-assignment relation (relation 1) to the named user.
                // The role filter below applies only when a user filter is also given.
                sb.append(" rel.relation = ? and rel.UUID2 in (select u.UUID from User u where u.id = ?) and rel.UUID1 = c.UUID ");
                queryParams.add(1);
                queryParams.add(assignedUserId);
                orClause = true;
                if (filterAssignedRole) {
                    // valueOf throws IllegalArgumentException for a role name that is not a Role
                    // constant.
                    IUCMConstant.Role role = IUCMConstant.Role.valueOf(assignedRole);
                    sb.append(" and rel.attr1Char16 = ? ");
                    queryParams.add(role.name());
                }
            }
            String credentialUserId = searchParams.getCredentialUserId();
            if (credentialUserId != null) {
                sb.append((orClause) ? " and " : " where ");
                sb.append(" c.userId = ? ");
                orClause = true;
                queryParams.add(credentialUserId);
            }
            // Default sorting
            sb.append(" order by c.targetResourceUUID asc, c.id asc ");

            logger.trace("listCredential [" + sb.toString() + "], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sb.toString());
            // Positional parameters are bound by index from 0, in the order they were collected.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = query.list();
            UCMCredentialEncryptor encryptor = new UCMCredentialEncryptor();

            for (Object o1 : result) {
                UCMCredentialTO credential = null;
                // When Attribute or UCMRelationTO is joined, each row is an Object[] with the
                // credential first. Without a join, each row is the credential itself.
                if (o1 instanceof Object[]) {
                    Object[] o2 = (Object[]) o1;
                    credential = (UCMCredentialTO) o2[0];
                }
                else {
                    credential = (UCMCredentialTO) o1;
                }
                // The stored password is decrypted and set on the transfer object, so the returned
                // credentials carry clear text.
                String clearPwd = encryptor.getDecryptedPassword(new UCMCredential(credential));
                credential.setPassword(new Password(clearPwd));
                List<UCMCheckoutEntry> entries = listCheckoutEntries(sw.getSession(), credential, null, null);
                List<UCMCheckoutEntryTO> entriesTO = new ArrayList<UCMCheckoutEntryTO>();
                for (UCMCheckoutEntry entry : entries) {
                    entriesTO.add(entry.toCheckoutEntryTO());
                }
                credential.setCheckoutEntries(entriesTO);
                credential.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), credential.getUUID()));
                List<UCMCredentialTagDescriptor> desc = getCredentialTagDescriptorByUUID(sw.getSession(), credential.getUUID());
                if (desc != null) {
                    for (UCMCredentialTagDescriptor d : desc) {
                        credential.addCredentialTagDescriptor(d);
                    }
                }

                credentials.add(credential);
            }
            logger.debug("Returned credentials before role checking: " + credentials.size());
            for (UCMCredentialTO credential : credentials) {
                logger.debug(credential.toString());
            }
            //Filter credentials.
            List<UCMCredentialTO> allowedCredentials = new ArrayList<UCMCredentialTO>();
            if (roles != null) {
                if (roles.isEmpty()) {
                    roles.addAll(Arrays.asList(IUCMConstant.Role.values()));
                }
                // Role assignments are loaded before authorization so the authz callback can see
                // them. A credential is kept whenever some role is allowed for the session user.
                for (UCMCredentialTO credentialTO : credentials) {

                    IUCMCredential credentialObj = new UCMCredential(credentialTO);
                    Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(), credentialObj);
                    credentialTO.getRoleAssignments().loadAll(privileges);
                    for (IUCMConstant.Role role : roles) {
                        UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, credentialObj, role,null);
                        AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCredentialCheckUserHasRole(ucmAuthzCtx);
                        if (authzResult.isAllowed()) {
                            allowedCredentials.add(credentialTO);
                        }
                        logger.debug("AuthzResult {credential: " + credentialTO.getId() + ", user: " + session.getUserUUID() + ", role: " + role.name() + ", allowed: " + authzResult.isAllowed());
                    }
                }
            }
            else {
                logger.debug("Roles are null, access control is disabled");
                allowedCredentials.addAll(credentials);
            }
            logger.debug("Returned credentials after role checking: " + allowedCredentials.size());
            //Return result.
            return allowedCredentials;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Lists credentials of any of the given classes, joined with or. An empty collection applies
     * no filter and returns every UCMCredentialTO. Passwords are not decrypted here.
     */
    public Collection<UCMCredentialTO> listCredentialsByMultiClass(ISession session, Collection<EnumConstant.ObjectClass> credentialType) throws Exception {
    	HibernatePersistenceProvider.SessionWrapper sw = null;
    	try {
    	    List<Object> queryParams = new ArrayList<Object>();
    	    StringBuffer sb = new StringBuffer();
	    	sb.append("from UCMCredentialTO u");
	    	if (!credentialType.isEmpty()) {
	    		Iterator<EnumConstant.ObjectClass> iterator = credentialType.iterator();
	    		sb.append(" where u.class = ? ");
	    		queryParams.add(iterator.next().toString());
	    		while(iterator.hasNext()) {
	    			sb.append("or u.class = ? ");
	    			queryParams.add(iterator.next().toString());
	    		}
	    	}
	    	
	    	logger.trace("listCredential [" + sb.toString() + "], params=" + queryParams);
	    	sw = getSessionWrapper(true, null, null);
	    	Session hSession = sw.getSession();
	    	Query query = hSession.createQuery(sb.toString());
	    	for (int i = 0; i < queryParams.size(); i++) {
	    		query.setParameter(i, queryParams.get(i));
	    	}
	    	return query.list();
    	} finally {
    		if (sw != null) {
    			sw.close();
    		}
    	}
    }

    /**
     * Fills the request with its attributes, its linked credentials and the workflow actions
     * available to the session. Any failure is rethrown as BaseRuntimeException.
     */
    public UCMRequestTO getCompleteRequest(ISession session, UCMRequestTO request, UCMSearchParams searchParams) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(true, null, null);
            request.getAttributes().addAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));
            if (searchParams == null) {
                searchParams = new UCMSearchParams();
            }
            // This overwrites any request UUID already in the caller's searchParams, and the
            // object is reused.
            searchParams.setRequestUUID(request.getUUID());
            request.getCredentials().loadAll((ArrayList) findCredentials(session, searchParams));

            UCMWorkflowContext ucmContext = new UCMWorkflowContext(session, sw, request, false);
            UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
            workflowRequest.injectAvailableActions(session, ucmContext.getWorkflow(), ucmContext.getTransientMap());
            return request;
        } catch (Exception e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * This sets the update-checkout flag on the passed searchParams, so the caller's object is
     * changed.
     */
    public Collection<ResultTO> updateCredentialCheckOutEntries(ISession session, IUCMCredential[] credentials, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        searchParams.setUpdateCheckoutEntry(true);
        return updateCredential(session, searchParams, credentials);
    }

    /**
     * Like the checkout variant, this sets the tag flag on the caller's searchParams.
     */
    public ResultTO updateCredentialTag(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        searchParams.setUpdateCredentialTag(true);
        return updateCredential(session, credential, searchParams);
    }

    public Collection<ResultTO> updateCredential(ISession session, UCMSearchParams searchParams, IUCMCredential... credentials) {
        Collection<ResultTO> results = new ArrayList<ResultTO>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // All credentials are written in one session, with a single commit after the loop. If
            // any update throws, the commit is skipped.
            sw = getSessionWrapper(false, null, null);

            for (IUCMCredential credential : credentials) {
                ResultTO result = updateCredential(sw.getSession(), credential, searchParams);
                results.add(result);
            }
            sw.commit();
            return results;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    public ResultTO updateCredential(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);
            ResultTO result = updateCredential(sw.getSession(), credential, searchParams);
            sw.commit();
            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    public Collection<ResultTO> updateCredential(ISession session, UCMSearchParams searchParams, UCMCredentialTO... credentials) {

        Collection<ResultTO> results = new ArrayList<ResultTO>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);

            for (UCMCredentialTO credential : credentials) {
                ResultTO result = updateCredential(sw.getSession(), new UCMCredential(credential), searchParams);
                results.add(result);
            }
            sw.commit();
            return results;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Works inside the caller's Hibernate session and never commits. The password is encrypted
     * first so the credential is saved with encrypted data. Role, tag and checkout updates run
     * only when their searchParams flag is set. Attributes are always saved.
     */
    public ResultTO updateCredential(Session session, IUCMCredential credential, UCMSearchParams searchParams) {

        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateCredential", credential.toString());
        searchParams = (null == searchParams) ? new UCMSearchParams() : searchParams;
        Result result = new Result();

        new UCMCredentialEncryptor().encrypt(credential);

        saveCredential(session, credential.toCredentialTO());

        boolean isUpdateRoleAssignment = searchParams.isUpdateRoleAssignment();
        if (isUpdateRoleAssignment) {
            logger.debug("Update role assignment: " + isUpdateRoleAssignment);
            UCMCredentialTO credTO = credential.toCredentialTO();

            LazyLoadedList<UCMCredentialPrivilegeTO> roleTO = credTO.getRoleAssignments();
            LazyLoadedList<UCMRelationTO> relation = new LazyLoadedList<UCMRelationTO>();
            for (int nI = 0; nI < roleTO.addedSize(); nI++) {
                // Relations built from the added and removed privileges use sequence 0.
                UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getAdded(nI), 0L).toUCMRelationTO();
                relation.add(rel);

            }
            for (int nI = 0; nI < roleTO.removedSize(); nI++) {
                UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getRemoved(nI), 0L).toUCMRelationTO();
                // The relation is loaded before it is removed, so the list holds it as an existing
                // entry and records the removal.
                relation.load(rel);
                relation.remove(rel);
            }

            saveRelations(session, relation);
        }
        boolean isCredentialTagUpdated = searchParams.isUpdateCredentialTag();
        logger.debug("Update credential tag: " + isCredentialTagUpdated);
        if (isCredentialTagUpdated) {
            updateTagDescriptor(session,credential,credential.getCredentialTagDefinition());
        }

        boolean isChekoutEntryUpdated = searchParams.isUpdateCheckoutEntry();
        logger.debug("Update chkout entries: " + isChekoutEntryUpdated);
        if (isChekoutEntryUpdated) {
            updateCheckoutEntries(session, credential, credential.getCheckoutEntries());
        }

        LazyLoadedList<UCMAttributeTO> attributes = credential.getAttributes();
        saveAttributes(session, attributes);

        // Returns null when the result cannot be converted. The data changes made above stay in
        // the session.
        try {
            return result.toResultTO();
        } catch (AuthenticationException e) {
            logger.error("Failed to convert credential update result to ResultTO, reason: " + e.getMessage(), e);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Returns null when no relation list comes back. Assignments whose principal UUID no longer
     * resolves to an object are left out.
     */
    private Collection<UCMCredentialPrivilegeTO> getUCMPrivilegesTO(Session hibernateSession, IUCMCredential credential) {
        List<UCMRelationTO> relations = getRelationsByObj1(hibernateSession, credential.getUUID(), 1); //relation 1 = role assignment
        if (relations == null) {
            return null;
        }
        Collection<UCMCredentialPrivilegeTO> privileges = new ArrayList<UCMCredentialPrivilegeTO>();
        for (UCMRelationTO relation : relations) {

            UCMRelationTO.RoleAssgFacade roleFacade = relation.asRoleAssg;
            if(isObjectExist(roleFacade.getPrincipalUUID())){
	            UCMCredentialPrivilegeTO privTO = new UCMCredentialPrivilegeTO(roleFacade.getCredentialUUID(),roleFacade.getPrincipalUUID(),roleFacade.getPrincipalObjectClass(),
	                    roleFacade.getRole(),roleFacade.getApprovalLevel(),relation.getSequence());
	            privileges.add(privTO);
            }
        }
        return privileges;
    }
    
    /**
     * Looks up the object through the server session, not the caller's Hibernate session.
     */
    private boolean isObjectExist(String uuid){
    	IBaseObject object = context.getQueryService().findObjectByUUID(context.getServerSession(), uuid, null);
    	if (object !=null)
    		return true;
    	return false;
    }
}
