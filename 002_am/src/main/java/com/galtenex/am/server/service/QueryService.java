/*
 * A read-only query facade over the server's repositories. Each public method turns the caller's
 * session token into a session, or uses the server's own session where a flag or parameter asks
 * for it. It then delegates the lookup to a repository and converts the returned domain objects
 * into transfer objects or info beans. Single-object finders map a missing object to null. List
 * finders turn a null result collection into an empty list and skip null elements. User and group
 * searches go through the inner CriterionUtill, which turns search parameters into a criteria
 * conjunction plus "persistence." entries in a parameter map. Both are then handed either to a
 * segment listing or to a per-store user repository.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasTO.Factory;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IPersistenceProvider.SegmentCriterionFlag;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.RoleRepository;
import com.galtenex.am.core.accmgmt.UAMRepository;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LookupModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.esso.ESSORepository;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IESSOApplicationGroup;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.impl.ChallengeQuestionRepository;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.ManagerRepository;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.oauth.IOAuthClient;
import com.galtenex.am.core.oauth.OAuthRepository;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.bean.Identifiers.UserIdentifier;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoSetTO;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.KeyProviderTO;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.dto.bean.SearchParams.BaseObjectSearchParams;
import com.galtenex.am.dto.bean.SearchParams.GroupSearchParams;
import com.galtenex.am.dto.bean.SearchParams.UserSearchParams;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A set of methods to query data from our systems.
 *
 */
public class QueryService{

    /**
     * Class-wide log4j logger. The two raw-query methods near the end write to it before they
     * rethrow a failure.
     */
    static Logger logger = Logger.getLogger(QueryService.class);
    
    /**
     * Shared by every instance and built once at class load from the server context singleton. It
     * serves the delivery channel, message template and address translator lookups.
     */
    private static MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());
    /**
     * Segment repository behind the public segment methods: segment search, single-segment and
     * root lookups, children, store listing and objects in a segment.
     */
    private final SegmentRepository sr = SegmentRepository.newInstance(J2seServerContext.getInstance());
    
    /**
     * Token repository that answers the token group lookups.
     */
    private TokenRepository repository = new TokenRepository();

    /**
     * Used only to resolve the rights identities of a session. The admin role queries further down
     * call RoleRepository.getInstance() instead.
     */
    private RoleRepository roleRepository = new RoleRepository();
    /**
     * Backs the configuration lookups. The domain, server and housekeeping methods reach the same
     * repository through ServerRepository.getInstance().
     */
    private ServerRepository serverRepository = ServerRepository.getInstance();
    /**
     * Server context supplying the server session, this server's domain, the cached object
     * repository and the attribute template names. The server session is handed to repositories
     * when a query must not run under the caller's session.
     */
    private IServerContext serverContext = J2seServerContext.getInstance();
    /**
     * Manager repository for listing managers and the principals that report to a given manager.
     */
    private ManagerRepository managerRepository = new ManagerRepository();
    /**
     * Segment repository used by CriterionUtill to resolve parent and ancestor segments, and by
     * findUsers and findGroups to list objects directly inside a parent segment.
     */
    private SegmentRepository segmentRepository = SegmentRepository.newInstance(serverContext);
    /**
     * Generic repository used only by retrieveIdentitiesByObjectClass. The other generic lookups
     * go through genericRepo.
     */
    private GenericRepository gr = new GenericRepository();
    /**
     * OAuth repository that resolves OAuth clients by client id or by object id.
     */
    private OAuthRepository oauthRepository = new OAuthRepository(serverContext);

    /**
     * Builds a user repository for one user store. A null or blank id selects the system store;
     * any other id is looked up as a complete user store in the realm repository. A new repository
     * is created on every call. Example: "" gives a repository on IUserStore.SYSTEM_STORE, while
     * an id the realm repository cannot find throws ObjectNotFound.
     */
    private UserRepository getUserRepository(String userStoreId){
        IUserStore userStore = IUserStore.SYSTEM_STORE;
        if (userStoreId==null || userStoreId.trim().length()==0){
            // it's the system store
        }
        else{
            userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
        }
        // The domain store id, compared case-insensitively, is exempt from the not-found error: a
        // failed lookup for it still yields a repository, built with a null store.
        if ((userStore == null) && (!userStoreId.equalsIgnoreCase(IUserStore.DOMAIN_STORE_ID))){
            throw new QueryException.ObjectNotFound("User store " + userStoreId + " not found");
        }
        return new UserRepository(userStore);
    }
    
    /**
     * Lists all admin operations, sorted with the default comparator.
     * 
     * @param sessionToken
     * @return the list of TO objects.
     */
    public List<AdminOperationTO.OpIdTO> findAllAdminOperations(String sessionToken){
        // The policy repository supplies the full set of admin operations. The session token plays
        // no part in this lookup.
        Collection<AdminOperationTO.OpIdTO> admin_operations = PolicyRepository.getInstance().findAllAdminOperations();
        List<AdminOperationTO.OpIdTO> tos = new ArrayList<AdminOperationTO.OpIdTO>();
        if (admin_operations != null){
            // Copying into an array lets Arrays.sort order the operations with the DTO's default
            // comparator. The returned list then keeps that order.
            AdminOperationTO.OpIdTO array[] = admin_operations.toArray(new AdminOperationTO.OpIdTO[admin_operations.size()]); 
            Arrays.sort(array, AdminOperationTO.OpIdTO.DefaultComparator.instance);
            for (AdminOperationTO.OpIdTO op : array){
                // Null entries are left out of the result, so the list holds only real operations,
                // in comparator order.
                if (op == null)
                    continue;
                tos.add(op);
            }
        }
        return tos;
    }

    public List<Identity> listAdminRolesIdentitiesBySession(String sessionToken)
    {
        // Restores the caller's session and asks the role repository for the identities that
        // session holds rights through.
        ISession session = Session.restore(sessionToken);
        return roleRepository.getRightsIdentityBySession(session);
    }
    
    //-------------------------------------ESSO
    public ESSOApplicationTO findCompleteESSOApplicationById(String sessionToken, String id) {
        // The ESSO single-object finders come in pairs: the Complete variants call the
        // repository's findComplete methods, the others the plain finds. Each returns null when
        // the repository finds nothing.
        IESSOApplication esso_app = ESSORepository.getInstance().findCompleteESSOApplicationById(Session.restore(sessionToken), id);
        return (esso_app == null) ? null : esso_app.toESSOApplicationTO();
    }
    
    public ESSOApplicationTO findCompleteESSOApplicationByUUID(String sessionToken, String uuid) {
        IESSOApplication esso_app = ESSORepository.getInstance().findCompleteESSOApplicationByUUID(Session.restore(sessionToken), uuid);
        return (esso_app == null) ? null : esso_app.toESSOApplicationTO();
    }
    
    public ESSOApplicationTO findESSOApplicationById(String sessionToken, String applicationId) {
        IESSOApplication esso_app = ESSORepository.getInstance().findESSOApplicationById(Session.restore(sessionToken), applicationId);
        return (esso_app == null) ? null : esso_app.toESSOApplicationTO();
    }
    
    public ESSOApplicationTO findESSOApplicationByUUID(String sessionToken, String uuid) {
        IESSOApplication esso_app = ESSORepository.getInstance().findESSOApplicationByUUID(Session.restore(sessionToken), uuid);
        return (esso_app == null) ? null : esso_app.toESSOApplicationTO();
    }
    
    public List<ESSOApplicationTO> findESSOApplicationsByCriteria(String sessionToken, Criterion criteria) {
        // Shorthand for the three-argument overload with isGetComplete false, so each match is
        // converted as the criteria query returned it.
        return findESSOApplicationsByCriteria(sessionToken, criteria, false);
    }

    public List<ESSOApplicationTO> findESSOApplicationsByCriteria(String sessionToken, Criterion criteria, boolean isUsingServerSession, boolean isGetComplete) {
        Session session;
        // With isUsingServerSession the query runs under the server's session and the token is not
        // restored at all. Otherwise the caller's token decides what the repository may return.
        if (isUsingServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }

        Collection<IESSOApplication> collection = ESSORepository.getInstance().findESSOApplicationsByCriteria(session, criteria);
        List<ESSOApplicationTO> tos = new ArrayList<ESSOApplicationTO>();
        if (collection == null)
            return tos;
        for(IESSOApplication app : collection){
            if (app == null)
                continue;
            if (isGetComplete) {
                // In complete mode every match is reloaded by UUID under the same session before
                // conversion. A query returning N applications therefore costs N + 1 repository
                // calls.
                tos.add(ESSORepository.getInstance().findCompleteESSOApplicationByUUID(session, app.getUUID()).toESSOApplicationTO());
            } else {
                tos.add(app.toESSOApplicationTO());
            }
        }
        return tos;
    }
    
    public List<ESSOApplicationTO> findESSOApplicationsByCriteria(String sessionToken, Criterion criteria, boolean isGetComplete) {
        // Same flow as the four-argument overload, but the session always comes from the token.
        Collection<IESSOApplication> collection = ESSORepository.getInstance().findESSOApplicationsByCriteria(Session.restore(sessionToken), criteria);
        List<ESSOApplicationTO> tos = new ArrayList<ESSOApplicationTO>();
        if (collection == null)
            return tos;
        for(IESSOApplication app : collection){
            if (app == null)
                continue;
            if (isGetComplete) {
                // Each reload restores the session from the token again rather than reusing the
                // one used for the criteria query.
                tos.add(ESSORepository.getInstance().findCompleteESSOApplicationByUUID(Session.restore(sessionToken), app.getUUID()).toESSOApplicationTO());
            } else {
                tos.add(app.toESSOApplicationTO());
            }
        }
        return tos;
    }
        
    public ESSOApplicationGroupTO findCompleteESSOApplicationGroupById(String sessionToken, String id) {
        IESSOApplicationGroup esso_app_group = ESSORepository.getInstance().findCompleteESSOApplicationGroupById(Session.restore(sessionToken), id);
        return (esso_app_group == null) ? null : esso_app_group.toESSOApplicationGroupTO();
    }
    
    public ESSOApplicationGroupTO findCompleteESSOApplicationGroupByUUID(String sessionToken, String uuid) {
        IESSOApplicationGroup esso_app_group = ESSORepository.getInstance().findCompleteESSOApplicationGroupByUUID(Session.restore(sessionToken), uuid);
        return (esso_app_group == null) ? null : esso_app_group.toESSOApplicationGroupTO();
    }
    
    public ESSOApplicationGroupTO findESSOApplicationGroupById(String sessionToken, String id) {
        IESSOApplicationGroup esso_app_group = ESSORepository.getInstance().findESSOApplicationGroupById(Session.restore(sessionToken), id);
        return (esso_app_group == null) ? null : esso_app_group.toESSOApplicationGroupTO();
    }
    
    public ESSOApplicationGroupTO findESSOApplicationGroupByUUID(String sessionToken, String uuid) {
        IESSOApplicationGroup esso_app_group = ESSORepository.getInstance().findESSOApplicationGroupByUUID(Session.restore(sessionToken), uuid);
        return (esso_app_group == null) ? null : esso_app_group.toESSOApplicationGroupTO();
    }
    
    public List<ESSOApplicationGroupTO> findESSOApplicationGroupsByCriteria(String sessionToken, Criterion criteria) {
        // Group matches are converted as returned: there is no complete-reload option here. A null
        // result gives an empty list and null elements are skipped.
        Collection<IESSOApplicationGroup> collections = ESSORepository.getInstance().findESSOApplicationGroupsByCriteria(Session.restore(sessionToken), criteria);
        List<ESSOApplicationGroupTO> tos = new ArrayList<ESSOApplicationGroupTO>();
        if (collections == null) {
            return tos;
        }
        for(IESSOApplicationGroup appGrp : collections){
            if (appGrp == null)
                continue;
            tos.add(appGrp.toESSOApplicationGroupTO());
        }
        return tos;
    }    
    
    // ------------------------------- Group -------------------------------
    public Group find_CompleteGroupById(String sessionToken,  String userStoreId, String groupId){
        // Returns the domain Group rather than a TO, so callers inside this class can fill info
        // beans from it. The cast relies on the store's repository returning Group instances.
        IGroup group = getUserRepository(userStoreId).findCompleteGroupById(Session.restore(sessionToken), groupId);
        return (Group)group;
    }
    public GroupTO findCompleteGroupById(String sessionToken, String userStoreId, String groupId) {
        // Converts the complete group from find_CompleteGroupById to a TO, or returns null when no
        // group has that id in the chosen store.
        IGroup group = find_CompleteGroupById(sessionToken, userStoreId, groupId);
        return (group == null) ? null : group.toGroupTO();
    }
    
    public GroupTO findCompleteGroupByUUID(String sessionToken, String userStoreId, String uuid) {
        // UUID lookups go through static UserRepository methods, not a repository bound to one
        // store.
        IGroup group = UserRepository.findCompleteGroupByUUID(Session.restore(sessionToken), uuid);
        return (group == null) ? null : group.toGroupTO();
    }

    
    public Group find_GroupById(String sessionToken,  String userStoreId, String groupId){
        IGroup group = getUserRepository(userStoreId).findGroupById(Session.restore(sessionToken), groupId);
        return (Group)group;
    }
    public GroupTO findGroupById(String sessionToken, String userStoreId, String groupId) {
        IGroup group = find_GroupById(sessionToken, userStoreId, groupId);
        return (group == null) ? null : group.toGroupTO();
    }
    
    public GroupInfoBean findGroupInfoById(String sessionToken, String userStoreId, String groupId, GroupInfoBean template) {
        // The group is loaded complete up front, which is why the bean is filled with getComplete
        // false.
        Group grp = find_CompleteGroupById(sessionToken, userStoreId, groupId);
        if (grp == null)
        {
            return null;
        }
        return populateGroupInfoBeanByTemplate(template, grp, false);
    }
    
    public Group find_GroupByUUID(String sessionToken, String userStoreId, String groupUUID) {
        // Plain lookup by UUID through the static repository method, cast to Group for the
        // bean-filling callers.
        IGroup group = UserRepository.findGroupByUUID(Session.restore(sessionToken), groupUUID);
        return (Group)group;
    }

    public GroupTO findGroupByUUID(String sessionToken, String userStoreId, String groupUUID) {
        Group group = find_GroupByUUID(sessionToken, userStoreId, groupUUID);
        return (group == null) ? null : group.toGroupTO();
    }
    
    public GroupInfoBean findGroupInfoByUUID(String sessionToken, String userStoreId, String groupUUID, GroupInfoBean template) {
        // The bean is filled from the group as loaded by find_GroupByUUID, without a completion
        // step.
        Group group = find_GroupByUUID(sessionToken, userStoreId, groupUUID);
        if (group == null)
        {
            return null;
        }
        return populateGroupInfoBeanByTemplate(template, group, false);
    }
    
    public List<Group> find_GroupsByCriteria(String sessionToken, String userStoreId, Criterion criteria, Map<String, String> params) {
        // The params map is passed straight to the store repository. From findGroups it carries
        // the "persistence." keys built by CriterionUtill; from findGroupsByCriteria it is null.
        Collection<IGroup> collection = getUserRepository(userStoreId).findGroupsByCriteria(Session.restore(sessionToken), criteria, params);
        List<Group> tos = new ArrayList<Group>();
        if (collection == null)
            return tos;
        for (IGroup grp : collection) {
            if (grp == null)
                continue;
            tos.add((Group)grp);
        }
        return tos;
    }
    public List<GroupTO> findGroupsByCriteria(String sessionToken, String userStoreId, Criterion criteria) {
        // find_GroupsByCriteria returns an empty list rather than null, so this path only meets
        // null elements, which it skips.
        Collection<Group> collection = find_GroupsByCriteria(sessionToken, userStoreId, criteria, null);
        List<GroupTO> tos = new ArrayList<GroupTO>();
        if (collection == null)
            return tos;
        for (IGroup grp : collection) {
            if (grp == null)
                continue;
            tos.add(grp.toGroupTO());
        }
        return tos;
    }
    
    public List<GroupInfoBean> findGroups(String sessionToken, String userStoreId, GroupSearchParams params, GroupInfoBean template) {
        // The constructor below already resolves segment and member references and throws when one
        // is missing. applyTo then adds one restriction per set search field to this conjunction.
        Conjunction criteria = Restrictions.conjunction();
        CriterionUtill ctll = new CriterionUtill(params);
        ctll.applyTo(criteria);

        List<GroupInfoBean> tos = new ArrayList<GroupInfoBean>();
        HashMap<String, String> pp = new HashMap<String, String>();
        // Fills pp with the persistence parameters: the segment filter, group UUID, member UUID
        // and query limit.
        ctll.applyToParams(pp);
        // A resolved parent segment switches the search to a direct listing of that segment's
        // groups. Only parentUUID_eq or a non-empty parentId_eq lead here; an ancestor or "no
        // segment" filter stays on the store search below.
        if (ctll.parentSegment != null){
            Session ses = Session.restore(sessionToken);
            // Objects are listed with makeComplete true, so the beans are filled with getComplete
            // false and need no second load. Example: parentUUID_eq "S1" found gives
            // persistence.parentUUID=S1 in pp and takes this branch.
            List<IBaseObject> oo = segmentRepository.listObjectsInSegment(ses, ctll.parentSegment, ObjectClass.Group, criteria, true, pp);
            for (IBaseObject o : oo){
                Group grp = (Group) o;
                tos.add(populateGroupInfoBeanByTemplate(template, grp, false));
            }
            
        }
        else{
            // Store-wide criteria search. Here groups may come back incomplete, so
            // populateGroupInfoBeanByTemplate is asked to complete each one first.
            Collection<Group> collection = find_GroupsByCriteria(sessionToken, userStoreId, criteria, pp);
            if (collection == null)
                return tos;
            for (Group grp : collection) {
                if (grp == null)
                    continue;
                tos.add(populateGroupInfoBeanByTemplate(template, grp, true));
            }
        }
        return tos;
    }

    // ------------------------------- Login Module -------------------------------
    public LoginModuleTO findCompleteLoginModuleById(String sessionToken, String id) {
        // Login module finders cast the realm repository's result to LoginModule to reach
        // toLoginModuleTO. Complete and plain variants differ only in the repository method
        // called.
        LoginModule module = (LoginModule)RealmRepository.getInstance().findCompleteLoginModuleById(Session.restore(sessionToken), id); 
        return (module == null) ? null : module.toLoginModuleTO();
    }
    
    public LoginModuleTO findCompleteLoginModuleByUUID(String sessionToken, String uuid) {
        LoginModule module = (LoginModule)RealmRepository.getInstance().findCompleteLoginModuleByUUID(Session.restore(sessionToken), uuid);
        return (module == null) ? null : module.toLoginModuleTO();
    }
    
    public LoginModuleTO findLoginModuleByUUID(String sessionToken, String uuid) {
        LoginModule module = (LoginModule)RealmRepository.getInstance().findLoginModuleByUUID(Session.restore(sessionToken), uuid);
        return (module == null) ? null : module.toLoginModuleTO();
    }
    
    public LoginModuleTO findLoginModuleById(String sessionToken, String id) {
        LoginModule module = (LoginModule)RealmRepository.getInstance().findLoginModuleById(Session.restore(sessionToken), id);
        return (module == null) ? null : module.toLoginModuleTO();
    }
    
    public List<LoginModuleTO> findLoginModulesByCriteria(String sessionToken, Criterion criteria) {
        Collection<ILoginModule> collection = RealmRepository.getInstance().findLoginModulesByCriteria(Session.restore(sessionToken), criteria);
        List<LoginModuleTO> tos = new ArrayList<LoginModuleTO>();
        // The collection is iterated directly. Null elements are skipped and each module is cast
        // to LoginModule for conversion.
        for (ILoginModule module : collection) {
            if (module == null)
                continue;
            tos.add(((LoginModule)module).toLoginModuleTO());
        }
        return tos;
    }

    //Only find LoginModule that can reset user password
    public List<LoginModuleTO> findCompleteLoginModulesForResetPassword(String sessionToken, Criterion criteria) {
        // Runs the caller's criteria query first and then filters the matches. A module whose
        // handler class is "MultiChoiceLogin" stays only if one of its three sub-modules uses
        // SystemPasswordBasic; every other module is kept as is.
        Collection<ILoginModule> collection = RealmRepository.getInstance().findLoginModulesByCriteria(Session.restore(sessionToken), criteria);
        List<LoginModuleTO> tos = new ArrayList<LoginModuleTO>();
        for (ILoginModule module : collection) {
            if (module == null) {
                continue;
            }

            // The cached authentication object with the same UUID is what gets inspected and
            // returned, rather than the object from the criteria query.
            IBaseObject b = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.LoginModule, module.getUUID());
            
            // The handler class is matched as a string, so only the exact name "MultiChoiceLogin"
            // enters the sub-module check.
            if (module.getHandlerClass().equals("MultiChoiceLogin")) {
                boolean isHasSystemPasswordBasic = false;
                ILoginModule loginModule = (ILoginModule)b;
                // Walks the fixed attribute slots loginModule1 to loginModule3 in order. The
                // default branch cannot be reached, since nI only takes 0, 1 and 2.
                for (int nI = 0; nI < 3; nI++) {
                    ILoginModule eachLoginModule = null;
                    switch (nI) {
                    case 0:
                        eachLoginModule = (ILoginModule)loginModule.getAttributeBaseObjectValue("loginModule1");
                        break;
                    case 1:
                        eachLoginModule = (ILoginModule)loginModule.getAttributeBaseObjectValue("loginModule2");
                        break;
                    case 2:
                        eachLoginModule = (ILoginModule)loginModule.getAttributeBaseObjectValue("loginModule3");
                        break;
                    default:
                        break;
                    }

                    // Empty slots are skipped. The simple class name gives "SystemPasswordBasic",
                    // so a match stops the loop early. Example: slot 1 empty and slot 2
                    // SystemPasswordBasic sets the flag at nI = 1.
                    if (eachLoginModule != null && eachLoginModule.getHandlerClass().equals(SystemPasswordBasic.class.getSimpleName())) {
                        isHasSystemPasswordBasic = true;
                        break;
                    }
                }

                // A multi-choice module with no password-based sub-module is dropped from the
                // result.
                if (!isHasSystemPasswordBasic) {
                    continue;
                }
            }

            // The TO is built from the cached object b, which the code casts to LoginModule.
            tos.add(((LoginModule)b).toLoginModuleTO());
        }
        return tos;
    }
    
    // ------------------------------- Lookup Module -------------------------------
    public LookupModuleTO findCompleteLookupModuleById(String sessionToken, String id) {
        // Lookup module finders follow the same pattern as the login module ones: a cast to
        // LookupModule and null for a missing module.
        LookupModule module = (LookupModule)RealmRepository.getInstance().findCompleteLookupModuleById(Session.restore(sessionToken), id);  
        return (module == null) ? null : module.toLookupModuleTO();
    }
    
    public LookupModuleTO findCompleteLookupModuleByUUID(String sessionToken, String uuid) {
        LookupModule module = (LookupModule)RealmRepository.getInstance().findCompleteLookupModuleByUUID(Session.restore(sessionToken), uuid);
        return (module == null) ? null : module.toLookupModuleTO();
    }
    
    public LookupModuleTO findLookupModuleById(String sessionToken, String id) {
        LookupModule module = (LookupModule)RealmRepository.getInstance().findLookupModuleById(Session.restore(sessionToken), id);
        return (module == null) ? null : module.toLookupModuleTO();
    }
    
    public LookupModuleTO findLookupModuleByUUID(String sessionToken, String uuid) {
        LookupModule module = (LookupModule)RealmRepository.getInstance().findLookupModuleByUUID(Session.restore(sessionToken), uuid);
        return (module == null) ? null : module.toLookupModuleTO();
    }

    public List<LookupModuleTO> findLookupModulesByCriteria(String sessionToken, Criterion criteria) {
        Collection<ILookupModule> collection = RealmRepository.getInstance().findLookupModulesByCriteria(Session.restore(sessionToken), criteria);
        List<LookupModuleTO> tos = new ArrayList<LookupModuleTO>();
        // Null elements are skipped. Lookup modules are converted through the interface, without a
        // cast.
        for (ILookupModule module : collection) {
            if (module == null)
                continue;
            tos.add(module.toLookupModuleTO());
        }
        return tos;
    }

    // ------------------------------- Policy -------------------------------    
    public PolicyTO findCompletePolicyById(String sessionToken, String id, ObjectClass toClass) {
        // Rebuilds the constant from its string form. Enum valueOf resolves by constant name, so
        // toString must yield that name or valueOf throws IllegalArgumentException.
        ObjectClass objectClass = ObjectClass.valueOf(toClass.toString()); 
        Policy policy = (Policy) PolicyRepository.getInstance().findCompletePolicyById(Session.restore(sessionToken), id, objectClass);
        return (policy == null) ? null : policy.toPolicyTO();
    }
    
    public PolicyTO findCompletePolicyByUUID(String sessionToken, String uuid) {
        Policy policy = (Policy) PolicyRepository.getInstance().findCompletePolicyByUUID(Session.restore(sessionToken), uuid);
        return (policy == null) ? null : policy.toPolicyTO();
    }
    
    public List<PolicyTO> findPoliciesByCriteria(String sessionToken, Criterion criteria, ObjectClass toClass) {
        ObjectClass objectClass = ObjectClass.valueOf(toClass.toString()); 
        // The same name round trip as above, then a criteria query limited to that policy object
        // class, with each result cast to Policy for conversion.
        Collection<IPolicy> collection = PolicyRepository.getInstance().findPoliciesByCriteria(Session.restore(sessionToken), criteria, objectClass);
        List<PolicyTO> tos = new ArrayList<PolicyTO>();
        if (collection == null)
            return tos;
        for (IPolicy policy : collection) {
            if (policy == null)
                continue;
            tos.add(((Policy)policy).toPolicyTO());
        }
        return tos;
    }
    
    public PolicyTO findPolicyById(String sessionToken, String id, ObjectClass toClass) {
        ObjectClass objectClass = ObjectClass.valueOf(toClass.toString()); 
        Policy policy = (Policy)PolicyRepository.getInstance().findPolicyById(Session.restore(sessionToken), id, objectClass);
        return (policy == null) ? null : policy.toPolicyTO();
    }
    
    public PolicyTO getCompleteDefaultPolicy(String sessionToken, ObjectClass objectClass) {
        // Asks for the default policy of the given object class with the repository flag set to
        // true, and converts it through the interface.
        IPolicy policy = PolicyRepository.getInstance().getDefaultPolicy(Session.restore(sessionToken), objectClass, true);
        return (policy == null) ? null : policy.toPolicyTO();
    }

    public PolicyTO findPolicyByUUID(String sessionToken, String uuid) {
        Policy policy = (Policy) PolicyRepository.getInstance().findPolicyByUUID(Session.restore(sessionToken), uuid);
        return (policy == null) ? null : policy.toPolicyTO();
    }    
        
    // ------------------------------- User -------------------------------
    public IUser find_UserById(String sessionToken, String userStoreId, String userId){
        // Shorthand for the segment-aware overload with no segment, which leaves params null.
        return find_UserById(sessionToken, userStoreId, null, userId);
    }

    public IUser find_UserById(String sessionToken, String userStoreId, String segmentId, String userId){
        Map<String,String> params = null;
        // A segment id travels to the repository as a "segmentId" entry. Example: segmentId "s1"
        // gives {segmentId=s1}, while null passes no map at all.
        if (segmentId != null){
            params = new HashMap<String,String>();
            params.put("segmentId", segmentId);
        }
        return getUserRepository(userStoreId).findUserById(Session.restore(sessionToken), userId, params);
    }
    
    // Finds a user by a UserIdentifier, which may name any user store
    public IUser findUser(ISession session, UserIdentifier user, Map<String,String> params){
        
        // A UUID, when present, settles the lookup and the store and segment parts are ignored.
        if (user.getUUID() != null)
            return UserRepository.findUserByUUID(session, user.getUUID());
            
        // so the identifier should carry enough information to uniquely identify the user
        SegmentCriterionFlag sf = SegmentCriterionFlag.newInstanceById(user.getStoreId(), user.getSegmentId());
        
        return getUserRepository(user.getStoreId()).findUserById(session, sf, user.getId(), false);
        
    }

    // Finds a user by a UserIdentifier, which may name any user store
    public IUser findUser(String sessionToken, UserIdentifier user, Map<String,String> params){
        // Token-based twin of the method above. Here the segment travels as the "segmentId"
        // parameter through find_UserById instead of a segment criterion.
        if (user.getUUID() != null)
            return find_UserByUUID(sessionToken, user.getStoreId(), user.getUUID());
            
        // so the identifier should carry enough information to uniquely identify the user
        return find_UserById(sessionToken, user.getStoreId(), user.getSegmentId(), user.getId());
        
    }

    public UserInfoBean findUserInfoById(String sessionToken, String userStoreId, String userId, UserInfoBean template) {
        // Loads the user as stored. The bean is filled with getComplete true, so
        // populateUserInfoBeanByTemplate fetches the complete user when needed.
        IUser user = find_UserById(sessionToken, userStoreId, userId);
        if (user == null)
        {
            return null;
        }
        return populateUserInfoBeanByTemplate(template, user, true);
    }

    public UserTO findUserById(String sessionToken, String userStoreId, String userId) {
        IUser user = find_UserById(sessionToken, userStoreId, userId);
        return (user == null) ? null : user.toUserTO();
    }
    
    public IUser find_UserByUUID(String sessionToken, String userStoreId, String userUUID) {
        // Resolved through the static UserRepository lookup, without choosing a store repository.
        return UserRepository.findUserByUUID(Session.restore(sessionToken), userUUID); 
    }

    public UserTO findUserByUUID(String sessionToken, String userStoreId, String userUUID) {
        IUser user = find_UserByUUID(sessionToken, userStoreId, userUUID);
        return (user == null) ? null : user.toUserTO();
    }

    public UserInfoBean findUserInfoByUUID(String sessionToken, String userStoreId, String userUUID, UserInfoBean template) {
        // Same completion-on-fill approach as findUserInfoById, starting from the UUID lookup.
        IUser user = find_UserByUUID(sessionToken, userStoreId, userUUID);
        if (user == null)
        {
            return null;
        }
        return populateUserInfoBeanByTemplate(template, user, true);
    }
    
    public UserTO findCompleteUserById(String sessionToken, String userStoreId, String userId) {
        // Loads the complete user from the store picked by getUserRepository and casts it to User
        // for conversion.
        User user = (User) getUserRepository(userStoreId).findCompleteUserById(Session.restore(sessionToken), userId);
        return (user == null) ? null : user.toUserTO();
    }
    
    public UserTO findCompleteUserById(String sessionToken, String userStoreId, String userId, boolean isUseServerSession) {
        Session session;
        // When asked, the server session replaces the caller's token. Store selection still
        // follows userStoreId.
        if (isUseServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }
        
        User user = (User) getUserRepository(userStoreId).findCompleteUserById(session, userId);
        return (user == null) ? null : user.toUserTO();
    }

    public UserTO findCompleteUserByUUID(String sessionToken, String userStoreId, String userUUID) {
        // The complete UUID lookup also uses the static repository method.
        IUser user = UserRepository.findCompleteUserByUUID(Session.restore(sessionToken), userUUID);
        return (user == null) ? null : user.toUserTO();
    }
    
    public List<UserInfoBean> findUsers(String sessionToken, String userStoreId, UserSearchParams params, UserInfoBean template) {
        // Same flow as findGroups. CriterionUtill may throw when a referenced parent segment is
        // missing, and applyTo adds the user attribute restrictions as well.
        Conjunction crit = Restrictions.conjunction();
        CriterionUtill ctll = new CriterionUtill(params);
        ctll.applyTo(crit);

        ArrayList<UserInfoBean> bb = new ArrayList<UserInfoBean>();
        HashMap<String, String> pp = new HashMap<String, String>();
        ctll.applyToParams(pp);
        // A resolved parent segment switches to listing that segment's users, loaded complete, so
        // the beans are filled with getComplete false.
        if (ctll.parentSegment!=null){
            Session ses = Session.restore(sessionToken);
            List<IBaseObject> oo = segmentRepository.listObjectsInSegment(ses, ctll.parentSegment, ObjectClass.User, crit, true, pp);
            for (IBaseObject o : oo){
                User user = (User) o;
                bb.add(populateUserInfoBeanByTemplate(template, user, false));
            }
        }
        else{
            // find_UsersByCriteria returns a list and never null, so the loop needs no guard. Each
            // user is completed while its bean is filled.
            List<User> users = find_UsersByCriteria(sessionToken, userStoreId, crit, pp);
            for (User user : users) {
                bb.add(populateUserInfoBeanByTemplate(template, user, true));
            }
        }
        return bb;
    }
    /**
     * Translates one set of search parameters into criteria (applyTo) and persistence parameters
     * (applyToParams). Segment and member references are resolved eagerly in the constructor, so a
     * bad reference fails before any search runs. Those lookups use the server session rather than
     * the caller's.
     */
    private class CriterionUtill{
        BaseObjectSearchParams params;
        /**
         * Set from parentUUID_eq or a non-empty parentId_eq. Its presence makes findUsers and
         * findGroups list the segment's members directly.
         */
        ISegment parentSegment;
        /**
         * Set from ancestorUUID_eq when no parent UUID is given. It only feeds the
         * persistence.ancestorUUID parameter.
         */
        ISegment ancestorSegment;
        /**
         * True when parentId_eq is the empty string, which asks for objects that sit in no
         * segment.
         */
        boolean notInAnySegment;
        /**
         * UUID of the user named by a group search's memberId_eq. It filters groups by membership
         * through persistence.memberUUID.
         */
        String memberUUID;
        CriterionUtill(BaseObjectSearchParams bp){
            params = bp;
            
            // Collects a description of the unresolved reference so that a single exception can be
            // thrown after the branches.
            String segNotFound = null;
            // Only one segment reference is honoured, in the order parentUUID, ancestorUUID,
            // parentId. A later one is ignored when an earlier one is set.
            if (params.parentUUID_eq != null){
                parentSegment = segmentRepository.findSegmentByUUID(serverContext.getServerSession(), params.parentUUID_eq, false);
                if (parentSegment==null)
                    segNotFound = "parentUUID=" + params.parentUUID_eq;
            }
            else if (params.ancestorUUID_eq != null){
                ancestorSegment = segmentRepository.findSegmentByUUID(serverContext.getServerSession(), params.ancestorUUID_eq, false);
                if (ancestorSegment==null)
                    segNotFound = "ancestorUUID=" + params.ancestorUUID_eq;
            }
            else if (params.parentId_eq != null){
                // An empty parent id is a request, not an error: it marks notInAnySegment and
                // skips the lookup.
                if (params.parentId_eq.length()==0)
                    notInAnySegment = true;
                else{
                    // A non-empty parent id is looked up within the store named by
                    // parentStoreId_eq.
                    parentSegment = segmentRepository.findSegmentById(serverContext.getServerSession(), params.parentStoreId_eq, params.parentId_eq, false, null);
                    if (parentSegment==null)
                        segNotFound = "parentId=" + params.parentId_eq;
                }
            }
            
            // Example: parentUUID_eq "X" with no such segment throws
            // SpecifiedParentObjectNotFound("parentUUID=X").
            if (segNotFound != null)
                throw new QueryException.SpecifiedParentObjectNotFound(segNotFound);
            
            // Member resolution applies only to group searches.
            if (bp instanceof GroupSearchParams){
                GroupSearchParams gsp = (GroupSearchParams)bp;
                if (gsp.memberId_eq != null){
                    
                    SegmentCriterionFlag segcrit;
                    // The member is looked up in the system store. When memberParentId_eq is set,
                    // it is narrowed to that segment with an empty store id; otherwise no segment
                    // criterion applies.
                    if (gsp.memberParentId_eq != null)
                        segcrit = SegmentCriterionFlag.newInstanceById("", gsp.memberParentId_eq);
                    else
                        segcrit = SegmentCriterionFlag.NO_CRITERION;
                    IUser user = getUserRepository("").findUserById(serverContext.getServerSession(), segcrit, gsp.memberId_eq, false);
                    // An unknown member aborts the search with ObjectNotFound rather than
                    // returning an empty result.
                    if (user==null)
                        throw new QueryException.ObjectNotFound("User specified by member is not found");
                    memberUUID = user.getUUID();
                }
            }
        }
        
        /**
         * Adds one restriction per non-null field, all inside the caller's single conjunction.
         * Equality fields use Restrictions.eq and the _like fields use Restrictions.like with
         * MatchMode.start. Example: id_eq "bob" plus name_like "B" adds two restrictions to the
         * same conjunction.
         */
        void applyTo(Conjunction crit){

            if (params.uuid_eq != null)
                crit.add(Restrictions.eq("UUID", params.uuid_eq));
            if (params.id_eq != null)
                crit.add(Restrictions.eq("id", params.id_eq));
            if (params.idUpper_eq != null)
                crit.add(Restrictions.eq("idUpper", params.idUpper_eq));
            if (params.id_like != null)
                crit.add(Restrictions.like("id", params.id_like, MatchMode.start));
            if (params.idUpper_like != null)
                crit.add(Restrictions.like("idUpper", params.idUpper_like, MatchMode.start));
            if (params.name_eq != null)
                crit.add(Restrictions.eq("name", params.name_eq));
            if (params.name_like != null)
                crit.add(Restrictions.like("name", params.name_like, MatchMode.start));
            if (params.dn_eq != null)
                crit.add(Restrictions.eq("DN", params.dn_eq));
            if (params.dn_like != null)
                crit.add(Restrictions.like("DN", params.dn_like, MatchMode.start));
            // User searches also match attribute values. attributes_eq must be non-null here,
            // since its key set is read.
            if (params instanceof UserSearchParams){
                UserSearchParams uparms = (UserSearchParams)params;
                for (String anam : uparms.attributes_eq.keySet()){
                    // Attribute names are prefixed to form the criterion property. Example:
                    // attribute "mail" becomes the key "attr_mail".
                    String key = "attr_" + anam;
                    crit.add(Restrictions.eq(key, uparms.attributes_eq.get(anam)));
                }
            }
        }
        /**
         * The argument shadows the field of the same name, hence this.params for the search
         * parameters. The segment entries are exclusive: no segment, then parent, then ancestor,
         * in that order.
         */
        void applyToParams(Map<String, String> params){
            if (notInAnySegment)
                params.put("persistence.parentUUID", "");
            else if (parentSegment != null)
                params.put("persistence.parentUUID", parentSegment.getUUID());
            else if (ancestorSegment != null)
                params.put("persistence.ancestorUUID", ancestorSegment.getUUID());
            if (this.params.groupUUID_eq != null){
                params.put("persistence.groupUUID", this.params.groupUUID_eq);
            }
            if (memberUUID != null){
                params.put("persistence.memberUUID", memberUUID);
            }
            // Only a positive limit is passed on, as a string. Example: 50 gives "50", while 0 or
            // a negative value sets no limit.
            if (this.params.queryLimit > 0){
                params.put("persistence.query.limit", String.valueOf(this.params.queryLimit));
            }
            
        }
    }
    
    public List<UserTO> findUsersByCriteria(String sessionToken, String userStoreId, Criterion criteria) {
        // No persistence parameters here: the caller's criterion is the whole filter.
        List<User> users = find_UsersByCriteria(sessionToken, userStoreId, criteria, null);
        List<UserTO> tos = new ArrayList<UserTO>();
        for (User user : users) {
            if (user == null)
                continue;
            tos.add(user.toUserTO());
        }
        return tos;
    }
    
    public List<User> find_UsersByCriteria(String sessionToken, String userStoreId, Criterion criteria, Map<String,String> params) {
        // The store repository answers the query. A null collection gives an empty list, null
        // users are skipped and each result is cast to User.
        Collection<IUser> collection = getUserRepository(userStoreId).findUsersByCriteria(Session.restore(sessionToken), criteria, params);
        List<User> tos = new ArrayList<User>();
        if (collection == null)
            return tos;
        for (IUser user : collection) {
            if (user == null)
                continue;
            tos.add((User)user);
        }
        return tos;
    }
    
    // ------------------------------- UserStore -------------------------------    
    public UserStoreTO findUserStoreById(String sessionToken, String id) {
        // User store finders cast the realm repository's result to UserStore for toUserStoreTO and
        // return null when none is found.
        UserStore store = (UserStore)RealmRepository.getInstance().findUserStoreById(Session.restore(sessionToken), id);
        return (store == null) ? null : store.toUserStoreTO();
    }
    
    public UserStoreTO findUserStoreByUUID(String sessionToken, String uuid) {
        UserStore store = (UserStore)RealmRepository.getInstance().findUserStoreByUUID(Session.restore(sessionToken), uuid);
        return (store == null) ? null : store.toUserStoreTO();
    }
    
    public UserStoreTO findCompleteUserStoreById(String sessionToken, String id) {
        UserStore store = (UserStore)RealmRepository.getInstance().findCompleteUserStoreById(Session.restore(sessionToken), id);
        return (store == null) ? null : store.toUserStoreTO();
    }
    
    public UserStoreTO findCompleteUserStoreByUUID(String sessionToken, String uuid) {
        UserStore store = (UserStore)RealmRepository.getInstance().findCompleteUserStoreByUUID(Session.restore(sessionToken), uuid);
        return (store == null) ? null : store.toUserStoreTO();
    }
    
    public List<UserStoreTO> findUserStoresByCriteria(String sessionToken, Criterion criteria, boolean isUseServerSession) {
        Session session;
        // With the flag set, the server session runs the query instead of the caller's.
        if (isUseServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken);
        }

        Collection<IUserStore> collection = RealmRepository.getInstance().findUserStoresByCriteria(session, criteria);
        List<UserStoreTO> tos = new ArrayList<UserStoreTO>();
        if (collection == null)
            return tos;
        for(IUserStore store : collection){
            if (store == null)
                continue;
            tos.add(((UserStore)store).toUserStoreTO());
        }
        return tos;
    }

    public List<UserStoreTO> findUserStoresByCriteria(String sessionToken, Criterion criteria) {
        // Token-only overload with the same null handling as the one above.
        Collection<IUserStore> collection = RealmRepository.getInstance().findUserStoresByCriteria(Session.restore(sessionToken), criteria);
        List<UserStoreTO> tos = new ArrayList<UserStoreTO>();
        if (collection == null)
            return tos;
        for(IUserStore store : collection){
            if (store == null)
                continue;
            tos.add(((UserStore)store).toUserStoreTO());
        }
        return tos;
    }

    // ------------------------------- Domain -------------------------------    
    public List<DomainTO> findDomainsByCriteria(String sessionToken, Criterion criteria) {
        // Domains are converted after a cast to Domain. A null collection gives an empty list and
        // null entries are skipped.
        Collection<IDomain> collection = ServerRepository.getInstance().findDomainsByCriteria(Session.restore(sessionToken), criteria);
        List<DomainTO> tos = new ArrayList<DomainTO>();
        if (collection == null)
            return tos;
        for(IDomain domain : collection){
            if (domain == null)
                continue;
            tos.add(((Domain)domain).toDomainTO());
        }
        return tos;
    }
    
    public DomainTO findDomainById(String sessionToken, String id) {
        // Domain finders return null when the server repository finds nothing.
        Domain domain = (Domain)ServerRepository.getInstance().findDomainById(Session.restore(sessionToken), id);
        return (domain == null) ? null : domain.toDomainTO();
    }
    
    public DomainTO findCompleteDomainById(String sessionToken, String id) {
        Domain domain = (Domain)ServerRepository.getInstance().findCompleteDomainById(Session.restore(sessionToken), id);
        return (domain == null) ? null : domain.toDomainTO();
    }
    
    public DomainTO findDomainByUUID(String sessionToken, String uuid) {
        Domain domain = (Domain)ServerRepository.getInstance().findDomainByUUID(Session.restore(sessionToken), uuid);
        return (domain == null) ? null : domain.toDomainTO();
    }
    
    public DomainTO findCompleteDomainByUUID(String sessionToken, String uuid) {
        Domain domain = (Domain)ServerRepository.getInstance().findCompleteDomainByUUID(Session.restore(sessionToken), uuid);
        return (domain == null) ? null : domain.toDomainTO();
    }
    
    // Finds the complete domain this server belongs to
    public DomainTO findCompleteDomain(String sessionToken) {
        // Finds the complete record of the domain this server belongs to, identified by the UUID
        // from the server context.
        Session session = Session.restore(sessionToken);
        Domain domain = (Domain)ServerRepository.getInstance().findCompleteDomainByUUID(session, serverContext.getDomain().getUUID());
        return (domain == null) ? null : domain.toDomainTO();
    }
    
    // ------------------------------- Server -------------------------------    
    public List<BaseObjectTO> findServersByCriteria(String sessionToken, Criterion criteria) {
        // Servers are converted through toBaseObjectTO, with the usual empty-list and
        // null-skipping handling.
        Collection<IServer> collection = ServerRepository.getInstance().findServersByCriteria(Session.restore(sessionToken), criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        if (collection == null)
            return tos;
        for(IServer server : collection){
            if (server == null)
                continue;
            tos.add(server.toBaseObjectTO());
        }
        return tos;
    }

    public BaseObjectTO findServerById(String sessionToken, String id) {
        // Server finders return a BaseObjectTO, or null when nothing matches.
        IServer server = ServerRepository.getInstance().findServerById(Session.restore(sessionToken), id);
        return (server == null) ? null : server.toBaseObjectTO();
    }

    public BaseObjectTO findCompleteServerById(String sessionToken, String id) {
        IServer server = ServerRepository.getInstance().findCompleteServerById(Session.restore(sessionToken), id);
        return (server == null) ? null : server.toBaseObjectTO();
    }

    public BaseObjectTO findServerByUUID(String sessionToken, String uuid) {
        IServer server = ServerRepository.getInstance().findServerByUUID(Session.restore(sessionToken), uuid);
        return (server == null) ? null : server.toBaseObjectTO();
    }

    public BaseObjectTO findCompleteServerByUUID(String sessionToken, String uuid) {
        IServer server = ServerRepository.getInstance().findCompleteServerByUUID(Session.restore(sessionToken), uuid);
        return (server == null) ? null : server.toBaseObjectTO();
    }

    // ------------------------------- External interfaces -------------------------------    
    public List<User> list_UsersByGroup(String sessionToken, IGroup g, Map params){
        // The store is derived from the group's UUID through UUIDUtil.getUserStoreId and then
        // resolved by getUserRepository. The boolean passed to listUsersByGroup is false.
        Collection<IUser> users = getUserRepository(UUIDUtil.getUserStoreId(g.getUUID())).listUsersByGroup(Session.restore(sessionToken), g, false, params);
        List<User> tos = new ArrayList<User>();
        if (users == null)
            return tos;
        for (IUser user : users) {
            if (user == null)
                continue;
            tos.add((User)user);
        }
        return tos;
    }
    
    public List<UserInfoBean> listUserInfoByGroup(String sessionToken, IGroup group, UserInfoBean template, Map params){
        // Users are listed as returned and their beans are filled without a completion step.
        List<User> users = list_UsersByGroup(sessionToken, group, params);
        List<UserInfoBean> tos = new ArrayList<UserInfoBean>();
        for (User user : users) {
            tos.add(populateUserInfoBeanByTemplate(template, user, false));
        }
        return tos;
    }

    public List<UserTO> listUsersByGroup(String sessionToken, GroupTO group, Map params) {
        // Re-fetches the group by its id from the store encoded in the TO's UUID, so the live
        // group object is what lists the members.
        IGroup g = getUserRepository(UUIDUtil.getUserStoreId(group.getUUID())).findGroupById(Session.restore(sessionToken), group.getId());
        Collection<User> users = list_UsersByGroup(sessionToken, g, params);
        List<UserTO> tos = new ArrayList<UserTO>();
        if (users == null)
            return tos;
        for (IUser user : users) {
            if (user == null)
                continue;
            tos.add(user.toUserTO());
        }
        return tos;
    }
    
    /**
     * Finds all housekeeping tasks that match the given criteria.
     * 
     * @param sessionToken
     * @param criteria
     * @return
     */
    public List<HousekeepingTaskTO> findHousekeepingTasksByCriteria(String sessionToken, Criterion criteria){
        // Housekeeping tasks come from the server repository. A null result gives an empty list
        // and null tasks are skipped.
        Collection<IHousekeepingTask> collection = ServerRepository.getInstance().findHousekeepingTaskByCriteria(Session.restore(sessionToken), criteria);
        List<HousekeepingTaskTO> tos = new ArrayList<HousekeepingTaskTO>();
        if (collection == null)
            return tos;
        for(IHousekeepingTask task : collection){
            if (task == null)
                continue;
            tos.add(task.toHousekeepingTaskTO());
        }
        return tos;
    }
    
    public HousekeepingTaskTO findCompleteHousekeepingTaskById(String sessionToken, String id) {
        // Housekeeping task finders return null when nothing matches.
        IHousekeepingTask task = ServerRepository.getInstance().findCompleteHousekeepingTaskById(Session.restore(sessionToken), id);
        return (task == null) ? null : task.toHousekeepingTaskTO();
    }
    
    public HousekeepingTaskTO findCompleteHousekeepingTaskByUUID(String sessionToken, String uuid) {
        IHousekeepingTask task = ServerRepository.getInstance().findCompleteHousekeepingTaskByUUID(Session.restore(sessionToken), uuid);
        return (task == null) ? null : task.toHousekeepingTaskTO();
    }

    public HousekeepingTaskTO findHousekeepingTaskById(String sessionToken, String id) {
        IHousekeepingTask task = ServerRepository.getInstance().findHousekeepingTaskById(Session.restore(sessionToken), id);
        return (task == null) ? null : task.toHousekeepingTaskTO();
    }
    
    public HousekeepingTaskTO findHousekeepingTaskByUUID(String sessionToken, String uuid) {
        IHousekeepingTask task = ServerRepository.getInstance().findHousekeepingTaskByUUID(Session.restore(sessionToken), uuid);
        return (task == null) ? null : task.toHousekeepingTaskTO();
    }
    
    public HousekeepingTaskTO getCompleteDefaultHousekeepingTask(String sessionToken) {
        // Asks the generic repository for the single HousekeepingTask object under the
        // Infrastructure class with the View action and the flag true, and casts the result to
        // IHousekeepingTask.
        IHousekeepingTask bo = (IHousekeepingTask)genericRepo.getUniqueObject(Session.restore(sessionToken), AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.Infrastructure, null, ObjectClass.HousekeepingTask, true, null);
        return (bo != null) ? bo.toHousekeepingTaskTO() : null;
    }

    public BaseObjectTO findNASClientById(String sessionToken, String id) {
        // NAS client finders return the concrete NASClient from the realm repository, converted to
        // a base TO, or null.
        NASClient client = RealmRepository.getInstance().findNASClientById(Session.restore(sessionToken), id);  
        return (client == null) ? null : client.toBaseObjectTO();
    }
    
    public BaseObjectTO findNASClientByUUID(String sessionToken, String uuid) {
        NASClient client = RealmRepository.getInstance().findNASClientByUUID(Session.restore(sessionToken), uuid);
        return (client == null) ? null : client.toBaseObjectTO();
    }

    public BaseObjectTO findCompleteNASClientById(String sessionToken, String id) {
        NASClient client = RealmRepository.getInstance().findCompleteNASClientById(Session.restore(sessionToken), id);
        return (client == null) ? null : client.toBaseObjectTO();
    }
    
    public BaseObjectTO findCompleteNASClientByUUID(String sessionToken, String uuid) {
        NASClient client = RealmRepository.getInstance().findCompleteNASClientByUUID(Session.restore(sessionToken), uuid);
        return (client == null) ? null : client.toBaseObjectTO();
    }
    
    public List<BaseObjectTO> findNASClientsByCriteria(String sessionToken, Criterion criteria) {
        // The usual empty-list and null-skipping handling applies to NAS clients.
        Collection<NASClient> collection = RealmRepository.getInstance().findNASClientsByCriteria(Session.restore(sessionToken), criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        if (collection == null)
            return tos;
        for (NASClient client : collection) {
            if (client == null)
                continue;
            tos.add(client.toBaseObjectTO());
        }
        return tos;
    }

    // ------------------------------- DeliveryChannel -------------------------------
    public List<BaseObjectTO> findDeliveryChannelsByCriteria(String sessionToken, Criterion criteria) {
        // Delivery channels come from the shared static message repository and are converted to
        // base TOs.
        Collection<IDeliveryChannel> collection = mr.findDeliveryChannelsByCriteria(Session.restore(sessionToken), criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        if (collection == null)
            return tos;
        for (IDeliveryChannel channel : collection) {
            if (channel == null)
                continue;
            tos.add(channel.toBaseObjectTO());
        }
        return tos;
    }

    public BaseObjectTO findDeliveryChannelById(String sessionToken, String id) {
        // Delivery channel finders return null when the message repository finds nothing.
        IDeliveryChannel channel = mr.findDeliveryChannelById(Session.restore(sessionToken), id);
        return (channel == null) ? null : channel.toBaseObjectTO();
    }
    
    public BaseObjectTO findCompleteDeliveryChannelById(String sessionToken, String id) {
        IDeliveryChannel channel = mr.findCompleteDeliveryChannelById(Session.restore(sessionToken), id);
        return (channel == null) ? null : channel.toBaseObjectTO();
    }

    public BaseObjectTO findDeliveryChannelByUUID(String sessionToken, String uuid) {
        IDeliveryChannel channel = mr.findDeliveryChannelByUUID(Session.restore(sessionToken), uuid);
        return (channel == null) ? null : channel.toBaseObjectTO();
    }

    public BaseObjectTO findCompleteDeliveryChannelByUUID(String sessionToken, String uuid) {
        IDeliveryChannel channel = mr.findCompleteDeliveryChannelByUUID(Session.restore(sessionToken), uuid);
        return (channel == null) ? null : channel.toBaseObjectTO();
    }
    
    public Set<String> listAddressTranslators() {
        // A pure delegate: no session is restored, and the set comes straight from the message
        // repository.
        return mr.listAddressTranslators();
    }

    /**
     * Generic repository behind the by-UUID, by-id, by-DN, by-criteria and id-retrieval methods.
     * Although declared mid-class, it is initialised with the other instance fields when the
     * service is constructed.
     */
    GenericRepository genericRepo = new GenericRepository();
    
    public BaseObjectTO findCompleteObjectByUUID(String sessionToken, String uuid, boolean makeComplete, Map params) throws BaseRuntimeException {
        String storeId = null;
        // Looks the object up by UUID with the View action. makeComplete decides whether a
        // complete object is loaded; a miss gives null.
        IBaseObject o = genericRepo.findObjectByUUID(Session.restore(sessionToken), ActionTO.View, null, uuid, makeComplete, params);
        if (o == null)
            return null;
        return o.toBaseObjectTO();
    }
    
    public BaseObjectTO findObjectById(String sessionToken, String storeId, ObjectClass objectClass, String id, boolean makeComplete, Map<String,String> params) throws BaseRuntimeException {
        // Finds an object by store, id and object class, with the same makeComplete and params
        // pass-through as the UUID lookup.
        IBaseObject o = genericRepo.findObjectByIdClass(Session.restore(sessionToken), storeId, id, objectClass, makeComplete, params);
        if (o == null)
            return null;
        return o.toBaseObjectTO();
    }
    
    public List<BaseObjectTO> findObjectsByCriteria(String sessionToken, ObjectClass toClass, boolean makeComplete, Criterion criteria, Map params) throws BaseRuntimeException {
        String storeId = null;
        // Generic criteria search with the View action for one object class. Each result is
        // converted without a null check.
        Collection<? extends IBaseObject> bos = genericRepo.findObjectsByCriteria(Session.restore(sessionToken), ActionTO.View, null, storeId, criteria, toClass, makeComplete, true, params);
        List<BaseObjectTO> l = new ArrayList<BaseObjectTO>();
        for (IBaseObject bo : bos)
            l.add(bo.toBaseObjectTO());
        return l;
    }

    public BaseObjectTO findObjectByDN(String sessionToken, String storeId, String dn, boolean makeComplete, Map<String, String> params) {
        // Resolves a DN within the given store and returns null when nothing has that DN.
        IBaseObject o = genericRepo.findObjectByDN(Session.restore(sessionToken), storeId, dn, makeComplete, params);
        if (o == null)
            return null;
        return o.toBaseObjectTO();
    }

    /**
     * Finds an object using its DN and returns it as a BaseObjectInfoBean aggregate.
     * @param sessionToken
     * @param storeId
     * @param dn
     * @param makeComplete
     * @param params
     * @return
     */
    public BaseObjectInfoBean findObjectInfoByDN(String sessionToken, String storeId, String dn, boolean makeComplete, Map<String, String> params) {
        // The cast to BaseObject exposes setBaseObjectInfo. A null template is passed, and the
        // bean is filled from the found object.
        BaseObject o = (BaseObject)genericRepo.findObjectByDN(Session.restore(sessionToken), storeId, dn, makeComplete, params);
        if (o == null)
            return null;
        BaseObjectInfoBean b = new BaseObjectInfoBean();
        o.setBaseObjectInfo(b, null);
        return b;
    }

    /**
     * Retrieves ID of objects with given UUIDs.
     * 
     * @param uuids
     * @return the mapping from id to uuid
     */
    public Map<String, String> retrieveIdsByUUID(String sessionToken, Collection<String> uuids){
        // Null input is rejected before the session is restored. An empty collection becomes an
        // empty array for the repository.
        if (uuids==null)
            throw new IllegalArgumentException("uuids should not be NULL");
        return genericRepo.retrieveId(Session.restore(sessionToken), uuids.toArray(new String[uuids.size()]));
    }

    public Map<String, String> retreiveIdsByObjectClass(String sessionToken, String storeId, ObjectClass objectClass){
        // Rejects a null object class up front, then returns the generic repository's id map for
        // that class in the given store.
        if (objectClass==null)
            throw new IllegalArgumentException("objectClass should not be NULL");
        return genericRepo.retrieveId(Session.restore(sessionToken), storeId, objectClass);
    }

    public Map<String, IdName> retrieveIdsNamesByObjectClass(String sessionToken, String storeId, ObjectClass objectClass){
        // Same precondition as above, but the map values carry both id and name.
        if (objectClass==null)
            throw new IllegalArgumentException("objectClass should not be NULL");
        return genericRepo.retrieveIdName(Session.restore(sessionToken), storeId, objectClass);
    }
    
    public Map<String, IdName> retrieveIdsNamesByObjectClassHandler(String sessionToken, String storeId, ObjectClass objectClass, String[] handlerClasses){
        // Narrows the id and name retrieval to objects whose handler class is in the given array.
        if (objectClass==null)
            throw new IllegalArgumentException("objectClass should not be NULL");
        return genericRepo.retrieveIdName(Session.restore(sessionToken), storeId, objectClass, handlerClasses);
    }

    public Map<String, IdName> retrieveIdsNamesByCriteria(String sessionToken, String storeId, ObjectClass objectClass, Criterion criteria){
        if (objectClass==null)
            throw new IllegalArgumentException("objectClass should not be NULL");
        // Runs a criteria query without completion and keys each hit by UUID. Example: two hits
        // give two entries, each mapping a UUID to its IdName(id, name).
        Collection<? extends IBaseObject> queryResult = genericRepo.findObjectsByCriteria(Session.restore(sessionToken), storeId, criteria, objectClass, false, true, null);
        Map<String, IdName> result = new HashMap<String, IdName>();
        for(IBaseObject i:queryResult){
            result.put(i.getUUID(), new IdName(i.getId(), i.getName()));
        }
        return result;
    }
      
    public Map<String, ESSOApplicationTO> findCompleteESSOApplicationsByIds(String sessionToken, List<String> ids, boolean isUsingServerSession, Map<String, String> params) throws BaseException, BaseRuntimeException {
        Session session;
        // The flag decides whether the server session or the caller's token session performs the
        // lookups.
        if (isUsingServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }

        Map<String, ESSOApplicationTO> apps = new HashMap<String, ESSOApplicationTO>();
        // One complete lookup per id. Missing ids are left out of the map and repeated ids
        // collapse into one key. Example: ids [a, b, a] with b missing give {a=...}.
        for (String id: ids) {
            IESSOApplication app = ESSORepository.getInstance().findCompleteESSOApplicationById(session, id);
            if (app != null) {
                apps.put(id, app.toESSOApplicationTO());
            }
        }
        return apps;
    }

    // ------------------------------- Template -------------------------------    
    public BaseObjectTO findTemplateById(String sessionToken, String id) {
        // Message template finders use the shared message repository and return null on a miss.
        IMessageTemplate template = mr.findTemplateById(Session.restore(sessionToken), id);
        return (template == null) ? null : template.toBaseObjectTO();
    }
    
    public BaseObjectTO findTemplateByUUID(String sessionToken, String uuid) {
        IMessageTemplate template = mr.findTemplateByUUID(Session.restore(sessionToken), uuid);
        return (template == null) ? null : template.toBaseObjectTO();
    }
    
    public List<BaseObjectTO> findTemplateByCriteria(String sessionToken, Criterion criteria) {
        // The usual empty-list and null-skipping handling applies to templates.
        Collection<IMessageTemplate> templates = mr.findTemplateByCriteria(Session.restore(sessionToken), criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        if (templates == null)
            return tos;
        for (IMessageTemplate template : templates) {
            if (template == null)
                continue;
            tos.add(template.toBaseObjectTO());
        }
        return tos;
    }
    
    public BaseObjectTO findCompleteTemplateById(String sessionToken, String id) {
        IMessageTemplate template = mr.findCompleteTemplateById(Session.restore(sessionToken), id);
        return (template == null) ? null : template.toBaseObjectTO();
    }
    
    public BaseObjectTO findCompleteTemplateByUUID(String sessionToken, String uuid) {
        IMessageTemplate template = mr.findCompleteTemplateByUUID(Session.restore(sessionToken), uuid);
        return (template == null) ? null : template.toBaseObjectTO();
    }

    // -------------------------------SSF Policy-------------------------   
    public PolicyTO findCompleteSSFPolicy(String sessionToken, boolean isUseServerSession) {
        Session session;
        // Either the server session or the caller's session runs both lookups below.
        if (isUseServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }
        
        // Lists every SSFPolicy with no criteria. An empty or null result means there is no such
        // policy and the method returns null.
        Collection<IPolicy> collection = PolicyRepository.getInstance().findPoliciesByCriteria(session, null, ObjectClass.SSFPolicy);

        if (collection == null || (collection.size() == 0)) {
            return null;
        } else {
            // Only the first policy in the collection's iteration order is used. It is reloaded
            // complete by its UUID before conversion.
            String uuid = collection.iterator().next().getUUID();
            IPolicy policy = PolicyRepository.getInstance().findCompletePolicyByUUID(session, uuid);
            return (policy == null) ? null : policy.toPolicyTO();
        }
    }
    
    // -------------------------------ChallengeQuestion-------------------------   
    public List<ChallengeQuestionTO> findChallengeQuestionsByCriteria(String sessionToken, Criterion criteria, boolean makeComplete, Map params) {
        // Criteria, makeComplete and params all pass straight to the challenge question
        // repository. Null questions are skipped.
        Collection<IChallengeQuestion> collection = ChallengeQuestionRepository.getInstance().findChallengeQuestionsByCriteria(Session.restore(sessionToken), criteria, makeComplete, params);
        List<ChallengeQuestionTO> tos = new ArrayList<ChallengeQuestionTO>();
        if (collection == null)
            return tos;
        for (IChallengeQuestion q : collection) {
            if (q == null)
                continue;
            tos.add(q.toChallengeQuestionTO());
        }
        return tos;
    }

    public List<ChallengeQuestionTO> findAllCompleteChallengeQuestions(String sessionToken, boolean isUseServerSession, Map params) {
        ISession session;
        if (isUseServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }
        
        // Null criteria ask for every question, and the true flag loads each one complete.
        Collection<IChallengeQuestion> collection = ChallengeQuestionRepository.getInstance().findChallengeQuestionsByCriteria(session, null, true, params);
        List<ChallengeQuestionTO> tos = new ArrayList<ChallengeQuestionTO>();
        if (collection == null)
            return tos;
        for (IChallengeQuestion q : collection) {
            if (q == null)
                continue;
            tos.add(q.toChallengeQuestionTO());
        }
        return tos;
    }
    
    public Collection<ChallengeQuestionTO.ChallengeQuestion> listAllChallengeQuestions_simple(String sessionToken, boolean onlyInUse, Map<String, String> params){
        // Restores the caller's session, but the list itself is read from the server's object
        // cache without using that session.
        Session.restore(sessionToken);
        return listAllChallengeQuestions_simple_internal(onlyInUse, params);
    }
    
    Collection<ChallengeQuestionTO.ChallengeQuestion> listAllChallengeQuestions_simple_internal(boolean onlyInUse, Map<String, String> params){
        // Takes the cached ChallengeQuestion UUIDs and pre-sizes the result to that count.
        Set<String> uuids = serverContext.getCachedObjectRepository().getUUIDList(ObjectClass.ChallengeQuestion, null);
        List<ChallengeQuestionTO.ChallengeQuestion> result = new ArrayList<ChallengeQuestionTO.ChallengeQuestion>(uuids.size());
        for(String uuid : uuids){
            IChallengeQuestion q = ChallengeQuestionRepository.getInstance().getCachedChallengeQuestion(uuid);
            // UUIDs whose question is no longer cached are skipped. With onlyInUse set, questions
            // not in use are also skipped, so the result may be shorter than the UUID set.
            if (q!=null){
                if (!onlyInUse || q.isInUse())
                    result.add(q.toSimpleChallengeQuestion());
            }
        }
        return result;
    }
    
    public ChallengeQuestionTO findCompleteChallengeQuestionByUUID(String sessionToken, String uuid, Map params) {
        // Loads one question complete by UUID, passing params through, and returns null when it is
        // absent.
        IChallengeQuestion q = ChallengeQuestionRepository.getInstance().findCompleteChallengeQuestionByUUID(Session.restore(sessionToken), uuid, params);
        return (q == null) ? null : q.toChallengeQuestionTO();
    }
    
    // -------------------------------AuthnRealm -------------------------   
    public BaseObjectTO findCompleteAuthnRealmById(String sessionToken, String id) {
        // Authentication realm finders cast the result to AuthnRealm and return a base TO, or
        // null.
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findCompleteAuthnRealmById(Session.restore(sessionToken), id);
        return (realm == null) ? null : realm.toBaseObjectTO();
    }
    
    public BaseObjectTO findCompleteAuthnRealmByUUID(String sessionToken, String uuid) {
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findCompleteAuthnRealmByUUID(Session.restore(sessionToken), uuid);
        return (realm == null) ? null : realm.toBaseObjectTO();
    }
    
    public BaseObjectTO findAuthnRealmByUUID(String sessionToken, String uuid) {
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findAuthnRealmByUUID(Session.restore(sessionToken), uuid);
        return (realm == null) ? null : realm.toBaseObjectTO();
    }
    
    public BaseObjectTO findAuthnRealmById(String sessionToken, String id) {
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findAuthnRealmById(Session.restore(sessionToken), id);
        return (realm == null) ? null : realm.toBaseObjectTO();
    }
    
    public List<BaseObjectTO> findAuthnRealmsByCriteria(String sessionToken, Criterion criteria) {
        // Null realms are skipped before the cast and conversion.
        Collection<IAuthnRealm> collection = RealmRepository.getInstance().findAuthnRealmsByCriteria(Session.restore(sessionToken), criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        for (IAuthnRealm realm : collection) {
            if (realm == null)
                continue;
            tos.add(((AuthnRealm)realm).toBaseObjectTO());
        }
        return tos;
    }

    public List<BaseObjectTO> findAuthnRealmsByCriteria(String sessionToken, Criterion criteria, boolean isUsingServerSession) {
        Session session;
        // Chooses the server session or the caller's session for the realm query.
        if (isUsingServerSession) {
            session = (Session)J2seServerContext.getInstance().getServerSession();
        } else {
            session = Session.restore(sessionToken); 
        }

        Collection<IAuthnRealm> collection = RealmRepository.getInstance().findAuthnRealmsByCriteria(session, criteria);
        List<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        for (IAuthnRealm realm : collection) {
            if (realm == null)
                continue;
            tos.add(((AuthnRealm)realm).toBaseObjectTO());
        }
        return tos;
    }
    
    // -------------------------------Crypto -------------------------   
    public List<KeyInfoTO> findKeyInfosByCriteria(String sessionToken, Criterion criteria, boolean makeComplete, Map<String,String> params){
        // Key infos are converted as a collection by the IHasTO factory into KeyInfoTO instances.
        Collection<IKeyInfo> keyInfos = KeyRepository.getInstance().findKeyInfosByCriteria(Session.restore(sessionToken), criteria, makeComplete, params);
        return Factory.toTO(keyInfos, KeyInfoTO.class);
    }
    
    public List<KeyInfoTO> findKeyInfosByPurpose(String sessionToken, KeyInfo.Purpose purpose, boolean makeComplete, Map<String,String> params){
        // Selects keys by their declared purpose instead of by criteria, and converts them the
        // same way.
        Collection<IKeyInfo> keyInfos = KeyRepository.getInstance().findKeyInfosByPurpose(Session.restore(sessionToken), purpose, makeComplete, params);
        return Factory.toTO(keyInfos, KeyInfoTO.class);
    }

    public KeyInfoTO findKeyInfoById(String sessionToken, String keyId, boolean makeComplete, Map<String,String> params){
        // Single key info by id, or null when the repository finds none.
        IKeyInfo keyInfo = KeyRepository.getInstance().findKeyInfoById(Session.restore(sessionToken), keyId, makeComplete, params);
        return (keyInfo == null) ? null : keyInfo.toKeyInfoTO();
    } 
    
    public KeyInfoTO findKeyInfoByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params){
        IKeyInfo keyInfo = KeyRepository.getInstance().findKeyInfoByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
        return (keyInfo == null) ? null : keyInfo.toKeyInfoTO();
    }
    
    public List<KeyInfoSetTO> findKeyInfoSetsByCriteria(String sessionToken, Criterion criteria, boolean makeComplete, Map<String,String> params){
        // Key info sets go through the same factory conversion, to KeyInfoSetTO.
        Collection<IKeyInfoSet> keyInfos = KeyRepository.getInstance().findKeyInfoSetsByCriteria(Session.restore(sessionToken), criteria, makeComplete, params);
        return Factory.toTO(keyInfos, KeyInfoSetTO.class);
    }

    public KeyInfoSetTO findKeyInfoSetById(String sessionToken, String keyId, boolean makeComplete, Map<String,String> params){
        IKeyInfoSet keyInfo = KeyRepository.getInstance().findKeyInfoSetById(Session.restore(sessionToken), keyId, makeComplete, params);
        return (keyInfo == null) ? null : keyInfo.toKeyInfoSetTO();
    } 
    
    public KeyInfoSetTO findKeyInfoSetByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params){
        IKeyInfoSet keyInfo = KeyRepository.getInstance().findKeyInfoSetByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
        return (keyInfo == null) ? null : keyInfo.toKeyInfoSetTO();
    }
    
    public List<KeyProviderTO> findKeyProviderByCriteria(String sessionToken, Criterion criterion, boolean makeComplete, Map<String,String> params){
        // The result list is pre-sized to the provider count and every provider is converted in
        // order.
        Collection<IKeyProvider> keyProviders = KeyRepository.getInstance().findKeyProviderByCriteria(Session.restore(sessionToken), criterion, makeComplete, params);
        List<KeyProviderTO> keyProviderTos = new ArrayList<KeyProviderTO>(keyProviders.size());
        for (IKeyProvider keyProvider: keyProviders){
            keyProviderTos.add(keyProvider.toKeyProviderTO());
        }
        return keyProviderTos;
    }

    public KeyProviderTO findKeyProviderById(String sessionToken, String keyProviderId, boolean makeComplete, Map<String,String> params){
        IKeyProvider keyProvider = KeyRepository.getInstance().findKeyProviderById(Session.restore(sessionToken), keyProviderId, makeComplete, params);
        return (keyProvider == null) ? null : keyProvider.toKeyProviderTO();
    } 
    
    public KeyProviderTO findKeyProviderByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params){
        IKeyProvider keyProvider = KeyRepository.getInstance().findKeyProviderByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
        return (keyProvider == null) ? null : keyProvider.toKeyProviderTO();
    }

    public KeyProviderTO getCompleteDefaultKeyProvider(String sessionToken){
        // Fetches the single KeyProvider object under the Infrastructure class with the View
        // action and the flag true.
        IKeyProvider keyProvider = (IKeyProvider)genericRepo.findUniqueObjectByObjectClass(
                Session.restore(sessionToken), ActionTO.View, ObjectClass.Infrastructure, null, ObjectClass.KeyProvider, true, null);
        return (keyProvider == null) ? null : keyProvider.toKeyProviderTO();
    }
    
    // -------------------------------Symbolic Location Segment -------------------------   
    public List<BaseObjectTO> findSegmentsByCriteria(String sessionToken, String storeId, Criterion criteria, Map<String,String> params){
        // Lists a store's segments through sr, filtered by criteria and params, and converts them
        // with the factory.
        Collection<ISegment> segs = sr.listSegments(Session.restore(sessionToken), storeId, criteria, params);
        return Factory.toTO(segs, BaseObjectTO.class);
    }
    
    public BaseObjectTO findSegmentByUUID(String sessionToken, String uuid, boolean makeComplete){
        // Returns null when no segment has that UUID.
        ISegment seg = sr.findSegmentByUUID(Session.restore(sessionToken), uuid, makeComplete);
        return seg != null ? seg.toBaseObjectTO() : null;
    }

    public BaseObjectTO getRootSegment(String sessionToken, String storeId, boolean makeComplete){
        // Fetches the root segment of one store, or null when the repository returns none.
        ISegment seg = sr.getRootSegment(Session.restore(sessionToken), storeId, makeComplete);
        return seg != null ? seg.toBaseObjectTO() : null;
    }
    
    public List<IdName> listSegmentStoreIds(String sessionToken, String handlerClass, Map<String,String> params){
        // Returns the id and name pairs of user stores that support segments, as reported for the
        // given handler class.
        return sr.listUserStoresWithSegmentSupport(Session.restore(sessionToken), handlerClass, params);
    }
    
    public List<BaseObjectTO> listSegmentChildren(String sessionToken, String uuid, Criterion criteria, Map<String,String> params){
        // Lists the child segments of the segment with this UUID.
        Collection<ISegment> segs = sr.listChildren(Session.restore(sessionToken), uuid, criteria, params);
        return Factory.toTO(segs, BaseObjectTO.class);
    }
    
    public List<BaseObjectTO> listObjectsInSegment(String sessionToken, String segmentUUID, ObjectClass objectClass, Criterion criteria, boolean makeComplete, Map<String,String> params){
        ISession ses = Session.restore(sessionToken);
        // Resolves the segment without completing it, since only its identity is needed to list
        // its members.
        ISegment seg = sr.findSegmentByUUID(ses, segmentUUID, false);
        List<IBaseObject> oo = sr.listObjectsInSegment(ses, seg, objectClass, criteria, makeComplete, params);
        ArrayList<BaseObjectTO> tos = new ArrayList<BaseObjectTO>();
        for (IBaseObject o : oo)
            tos.add(o.toBaseObjectTO());
        return tos;
    }
    
    // ------------------------------- Admin Role -------------------------------    
    public List<RoleTO> findAdminRolesByCriteria(String sessionToken, Criterion criteria, boolean makeComplete, Map<String,String> params){
        // Role queries go through the repository singleton. The usual empty-list and null-skipping
        // handling applies.
        Collection<IRole> collection = RoleRepository.getInstance().findRolesByCriteria(Session.restore(sessionToken), criteria, makeComplete, params);
        List<RoleTO> tos = new ArrayList<RoleTO>();
        if (collection == null)
            return tos;
        for(IRole r : collection){
            if (r == null)
                continue;
            tos.add(r.toRoleTO());
        }
        return tos;
    }

    public RoleTO findAdminRoleByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params){
        // A single role by UUID, or null when none is found.
        IRole r = RoleRepository.getInstance().findRoleByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
        return r == null ? null : r.toRoleTO();
    }

    // ------------------------------- Identity -------------------------------    
    /**
     * Retrieves Identities of objects with given UUIDs.
     * 
     * @param uuids
     */
    public Map<String, Identity> retrieveIdentitiesByUUID(String sessionToken, Collection<String> uuids){
        // Null input is rejected before the session is restored. The generic repository then maps
        // each UUID to its identity.
        if (uuids==null)
            throw new IllegalArgumentException("uuids should not be NULL");
        return genericRepo.retrieveIdentitiesByUUID(Session.restore(sessionToken), uuids, null);
    }
    
    public Map<String, BaseObjectTO> retrieveObjectsByUUID(String sessionToken, Collection<String> uuids, boolean makeComplete){
        if (uuids==null)
            throw new IllegalArgumentException("uuids should not be NULL");
        // Loads the objects with the View action. Each map value is converted while its UUID key
        // is kept.
        Map<String, IBaseObject> map = genericRepo.retrieveObjectsByUUID(Session.restore(sessionToken), ActionTO.View, null, uuids, makeComplete, null);
        Map<String, BaseObjectTO> result = new HashMap<String, BaseObjectTO>();
        for(java.util.Map.Entry<String, IBaseObject> i: map.entrySet()){
            result.put(i.getKey(), i.getValue().toBaseObjectTO());
        }
        return result;
    }
    
    
    /**
     * Finds TokenGroup by id
     * @param sessionToken
     * @param id
     * @param makeComplete
     * @return
     */
    public TokenGroupTO findTokenGroupById(String sessionToken, String id, boolean makeComplete){
        // Token group lookups pass null params to the token repository and return null on a miss.
        TokenGroup g = repository.findTokenGroupById(Session.restore(sessionToken), id, makeComplete, null);
        if (g==null) return null;
        return g.toTokenGroupTO();
    }
    
    /**
     * Retrieves TokenGroup by UUID
     * @param sessionToken
     * @param uuid
     * @return
     */
    public TokenGroupTO findTokenGroupByUUID(String sessionToken, String uuid, boolean makeComplete) throws BaseException, BaseRuntimeException{
        // Same as the id lookup, keyed by UUID.
        TokenGroup g = repository.findTokenGroupByUUID(Session.restore(sessionToken), uuid, makeComplete, null);
        if (g==null) return null;
        return g.toTokenGroupTO();
    }
    
    public List<TokenGroupTO> findTokenGroupsByCriteria(String sessionToken, Criterion criteria, boolean makeComplete) throws BaseException, BaseRuntimeException{
        // Each token group from the repository is converted, without a null check on elements.
        Collection<TokenGroup> tokenGroups = repository.findTokenGroupByCriteria(Session.restore(sessionToken), criteria, makeComplete, null);
        ArrayList<TokenGroupTO> list = new ArrayList<TokenGroupTO>();
        for(TokenGroup g : tokenGroups)
            list.add(g.toTokenGroupTO());
        return list;
    }
    
    /**
     * Uses the server session only when params holds "useServerSession" with exactly the string
     * "true". Example: "TRUE", a missing key or null params all restore the caller's session.
     */
    ISession restoreSession(String sessionToken, Map<String,String> params){
        if (params!=null && "true".equals(params.get("useServerSession")))
            return serverContext.getServerSession();
        return Session.restore(sessionToken);
    }
    
    public BaseObjectTO findConfigurationById(String sessionToken, String id, boolean makeComplete, Map<String,String> params){
        // The same params map goes on to the repository, so the useServerSession entry reaches it
        // as well.
        IConfiguration conf = serverRepository.findConfigurationById(restoreSession(sessionToken, params), id, makeComplete, params);
        if (conf != null)
            return conf.toBaseObjectTO();
        else
            return null;
    }

    public BaseObjectTO findConfigurationByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params){
        // Returns null when no configuration has that UUID. Session choice follows restoreSession.
        IConfiguration conf = serverRepository.findConfigurationByUUID(restoreSession(sessionToken, params), uuid, makeComplete, params);
        return (conf == null) ? null : conf.toBaseObjectTO();
    }
    
    public List<BaseObjectTO> findConfigurationsByCriteria(String sessionToken, Criterion criteria, Map<String,String> params){
        // Configurations matching the criteria are converted with the factory. Session choice
        // follows restoreSession.
        Collection<IConfiguration> confs = serverRepository.findConfigurationsByCriteria(restoreSession(sessionToken, params), criteria, params);
        return Factory.toTO(confs, BaseObjectTO.class);
    }
    
    public Set<String> getAttributeTemplateIds(String sessionToken, ObjectClass objectClass, Map<String,String> params){
        // Restores the caller's session, then reads the template names for the class from the
        // server context.
        Session.restore(sessionToken);
        return serverContext.getAttributeTemplateNames(objectClass);
    }
    
    public BaseObjectTO findDataProtectionModuleByUUID(String sessionToken, String uuid, boolean makeComplete, Map<String,String> params) {
        // Resolves the module by UUID through the generic repository and converts it to a base TO,
        // or returns null.
        IBaseObject module = genericRepo.findObjectByUUID(Session.restore(sessionToken), uuid, makeComplete, params);
        return (module == null) ? null : module.toBaseObjectTO(); 
    }    
    
    public List<BaseObjectTO> findDataProtectionModulesByCriteria(String sessionToken, Criterion criteria, Map<String,String> params){
        // Criteria search limited to the DataProtectionModule class, loaded without completion.
        Collection<? extends IBaseObject> modules = genericRepo.findObjectsByCriteria(Session.restore(sessionToken), null, criteria, EnumConstant.ObjectClass.DataProtectionModule, false, true, params);
        return Factory.toTO(modules, BaseObjectTO.class);
    }
    
    public Collection<Identity> retrieveIdentitiesByObjectClass(String sessionToken, String storeId, ObjectClass objectClass, Map<String,String> params){
        // The caller's session must pass ensureValidity, but the identity listing then runs under
        // the server session.
        ISession session = Session.restore(sessionToken);
        session.ensureValidity();
        return gr.retrieveIdentitiesByObjectClass(J2seServerContext.getInstance().getServerSession(), storeId, objectClass, params);
    }
    
    public List<ApplicationTO> findAllApplications(String sessionToken, Map<String, String> params) {
    	// Loads all applications with the flag true. A null result gives an empty list and null
    	// entries are skipped.
    	List<Application> applications =  UAMRepository.getInstance().findAllApplications(Session.restore(sessionToken), true, params);
    	List<ApplicationTO> applicationTOs = new ArrayList<ApplicationTO>();
    	if(applications == null) return applicationTOs;
    	for(Application application: applications) {
    		if(application == null) continue;
    		applicationTOs.add(application.toApplicationTO());
    	}
    	return applicationTOs;
    }
    
    public Map<String, String[]> findAllAppRoles(String sessionToken, Map<String, String> params) {
    	// Returns the application-to-roles map from the repository unchanged.
    	return UAMRepository.getInstance().findAllAppRoles(Session.restore(sessionToken), params);
    }
    
    public List<UserTO> findAllManagers(String sessionToken,Map<String, String> params){
    	List<UserTO> result = new ArrayList<UserTO>();
    	// Managers are converted as returned. A null list gives an empty result.
    	List<IUser> managers= managerRepository.findAllManagers(Session.restore(sessionToken), params);
    	if(managers== null) return result;
    	for(IUser manager:managers) {
    		result.add(manager.toUserTO());
    	}
    	return result; 
    }

    public List<PrincipalTO> getSubordinatesOfManager(String sessionToken, String managerUUID){
    	List<PrincipalTO> subordinates = new ArrayList<PrincipalTO>(); 
    	// Subordinate principals of the manager with this UUID. A null list gives an empty result.
    	List<IPrincipal> principals = managerRepository.getSubordinatesOfManager(Session.restore(sessionToken), managerUUID);
    	if (principals != null )
        	for (IPrincipal princ: principals ){
        		subordinates.add(princ.toPrincipalTO());
        	}
    	return subordinates; 
    }
    
    
    /**
     * Fills a new bean from a template. When getComplete is set and the user is incomplete, the
     * complete object from QueryUtil replaces it first. Only a User instance fills the bean, so
     * any other IUser gives an empty bean; the result is never null.
     */
    public static UserInfoBean populateUserInfoBeanByTemplate(UserInfoBean template, IUser user, boolean getComplete){
        UserInfoBean u = new UserInfoBean();
        if (getComplete && !user.isComplete())
            user = (User)QueryUtil.getCompleteObject(user);
        if (user instanceof User)
            (((User)user)).setUserInfo(u, template);
        return u;
    }

    /**
     * Group counterpart of populateUserInfoBeanByTemplate: it optionally completes the group,
     * fills the bean only for a Group instance and returns a new, possibly empty, bean.
     */
    public static GroupInfoBean populateGroupInfoBeanByTemplate(GroupInfoBean template, IGroup group, boolean getComplete){
        GroupInfoBean g = new GroupInfoBean();
        if (getComplete && !group.isComplete())
            group = (Group)QueryUtil.getCompleteObject(group);
        if (group instanceof Group)
            (((Group)group)).setGroupInfo(g, template);
        return g;
    }
    
    public String getUserUUIDNotAvailableInLDAPUserStore(String sessionToken, String lastLogin,String userStoreId, Map<String, String> params) {
        Date lastLoginDate = null;
        // An empty lastLogin means no date filter and passes a null date.
        if (lastLogin.length() > 0) {
            try {
                // A new formatter per call keeps the SimpleDateFormat, which is not thread-safe,
                // unshared. The format is lenient by default, so an out-of-range month such as 13
                // rolls over into the next year instead of failing.
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
                lastLoginDate = new Date(simpleFormat.parse(lastLogin).getTime());
            } catch (ParseException e) {
                // Text that cannot be parsed as year-month-day is reported as
                // IllegalArgumentException, replacing the checked ParseException.
                throw new IllegalArgumentException("Invalid date format");
            }
        }
        // The store's repository finds the user UUIDs for the given last-login date and params.
        return getUserRepository(userStoreId).getUserUUIDNotAvailableInLDAPUserStore(Session.restore(sessionToken), lastLoginDate, params);
    }
    
    public List<String> findAttributeUUIDBySearchableAttribute(String sessionToken, String searchAttributeName, String searchValue, Map<String, String> params) throws BaseException, BaseRuntimeException {
        List result=null;
        try {
            ISession session = Session.restore(sessionToken);
            List<String> queryParams = new ArrayList<String>();
            // A null params map is replaced by an empty one before it reaches the query service.
            if (params == null) {
                params = new HashMap<String, String>();
            }
            // An unauthenticated session makes the method return null without querying.
            if (session.isAuthenticated()) {
                queryParams.add(searchAttributeName);
                queryParams.add(searchValue);
                // Positional parameters bind in list order: the attribute name first, then the
                // search value. The query itself runs under the server session.
                result = J2seServerContext.getInstance().getQueryService().findByQuery(J2seServerContext.getInstance().getServerSession(),
                        "select UUID from Attribute where name =? and searchValue =? ", queryParams, params);
            }
        } catch (Throwable e) {
            logger.error("Exception in findAttributeUUIDBySearchableAttribute", e);
            // Logs, then rethrows project exceptions unchanged and wraps anything else in a
            // BaseException that keeps the original as its cause.
            if (e instanceof BaseException) {
                throw (BaseException) e;
            } else if (e instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) e;
            } else {
                throw new BaseException(e.getMessage(), e);
            }
        }

        return result == null ? null : result;

    }
    
    
    //-------------------------------------OAuth client-------------------------------------------//
    public BaseObjectTO getOAuthClientByClientId(String sessionToken, String clientId) {
        ISession session = Session.restore(sessionToken);
        // Looks the client up by its OAuth client id with the flag true and returns null when none
        // matches.
        IOAuthClient iOAuthClient = oauthRepository.findClientByClientId(session, clientId, true, null);
        return iOAuthClient == null ? null : iOAuthClient.toBaseObjectTO();
    }

    public BaseObjectTO getOAuthClientById(String sessionToken, String id) {
        ISession session = Session.restore(sessionToken);
        // Looks the client up by object id instead, with the same flag.
        IOAuthClient iOAuthClient = oauthRepository.findClientById(session, id, true, null);
        return iOAuthClient == null ? null : iOAuthClient.toBaseObjectTO();
    }
    
    public List<UserTO> listUsersByGroupId(String sessionToken, String userStoreId, String groupId, Map< String, String > params) {
        // A missing group gives null rather than an empty list. A found group is converted to a
        // TO, and listUsersByGroup then re-fetches it from its store.
        Group grp = find_GroupById(sessionToken, userStoreId, groupId);
        List<UserTO> obj = null;
        if (grp != null)    {
            obj = listUsersByGroup(sessionToken, grp.toGroupTO(), params);
        }
        return obj;
    }
    
    public List<String> findObjectUUIDByObjectClassAndCreatorUUID(String sessionToken, ObjectClass objectClass, String creatoruuid, Map< String, String > params) throws BaseException, BaseRuntimeException {
        List result= null;
        try {
            ISession session = Session.restore(sessionToken);
            List<String> queryParams = new ArrayList<String>();
            if (params == null) {
                params = new HashMap<String, String>();
            }
            // As above, an unauthenticated session yields null without querying.
            if (session.isAuthenticated()) {
                queryParams.add(creatoruuid);
                queryParams.add(objectClass.toString());

                // Unlike the attribute query, this one runs under the caller's own session. The
                // parameters bind the creator UUID first, then the object class name.
                result = J2seServerContext.getInstance().getQueryService().findByQuery(session,
                        "select UUID from BaseObject where creator =? and ob_object_class =?", queryParams, params);
            }
        } catch (Throwable e) {
            logger.error("Exception in findObjectsByCreatorUUID", e);
            // Exceptions are logged and rethrown the same way as in
            // findAttributeUUIDBySearchableAttribute.
            if (e instanceof BaseException) {
                throw (BaseException) e;
            } else if (e instanceof BaseRuntimeException) {
                throw (BaseRuntimeException) e;
            } else {
                throw new BaseException(e.getMessage(), e);
            }
        }

        return result == null ? null : result;
    }
    
}
