package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.util.i18n.ServerLabelManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Data access for UCM objects, mixing GenericRepository calls with direct Hibernate queries. Each
 * query method opens its own session wrapper and closes it in a finally block, so no Hibernate
 * session outlives the call.
 */
public class UCMRepository {
    
    private Logger                            logger          = Logger.getLogger(UCMRepository.class);

    private final IServerContext              context;


    /**
     * Deletes a launcher, safe, target resource or credential tag, but only when nothing still
     * refers to it. Any other object class is rejected with UCMException. A null searchParams is
     * replaced with a fresh one, and the caller's instance is changed by the class-specific setter
     * below.
     */
    public void deleteBaseObject(ISession session, IBaseObject baseObject, boolean useServerSession, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        // When useServerSession is set, the caller's session is ignored for both the usage lookup
        // and the delete.
        if (useServerSession)
            session = com.galtenex.am.core.auth.Session.SERVER_SESSION;
        String oUUID = baseObject.getUUID();
        EnumConstant.ObjectClass objectClass = baseObject.getObjectClass();
        // Launcher usage is checked against resources, not credentials. The check is a substring
        // match of the UUID inside attr_Launcher, so one resource can list several launchers. The
        // lookup always runs with the server session, whatever session was passed in.
        if (objectClass == EnumConstant.ObjectClass.UCMLauncher) {
            Criterion criteria = Restrictions.like("attr_Launcher", baseObject.getUUID(), LikeExpression.MatchMode.anywhere);
            IBaseObject rscUsed[] = context.getQueryService().listObjects(context.getServerSession(), EnumConstant.ObjectClass.UCMResource, criteria, null);
            int launcherUsedByResource = rscUsed.length;
            if (launcherUsedByResource > 0) {
                UCMException objUsedExc = new UCMException("Object '" + baseObject.getId() + "' is used by " + launcherUsedByResource + " resource(s)");
                objUsedExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
                objUsedExc.setMessageArgs(Arrays.asList(new String[] { String.valueOf(objectClass),
                    baseObject.getId(), String.valueOf(launcherUsedByResource) }));
                throw objUsedExc;
            }
            GenericRepository.getInstance().delete(session, AdminOperationTO.ActionTO.Delete, objectClass, baseObject);
            return;
        } else {
            // Only one filter is set per class, so the credential search below counts credentials
            // that use this particular object.
            if (objectClass == EnumConstant.ObjectClass.PasswordSafe) {
                searchParams.setSafeUUID(oUUID);
            } else if (objectClass == EnumConstant.ObjectClass.PasswordTargetResource) {
                searchParams.setTargetResourceUUIDs(new String[] { oUUID });
            } else if (objectClass == EnumConstant.ObjectClass.UCMCredentialTag) {
                searchParams.setTags(new String[] { oUUID });
            } else {
                throw new UCMException("Please use UpdateService to delete this object class: " + objectClass);
            }
        }
        
        // Delete only when the credential search is empty. Otherwise the exception carries the
        // class, id and count as message arguments for the localized label.
        List<UCMCredentialTO> credsUsed = findCredentials(session, searchParams);
        if (credsUsed.isEmpty()) {
            // now we found out this object is not used by any credential, let do this.
            GenericRepository.getInstance().delete(session, AdminOperationTO.ActionTO.Delete, objectClass, baseObject);
        } else {
            // if the object is used by credential(s), we raise exception.
            UCMException objUsedExc = new UCMException("Object '" + baseObject.getId() + "' is used by " + credsUsed.size() + " credential(s)");
            objUsedExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
            objUsedExc.setMessageArgs(Arrays.asList(new String[] { String.valueOf(objectClass), baseObject.getId(), String.valueOf(credsUsed.size()) }));
            throw objUsedExc;
        }
    }
    
    /**
     * Update Last Login Verification History to DB
     */
    public Result updateLastLoginVerificationHistory(ISession session, IUCMCredential credential,  IUCMConstant.Result result,
                                String message) {
        // The in-memory credential is updated first, because the values written below are read
        // back from it.
        credential.setLastLoginVerificationHistory(result, message);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            String sqlUpdate = "update versioned UCMCredentialTO c set c.lastTestLoginMsg = :newMessage" +
                    ", c.lastTestLoginTime = :newTime, c.lastTestLoginResult = :newResult where c.UUID = :UUID";
            logger.trace("updateLastLoginVerificationHistory: " + sqlUpdate);
            TimeZone tz = TimeZone.getDefault();
            // Shifts local time to GMT using the zone's raw offset, which leaves out daylight
            // saving. For example, with an offset of +8h, a local time of 10:00 is stored as
            // 02:00.
            Date gmtDate = new Date(credential.getLastTestLoginTime().getTime() - tz.getRawOffset());     
            // This wrapper is used for writing, so the update has no effect until commit() is
            // called. Close always runs, even when the update throws.
            sw = getSessionWrapper(false, null, null);
            sw.getSession().createQuery(sqlUpdate)
                .setString("newMessage", credential.getLastTestLoginMsg())
                .setTimestamp("newTime", gmtDate)
                .setInteger("newResult", credential.getLastTestLoginResult())
                .setString("UUID", credential.getUUID())
                .executeUpdate();
            
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return new Result();
    }
    
    
    /**
     * Returns null, not an empty collection, when no relation rows match, so callers must check
     * for null. Requests that cannot be loaded are skipped silently.
     */
    public Collection<UCMRequestTO> findRequestByCredentialUUID(ISession session, String uuid){
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(true, null, null);
            org.hibernate.Session hSession = sw.getSession();
            
            Query query = hSession.createQuery("select r.UUID1 from UCMRelationTO r " +
                    "where r.UUID2 = ? and r.relation = ?");
            query.setParameter(0, uuid);
            query.setParameter(1, Integer.valueOf(11));
            
            List<String> list = query.list();
            if(list.isEmpty()) {
                return null;
            }
            else {
                Collection<UCMRequestTO> requests = new ArrayList<>();
                for(String req_uuid: list) {
                    UCMRequestSearchCriteria criteria = new UCMRequestSearchCriteria(req_uuid);
                    criteria.includeCredentials();
                    criteria.includeWorkflow();
                    UCMRequestTO request = findUCMRequestBySearchCriteria(session, criteria);
                    if(request != null) {
                        requests.add(request);
                    }
                }
                return requests;
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Thin pass-through to GenericRepository. With useServerSession, the caller's session is
     * replaced by the server session.
     */
    public Collection<? extends IBaseObject> findBaseObjectsByCriteria(ISession session, String storeId, Criterion criteria,
                                EnumConstant.ObjectClass objectClass, boolean makeComplete, boolean useServerSession,
                                Map<String, String> params) {
        if (useServerSession)
            session = com.galtenex.am.core.auth.Session.SERVER_SESSION;
        return GenericRepository.getInstance().findObjectsByCriteria(session, storeId, criteria, objectClass, makeComplete,
            true, params);
    }
    
    /**
     * Get the activated credentials by target resource uuid & credential type list, sorted by id.
     * @throws Exception
     */
    public Collection<UCMCredentialTO> listCredentialsByTypeAndTargetResource(ISession session,
            Collection<EnumConstant.ObjectClass> credentialTypes, Collection<String> targetResourceUUIDs) throws Exception {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<Object> queryParams = new ArrayList<Object>();
            StringBuffer sbQuery = new StringBuffer();
            StringBuffer sbFilter = new StringBuffer();

            sbQuery.append("from UCMCredentialTO u");

            // Each type adds "u.class = ? or ". Deleting the last 3 characters removes "or " and
            // keeps one space. For example, two types give "(u.class = ? or u.class = ? )".
            if (credentialTypes != null && credentialTypes.size() > 0) {
                sbFilter.append("(");
                for (EnumConstant.ObjectClass credentialType : credentialTypes) {
                    sbFilter.append("u.class = ? or ");
                    queryParams.add(credentialType.toString());
                }
                sbFilter.delete(sbFilter.length() - 3, sbFilter.length());
                sbFilter.append(")");
            }
            if (sbFilter.length() > 0) {
                sbFilter.append(" and ");
            }
            // The status clause is always added, so the where part is never empty and only
            // Activated credentials are returned.
            sbFilter.append("(");
            sbFilter.append("u.status = ? ");
            queryParams.add(EnumConstant.ObjectStatus.Activated.name());
            sbFilter.append(")");

            if (targetResourceUUIDs != null && targetResourceUUIDs.size() > 0) {
                if (sbFilter.length() > 0) {
                    sbFilter.append(" and ");
                }
                sbFilter.append("(");
                // Same trim as above, applied to the target resource UUID alternatives.
                for (String targetResource : targetResourceUUIDs) {
                    sbFilter.append("u.targetResourceUUID = ? or ");
                    queryParams.add(targetResource);
                }
                sbFilter.delete(sbFilter.length() - 3, sbFilter.length());
                sbFilter.append(")");
            }

            if (sbFilter.length() > 0) {
                sbQuery.append(" where ");
                sbQuery.append(sbFilter.toString());
            }

            logger.trace("listCredential [" + sbQuery.toString() + "], params=" + queryParams);
            sw = getSessionWrapper(true, null, null);
            org.hibernate.Session hSession = sw.getSession();

            Query query = hSession.createQuery(sbQuery.toString());
            // Positional parameters are bound in the same order the placeholders were appended:
            // types, then status, then target resources.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMCredentialTO> res = query.list();
            // Sorted in memory by id rather than in HQL. A credential with a null id would make
            // compareTo throw.
            Collections.sort(res, new Comparator<UCMCredentialTO>() {

                @Override
                public int compare(UCMCredentialTO o1, UCMCredentialTO o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    /**
     * find all privileges by condition
     * 
     * @param targetResUUID can be omitted : use null
     * @param ucmCredentialId can be omitted : use null
     * @throws SystemException.DatabaseException.SQLException
     */
    public Collection<IPrincipal> findPrincipalsHavingCredPrivilege(ISession session, String targetResUUID, String ucmCredentialId)
                    throws SystemException.DatabaseException.SQLException {
        Collection<IPrincipal> result = new ArrayList<IPrincipal>();
        ArrayList<String> qparam = new ArrayList<String>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sql = new StringBuffer("from UCMRelationTO re");
        // Only relations of type 1 are read. The UUID1 value of each row is a credential UUID
        // selected by the optional filters. With both filters null, every credential's relations
        // match.
        sql.append(" where re.relation=1 and re.UUID1 in");
        sql.append(" (select UUID from UCMCredentialTO");
        if (targetResUUID != null) {
            sql.append(" where targetResourceUUID=?");
            qparam.add(targetResUUID);
        }
        if (ucmCredentialId != null) {
            // The id filter starts the where clause only when no target resource filter came
            // before it.
            sql.append(qparam.size() == 0 ? " where " : " and ");
            sql.append("id=?");
            qparam.add(ucmCredentialId);
        }
        sql.append(" group by UUID, targetResourceUUID");
        sql.append(") order by re.UUID1");

        logger.trace("sql : " + sql.toString());

        try {
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            for (int i = 0; i < qparam.size(); i++) {
                q.setParameter(i, qparam.get(i));
            }
            Collection<UCMRelationTO> list = q.list();
            for (UCMRelationTO o : list) {
                // Each principal gets the credential UUID as its parent. Results follow UUID1
                // order, so principals of the same credential are adjacent.
                IPrincipal principal = UserRepository.getPrincipalByShortLiveCache(o.getUUID2());
                principal.setParentUUID(o.getUUID1());
                result.add(principal);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }
    
    /**
     * Get the list of credential privileges with input userId.
     * 
     * @param role : "All" searches all roles.
     * @param userType : the localized user or group label
     * @throws Exception
     */
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivilegeByUserId(ISession session, String userStore, List<String> ids,
                            String role, String userType, String locale) throws Exception {
        
        // Direct relation rows are collected first. For user searches, privileges inherited
        // through groups are then added by AddAditionalPrivilegeByGroup.
        QueryService queryService = new QueryService();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<UCMRelationTO> list = null;
        String userUUID = null;
        UserStore store = RealmRepository.getInstance().getCompleteUserStore(userStore);
        UserRepository user = new UserRepository(store);
        Collection<UCMCredentialPrivilegeTO> result = new ArrayList<UCMCredentialPrivilegeTO>();
        ArrayList<Serializable> qparms = new ArrayList<Serializable>();
        StringBuffer sql = new StringBuffer("from UCMRelationTO where relation = 1");
        sql.append(" and objectClass2 = (:userType)");
        // The uuids clause is present only when ids is non-empty. The parameter list is bound
        // under the same condition further down, so the two checks must stay in step.
        if (ids.size()>0)
            sql.append(" and UUID2 in (:uuids)");
        if(!role.equals("All")){
            sql.append(" and attr1Char16 = :role");
        }
        
        Criterion crit = null;
        // Several ids are matched exactly with OR. A single id is parsed for wildcards and matched
        // with like. An empty single id, or no ids at all, gives an empty conjunction that matches
        // every principal.
        if(ids.size() > 1) {
            Disjunction criteria = Restrictions.disjunction();
            for(String id: ids) {
                criteria.add(Restrictions.eq("id", id));
            }
            crit = criteria;
        }
        else if(ids.size() == 1){
            Conjunction criteria = Restrictions.conjunction();
            if(ids.get(0).length()>0){
                ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(ids.get(0));
                criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
            }
            crit = criteria;
        }
        else {
            crit = Restrictions.conjunction();
        }        
        
        // userType is compared with localized labels, so it must be passed in the same locale as
        // the locale argument.
        String opt_user = ServerLabelManager.getProperty(locale, "Lbl_User");
        String opt_group = ServerLabelManager.getProperty(locale, "Lbl_Group");
        if (ids.size() > 0) {
            // A userType matching neither label leaves qparms empty, and binding an empty list to
            // "uuids" may fail in the query.
            if (userType.equals(opt_user)) {
                List<User> users = queryService.find_UsersByCriteria(
                                context.getServerSession().regenerateSessionToken(), userStore, crit, null);
                for (User u : users) {
                    qparms.add(u.getUUID());
                }
            } else if (userType.equals(opt_group)) {
                List<Group> groups = queryService.find_GroupsByCriteria(
                                context.getServerSession().regenerateSessionToken(), userStore, crit, null);
                for (Group g : groups) {
                    qparms.add(g.getUUID());
                }
            }
        }       

        //----------------------- Query Base on User/Group----------------------   
        logger.debug(sql.toString() + " Param : " + qparms);
        List<String> restrictedUUIDS = new ArrayList<String>(); 
        try {                       
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            // Any label other than the user label is queried as "Group".
            q.setParameter("userType", userType.equals(opt_user)?"User":"Group");
            if (ids.size() > 0){
                q.setParameterList("uuids", qparms);
            }
            if(!role.equals("All")){
                q.setParameter("role", role);
            }
            list = q.list();
            for(Iterator<UCMRelationTO>iterator = list.iterator(); iterator.hasNext(); ){
                UCMRelationTO relation = iterator.next();
                if (relation != null) {
                    String UUID2 = null;
                    String OBJECT_CLASS2 = null;
                    if (relation.getObjectClass2().equals("Group") && userType.equals(opt_user)){
                        UUID2 = userUUID;
                        OBJECT_CLASS2 = userType;
                    }
                    else{
                        UUID2 = relation.getUUID2();
                        OBJECT_CLASS2 = relation.getObjectClass2();
                    }
                    
                    UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(relation.getUUID1(), UUID2, EnumConstant.ObjectClass.valueOf(OBJECT_CLASS2),
                                                                                       IUCMConstant.Role.valueOf(relation.getAttr1Char16()),
                                                                                        relation.getAttr1Int(), relation.getSequence());
                    
                    result.add(cr);
                    // The raw UUID2 is recorded even when a group row was relabelled above. The
                    // group expansion uses this list to avoid repeating privileges.
                    restrictedUUIDS.add(relation.getUUID2()); // add to list because we need to query restricted users/groups
                }
            }      
            
            // query required all privilege.
            // querying based on group. Therefore we need to add each user from the group into result.
            AddAditionalPrivilegeByGroup(session, userStore, ids, role, userType, result, opt_group, restrictedUUIDS);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }

    /**
	 * @param restrictedUUIDS , the list of user UUIDs who has restricted permission. it could be from group or from user directly.
     */
    private void AddAditionalPrivilegeByGroup(ISession session, String userStore, List<String> ids,
                    String role, String userType, Collection<UCMCredentialPrivilegeTO> result, String opt_group, List<String> restrictedUUIDS) {
        // Expansion applies only to user searches. A group search already has its rows from the
        // direct query.
        if (!userType.equals(opt_group)){
        List<Object> groups = new ArrayList<Object>();
        QueryService queryService = new QueryService();
        IQueryService serv = context.getQueryService();
        
        // ---------------- Query by group
        StringBuilder queryStringGroup = new StringBuilder("select UUID1, UUID2, attr1Char16, attr1Int from UCMRelationTO where objectClass1=? and objectClass2=? and relation = 1");
        // objectClass1 and objectClass2 limit the rows to credential-to-group privileges. The role
        // filter matches the one used in the direct query.
        List queryParGroup = new ArrayList();            
        queryParGroup.add(EnumConstant.ObjectClass.UCMCredential.name());
        queryParGroup.add(EnumConstant.ObjectClass.Group.name());
        if(!role.equals("All")){
            queryStringGroup.append(" and attr1Char16=?");
            queryParGroup.add(role);
        }
        
        groups = serv.findByQuery(session, queryStringGroup.toString(), queryParGroup, null);
        if (groups == null)
        	return;

        // build matrix
        Map<String, String> userCredPair = new HashMap<String, String>(); 
        // Keyed by principal, so a principal with several direct privileges keeps only the last
        // credential UUID seen.
        for (UCMCredentialPrivilegeTO to : result) {
        	userCredPair.put(to.getPrincipalUUID(), to.getUCMCredentialUUID());
        }
        
        // ------ Query data with group
        for (Object tbl : groups){
            if (tbl instanceof Object[]){

                // Column order follows the select: 0 = credential UUID, 1 = group UUID, 2 = role,
                // 3 = approval level.
                Object arrObj[] = (Object[]) tbl;                
                
                // Get userStore
                String storeId = IUserStore.DOMAIN_STORE_ID;
                // A group UUID containing ":" selects its store from the part before the colon.
                // Otherwise the domain store is used.
                String uuid = arrObj[1].toString();
                if(uuid.contains(":")){ 
                    storeId = uuid.substring(0, uuid.lastIndexOf(":")-1);                
                }
                Group userGroup = queryService.find_GroupByUUID(context.getServerSession().regenerateSessionToken(), storeId, uuid);
                if(userGroup != null){
                    List<User> usersGrp = queryService.list_UsersByGroup(session.regenerateSessionToken(), userGroup, null);
                    if(usersGrp != null){
                        String ucmCredentialUUID = arrObj[0].toString();
                        int approvalLevel = Integer.valueOf(arrObj[3].toString());
                        // Role.valueOf throws on a role string that is not in the enum, which
                        // stops the whole expansion.
                        IUCMConstant.Role rl = IUCMConstant.Role.valueOf(arrObj[2].toString());                            
                        for (User us : usersGrp){    
                            if(us != null && ids != null && ids.size() > 0){                                
                                String wCharId = ids.get(0);
                                wCharId.replace("*", "");
                                // A member is added only if the member is in the requested store,
                                // and either the single id is empty (meaning all users) or the
                                // member's id is listed exactly. In this branch wildcard patterns
                                // are not applied to the id.
                                if(us.getUserStore().getId().equals(userStore) && ((ids.size() == 1 && ids.get(0).length() <= 0) || ids.contains(us.getId()))){
                                    // Group-derived entries use sequence 0.
                                    UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(ucmCredentialUUID, us.getUUID(), us.getObjectClass(), rl, approvalLevel, 0);
                                    result.add(cr);
                                }                           
                         
                            }
                            else if(us != null && us.getUserStore().getId().equals(userStore)){
                            	// to prevent the duplicate permission record, return the permission which is not defined under user level.
                            	if (ucmCredentialUUID != null && ( !restrictedUUIDS.contains(us.getUUID()) || !ucmCredentialUUID.equals(userCredPair.get(us.getUUID()))) ) {
                            		UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(ucmCredentialUUID, us.getUUID(), us.getObjectClass(), rl, approvalLevel, 0);
                                    result.add(cr);
                            	}                            		
                            }                            
                        }
                    } 
                }
            }
        }        
        }
    }
    
    /**
     * Get UCM Credential Privilege by userid
     * @param id the user id, or a group id when no such user exists
     * @throws Exception
     */
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivByUserStoreAndUserId(ISession session, String userStore, String id, IUCMConstant.Role role) throws Exception {
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<UCMRelationTO> list = null;
        String userUUID = null;
        String userType = null;
        UserStore store = RealmRepository.getInstance().getCompleteUserStore(userStore);
        UserRepository user = new UserRepository(store);
        Collection<UCMCredentialPrivilegeTO> result = new ArrayList<UCMCredentialPrivilegeTO>();
        ArrayList<Serializable> qparms = new ArrayList<Serializable>();
        StringBuffer sql = new StringBuffer("from UCMRelationTO where relation = 1 and UUID2 in (:uuids)");
        sql.append(" and attr1Char16 = :role");
        IUser userx = user.findUserById(session, id);
        // For a user, the user's group UUIDs go into the uuids list, so privileges granted to
        // those groups are returned as well.
        if(userx != null){
            sql.append(" and UUID2 in (:uuids)");
            userUUID = userx.getUUID();
            Collection<IGroup> groups = userx.getGroups();
            if(!groups.isEmpty()){
                for(IGroup group: groups){
                    qparms.add(group.getUUID());
                }
            }
            userType = EnumConstant.ObjectClass.User.name();
        }
        else{
            IGroup group = user.findGroupById(session, id);
            if(group != null){
                userUUID = group.getUUID();
            }
            userType = EnumConstant.ObjectClass.Group.name();
        }        

        // The principal's own UUID is always added last. It stays null when the id matches neither
        // a user nor a group.
        qparms.add(userUUID);
        logger.trace(sql.toString() + " Param : " + qparms);                
        try {                       
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            q.setParameterList("uuids", qparms);
            q.setParameter("role", role.name());
            list = q.list();
            for(Iterator<UCMRelationTO>iterator = list.iterator(); iterator.hasNext(); ){
                UCMRelationTO relation = iterator.next();           
                String UUID2 = null;
                String OBJECT_CLASS2 = null;
                // For a user lookup, rows granted through a group are reported under the user's
                // UUID and object class rather than the group's.
                if (EnumConstant.ObjectClass.valueOf(relation.getObjectClass2()) == EnumConstant.ObjectClass.Group && EnumConstant.ObjectClass.valueOf(userType) == EnumConstant.ObjectClass.User){
                    UUID2 = userUUID;
                    OBJECT_CLASS2 = userType;
                }
                else{
                    UUID2 = relation.getUUID2();
                    OBJECT_CLASS2 = relation.getObjectClass2();
                }
                
                UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(relation.getUUID1(), UUID2, EnumConstant.ObjectClass.valueOf(OBJECT_CLASS2),
                                                                                   IUCMConstant.Role.valueOf(relation.getAttr1Char16()),
                                                                                    relation.getAttr1Int(), relation.getSequence());
                result.add(cr);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }
}
