/*
 * Turns transfer objects from remote callers into domain objects and hands them to the
 * repositories that add, save or delete them. Most methods follow one of three shapes. A create or
 * add method restores the session from its token, builds a blank object through a factory, merges
 * the transfer object into it and submits it. A save method loads the complete object, takes its
 * editable form through edit(), merges and saves. A delete method looks the object up and passes
 * it to a delete call. Repositories answer with a workflow request or null, which is converted to
 * a transfer object, sometimes after being reloaded in complete form. Static licence checks guard
 * several creations, and writeAudit assembles and reports audit events.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditableDeliveryChannel;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IEditableKeyInfoSet;
import com.galtenex.am.core.IEditableKeyProvider;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IEditableServer;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.RoleFactory;
import com.galtenex.am.core.accmgmt.RoleRepository;
import com.galtenex.am.core.accmgmt.UAMRepository;
import com.galtenex.am.core.accmgmt.UserApplication;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.AuthnRealmFactory;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.IEditableLoginModule;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.LookupModule;
import com.galtenex.am.core.auth.LookupModuleFactory;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.dataprotect.DataProtectionService;
import com.galtenex.am.core.dataprotect.IEditableDataProtectionModule;
import com.galtenex.am.core.dataprotect.UnidirectionalDataProtection;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOApplicationGroup;
import com.galtenex.am.core.esso.ESSOFactory;
import com.galtenex.am.core.esso.ESSORepository;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.MessageTemplate;
import com.galtenex.am.core.housekeeping.HousekeepingTask;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.ChallengeQuestionFactory;
import com.galtenex.am.core.impl.ChallengeQuestionRepository;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.GroupFactory;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.ManagerRepository;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.NASFactory;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.core.impl.ServerFactory;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserFactory;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.impl.UserStoreFactory;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.oauth.IOAuthClient;
import com.galtenex.am.core.oauth.OAuthRepository;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.core.workflow.WorkflowRepository;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AuditEventTO;
import com.galtenex.am.dto.bean.AuditTargetTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.KeyInfoSetTO;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.KeyProviderTO;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.dto.bean.ManagerTO;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class UpdateService
{
    private static final Logger logger = Logger.getLogger(UpdateService.class);
    /**
     * Holds the segment repository once getSegmentRepository has built it; it starts empty and is
     * set at most once through compareAndSet.
     */
    private final AtomicReference<SegmentRepository> segmentRepoRef = new AtomicReference<SegmentRepository>();
    /**
     * Static, so every instance shares it; it is built once at class load from the J2SE server
     * context and serves every delivery channel and message template operation.
     */
    private static MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());
    /**
     * Used by the methods that resolve an editable object straight from a transfer object; the
     * generic add, save and delete methods further down create their own local instance instead.
     */
    private GenericRepository gr = new GenericRepository();
    /**
     * Token repository behind the token group create, add, save and delete methods.
     */
    private TokenRepository repository = new TokenRepository();

    /**
     * The licence limit check runs first, so a full licence fails even when the id would also
     * clash; the cache lookup then rejects an id that is already in use. A non-null request is
     * reloaded through getComplete before conversion, so the caller receives the complete form
     * rather than the one addESSOResource returned.
     */
    public WorkflowRequestTO addESSOApplication(String sessionToken, ESSOApplicationTO to)
    {
        //APPS: could the max. count in licence be breached
        essoapp_new_Validate();
        //USO: if the application id provided by user is actually being used
        if (isESSOAppExist(to.getId()))
        {
            throw new DataValidationException.ObjectAlreadyExist("ESSO application with Id '" + to.getId() + "' already exist");
        }
        else
        {
            // A blank application is built for the session and then filled from the transfer
            // object by merge; the id checked above comes from the same transfer object.
            ESSOApplication app = (ESSOApplication) ESSOFactory.getInstance().createESSOApplication(Session.restore(sessionToken));
            app.merge(to);
            IWorkflowRequest request = ESSORepository.getInstance().addESSOResource(Session.restore(sessionToken), app);
            if (request == null)
            {
                // A null request from the repository is passed back to the caller as null.
                return null;
            }
            WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
            return (WorkflowRequestTO) (requestC.toTO());
        }
    }

    /**
     * Shared converter for methods that return whatever request the repository produced. Null maps
     * to null; any other value must be a WorkflowRequest, or the cast throws ClassCastException.
     */
    static WorkflowRequestTO toWorkflowRequestTO(IWorkflowRequest w)
    {
        if (w == null)
        {
            return null;
        }
        return (WorkflowRequestTO) (((WorkflowRequest) w).toTO());
    }

    /**
     * Unlike addESSOApplication, no licence or duplicate id check runs here, and the request is
     * converted as returned, without a getComplete reload.
     */
    public WorkflowRequestTO addESSOApplicationGroup(String sessionToken, ESSOApplicationGroupTO to)
    {
        ESSOApplicationGroup appGrp = (ESSOApplicationGroup) ESSOFactory.getInstance().createESSOAppGroup(Session.restore(sessionToken));
        appGrp.merge(to);
        IWorkflowRequest request = ESSORepository.getInstance().addESSOResource(Session.restore(sessionToken), appGrp);
        return toWorkflowRequestTO(request);
    }

    /**
     * Dispatches on the runtime type of the transfer object. A transfer object that is neither an
     * application nor a group leaves request null, so null is returned without touching the
     * repository. An application added this way skips the licence and duplicate id checks done in
     * addESSOApplication.
     */
    public WorkflowRequestTO addESSOResource(String sessionToken, ESSOResourceTO to)
    {
        IWorkflowRequest request = null;
        if (to instanceof ESSOApplicationTO)
        {
            ESSOApplication app = (ESSOApplication) ESSOFactory.getInstance().createESSOApplication(Session.restore(sessionToken));
            app.merge(to);
            request = ESSORepository.getInstance().addESSOResource(Session.restore(sessionToken), app);
        }
        else if (to instanceof ESSOApplicationGroupTO)
        {
            ESSOApplicationGroup appGrp = (ESSOApplicationGroup) ESSOFactory.getInstance().createESSOAppGroup(Session.restore(sessionToken));
            appGrp.merge(to);
            request = ESSORepository.getInstance().addESSOResource(Session.restore(sessionToken), appGrp);
        }

        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addUserApplication(String sessionToken, ApplicationTO to)
    {
        // The blank user application comes from the create call of the server context's update
        // service, with no parameters, rather than from a factory; merge then fills it and
        // UAMRepository adds it.
        UserApplication userApp = (UserApplication) J2seServerContext.getInstance().getUpdateService()
            .create(Session.restore(sessionToken), EnumConstant.ObjectClass.UserApplication, null);
        userApp.merge(to);
        IWorkflowRequest request = UAMRepository.getInstance().addUserApplication(Session.restore(sessionToken), userApp);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addGroup(String sessionToken, String userStoreId, GroupTO to)
    {
        // The group is built with an empty id and name and takes both from the transfer object
        // during merge; the add goes through the same principal path as users.
        Group group = (Group) GroupFactory.getInstance().createGroup(Session.restore(sessionToken), "", "");
        group.merge(to);
        return addPrincipal(sessionToken, userStoreId, group);
    }

    public WorkflowRequestTO addGroups(String sessionToken, String userStoreId, GroupTO[] tos)
    {
        // Null or empty input returns null before any session is restored. Each transfer object
        // becomes its own Group, and the whole array is submitted as one principal add, so a
        // single workflow request covers the batch.
        if (tos == null || tos.length == 0)
        {
            return null;
        }
        Group[] groups = new Group[tos.length];
        int i = 0;
        for (GroupTO to : tos)
        {
            Group grp = (Group) GroupFactory.getInstance().createGroup(Session.restore(sessionToken), "", "");
            grp.merge(to);
            groups[i++] = grp;
        }
        return addPrincipal(sessionToken, userStoreId, groups);
    }

    private WorkflowRequestTO addPrincipal(String sessionToken, String userStoreId, IPrincipal... principals)
    {
        // The varargs are copied into a new ArrayList so the repository receives a growable
        // collection rather than the fixed-size view from Arrays.asList. The user store id picks
        // the repository, and a blank id means the system store.
        Collection<IPrincipal> principals_collection = new ArrayList<IPrincipal>(Arrays.asList(principals));
        IWorkflowRequest request = getUserRepository(userStoreId).addPrincipals(Session.restore(sessionToken), principals_collection);
        if (request == null)
        {
            return null;
        }
        // A non-null request is reloaded in complete form before conversion, as in the other
        // principal methods.
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO addUser(String sessionToken, String userStoreId, UserTO to)
    {
        // Attribute template ids reach object creation as one joined string under the
        // _AttrTemplateId parameter; when the transfer object has none, the map stays empty and no
        // template parameter is sent.
        Map<String, String> params = new HashMap<String, String>();
        String[] templateIds = to.getAttrTemplateId();
        if (templateIds != null && templateIds.length > 0)
        {
            params.put("_AttrTemplateId", TypeUtil.stringJoin(templateIds));
        }
        // The user is created through the server context's update service so the template
        // parameter can shape the new user before merge copies in the transfer object's fields.
        IEditableUser user = (IEditableUser) J2seServerContext.getInstance().getUpdateService()
            .create(Session.restore(sessionToken), EnumConstant.ObjectClass.User, params);
        user.merge(to);

        return addPrincipal(sessionToken, userStoreId, user);
    }

    public WorkflowRequestTO addUsers(String sessionToken, String userStoreId, UserTO[] tos)
    {
        if (tos == null || tos.length == 0)
        {
            return null;
        }
        // Batch users are built through UserFactory with an empty id and name, and no attribute
        // template parameter is passed, unlike the single addUser.
        User[] users = new User[tos.length];
        int i = 0;
        for (UserTO to : tos)
        {
            User user = (User) UserFactory.getInstance().createUser(Session.restore(sessionToken), "", "");
            user.merge(to);
            users[i++] = user;
        }
        return addPrincipal(sessionToken, userStoreId, users);
    }

    public WorkflowRequestTO addUserStore(String sessionToken, UserStoreTO to)
    {
        // The factory needs the handler class at creation time, so it is read from the transfer
        // object before merge fills in the rest.
        UserStore store = (UserStore) UserStoreFactory.getInstance().createUserStore(Session.restore(sessionToken), "", "",
            to.getHandlerClass());
        store.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().addUserStore(Session.restore(sessionToken), store);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addPolicy(String sessionToken, PolicyTO to)
    {
        // The factory needs both the object class and the handler class to build the right policy,
        // so both are taken from the transfer object up front.
        Policy policy = (Policy) PolicyFactory.getInstance().createPolicy(Session.restore(sessionToken), "", "", to.getObjectClass(),
            to.getHandlerClass());
        policy.merge(to);
        IWorkflowRequest request = PolicyRepository.getInstance().addPolicy(Session.restore(sessionToken), policy);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addServer(String sessionToken, BaseObjectTO to)
    {
        Server server = (Server) ServerFactory.getInstance().createServer(Session.restore(sessionToken), "", "", null);
        server.merge(to);
        // A licence key, if one is set, is verified after merge and before the add, so an invalid
        // key stops the request from being created.
        server_save_Validate(server);
        IWorkflowRequest request = ServerRepository.getInstance().addServer(Session.restore(sessionToken), server);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addLoginModule(String sessionToken, LoginModuleTO to)
    {
        LoginModule module = (LoginModule) LoginModuleFactory.getInstance()
            .createLoginModule(Session.restore(sessionToken), "", "", to.getHandlerClass());
        module.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().addLoginModule(Session.restore(sessionToken), module);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addLookupModule(String sessionToken, LookupModuleTO to)
    {
        LookupModule module = (LookupModule) LookupModuleFactory.getInstance()
            .createLookupModule(Session.restore(sessionToken), "", "", to.getHandlerClass());
        module.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().addLookupModule(Session.restore(sessionToken), module);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addNASClient(String sessionToken, BaseObjectTO to)
    {
        // The RADIUS client licence limit is checked before the client object is built.
        radiusClient_new_Validate();
        NASClient client = NASFactory.getInstance().createNASClient(Session.restore(sessionToken));
        client.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().addNASClient(Session.restore(sessionToken), client);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addDeliveryChannel(String sessionToken, BaseObjectTO to)
    {
        // The shared static MessageRepository both builds the channel from its handler class and
        // accepts the add; templates below follow the same route.
        IEditableDeliveryChannel channel = mr.createDeliveryChannel(Session.restore(sessionToken), to.getHandlerClass());
        channel.merge(to);
        IWorkflowRequest request = mr.addDeliveryChannels(Session.restore(sessionToken), channel);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addTemplate(String sessionToken, BaseObjectTO to)
    {
        IEditableMessageTemplate template = mr.createTemplate(Session.restore(sessionToken), to.getHandlerClass());
        template.merge(to);
        IWorkflowRequest request = mr.addTemplate(Session.restore(sessionToken), template);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addChallengeQuestion(String sessionToken, ChallengeQuestionTO to, Map params)
    {
        // The question is built from the params map first and merged with the transfer object
        // afterwards, so the transfer object's values are applied last.
        IChallengeQuestion question = ChallengeQuestionFactory.getInstance().createChallengeQuestion(Session.restore(sessionToken), params);
        question.merge(to);
        IWorkflowRequest request = ChallengeQuestionRepository.getInstance().addChallengeQuestion(Session.restore(sessionToken), question);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addAuthnRealm(String sessionToken, BaseObjectTO to, Map params)
    {
        IAuthnRealm realm = AuthnRealmFactory.getInstance().createAuthnRealm(Session.restore(sessionToken), "", "", params);
        realm.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().addAuthnRealm(Session.restore(sessionToken), realm);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO addTokenGroup(String sessionToken, TokenGroupTO to, Map<String, String> params)
    {
        // The token group licence is validated before anything is built; the id and name come from
        // the transfer object, and merge copies the remaining fields.
        LicenceModule.validateTokenGroupLicence();

        TokenGroup tokenGroup = repository.createTokenGroup(Session.restore(sessionToken), to.getId(),
            to.getName(), params);
        
        tokenGroup.merge(to);
        IWorkflowRequest request = repository.addTokenGroup(Session.restore(sessionToken), tokenGroup);
        return toWorkflowRequestTO(request);
    }

    public BaseObjectTO createServer(String sessionToken, String id, String name, Map params)
    {
        // When params are given, their remoteAddr entry is recorded as thread-local client
        // information before the server is built; a null from the factory yields a null result.
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        IEditableServer server = ServerFactory.getInstance().createServer(Session.restore(sessionToken), id, name, params);
        return server == null ? null : server.toBaseObjectTO();
    }

    public PolicyTO createPolicy(String sessionToken, String policy_id, String policy_name, EnumConstant.ObjectClass objectClass, String handler_class)
    {
        Policy policy = (Policy) PolicyFactory.getInstance().createPolicy(Session.restore(sessionToken), policy_id, policy_name, objectClass,
            handler_class);
        return policy.toPolicyTO();
    }

    public ESSOApplicationTO createESSOApplication(String sessionToken, Map params)
    {
        // Records the caller address, then applies the same ESSO licence limit as
        // addESSOApplication, so a request for a blank form already fails once the limit is
        // reached.
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        essoapp_new_Validate();
        ESSOApplication app = (ESSOApplication) ESSOFactory.getInstance().createESSOApplication(Session.restore(sessionToken));
        return app.toESSOApplicationTO();
    }

    public ESSOApplicationGroupTO createESSOApplicationGroup(String sessionToken, Map params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        ESSOApplicationGroup appGrp = (ESSOApplicationGroup) ESSOFactory.getInstance().createESSOAppGroup(Session.restore(sessionToken));
        return appGrp.toESSOApplicationGroupTO();
    }

    public GroupTO createGroup(String sessionToken, String storeId, String groupId, String name, Map params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        // A non-blank store id is trimmed and written as persistence.store.id into a copy of
        // params, so the caller's map is not written by this method. With a blank id, params pass
        // through as given, possibly null.
        if (!TypeUtil.stringEmpty(storeId, true))
        {
            Map<String, String> modifiedParams = params != null ? new HashMap<String, String>(params) : new HashMap<String, String>();
            modifiedParams.put("persistence.store.id", storeId.trim());
            params = modifiedParams;
        }
        IEditableGroup group = (IEditableGroup) J2seServerContext.getInstance().getUpdateService()
            .create(Session.restore(sessionToken), EnumConstant.ObjectClass.Group, params);
        // The id and name are set after creation rather than passed to create, so create sees only
        // the params.
        group.setId(groupId);
        group.setName(name);
        group.setDiscriminator1(EnumConstant.ObjectClass.User.name());
        //force classify to userGroup during creating
        return group.toGroupTO();
    }

    public UserTO createUser(String sessionToken, String storeId, String userId, String name, Map params)
    {
        //set ouput in UserTO
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        // Same store id handling as createGroup: a non-blank id is trimmed into a copied map under
        // persistence.store.id before creation.
        if (!TypeUtil.stringEmpty(storeId, true))
        {
            Map<String, String> modifiedParams = params != null ? new HashMap<String, String>(params) : new HashMap<String, String>();
            modifiedParams.put("persistence.store.id", storeId.trim());
            params = modifiedParams;
        }
        IEditableUser user = (IEditableUser) J2seServerContext.getInstance().getUpdateService()
            .create(Session.restore(sessionToken), EnumConstant.ObjectClass.User, params);
        user.setId(userId);
        user.setName(name);
        return user.toUserTO();
    }

    public UserTO createUser(String sessionToken, String userId, String name, String[] realmIds, String[] groupIds, String[] essoAppIds, Map params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        // This overload skips the store id handling and lets UserFactory apply the realm, group
        // and ESSO application ids at creation.
        IEditableUser user = UserFactory.getInstance().createUser(Session.restore(sessionToken), userId, name, realmIds, groupIds, essoAppIds, params);
        return user.toUserTO();
    }

    public UserStoreTO createUserStore(String sessionToken, String user_store_id, String name, String handler_class)
    {
        UserStore store = (UserStore) UserStoreFactory.getInstance().createUserStore(Session.restore(sessionToken), user_store_id, name,
            handler_class);
        return store.toUserStoreTO();
    }

    public LoginModuleTO createLoginModule(String sessionToken, String id, String name, String handler_class)
    {
        IEditableLoginModule module = LoginModuleFactory.getInstance().createLoginModule(Session.restore(sessionToken), id, name, handler_class);
        return module.toLoginModuleTO();
    }

    public LookupModuleTO createLookupModule(String sessionToken, String id, String name, String handler_class)
    {
        LookupModule module = (LookupModule) LookupModuleFactory.getInstance()
            .createLookupModule(Session.restore(sessionToken), id, name, handler_class);
        return module.toLookupModuleTO();
    }
    
    public BaseObjectTO createNASClient(String sessionToken)
    {
        // The RADIUS client licence check runs before a blank client is built; a null client gives
        // a null result.
        radiusClient_new_Validate();
        NASClient client = NASFactory.getInstance().createNASClient(Session.restore(sessionToken));
         return client == null ? null : client.toBaseObjectTO();
    }
    
    public BaseObjectTO createDeliveryChannel(String sessionToken, String id, String name, String handlerClass, Map params)
    {
        IEditableDeliveryChannel channel = mr.createDeliveryChannel(Session.restore(sessionToken), handlerClass);
        channel.setId(id);
        channel.setName(name);
        return channel == null ? null : channel.toBaseObjectTO();
    }

    public BaseObjectTO createTemplate(String sessionToken, String id, String name, String handlerClass, Map params)
    {
        IEditableMessageTemplate template = mr.createTemplate(Session.restore(sessionToken), handlerClass);
        template.setId(id);
        template.setName(name);
        return template == null ? null : template.toBaseObjectTO();
    }

    public ChallengeQuestionTO createChallengeQuestion(String sessionToken, Map params)
    {
        // A null question from the factory yields null instead of a transfer object.
        IChallengeQuestion question = ChallengeQuestionFactory.getInstance()
                .createChallengeQuestion(Session.restore(sessionToken), params);
        return question == null ? null : question.toChallengeQuestionTO();
    }

    public BaseObjectTO createAuthnRealm(String sessionToken, String id, String name, Map params)
    {
        AuthnRealm realm = (AuthnRealm) AuthnRealmFactory.getInstance().createAuthnRealm(Session.restore(sessionToken), id, name, params);
        return realm.toBaseObjectTO();
    }

    public TokenGroupTO createTokenGroup(String sessionToken, Map<String,String> params)
    {
        // Builds the group with an empty id and name, leaving both to be set on the returned
        // transfer object; the licence check runs first.
        LicenceModule.validateTokenGroupLicence();
        
        TokenGroup tokenGroup = repository.createTokenGroup(Session.restore(sessionToken), "", "", params);
        return tokenGroup.toTokenGroupTO();
    }

    public WorkflowRequestTO deleteServer(String sessionToken, BaseObjectTO to)
    {
        // The server is looked up by id without a session; when no server has that id, the method
        // returns null rather than throwing.
        Server server = ServerRepository.getInstance().findCompleteServerById(to.getId());
        IWorkflowRequest request = null;
        if (server != null)
        {
            request = ServerRepository.getInstance().deleteServer(Session.restore(sessionToken), server);
        }
        return toWorkflowRequestTO(request);
    }


    public WorkflowRequestTO deleteESSOApplication(String sessionToken, ESSOApplicationTO to)
    {
        // The complete application is loaded by id and passed to the delete; a non-null request is
        // reloaded through getComplete before conversion.
        ESSOApplication app = (ESSOApplication) ESSORepository.getInstance().findCompleteESSOApplicationById(Session.restore(sessionToken),
            to.getId());
        IWorkflowRequest request = ESSORepository.getInstance().deleteESSOResource(Session.restore(sessionToken), app);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }


    public WorkflowRequestTO deleteESSOApplicationGroup(String sessionToken, ESSOApplicationGroupTO to)
    {
        ESSOApplicationGroup appGrp = (ESSOApplicationGroup) ESSORepository.getInstance().findCompleteESSOApplicationGroupById(
            Session.restore(sessionToken), to.getId());
        // A missing group returns null before any delete request is made.
        if (appGrp == null)
        {
            return null;
        }
        IWorkflowRequest request = ESSORepository.getInstance().deleteESSOResource(Session.restore(sessionToken), appGrp);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteGroup(String sessionToken, String userStoreId, boolean grpShouldNotBeInAnySegment, String segmentId, String groupId, Map<String, String> params)
    {
        // Builds the segment filter from the flag and segment id, then looks the group up by id
        // within the chosen store.
        IPersistenceProvider.SegmentCriterionFlag flag =  getSegmentCriterionFlag(grpShouldNotBeInAnySegment, userStoreId, segmentId);
        Group group = (Group) getUserRepository(userStoreId).findGroupById(Session.restore(sessionToken), userStoreId, flag, groupId, true);
        if (group == null)
        {
            // The lookup happens before the simulation check, so a simulated call still reports a
            // missing group by throwing.
            throw new QueryException.ObjectNotFound();
        }

        // Only the exact string "true" enables simulation: the found group's id is logged and null
        // is returned without deleting. Any other value, or no entry, runs the real delete.
        if (params != null && "true".equals(params.get("simulation")))
        {
            logger.error("deleteGroup*simulation id=" + groupId);
            return null;
        }
        IWorkflowRequest request = getUserRepository(userStoreId).deletePrincipal(Session.restore(sessionToken), group);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO deleteGroup(String sessionToken, String userStoreId, GroupTO to)
    {
        getUserRepository(userStoreId);
        // The group is found by the UUID in the transfer object, not by id; the store id only
        // selects which repository performs the delete.
        Group group = (Group) UserRepository.findCompleteGroupByUUID(Session.restore(sessionToken), to.getUUID());
        IWorkflowRequest request = getUserRepository(userStoreId).deletePrincipal(Session.restore(sessionToken), group);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO deleteGroups(String sessionToken, String userStoreId, List<GroupTO> tos)
    {
        if (tos == null || tos.size() == 0)
        {
            return null;
        }
        // Each group is resolved by UUID and the array is then deleted as one request. The runtime
        // array type is Group[], so only Group instances can be stored in it even though it is
        // declared as IPrincipal[].
        IPrincipal[] groups = new Group[tos.size()];
        for (int i = 0; i < tos.size(); i++)
        {
            getUserRepository(userStoreId);
            groups[i] = (Group) UserRepository.findCompleteGroupByUUID(Session.restore(sessionToken), tos.get(i).getUUID());
        }
        IWorkflowRequest request = getUserRepository(userStoreId).deletePrincipals(Session.restore(sessionToken), groups);
        return toWorkflowRequestTO(request);
    }

    static IPersistenceProvider.SegmentCriterionFlag getSegmentCriterionFlag(boolean userNotInAnySegment, String segmentStoreId, String segmentId)
    {
        // Chooses the segment filter in priority order: the not-in-any-segment flag wins, then a
        // non-empty segment id, otherwise no filter. For example, (false, "s1", "seg7") gives
        // ById("s1", "seg7"), while (true, "s1", "seg7") gives NOT_IN_ANY_SEGMENT and the segment
        // id is ignored.
        if(userNotInAnySegment)
        {
            return IPersistenceProvider.SegmentCriterionFlag.NOT_IN_ANY_SEGMENT;
        }
        else if (segmentId != null && segmentId.length() > 0)
        {
            return new IPersistenceProvider.SegmentCriterionFlag.ById(segmentStoreId, segmentId);
        }
        else
        {
            return IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION;
        }
    }

    public WorkflowRequestTO deleteUser(String sessionToken, String storeId, boolean userNotInAnySegment, String segmentId, String userId, Map<String, String> params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        }
        // Same flow as the id-based deleteGroup, except that one repository instance serves both
        // the lookup and the delete, and the caller address is recorded first.
        UserRepository repo = getUserRepository(storeId);
        IPersistenceProvider.SegmentCriterionFlag flag =  getSegmentCriterionFlag(userNotInAnySegment, storeId, segmentId);
        User user = (User) repo.findUserById(Session.restore(sessionToken), flag, userId, true);
        if (user == null)
        {
            throw new QueryException.ObjectNotFound();
        }
        // As in deleteGroup, only "true" turns this into a logged dry run that returns null after
        // the user has been found.
        if (params != null && "true".equals(params.get("simulation")))
        {
            logger.error("deleteUser*simulation id=" + userId);
            return null;
        }
        IWorkflowRequest request = repo.deletePrincipal(Session.restore(sessionToken), user);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO deleteUser(String sessionToken, String userStoreId, UserTO to)
    {
        getUserRepository(userStoreId);
        // The user is found by the UUID in the transfer object; the store id only chooses the
        // repository used for the delete.
        User user = (User) UserRepository.findCompleteUserByUUID(Session.restore(sessionToken), to.getUUID());
        IWorkflowRequest request = getUserRepository(userStoreId).deletePrincipal(Session.restore(sessionToken), user);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO deleteUsers(String sessionToken, String userStoreId, List<UserTO> tos)
    {
        if (tos == null || tos.size() == 0)
        {
            return null;
        }
        IPrincipal[] users = new User[tos.size()];
        for (int i = 0; i < tos.size(); i++)
        {
            // Users are resolved by id through the store's repository, whereas deleteGroups
            // resolves groups by UUID; a new repository is built for each lookup.
            users[i] = (User) getUserRepository(userStoreId).findCompleteUserById(Session.restore(sessionToken), tos.get(i).getId());
        }
        IWorkflowRequest request = getUserRepository(userStoreId).deletePrincipals(Session.restore(sessionToken), users);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteUserStore(String sessionToken, UserStoreTO to)
    {
        // A store that cannot be found yields null rather than an exception.
        UserStore store = (UserStore) RealmRepository.getInstance().findCompleteUserStoreById(Session.restore(sessionToken), to.getId());
        IWorkflowRequest request = null;
        if (store != null)
        {
            request = RealmRepository.getInstance().deleteUserStore(Session.restore(sessionToken), store);
        }
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deletePolicy(String sessionToken, PolicyTO to)
    {
        // The lookup takes both the id and the object class, so a policy is found only under its
        // own class.
        Policy policy = (Policy) PolicyRepository.getInstance().findCompletePolicyById(Session.restore(sessionToken), to.getId(),
            to.getObjectClass());
        IWorkflowRequest request = null;
        if (policy != null)
        {
            request = PolicyRepository.getInstance().deletePolicy(Session.restore(sessionToken), policy);
        }
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteLoginModule(String sessionToken, LoginModuleTO to)
    {
        // The module is fetched by id without a session and passed to the delete as found.
        LoginModule module = RealmRepository.getInstance().getCompleteLoginModule(to.getId());
        IWorkflowRequest request = null;
        request = RealmRepository.getInstance().deleteLoginModule(Session.restore(sessionToken), module);      
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteLookupModule(String sessionToken, LookupModuleTO to)
    {
        LookupModule module = (LookupModule) RealmRepository.getInstance().findCompleteLookupModuleById(Session.restore(sessionToken), to.getId());
        IWorkflowRequest request = null;
        if (module != null)
            request = RealmRepository.getInstance().deleteLookupModule(Session.restore(sessionToken), module);
        return toWorkflowRequestTO(request);
    }
    
    public WorkflowRequestTO deleteNASClient(String sessionToken, BaseObjectTO to)
    {
        NASClient client = RealmRepository.getInstance().findCompleteNASClientById(Session.restore(sessionToken), to.getId());
        IWorkflowRequest request = null;
        if (client != null)
        {
            request = RealmRepository.getInstance().deleteNASClient(Session.restore(sessionToken), client);
        }
        return toWorkflowRequestTO(request);
    }
    
    public WorkflowRequestTO deleteDeliveryChannel(String sessionToken, BaseObjectTO to)
    {
        IDeliveryChannel channel = mr.findCompleteDeliveryChannelById(Session.restore(sessionToken), to.getId());
        IWorkflowRequest request = null;
        if (channel != null)
        {
            request = mr.deleteDeliveryChannel(Session.restore(sessionToken), channel);
        }
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteTemplate(String sessionToken, BaseObjectTO to)
    {
        IMessageTemplate template = mr.findCompleteTemplateById(Session.restore(sessionToken), to.getId());
        IWorkflowRequest request = null;
        if (template != null)
        {
            request = mr.deleteTemplate(Session.restore(sessionToken), template);
        }
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteChallengeQuestion(String sessionToken, ChallengeQuestionTO to)
    {
        IChallengeQuestion question = ChallengeQuestionRepository.getInstance().findCompleteChallengeQuestionByUUID(Session.restore(sessionToken), to.getUUID(), null);
        IWorkflowRequest request = null;
        if (question != null)
        {
            request = ChallengeQuestionRepository.getInstance().deleteChallengeQuestion(Session.restore(sessionToken), question);
        }
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO deleteAuthnRealm(String sessionToken, BaseObjectTO to)
    {
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findCompleteAuthnRealmByUUID(Session.restore(sessionToken), to.getUUID());
        IWorkflowRequest request = null;
        request = RealmRepository.getInstance().deleteAuthnRealm(Session.restore(sessionToken), realm);
        return toWorkflowRequestTO(request);
    }
    
    public WorkflowRequestTO deleteTokenGroup(String sessionToken, TokenGroupTO to)
    {
        IWorkflowRequest request = null;

        // No lookup happens here; the token repository deletes by the UUID in the transfer object.
        request = repository.deleteTokenGroup(Session.restore(sessionToken), to.getUUID());
        return toWorkflowRequestTO(request);
    }

    public ResultTO deleteSegment(String sessionToken, Identifiers.BaseObjectIdentifier segmentIdentifier, Map<String, String> params) throws BaseException
    {
        // Unlike most deletes, this one answers a Result rather than a workflow request. The
        // segment is found through the lazily created segment repository, and null is passed as
        // the last argument of deleteSegment.
        Session session = Session.restore(sessionToken);
        SegmentRepository repo = getSegmentRepository();
        Segment segment = (Segment) repo.findSegment(session, segmentIdentifier, false);
        if(segment == null)
        {
            // A segment that cannot be found raises UpdateException.ObjectNotFound, not the
            // QueryException used by the user and group deletes.
            throw new UpdateException.ObjectNotFound();
        }
        Result result = repo.deleteSegment(session, segment, null);
        return result.toResultTO();
    }

    public WorkflowRequestTO deleteUserApplication(String sessionToken, String appId, Map<String, String> params)
    {
        // Looks the application up by id within the UserApplication class, passing an empty store
        // id and the caller's params.
        UserApplication userApp = (UserApplication) gr.findObjectByIdClass(Session.restore(sessionToken), "", appId, EnumConstant.ObjectClass.UserApplication, true, params);

        if (userApp == null)
            {
                throw new QueryException.ObjectNotFound();
            }

        IWorkflowRequest request = UAMRepository.getInstance().deleteUserApplication(Session.restore(sessionToken), userApp);
        return toWorkflowRequestTO(request);    
    }

    private SegmentRepository getSegmentRepository()
    {
        // Builds the repository on first use. Two threads may both see null and each build one,
        // but compareAndSet stores only the first, and the final get makes both return that same
        // instance.
        if(segmentRepoRef.get() == null)
        { 
            SegmentRepository repo = SegmentRepository.newInstance(J2seServerContext.getInstance());
            segmentRepoRef.compareAndSet(null, repo);
        }
        return segmentRepoRef.get();
    }

    /**
     * 
     * @param userStoreId null or zero length `user store ID' will result in a UserRepository for system user store.
     */
    private UserRepository getUserRepository(String userStoreId)
    {
        // Defaults to the system store. Any id that is non-blank after trimming is resolved to its
        // complete user store. A new UserRepository is built on every call.
        IUserStore userStore = UserStore.SYSTEM_STORE;
        if (userStoreId != null && userStoreId.trim().length() != 0)
        {
            userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
        }
        return new UserRepository(userStore);
    }


    //*************************************************
    //    save group 
    //*************************************************  

    public WorkflowRequestTO saveModifiedESSOApplication(String sessionToken, ESSOApplicationTO to)
    {
        // Save pattern used across this class: load the complete object, take its editable form
        // from edit(), merge the transfer object's changes into it, and hand it to the repository.
        ESSOApplication app = (ESSOApplication) ESSORepository.getInstance().findCompleteESSOApplicationById(Session.restore(sessionToken),
            to.getId());
        app = (ESSOApplication) app.edit();
        app.merge(to);
        IWorkflowRequest request = ESSORepository.getInstance().saveEditableESSOResource(Session.restore(sessionToken), app);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO saveModifiedESSOApplicationGroup(String sessionToken, ESSOApplicationGroupTO to)
    {
        ESSOApplicationGroup appGrp = (ESSOApplicationGroup) ESSORepository.getInstance().findCompleteESSOApplicationGroupById(
            Session.restore(sessionToken), to.getId());
        // Same load, edit and merge sequence as for applications, but the request is converted as
        // returned, without a getComplete reload.
        appGrp = (ESSOApplicationGroup) appGrp.edit();
        appGrp.merge(to);
        IWorkflowRequest request = null;
        request = ESSORepository.getInstance().saveEditableESSOResource(Session.restore(sessionToken), appGrp);
        return toWorkflowRequestTO(request);
    }


    public WorkflowRequestTO saveESSOAttributes(String sessionToken, String entitledPrnUUID, String entitledResourceId, Map attributes, Map params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo((String) params.get("remoteAddr"));
        }
        IWorkflowRequest request = null;
        // The attributes belong to one principal's entitlement to one resource, identified by the
        // principal's UUID and the resource id; the attribute and param maps go to the repository
        // unchanged.
        request = ESSORepository.getInstance().saveESSOAttributes(Session.restore(sessionToken), entitledPrnUUID, entitledResourceId,
            attributes, params);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedUserApplication(String sessionToken, ApplicationTO to)
    {
        // The application is found by id with a null store id and null params, then follows the
        // edit, merge and save pattern, and a non-null request is reloaded through getComplete.
        UserApplication userApp = (UserApplication) gr.findObjectByIdClass(Session.restore(sessionToken), null, to.getId(),
            EnumConstant.ObjectClass.UserApplication, true, null);
        userApp = userApp.edit();
        userApp.merge(to);
        IWorkflowRequest request = UAMRepository.getInstance().saveEditableUserApplication(Session.restore(sessionToken), userApp);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    public WorkflowRequestTO saveModifiedGroup(String sessionToken, String userStoreId, GroupTO to)
    {
        getUserRepository(userStoreId);
        // The group is resolved by UUID, edited and merged, and saved through the repository for
        // the given store.
        Group group = (Group) UserRepository.findCompleteGroupByUUID(Session.restore(sessionToken), to.getUUID());
        group = (Group) group.edit();
        group.merge(to);
        IWorkflowRequest request = getUserRepository(userStoreId).saveEditablePrincipal(Session.restore(sessionToken), group);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }

    boolean equals(Object o1, Object o2)
    {
        // Null-tolerant equality: true when both references are the same (including both null), or
        // when either non-null side reports itself equal to the other.
        return o1 == o2 || (o1 != null && o1.equals(o2)) || (o2 != null && o2.equals(o1));
    }

    public WorkflowRequestTO saveModifiedUser(String sessionToken, String userStoreId, UserTO to)
    {
        getUserRepository(userStoreId);
        // The user is resolved by UUID; the store id only picks the repository that saves the
        // edited user.
        User user = (User) UserRepository.findCompleteUserByUUID(Session.restore(sessionToken), to.getUUID());
        user = (User) user.edit();
        user.merge(to);
        IWorkflowRequest request = getUserRepository(userStoreId).saveEditablePrincipal(Session.restore(sessionToken), user);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(Session.restore(sessionToken), request);
        return (WorkflowRequestTO) (requestC.toTO());
    }
    
    public WorkflowRequestTO saveModifiedUser(String sessionToken, String userStoreId, UserTO to, boolean isUseServerSession)
    {
        Session session;
        // With isUseServerSession set, the token is ignored and the server session performs the
        // lookup, save and reload; otherwise the session restored from the token is used. Unlike
        // the other overload, the user is found by id, not UUID.
        if (isUseServerSession)
        {
            session = (Session) J2seServerContext.getInstance().getServerSession();
        }
        else 
        {
            session = Session.restore(sessionToken);
        }
        User user = (User) getUserRepository(userStoreId).findCompleteUserById(session, to.getId());
        user = (User) user.edit();
        user.merge(to);
        IWorkflowRequest request = getUserRepository(userStoreId).saveEditablePrincipal(session, user);
        if (request == null)
        {
            return null;
        }
        WorkflowRequest requestC = WorkflowRepository.getInstance().getComplete(session, request);
        return (WorkflowRequestTO) (requestC.toTO());    
    }

    public WorkflowRequestTO saveModifiedUserStore(String sessionToken, UserStoreTO to)
    {
        UserStore store = (UserStore) RealmRepository.getInstance().findCompleteUserStoreById(Session.restore(sessionToken), to.getId());
        store = (UserStore) store.edit();
        store.merge(to);
        IWorkflowRequest request = null;
        request = RealmRepository.getInstance().saveEditableUserStore(Session.restore(sessionToken), store);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedPolicy(String sessionToken, PolicyTO to)
    {
        IEditablePolicy ePolicy = (IEditablePolicy) gr.getEditableBaseObject(Session.restore(sessionToken), to);
        IWorkflowRequest request = PolicyRepository.getInstance().saveEditablePolicy(Session.restore(sessionToken), ePolicy);
        return toWorkflowRequestTO(request);
    }
    
    public WorkflowRequestTO saveModifiedDomain(String sessionToken, DomainTO to)
    {
        //validation goes here        
        //user id pattern validation
        String userIdPattern = to.getAttributeStringValueWithDefault("UserIdCharset");
        // A non-blank UserIdCharset must compile as a Java regular expression. The check runs
        // before the domain is loaded, so an invalid pattern fails without any lookup.
        if (TypeUtil.stringEmpty(userIdPattern, true) == false)
        {//check valid pattern or not
            try
            {
                Pattern.compile(userIdPattern);
            }
            catch (PatternSyntaxException exception)
            {//not valid pattern
                // The error carries the Err_NotValidRegex label and the offending pattern as its
                // only message argument.
                DataValidationException e = new DataValidationException("Invalid Regular expression");
                e.setMessageLabel("Err_NotValidRegex");
                List<String> args = new ArrayList<String>();
                args.add(userIdPattern);
                e.setMessageArgs(args);
                throw e;
            }
        }
        
        Domain domain = (Domain) ServerRepository.getInstance().findCompleteDomainById(Session.restore(sessionToken), to.getId());
        domain = (Domain) domain.edit();
        // Any exception from merge is logged and rethrown as a system runtime exception that wraps
        // the cause.
        try
        {
            domain.merge(to);
        }
        catch(Exception e)
        {
            logger.error("Error merging domain", e);
            throw new SystemException.JavaRuntimeException("Error merging domain", e);
        }
        IWorkflowRequest request = null;
        request = ServerRepository.getInstance().saveEditableDomain(Session.restore(sessionToken), domain);
        return toWorkflowRequestTO(request);
    }

    //*************************************************
    //    check license 
    //************************************************* 

    private static void essoapp_new_Validate()
    {
        // A maximum of zero or below disables the limit. Otherwise one more application must still
        // fit: with max 10 and count 10, 11 > 10 throws a licence violation whose message
        // arguments are "10" and "10"; with count 9 the check passes.
        IServerContext cx = J2seServerContext.getInstance();
        LicenceModule.USOModule mod = LicenceModule.getLicence(cx, cx.getCompleteServer()).getUSOModule();
        //Check APPS
        int max = mod.getMaxApps();
        int count = mod.getESSOAppCount();
        if ((max > 0) && (count + 1 > max))
        {
            BaseRuntimeException e = new SystemException.LicenceViolationException("USO", "ESSOAPPS");
            e.setMessageLabel("Exc_ESSOApp_ExceedLicence_Arg2");
            ArrayList<String> l = new ArrayList<String>();
            l.add("" + count);
            l.add("" + max);
            e.setMessageArgs(l);
            throw e;
        }
    }

    private static void uim_new_Validate(EnumConstant.ObjectClass oc)
    {
        // Only ResourceInstance and AccountType are checked; any other class leaves msg null and
        // the method returns. Both branches compare against getMaxTargetResources. For example,
        // ResourceInstance with count 4 and max 5 passes, and with count 5 it throws with feature
        // RES and arguments "5", "5".
        IServerContext cx = J2seServerContext.getInstance();
        LicenceModule.UIMModule mod = LicenceModule.getLicence(cx, cx.getCompleteServer()).getUIMModule();
        String msg = null;
        String feature = null;
        ArrayList<String> l = new ArrayList<String>();
        if (oc == EnumConstant.ObjectClass.ResourceInstance)
        {
            int c = mod.getObjectCount(oc);
            int max = mod.getMaxTargetResources();
            if (c + 1 > max)
            {
                feature = "RES";
                msg = "Exc_TargetResource_ExceedLicence_Arg2";
                l.add("" + c);
                l.add("" + max);
            }
        }
        else if (oc == EnumConstant.ObjectClass.AccountType)
        {
            int c = mod.getObjectCount(oc);
            int max = mod.getMaxTargetResources();
            if (c + 1 > max)
            {
                feature = "CON";
                msg = "Exc_Connector_ExceedLicence_Arg2";
                l.add("" + c);
                l.add("" + max);
            }
        }
        // The exception is built once after the branches so both cases share the throw; the
        // feature and label show which limit was hit.
        if (msg != null)
        {
            BaseRuntimeException e = new SystemException.LicenceViolationException("USO", feature);
            e.setMessageLabel(msg);
            e.setMessageArgs(l);
            throw e;
        }
    }

    private static boolean isESSOAppExist(String essoAppId)
    {
        // Checks only the cached object repository, in the domain store, for an ESSO application
        // with this id; a cache hit means the id is taken.
        IServerContext cx = J2seServerContext.getInstance();
        CachedObjectRepository c = cx.getCachedObjectRepository();
        IBaseObject essoApp = c.getObjectById(EnumConstant.ObjectClass.ESSOApplication, essoAppId, IUserStore.DOMAIN_STORE_ID);
        if (essoApp != null)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    private static void uamapp_new_Validate()
    {
        // Same rule as the ESSO check, applied to the UAM application count: a maximum of zero or
        // below means no limit.
        IServerContext cx = J2seServerContext.getInstance();
        LicenceModule.UAMModule mod = LicenceModule.getLicence(cx, cx.getCompleteServer()).getUAMModule();
        //Check APPS
        int max = mod.getMaxApps();
        int count = mod.getUAMAppCount();
        if ((max > 0) && (count + 1 > max))
        {
            BaseRuntimeException e = new SystemException.LicenceViolationException("UAM", "UAMAPPS");
            e.setMessageLabel("Exc_UAMApp_ExceedLicence_Arg2");
            ArrayList<String> l = new ArrayList<String>();
            l.add("" + count);
            l.add("" + max);
            e.setMessageArgs(l);
            throw e;
        }
    }

    private static void samlsp_new_Validate()
    {
        // Here only a maximum of exactly zero disables the check; any other maximum, including a
        // negative one, is compared with count plus one. With max 3 and count 3, 4 > 3 throws with
        // arguments "3", "3".
        IServerContext cx = J2seServerContext.getInstance();
        LicenceModule.UAMModule mod = LicenceModule.getLicence(cx, cx.getCompleteServer()).getUAMModule();

        //Check SAML SP
        int max = mod.getMaxSAMLServiceProviders();
        int count = mod.getSAMLServiceProviderCount();
        if ((max != 0) && (count + 1 > max))
        {
            final String model = "UAM";
            final String serviceCode = "SAMLSPS";
            final String errMsg = "Exc_SAMLServiceProvider_ExceedLicence_Arg2";
            BaseRuntimeException e = new SystemException.LicenceViolationException(model, serviceCode);
            e.setMessageLabel(errMsg);
            ArrayList<String> l = new ArrayList<String>();
            l.add("" + count);
            l.add("" + max);
            e.setMessageArgs(l);
            throw e;
        }
    }
    
    private static void oauthclient_new_Validate()
    {
        // Follows the SAML rule: a maximum of zero skips the check, otherwise count plus one must
        // not exceed the maximum.
        IServerContext cx = J2seServerContext.getInstance();
        LicenceModule.UAMModule mod = LicenceModule.getLicence(cx, cx.getCompleteServer()).getUAMModule();

        //Check OAuth Clients
        int max = mod.getMaxOAuthClients();
        int count = mod.getOAuthClientCount();
        if ((max != 0) && (count + 1 > max))
        {
            final String model = "UAM";
            final String serviceCode = "OAUTCLTS";
            final String errMsg = "Exc_OAuthClient_ExceedLicence_Arg2";
            BaseRuntimeException e = new SystemException.LicenceViolationException(model, serviceCode);
            e.setMessageLabel(errMsg);
            ArrayList<String> l = new ArrayList<String>();
            l.add("" + count);
            l.add("" + max);
            e.setMessageArgs(l);
            throw e;
        }
    }
    
    private static void targetresourcestore_new_validate(BaseObjectTO o)
    {
        //Cannot have the same id to Jdbc user store 
        Conjunction criteria = Restrictions.conjunction();
        // Queries, with the server session, the user stores whose handler class contains the
        // JdbcUserStore simple name and whose id equals the new object's id; any match rejects the
        // new target resource store.
        criteria.add(Restrictions.like("handlerClass", JdbcUserStore.class.getSimpleName(), LikeExpression.MatchMode.anywhere));
        criteria.add(Restrictions.eq("id", o.getId()));
        IBaseObject[] lists = J2seServerContext.getInstance().getQueryService().listObjects(Session.SERVER_SESSION, EnumConstant.ObjectClass.UserStore, criteria, null);
        if (lists.length > 0)
        {
            throw new UCMException("Target resource store Id cannot be the same as Jdbc user store Id");
        }
    }
    public static void baseobject_new_Validate(BaseObjectTO o)
    {
        // Runs the class-based licence check first, then the extra id clash check that applies
        // only to target resource stores.
        baseobject_new_Validate(o.getObjectClass());
        if (o.getObjectClass() == EnumConstant.ObjectClass.TargetResourceStore)
        {
            targetresourcestore_new_validate(o);
        }
    }
    public static void baseobject_new_Validate(EnumConstant.ObjectClass objectClass)
    {
        // Maps an object class to its licence check; classes not listed here pass with no check.
        // ResourceInstance and AccountType share one method that branches on the class again.
        if (objectClass == EnumConstant.ObjectClass.UserApplication)
        {
            uamapp_new_Validate();
        }
        else if (objectClass == EnumConstant.ObjectClass.NASClient)
        {
            radiusClient_new_Validate();
        }
        else if (objectClass == EnumConstant.ObjectClass.ESSOApplication)
        {
            essoapp_new_Validate();
        }
        else if (objectClass == EnumConstant.ObjectClass.ResourceInstance)
        {
            uim_new_Validate(objectClass);
        }
        else if (objectClass == EnumConstant.ObjectClass.AccountType)
        {
            uim_new_Validate(objectClass);
        }
        else if (objectClass == EnumConstant.ObjectClass.SAMLServiceProvider)
        {
            samlsp_new_Validate();
        }
        else if (objectClass == EnumConstant.ObjectClass.OAuthClient)
        {
           oauthclient_new_Validate(); 
        }
    }

    private static void server_save_Validate(Server s)
    {
        // A null or empty licence key is accepted without verification; a non-empty key that fails
        // verification raises InvalidField labelled Exc_Licence_Invalid.
        String licencekey = s.getLicenceKey();
        if (licencekey != null && licencekey.length() > 0)
        {
            boolean b = LicenceModule.Licence.verify(licencekey);
            if (b == false)
            {
                UpdateException e = new UpdateException.InvalidField();
                e.setMessageLabel("Exc_Licence_Invalid");
                throw e;
            }
        }
    }

    private static void radiusClient_new_Validate()
    {
        // Returns early when the maximum is zero or below, or when one more client still fits. The
        // count is a long, so count + 1 is computed in long arithmetic. With max 2 and count 2, 3
        // <= 2 is false and a violation is thrown with arguments "2", "2".
        BaseServerContext ctx = J2seServerContext.getInstance();
        LicenceModule.UASModule module = LicenceModule.getLicence(ctx, ctx.getCompleteServer()).getUASModule();
        int max = module.getMaxRadiusClient();
        long count = module.getRadiusClientCount();
        if (max <= 0 || count + 1 <= max)
        {
            return;
        }
        BaseRuntimeException e = new SystemException.LicenceViolationException("UAS", "RADIUSCLT");
        e.setMessageLabel("Exc_NASClient_ExceedLicence_Arg2");
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("" + count);
        argList.add("" + max);
        e.setMessageArgs(argList);
        throw e;
    }

    public WorkflowRequestTO saveModifiedServer(String sessionToken, BaseObjectTO to)
    {
        // The server is loaded by id without a session, then edited and merged; the licence key is
        // validated after merge, so a newly supplied key is the one checked.
        Server server = ServerRepository.getInstance().findCompleteServerById(to.getId());
        server = (Server) server.edit();

        server.merge(to);
        server_save_Validate(server);
        IWorkflowRequest request = null;
        request = ServerRepository.getInstance().saveEditableServer(Session.restore(sessionToken), server);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedLoginModule(String sessionToken, LoginModuleTO to)
    {
        ISession session = Session.restore(sessionToken);
        // The editable module comes from the generic repository through the transfer object, and
        // the same transfer object is then merged into it before saving.
        LoginModule module = (LoginModule) gr.getEditableBaseObject(session, to);
        module.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().saveEditableLoginModule(session, module);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedLookupModule(String sessionToken, LookupModuleTO to)
    {
        ISession session = Session.restore(sessionToken);
        LookupModule module = (LookupModule) gr.getEditableBaseObject(session, to);
        module.merge(to);
        IWorkflowRequest request = RealmRepository.getInstance().saveEditableLookupModule(session, module);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedHousekeepingTask(String sessionToken, HousekeepingTaskTO to)
    {
        // The editable task is typed as IEditableBaseObject and is cast to HousekeepingTask for
        // the server repository's save call.
        IEditableBaseObject task = gr.getEditableBaseObject(Session.restore(sessionToken), to);
        task.merge(to);
        IWorkflowRequest request = null;
        request = ServerRepository.getInstance().saveEditableHousekeepingTask(Session.restore(sessionToken), (HousekeepingTask) task);
        return toWorkflowRequestTO(request);

    }


    public WorkflowRequestTO saveModifiedNASClient(String sessionToken, BaseObjectTO to)
    {
        // NAS clients are found by id and edited in place before the save; the edit returns the
        // NASClient type, so no cast is needed.
        NASClient client = RealmRepository.getInstance().findCompleteNASClientById(Session.restore(sessionToken), to.getId());
        client = client.edit();

        client.merge(to);
        IWorkflowRequest request = null;
        request = RealmRepository.getInstance().saveEditableNASClient(Session.restore(sessionToken), client);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedDeliveryChannel(String sessionToken, BaseObjectTO to)
    {
        DeliveryChannel channel = (DeliveryChannel) mr.findCompleteDeliveryChannelById(Session.restore(sessionToken),to.getId());
        channel = (DeliveryChannel) channel.edit();

        channel.merge(to);
        IWorkflowRequest request = null;
        request = mr.saveEditableDeliveryChannel(Session.restore(sessionToken), channel);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedTemplate(String sessionToken, BaseObjectTO to)
    {
        MessageTemplate template = (MessageTemplate) mr.findCompleteTemplateById(Session.restore(sessionToken), to.getId());
        template = (MessageTemplate) template.edit();

        template.merge(to);
        IWorkflowRequest request = null;
        request = mr.saveEditableTemplate(Session.restore(sessionToken), template);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedChallengeQuestion(String sessionToken, ChallengeQuestionTO to)
    {
        // The question is found by UUID with null params, then edited, merged and saved.
        IChallengeQuestion question = ChallengeQuestionRepository.getInstance().findCompleteChallengeQuestionByUUID(Session.restore(sessionToken), to.getUUID(), null);
        question = question.edit();
        question.merge(to);
        IWorkflowRequest request = null;
        request = ChallengeQuestionRepository.getInstance().saveEditableChallengeQuestion(Session.restore(sessionToken), question);
        return toWorkflowRequestTO(request);
    }

    public WorkflowRequestTO saveModifiedAuthnRealm(String sessionToken, BaseObjectTO to)
    {
        AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance().findCompleteAuthnRealmByUUID(Session.restore(sessionToken), to.getUUID());
        realm = (AuthnRealm) realm.edit();

        realm.merge(to);
        IWorkflowRequest request = null;
        request = RealmRepository.getInstance().saveEditableAuthnRealm(Session.restore(sessionToken), realm);
        return toWorkflowRequestTO(request);
    }

    public boolean verifyUserChallengeQuestionAnswer(String sessionToken, UserTO userTO, String challengeQuestionUUID, String answer,
            boolean isCaseSensitive)
    {
        boolean result = false;
        // The store and the user are looked up with the server session, not the caller's token. A
        // wrong answer raises the bad-answer count for that question and saves the user through
        // the store's repository; a correct answer saves nothing.
        Session session = (Session) J2seServerContext.getInstance().getServerSession();
        IUserStore userStore = RealmRepository.getInstance().findUserStoreById(session, userTO.getUserStoreId());
        UserRepository userRep = new UserRepository(userStore);
        User user = (User) UserRepository.findCompleteUserByUUID(session, userTO.getUUID());

        result = user.isCorrectAnswer(challengeQuestionUUID, answer, isCaseSensitive);
        if (result == false)
        {// increase bad answer count
            user.increaseChallengeQuestionBadAnswerCount(challengeQuestionUUID);
            userRep.saveEditablePrincipal(session, user);
        }
        return result;
    }

    public WorkflowRequestTO saveModifiedTokenGroup(String sessionToken, TokenGroupTO to)
    {
        TokenGroup tokenGroup = repository.findTokenGroupByUUID(Session.restore(sessionToken), to.getUUID(), true, null);
        // QueryUtil.editObject supplies the editable form of the loaded group before merge, in
        // place of calling edit() on it.
        tokenGroup = (TokenGroup) QueryUtil.editObject(tokenGroup);
        tokenGroup.merge(to);

        IWorkflowRequest request = null;
        request = repository.saveTokenGroup(Session.restore(sessionToken), tokenGroup);
        return toWorkflowRequestTO(request);
    }
    //***********************************************
    // generic base object operations
    //***********************************************
    public WorkflowRequestTO saveModifiedBaseObject(String sessionToken, BaseObjectTO object, Map<String, String> params)
    {
        // A local GenericRepository shadows the field. The authorization class comes from
        // ResourceClassMap for the object's class, and the save runs as an Edit action; null is
        // returned when the Result carries no workflow request.
        GenericRepository gr = new GenericRepository();
        Session ses = Session.restore(sessionToken);
        EnumConstant.ObjectClass resourceClass = ResourceClassMap.getObjectClassForAuthz(object.getObjectClass());
        AdminOperationTO.ActionTO resourceAct = AdminOperationTO.ActionTO.Edit;
        Result r = gr.saveAndGetResult(ses, resourceAct, resourceClass, gr.getEditableBaseObject(ses, object));
        if (r.getWorkflowRequest() == null)
        {
            return null;
        }
        else
        {
            return r.getWorkflowRequest().toWorkflowRequestTO();
        }
    }

    public WorkflowRequestTO addNewBaseObject(String sessionToken, BaseObjectTO object, Map<String, String> params)
    {
        GenericRepository gr = new GenericRepository();
        Session ses = Session.restore(sessionToken);
        // Licence limits, and for target resource stores the id clash with JDBC user stores, are
        // checked before anything is saved; the save then runs as a Create action.
        baseobject_new_Validate(object);
        EnumConstant.ObjectClass resourceClass = ResourceClassMap.getObjectClassForAuthz(object.getObjectClass());
        AdminOperationTO.ActionTO resourceAct = AdminOperationTO.ActionTO.Create;
        Result r = gr.saveAndGetResult(ses, resourceAct, resourceClass, gr.getEditableBaseObject(ses, object));
        if (r.getWorkflowRequest() == null)
        {
            return null;
        }
        else
        {
            return r.getWorkflowRequest().toWorkflowRequestTO();
        }
    }

    public WorkflowRequestTO deleteBaseObject(String sessionToken, BaseObjectTO object, Map<String, String> params)
    {
        GenericRepository gr = new GenericRepository();
        Session ses = Session.restore(sessionToken);
        EnumConstant.ObjectClass resourceClass = ResourceClassMap.getObjectClassForAuthz(object.getObjectClass());
        AdminOperationTO.ActionTO resourceAct = AdminOperationTO.ActionTO.Delete;
        // The editable object is resolved from the transfer object and deleted as a Delete action
        // under its authorization class; the result is cast to WorkflowRequest.
        WorkflowRequest r = (WorkflowRequest) gr.delete(ses, resourceAct, resourceClass, gr.getEditableBaseObject(ses, object));
        if (r == null)
        {
            return null;
        }
        else
        {
            return r.toWorkflowRequestTO();
        }
    }

    public WorkflowRequestTO deleteBaseObjectById(String sessionToken, String id, String storeId, EnumConstant.ObjectClass objectClass, Map<String, String> params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        }
        GenericRepository gr = new GenericRepository();
        Session ses = Session.restore(sessionToken);
        BaseObjectTO objectTO = null;
        Map<String, String> emptyParams = new HashMap<String, String>();
        Conjunction criteria = Restrictions.conjunction();
        // Finds objects whose id matches exactly within the given store and class, using an empty
        // params map. Exactly one match is deleted through deleteBaseObject with the caller's
        // params; no match throws ObjectNotFound, and two or more throw TooManyObjectsFound.
        criteria.add(Restrictions.like("id", id, LikeExpression.MatchMode.exact));
        Collection<? extends IBaseObject> searchResult = gr.findObjectsByCriteria(ses, storeId, criteria, objectClass, true, false,
            emptyParams);

        if (searchResult != null && searchResult.size() > 0)
        {
            if (searchResult.size() == 1)
            {
                // The size is one here, so the loop runs once; it is how the single element is
                // taken from the collection.
                for (IBaseObject b : searchResult)
                {
                    objectTO = b.toBaseObjectTO();
                }
                return deleteBaseObject(sessionToken, objectTO, params);
            }
            else
            {
                throw new QueryException.TooManyObjectsFound();
            }

        }
        else
        {
            throw new QueryException.ObjectNotFound();
        }
    }


    public WorkflowRequestTO deleteOAuthClientByClientId(String sessionToken, String clientId, Map<String, String> params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        }
        // The client is resolved by its client id through a new OAuthRepository and then deleted
        // through the generic Delete path.
        IOAuthClient client = new OAuthRepository(J2seServerContext.getInstance())
            .findClientByClientId(Session.restore(sessionToken), clientId, true, params);
        if (client == null)
        {
            throw new QueryException.ObjectNotFound("OAuthClient clientId=" + clientId);
        }
        return deleteBaseObject(sessionToken, client.toBaseObjectTO(), params);
    }

    //***********************************************
    // Key Info (Key management service)
    //***********************************************
    public KeyInfoTO createKeyInfo(String sessionToken, String keyInfoId, String keyInfoName, String keyInfoDesc, String keyProviderId,
            String[] templateIds, Map<String, String> params)
    {
        // Builds a key info with the given id, name, provider and templates; nothing is saved
        // here.
        IKeyInfo keyInfo = KeyRepository.getInstance().createKeyInfo(Session.restore(sessionToken), keyInfoId, keyInfoName, keyProviderId,
            templateIds, params);
        return keyInfo.toKeyInfoTO();
    }

    public WorkflowRequestTO addKeyInfo(String sessionToken, KeyInfoTO keyInfo, Map<String, String> params)
    {
        // The key info is rebuilt from the transfer object's id, name, provider and template ids,
        // so these shape creation before merge copies the remaining fields.
        IEditableKeyInfo iKeyInfo = KeyRepository.getInstance().createKeyInfo(Session.restore(sessionToken), keyInfo.getId(), keyInfo.getName(),
            keyInfo.getKeyProviderId(), keyInfo.getAttrTemplateId(), params);
        iKeyInfo.merge(keyInfo);
        IWorkflowRequest wr = KeyRepository.getInstance().addKeyInfo(Session.restore(sessionToken), iKeyInfo, params);
        return wr == null ? null : wr.toWorkflowRequestTO();

    }

    public WorkflowRequestTO deleteKeyInfo(String sessionToken, KeyInfoTO keyInfoTO, Map<String, String> params)
    {
        // The key info is found by UUID before the delete request is built.
        IKeyInfo keyInfo = KeyRepository.getInstance().findKeyInfoByUUID(Session.restore(sessionToken), keyInfoTO.getUUID(), false, params);
        IWorkflowRequest wr = KeyRepository.getInstance().deleteKeyInfo(Session.restore(sessionToken), keyInfo, params);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }

    //***********************************************
    // KeyInfo Set   (Key management service)
    //***********************************************
    public KeyInfoSetTO createKeyInfoSet(String sessionToken, String keyProviderId, String handlerClass, Map<String, String> params)
    {
        IEditableKeyInfoSet keyInfo = KeyRepository.getInstance().createKeyInfoSet(Session.restore(sessionToken), keyProviderId, handlerClass,
            params);
        return keyInfo.toKeyInfoSetTO();
    }

    public WorkflowRequestTO addKeyInfoSet(String sessionToken, KeyInfoSetTO keyInfo, Map<String, String> params)
    {
        IEditableKeyInfoSet iKeyInfo = KeyRepository.getInstance().createKeyInfoSet(Session.restore(sessionToken), keyInfo.getKeyProviderId(), keyInfo.getHandlerClass(),
            params);
        iKeyInfo.merge(keyInfo);
        // Key info sets are added through saveKeyInfoSet, which answers a Result; only its
        // workflow request, when present, is returned.
        Result wr = KeyRepository.getInstance().saveKeyInfoSet(Session.restore(sessionToken), iKeyInfo, params);
        return wr.getWorkflowRequest() == null ? null : wr.getWorkflowRequest().toWorkflowRequestTO();
    }

    public WorkflowRequestTO deleteKeyInfoSet(String sessionToken, KeyInfoSetTO keyInfoSetTO, Map<String, String> params)
    {
        IKeyInfoSet keyInfoSet = KeyRepository.getInstance().findKeyInfoSetByUUID(Session.restore(sessionToken), keyInfoSetTO.getUUID(), false, params);
        Result wr = KeyRepository.getInstance().deleteKeyInfoSet(Session.restore(sessionToken), keyInfoSet, params);
        return wr.getWorkflowRequest() == null ? null : wr.getWorkflowRequest().toWorkflowRequestTO();
    }

    //***********************************************
    // Key Provider   (Key management service)
    //***********************************************
    public KeyProviderTO createKeyProvider(String sessionToken, String handlerClass, Map<String, String> params)
    {
        IKeyProvider keyProvider = KeyRepository.getInstance().createKeyProvider(Session.restore(sessionToken), handlerClass, params);
        return keyProvider.toKeyProviderTO();
    }

    public WorkflowRequestTO addKeyProvider(String sessionToken, KeyProviderTO keyProviderTO, Map<String, String> params)
    {
        // The provider is rebuilt from its handler class, merged, and then cast to the editable
        // type that addKeyProvider expects.
        IKeyProvider keyProvider = KeyRepository.getInstance().createKeyProvider(Session.restore(sessionToken), keyProviderTO.getHandlerClass(), params);
        keyProvider.merge(keyProviderTO);
        IWorkflowRequest wr = KeyRepository.getInstance().addKeyProvider(Session.restore(sessionToken), (IEditableKeyProvider) keyProvider, params);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }

    public WorkflowRequestTO saveModifiedKeyProvider(String sessionToken, KeyProviderTO keyProviderTO, Map<String, String> params)
    {
        // The editable provider comes from the generic repository through the transfer object, and
        // the same transfer object is merged into it before saving.
        IEditableKeyProvider eKeyProvider = (IEditableKeyProvider) gr.getEditableBaseObject(Session.restore(sessionToken), keyProviderTO);
        eKeyProvider.merge(keyProviderTO);
        IWorkflowRequest wr = KeyRepository.getInstance().saveModifiedKeyProvider(Session.restore(sessionToken), eKeyProvider, params);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }

    //***********************************************
    // Role (Admin role)
    //***********************************************
    public RoleTO createAdminRole(String sessionToken, Map<String, String> params)
    {
        IRole role = RoleFactory.getInstance().createRole(Session.restore(sessionToken), params);
        return role.toRoleTO();
    }

    public WorkflowRequestTO addAdminRole(String sessionToken, RoleTO to, Map<String, String> params)
    {
        IRole role = RoleFactory.getInstance().createRole(Session.restore(sessionToken), params);
        role.merge(to);
        IWorkflowRequest wr = RoleRepository.getInstance().addRoles(Session.restore(sessionToken), role);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }

    public WorkflowRequestTO saveModifiedAdminRole(String sessionToken, RoleTO to, Map<String, String> params)
    {
        // The role is loaded by UUID, and its editable form receives the transfer object's changes
        // before the save.
        IRole role = RoleRepository.getInstance().findRoleByUUID(Session.restore(sessionToken), to.getUUID(), true, params);
        role = role.edit();
        role.merge(to);
        IWorkflowRequest wr = RoleRepository.getInstance().saveModifiedRole(Session.restore(sessionToken), role);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }

    public WorkflowRequestTO deleteAdminRole(String sessionToken, RoleTO to, Map<String, String> params)
    {
        // The role is loaded by UUID and handed to the delete as found.
        IRole role = RoleRepository.getInstance().findRoleByUUID(Session.restore(sessionToken), to.getUUID(), true, params);
        IWorkflowRequest wr = RoleRepository.getInstance().deleteRole(Session.restore(sessionToken), role);
        return wr == null ? null : wr.toWorkflowRequestTO();
    }
    
    public WorkflowRequestTO editUser(String sessionToken, String userStoreId, 
            String userId, String[] assignedRealmId, String[] unassignedRealmId, 
            String[] assignedGroupId, String[] unassignedGroupId, 
            String[] entitledApps, String[] removedEntitlements, Map<String, String> params)
    {
        if (params != null)
        {
            AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
        }
        UserRepository repository = getUserRepository(userStoreId);
        // The realm, group and entitlement changes are passed unchanged to the repository for the
        // given store, after the caller address has been recorded.
        IWorkflowRequest request = repository.editUser(Session.restore(sessionToken), 
                userId, assignedRealmId, unassignedRealmId, 
                assignedGroupId, unassignedGroupId, 
                entitledApps, removedEntitlements, params);
        return request == null ? null : request.toWorkflowRequestTO();
    }

    public WorkflowRequestTO saveModifiedConfiguration(String sessionToken, BaseObjectTO to, Map<String, String> params) {
        ISession session = Session.restore(sessionToken);
        // Generic save of an editable configuration; the Result's workflow request, when present,
        // becomes the return value.
        IEditableConfiguration conf = (IEditableConfiguration)gr.getEditableBaseObject(session, to);
        conf.merge(to);
        Result result = gr.save(session, conf);
        IWorkflowRequest request = result.getWorkflowRequest();
        return request == null ? null : request.toWorkflowRequestTO();
    }

    public BaseObjectTO createDataProtectionModule(String sessionToken, String handlerClass)
    {
            // Created through the generic repository from the data protection module class and the
            // given handler class; nothing is saved here.
            IEditableDataProtectionModule module = (IEditableDataProtectionModule)gr.create(Session.restore(sessionToken), EnumConstant.ObjectClass.DataProtectionModule, handlerClass, null, null);
            return module.toBaseObjectTO();
    }
    public WorkflowRequestTO saveModifiedDataProtectionModule(String sessionToken, BaseObjectTO to, Map<String, String> params)
    {
        ISession session = Session.restore(sessionToken);
        IEditableDataProtectionModule module = (IEditableDataProtectionModule)gr.getEditableBaseObject(session, to);
        module.merge(to);
        Result result = gr.save(session, module);
        IWorkflowRequest request = result.getWorkflowRequest();
        return request == null ? null : request.toWorkflowRequestTO();
    }
    
    public WorkflowRequestTO deleteDataProtectionModule(String sessionToken, BaseObjectTO to, Map<String, String> params)
    {
        ISession session = Session.restore(sessionToken);
        IEditableDataProtectionModule module = (IEditableDataProtectionModule)gr.getEditableBaseObject(session, to);
        // Deletes through the generic repository; only the Result's workflow request is returned.
        Result result = gr.delete(session, module);
        IWorkflowRequest request = result.getWorkflowRequest();
        return request == null ? null : request.toWorkflowRequestTO();
    }

    /** Disables the module's active key pairs and generates a new set; answers the new keys' ids. */
    public List<String> generateDataProtectionKeys(String sessionToken, String moduleId) throws DataProtectionException
    {
        DataProtectionService dps = (DataProtectionService) J2seServerContext.getInstance().getDataProtectionService();
        // The handler registered for the module id is requested as UnidirectionalDataProtection,
        // and the rollover runs with the caller's session.
        return dps.getHandler(moduleId, UnidirectionalDataProtection.class).generateAndRolloverKeyPairs(Session.restore(sessionToken));
    }
    
    /**
     * Write audit into event store, requiring the AuditorRole on the given sessions.
     *
     * @throws DataValidationException
     */
    public void writeAudit(List<String> sessionTokenList, String eventCategory, String eventType, AuditTargetTO auditTarget, AuditEventTO eventTO) throws DataValidationException, AuthorizationException
    {
        // Delegates with the auditor role check turned on.
        writeAudit(sessionTokenList,  eventCategory,  eventType,  auditTarget,  eventTO, true);
    }

    /**
     * Write audit into event store. 
     * If checkSessionAuditorRole is true, this method will check AuditorRole for each session. 
     * If AuditorRole is not found, AuthorizationException will be thrown.
     * 
     */
    public void writeAudit(List<String> sessionTokenList, String eventCategory, String eventType, AuditTargetTO auditTarget, AuditEventTO eventTO, boolean checkSessionAuditorRole) throws DataValidationException, AuthorizationException{
        // The session list, category, type, event and the event's result must all be non-null.
        Preconditions.ensureParametersNotNull(sessionTokenList, eventCategory, eventType, eventTO);
        Preconditions.ensureParametersNotNull(eventTO.getResult());

        List<ISession> sessionTokens = new ArrayList<ISession>();
        if (sessionTokenList.size() > 0)
        {
            // Each session whose admin roles include AuditorRole is collected. The check after
            // each token tests everything collected so far, so once an earlier session has
            // qualified, later tokens without the role raise nothing. An empty list skips the
            // loop, and the event then carries no sessions.
            for (String sessionToken : sessionTokenList) {
                ISession session = Session.restore(sessionToken);
                List<RoleTO> roles = J2seServerContext.getInstance().getAuthorizationService().findAdminRolesBySession(session);
                for (RoleTO r : roles)
                {
                    if (r.getId().equals(EnumConstant.DefaultAdminRole.AuditorRole.name()))
                    {
                        sessionTokens.add(session);
                    }
                }
                if(checkSessionAuditorRole && sessionTokens.size() == 0){
                    throw new AuthorizationException("Admin role [" + EnumConstant.DefaultAdminRole.AuditorRole.name() + "] not found, it is required to write audit.");
                }
            }
        }
        IBaseObject targetObj = null;
        Conjunction criteria = Restrictions.conjunction();
        // A target is looked up only when it names an object class and at least one of a target id
        // or UUID; both criteria apply when both are given. The search uses the server session and
        // the target's user store. When several objects match, the last one iterated becomes the
        // target; no match leaves it null.
        if (auditTarget != null && auditTarget.getObjectClass() != null && (auditTarget.getTargetId() != null || auditTarget.getUUID() != null))
        {
            if (auditTarget.getTargetId() != null)
            {
                criteria.add(Restrictions.eq("id", auditTarget.getTargetId()));
            }
            if (auditTarget.getUUID() != null)
            {
                criteria.add(Restrictions.eq("UUID", auditTarget.getUUID()));
            }
            Collection<? extends IBaseObject> baseObjects = gr.findObjectsByCriteria(Session.SERVER_SESSION, 
                    auditTarget.getUserStore(), criteria, EnumConstant.ObjectClass.valueOf(auditTarget.getObjectClass()), false, true, null);
            Collection<IBaseObject> bo = TypeUtil.castBaseObjects(baseObjects, IBaseObject.class, true);
            if (bo != null)
            {
                for (IBaseObject b : bo)
                {
                    targetObj = b;
                }
            }
        }
        EnumConstant.EventCategoryTO category = null;
        EnumConstant.EventTypeTO type = null;
        try
        {
            // Category, type and result must match enum constant names exactly; an unknown name is
            // rethrown as DataValidationException naming the bad value.
            category = EnumConstant.EventCategoryTO.valueOf(eventCategory);
        }
        catch (IllegalArgumentException e)
        {
            throw new DataValidationException("Invalid event category [" + eventCategory + "]", e);
        }
        
        try
        {
            type = EnumConstant.EventTypeTO.valueOf(eventType);
        }
        catch (IllegalArgumentException e)
        {
            throw new DataValidationException("Invalid event type [" + eventType + "]", e);
        }
        
        // The event gets an empty id, the parsed category and type, the message, the resolved
        // target and the collected auditor sessions.
        Event e = new Event("", category, type, eventTO.getMessage(), targetObj, null, sessionTokens);
        if (eventTO.getExResultCode() != null)
        {
            e.setExtendedResultCode(eventTO.getExResultCode());
        }
        if (eventTO.getMessage() != null)
        {
            e.setMessage(eventTO.getMessage());
        }
        try
        {
            e.setResult(EventResult.valueOf(eventTO.getResult()));
        }
        catch (IllegalArgumentException ie)
        {
            throw new DataValidationException("Invalid result [" + eventTO.getResult() + "]", ie);
        }
        if (eventTO.getResultCode() != null)
        {
            e.setResultCode(eventTO.getResultCode());
        }
        // Modified fields are flattened into one string, one entry per line, each written as key
        // (value) with a trailing space. For example, name mapped to Bob and dept mapped to Sales
        // give "name (Bob) " and "dept (Sales) " on separate lines, in the map's key order.
        if (eventTO.getModifiedFields() != null && eventTO.getModifiedFields().size() > 0)
        {
            StringBuilder s = new StringBuilder();
            for (String key : eventTO.getModifiedFields().keySet())
            {
                if (s.length() > 0)
                    s.append(System.getProperty("line.separator"));
                String value = eventTO.getModifiedFields().get(key);
                s.append(key).append(" (").append(value).append(") ");
            }
            e.setField("modifiedFields", s.toString());
        }
        // Extra attributes are set after modifiedFields, so an extra attribute named
        // modifiedFields replaces the flattened string.
        if (eventTO.getExtraAttributes() != null)
        {
            for (String key : eventTO.getExtraAttributes().keySet())
                e.setField(key, eventTO.getExtraAttributes().get(key));
        }
        if (eventTO.getResponse() != null)
        {
            // A challenge response on the event is copied into a Challenge, whose values are then
            // applied as event fields.
            Challenge res = new Challenge();
            res.merge(eventTO.getResponse());
            e.setFields(res);
        }
        // The finished event is reported to the server's event service.
        J2seServerContext.getInstance().getEventService().reportEvent(e);
    }
    
    

    public ManagerTO createManager(String operatorSessionToken, ManagerTO manager)
    {
        // Each manager operation delegates to a new ManagerRepository with the operator's session.
        ManagerRepository mgrRepo = new ManagerRepository();
        ISession session = Session.restore(operatorSessionToken);
        return mgrRepo.createManager(session, manager);
    }

    public ManagerTO editManager(String operatorSessionToken, ManagerTO oldManagerTO, ManagerTO newManagerTO)
    {
        ManagerRepository mgrRepo = new ManagerRepository();
        ISession session = Session.restore(operatorSessionToken);
        return mgrRepo.editManager(session, oldManagerTO, newManagerTO);
    }
    
    public void deleteManager(String operatorSessionToken, ManagerTO managerTO)
    {
        ManagerRepository mgrRepo = new ManagerRepository();
        ISession session = Session.restore(operatorSessionToken);
        mgrRepo.deleteManager(session, managerTO);
    }
    
    public void deleteUnavailableLdapUser(String operatorSessionToken, String userStoreId, List<String> uuids)
    {
        // Builds a repository on the complete user store and passes it the listed user UUIDs, with
        // the operator's session, for deleteUserNotAvailableInLdapUserStore.
        UserStore userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
        UserRepository userRepo = new UserRepository(userStore);
        userRepo.deleteUserNotAvailableInLdapUserStore(Session.restore(operatorSessionToken), uuids);
    }
}
