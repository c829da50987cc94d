/*
 * Finds, saves and deletes users and groups within one user store. Lookups by id, UUID or criteria
 * go to a shared GenericRepository, passing the store id (null for the system store) and optional
 * persistence params, such as a parent UUID resolved from segment params. Saves and deletes wrap
 * each principal in a ModifyUserCommand or ModifyGroupCommand and hand the batch to
 * GenericRepository.save; when a single principal fails, a FAILED principal event is reported
 * before the exception is rethrown. A static ehcache cache keeps principals loaded by UUID for a
 * short idle time. Reconciliation finds local user UUIDs from login state and relations, checks
 * them against the store in batches of 100 on a background Job thread, and can bulk-delete the
 * leftover rows for given UUIDs in one transaction.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider.SegmentCriterionFlag;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSORepository;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.SegmentIdPath;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.Identifiers.BaseObjectIdentifier;
import com.galtenex.am.dto.bean.UserReconTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.infra.HibernatePersistenceProvider.SessionWrapper;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class UserRepository {

    private static final Logger logger = Logger.getLogger(UserRepository.class);

    /**
     * Service handles are taken once from the server context singleton when the class loads, and
     * all instances share them.
     */
    static IQueryService qs = J2seServerContext.getInstance().getQueryService();
    static IUpdateService us = J2seServerContext.getInstance().getUpdateService();
    static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
    private static final IServerContext serverContext = J2seServerContext.getInstance();

    /**
     * One GenericRepository is shared by all instances and static methods; the store id is passed
     * to it on each call rather than held by it.
     */
    private static final GenericRepository gr = new GenericRepository();

    /**
     * Store that instance lookups and reconciliation run against; getUserStoreId maps null and
     * UserStore.SYSTEM_STORE to a null store id.
     */
    private IUserStore userStore;

    private UserRepository() {
        // to prevent creating it.
    }
    /**
     * The UserRepository always operate on one store. To deal with multiple user store, you need to create UserRepository instance for each store.
     */
    public UserRepository(IUserStore userStore) {
        // The userStore may be null; it is then treated like the system store.
        this.userStore = userStore;
    }

    /**
     * Opens a session wrapper on the persistence manager; the callers in this class close it in a
     * finally block and commit only when they write.
     */
    private SessionWrapper getPerstMgrSessionWrapper(boolean readOnly, String txnId, Map<String, String> params) {
        return ((PersistenceManager) serverContext.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
    }


    /**
     * Returns false only when an "_Interactive" attribute row exists for the UUID and the first
     * such row holds the long value 0; no row, or any other value, gives true. It queries the
     * Attribute table directly through a read-only session, without loading the user object.
     */
    public boolean isUserInteractiveFastSQL(String userUUID) {
        Preconditions.ensureParametersNotNull(userUUID);
        boolean result = true;

        SessionWrapper sw = getPerstMgrSessionWrapper(true, null, null);
        try {
            final Query q = sw.getSession().createQuery("from Attribute where at_uuid = ? and at_name = ?");
            q.setParameter(0, userUUID);
            q.setParameter(1, "_Interactive");
            // Only the first row is read; any further rows with the same UUID and name are
            // ignored.
            List<Attribute> list = q.list();
            if (list.size() > 0) {
                Attribute attr = list.get(0);
                if (attr.getLongValue().longValue() == 0) {
                    result = false;
                }
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }

        return result;
    }


    // start of a short-lived local principal cache
    private static final String CACHE_NAME = UserRepository.class.getName() + ".principals";
    /**
     * Shared by every instance; it is built or reused once in the static block below.
     */
    private static Cache principalCache;
    static {
        // The cache is registered with the server's CacheManager under a class-based name, so
        // another load of this class reuses the existing cache instead of adding a second one.
        CacheManager singletonManager = J2seServerContext.getInstance().getCacheManager();

        principalCache = singletonManager.getCache(CACHE_NAME);
        if (principalCache == null) {
            // Holds at most 50000 entries in memory, with no disk overflow and no eternal entries;
            // a time-to-live of 0 sets no lifetime limit, and a time-to-idle of 30 drops an entry
            // after 30 seconds without access.
            principalCache = new Cache(CACHE_NAME, 50000, false, false, 0, 30);
            singletonManager.addCache(principalCache);
        } else {
            logger.debug("Existing principal cache exists, cache=" + principalCache);
        }

        logger.debug("Short-lived principal cache, cache=" + principalCache);
    }

    /**
     * Returns whether an entry was removed. Callers use it to drop a principal before the
     * 30-second idle expiry, so the next lookup reloads it from persistence.
     */
    public static boolean removePrincipalFromCache(final String uuid) {
        logger.info("Removing " + uuid + " from short-lived prn cache");
        return principalCache.remove(uuid);
    }

    /**
     * A cache hit returns the stored principal as is, even if it has changed in persistence since
     * it was cached. On a miss the complete object is loaded by UUID and cached only if it exists
     * and is a principal. A UUID with no object returns null and nothing is cached, so the next
     * call queries again.
     */
    public static IPrincipal getPrincipalByShortLiveCache(final String uuid) {
        Preconditions.ensureParametersNotNull(uuid);

        Element el = principalCache.get(uuid);
        if (el != null) {
            return (IPrincipal)el.getValue();
        }

        IBaseObject baseObj = QueryUtil.getCompleteObject(uuid);
        if (baseObj != null) {
            // A UUID of another object class (for example a segment) is rejected, so the cache
            // only ever holds principals.
            if (!(baseObj instanceof IPrincipal)) {
                throw new IllegalArgumentException("uuid objClass is " + baseObj.getObjectClass().name());
            }
            principalCache.put(new Element(uuid, baseObj));
            if (logger.isDebugEnabled()) {
                logger.debug("Added " + baseObj.getObjectClass().name() + " " + uuid + " to short-lived prn cache");
            }
        }

        return (IPrincipal) baseObj;
    }

    // end of a short-lived local principal cache


    private final String getUserStoreId(IUserStore store) {
        // The system store and a null store both map to a null store id, which the repository
        // calls take to mean the system store.
        return (store == null || store == UserStore.SYSTEM_STORE) ? null : store.getId();
    }

    public IGroup findGroupById(ISession session, String groupId) {
        // Looks up the group by id in this instance's store and returns it incomplete.
        return (IGroup) gr.findObjectByIdClass(session, getUserStoreId(userStore), groupId,
                ObjectClass.Group, false, null);
    }

    /**
     * Static because a UUID lookup does not depend on any store, so it ignores the instance's
     * userStore.
     */
    public static IGroup findGroupByUUID(ISession session, String group_UUID) {
        return (IGroup) gr.findObjectByUUID(session, group_UUID, false, null);
    }

    /**
     * Uses the given storeId rather than the instance's store, and the segment flag is turned into
     * persistence params by the shared repository.
     */
    public IGroup findGroupById(ISession session, String storeId, SegmentCriterionFlag flag, String groupId, boolean makeComplete) {
        return (IGroup) gr.findObjectByIdClass(session, storeId, groupId, ObjectClass.Group, makeComplete,
                gr.setSegmentCriterionParams(flag, null));
    }

    public IGroup findCompleteGroupById(ISession session, String groupId) {
        return (IGroup) gr.findObjectByIdClass(session, getUserStoreId(userStore), groupId,
                ObjectClass.Group, true, null);
    }

    public static IGroup findCompleteGroupByUUID(ISession session, String groupUUID) {
        return (IGroup) gr.findObjectByUUID(session, groupUUID, true, null);
    }

    /**
     * The identifier decides how the group is looked up; this overload does not apply the
     * instance's store id.
     */
    public IGroup findGroup(ISession session, BaseObjectIdentifier identifier, boolean makeComplete, Map<String, String> params) {
        return (IGroup) gr.findObject(session, identifier, ObjectClass.Group, makeComplete, params);
    }

    public Collection<IGroup> findGroupsByCriteria(ISession session, Criterion criteria) {
        return findGroupsByCriteria(session, criteria, null);
    }

    public Collection<IGroup> findGroupsByCriteria(ISession session, Criterion criteria, Map<String, String> params) {
        // Passes the same pair of flags as findUsersByCriteria; the store scope comes from the
        // instance.
        final Collection<? extends IBaseObject> baseObjects = gr.findObjectsByCriteria(session, getUserStoreId(userStore), criteria,
                ObjectClass.Group, false, true, params);
        // The results are cast to IGroup via TypeUtil.castBaseObjects.
        return TypeUtil.castBaseObjects(baseObjects, IGroup.class, true);
    }

    public IUser findUserById(ISession session, String userId) {
        return findUserById(session, userId, null);
    }

    /**
     * Works out a parent UUID from the params and returns a copy with "persistence.parentUUID"
     * set; null params, or params with none of the keys below, come back unchanged. "parentUUID"
     * wins over "segmentUUID", which wins over "segmentId". For example {segmentId: "sales"} is
     * resolved through the cached object repository to that segment's UUID. {segmentId:
     * "/eu/sales"} or a DN is resolved as a segment path in this store.
     */
    private Map<String /*param key*/, String /*param value*/> setParentUUID(Map<String /*param key*/, String /*param value*/> params) {
        if (params == null) {
            return params;
        }
        String parentUUID = null;
        if (params.get("parentUUID") != null) {
            parentUUID = params.get("parentUUID");
        } else if (params.get("segmentUUID") != null) {
            parentUUID = params.get("segmentUUID");
        } else if (params.get("segmentId") != null) {
            String segmentId = params.get("segmentId");
            // An empty segmentId is kept as an empty parent UUID, which marks a user that sits in
            // no segment rather than a lookup with no parent filter.
            if (segmentId.length() == 0) {
                // means userId not in any segment.
                parentUUID = "";
            } else {
                // if segmentId is a dn or complete path segment id, use SegmentIdPath.resolveSegmentIdPath to get segmentUUID
                SegmentIdPath path = SegmentIdPath.parse(segmentId);
                // A DN, a path with more than one id, or a leading "/" is treated as a full
                // segment path. A single plain id is looked up in the cache of segment UUIDs for
                // this store.
                if (path.isDN() || path.getSplitIds().length > 1 || segmentId.startsWith("/")) {
                    ISegment seg = SegmentIdPath.resolveSegmentIdPath(getUserStoreId(userStore), segmentId);
                    parentUUID = seg.getUUID();
                } else {
                    String segUUID = serverContext.getCachedObjectRepository().getUUID(ObjectClass.Segment, params.get("segmentId"), getUserStoreId(userStore));
                    if (TypeUtil.stringEmpty(segUUID, true)) {
                        // An unknown single segment id fails the whole lookup with ObjectNotFound
                        // instead of silently searching without a parent.
                        throw new QueryException.ObjectNotFound("segmentId=" + params.get("segmentId"));
                    }
                    parentUUID = segUUID;
                }
            }
        }

        if (parentUUID != null) {
            return createParams(params, "persistence.parentUUID", parentUUID);
        }
        return params;
    }

    /**
     * Returns a new map with the key added, so the caller's map is never changed. A null value
     * returns baseParams unchanged, which may be null.
     */
    private <V> Map<String /*param key*/, V /*param value*/> createParams(Map<String /*param key*/, V /*param value*/> baseParams, String key, V value) {
        if (value == null) {
            return baseParams;
        }

        baseParams = baseParams == null ? new HashMap<String, V>() : new HashMap<>(baseParams);
        baseParams.put(key, value);
        return baseParams;
    }

    /**
     * The server user's id is answered from the server context without a query. Other ids are
     * looked up case-insensitively in this store, with any segment params turned into a parent
     * UUID.
     */
    public IUser findUserById(ISession session, String userId, Map<String, String> params) {
        if (userId.equals(J2seServerContext.getInstance().getServerUser().getId())) {
            return J2seServerContext.getInstance().getServerUser();
        }

        // The case-sensitivity flag is added before setParentUUID runs, so it is present even when
        // no segment param is given.
        params = createParams(params, "persistence.query.case_sensitive", "false");

        return (IUser) gr.findObjectByIdClass(session, getUserStoreId(userStore), userId,
                ObjectClass.User, false, setParentUUID(params));
    }

    public IUser findCompleteUserById(ISession session, String userId) {
        return findCompleteUserById(session, userId, null);
    }

    /**
     * Like findUserById but returns the complete object; the params are used as given plus any
     * resolved parent UUID, without the case-sensitivity flag added here.
     */
    public IUser findCompleteUserById(ISession session, String userId, Map<String, String> params) {
        if (userId.equals(J2seServerContext.getInstance().getServerUser().getId())) {
            return J2seServerContext.getInstance().getServerUser();
        }
        final IUser user = (IUser) gr.findObjectByIdClass(session, getUserStoreId(userStore), userId,
                ObjectClass.User, true, setParentUUID(params));

        return user;
    }

    /**
     * Segment scope here comes only from the flag; no parentUUID or segment params are resolved.
     */
    public IUser findUserById(ISession session, SegmentCriterionFlag flag, String userId, boolean makeComplete) {
        Map<String, String> parms = gr.setSegmentCriterionParams(flag, null);
        final IUser user = (IUser) gr.findObjectByIdClass(session, getUserStoreId(userStore), userId,
                ObjectClass.User, makeComplete, parms);

        return user;
    }

    /**
     * The server user is matched by UUID and returned from the server context; any other UUID is
     * looked up without regard to store.
     */
    public static IUser findUserByUUID(ISession session, String uuid) {
        if (uuid.equals(J2seServerContext.getInstance().getServerUser().getUUID())) {
            return J2seServerContext.getInstance().getServerUser();
        }
        return (IUser) gr.findObjectByUUID(session, uuid, false, null);
    }

    public IUser findUser(ISession session, BaseObjectIdentifier identifier, boolean makeComplete, Map<String, String> params) {
        return (IUser) gr.findObject(session, identifier, ObjectClass.User, makeComplete, params);
    }

    /**
     * Same server-user shortcut as findUserByUUID, but other users are loaded complete.
     */
    public static IUser findCompleteUserByUUID(ISession session, String uuid) {
        if (uuid.equals(J2seServerContext.getInstance().getServerUser().getUUID())) {
            return J2seServerContext.getInstance().getServerUser();
        }
        return (IUser) gr.findObjectByUUID(session, uuid, true, null);
    }

    public Collection<IUser> findUsersByCriteria(ISession session, Criterion criteria) {
        return findUsersByCriteria(session, criteria, null);
    }

    /**
     * Runs the criteria in this instance's store and casts the results to IUser, with the same
     * pair of flags used for groups.
     */
    public Collection<IUser> findUsersByCriteria(ISession session, Criterion criteria, Map<String, String> params) {
        final Collection<? extends IBaseObject> baseObjects = gr.findObjectsByCriteria(session, getUserStoreId(userStore), criteria,
                ObjectClass.User, false, true, params);
        return TypeUtil.castBaseObjects(baseObjects, IUser.class, true);
    }

    public Collection<IUser> listUsersByGroup(ISession session, IGroup group) {
        return listUsersByGroup(session, group, false, null);
    }

    /**
     * The returned collection is an unmodifiable view, so callers must copy it before adding or
     * removing users.
     */
    public Collection<IUser> listUsersByGroup(ISession session, IGroup group, boolean makeComplete, Map<String, String> params) {
        final Collection<IUser> users = gr.listObjectsByGroup(session, group, IUser.class, makeComplete, params);
        return Collections.unmodifiableCollection(users);
    }

    /**
     * Convenience form of addPrincipalsEx1 without subcommands or params; only the workflow
     * request from the result is returned.
     */
    public IWorkflowRequest addPrincipals(ISession session, Collection<IPrincipal> principals) throws AuthorizationException, DataValidationException {
        Result rs = addPrincipalsEx1(session, principals, null, null);
        return rs.getWorkflowRequest();
    }

    /**
     * Add or update users and groups.
     */
    public Result addPrincipalsEx1(ISession session, Collection<IPrincipal> principals, Collection<ICommand> subcommands, Map<String, String> params) {
        // Every principal must be a user or a group and is expected to be editable; any other
        // object class throws IllegalStateException before anything is saved.
        Preconditions.ensureParametersNotNull(principals);
        List<ISaveable> saveables = new ArrayList<>(principals.size());
        for (final IPrincipal principal : principals) {
            if (ObjectClass.User.equals(principal.getObjectClass())) {
                IEditableUser user = (IEditableUser) principal;
                ModifyUserCommand cmd = new ModifyUserCommand(user);
                saveables.add(cmd);
            } else if (ObjectClass.Group.equals(principal.getObjectClass())) {
                IEditableGroup group = (IEditableGroup)principal;
                ModifyGroupCommand cmd = new ModifyGroupCommand(group);
                saveables.add(cmd);
            } else {
                throw new IllegalStateException("?! Principal not user or group???");
            }
        }

        try {
            Result result;
            // simulation start
            if (params != null && "true".equals(params.get("simulation"))) {
                result = new Result();
                result.setActualResult(new ArrayList());
                // add nulls for simulation
                for (ISaveable s : saveables) {
                    result.getActualResults().add(null);
                }
                Result cmdrs = gr.save(session, subcommands);
                result.getActualResults().addAll(cmdrs.getActualResults());
            } else {
                // simulation end
                if (subcommands != null && subcommands.size() > 0) {
                    // Subcommands are appended after the principal commands, so a single save call
                    // handles both, with the principals first.
                    saveables.addAll(subcommands);
                }
                result = gr.save(session, saveables);
            }
            return result;
        } catch (RuntimeException e) {
            // A failure event is reported only when there is exactly one principal, because the
            // exception cannot be tied to one object in a larger batch; the exception is rethrown
            // either way.
            if (principals.size() == 1) {
                reportFailedEvent(session, principals.iterator().next(), e);
            } else {
                logger.debug("Failure event is not reported because there are more than one principal");
            }

            throw e;
        }
    }

    /**
     * Reports a FAILED principal event for a save that threw, choosing the event type from the
     * object class and state: new means Add, deleting means Delete, otherwise Modify. Any error
     * while reporting is logged and swallowed, so the caller's original exception still
     * propagates.
     */
    private static void reportFailedEvent(ISession session, IEditableBaseObject baseObject, Exception e) {
        // object could be user or group
        try {
            EventTypeTO eventType;
            if (baseObject.getObjectClass() == ObjectClass.User) {
                if (baseObject.isNew()) {
                    eventType = EventType.Principal.AddUser;
                } else if (baseObject.isDeleting()) {
                    eventType = EventType.Principal.DeleteUser;
                } else {
                    eventType = EventType.Principal.ModifyUser;
                }
            } else if (baseObject.getObjectClass() == ObjectClass.Group) {
                if (baseObject.isNew()) {
                    eventType = EventType.Principal.AddGroup;
                } else if (baseObject.isDeleting()) {
                    eventType = EventType.Principal.DeleteGroup;
                } else {
                    eventType = EventType.Principal.ModifyGroup;
                }
            } else {
                logger.info("Object is not a User and not a Group, skip failure event reporting");
                return;
            }

            // The event message is the exception's simple class name, followed by ": " and its
            // message when there is one; for example "DataValidationException: bad id".
            final String msg = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            IEvent event = new Event(null, EventCategoryTO.Principal,
                    eventType, msg, baseObject, null, TypeUtil.listSingleValue(session))
                    .setResult(EventResult.FAILED);
            // Result and extended codes are copied only from the product's own exception types;
            // other exceptions give an event with just the message.
            if (e instanceof BaseException) {
                event.setResultCode(String.valueOf(((BaseException) e).getCode()));
                event.setExtendedCode(((BaseException) e).getExtendedCode());
                event.setExtendedResultCode(String.valueOf(((BaseException) e).getExtendedCode()));
            } else if (e instanceof BaseRuntimeException) {
                event.setResultCode(String.valueOf(((BaseRuntimeException) e).getCode()));
                event.setExtendedCode(((BaseRuntimeException) e).getExtendedCode());
                event.setExtendedResultCode(String.valueOf(((BaseRuntimeException) e).getExtendedCode()));
            }
            // The cast assumes the editable principal is a BaseObject. Its pending changes go into
            // the event so the failed edit can be seen.
            List<ChangeEntry> changeEntries = ((BaseObject) baseObject).getChanges();
            if (changeEntries != null && !changeEntries.isEmpty()) {
                event.setChangeEntries(changeEntries.toArray(new ChangeEntry[changeEntries.size()]));
            }
            serverContext.getEventService().reportEvent(event);
        } catch (Exception e2) {
            logger.warn("Failed to report a failure event when saving principal", e2);
        }
    }

    public IWorkflowRequest deletePrincipal(ISession session, IPrincipal principal)
            throws AuthorizationException {
        Preconditions.ensureParametersNotNull(principal);
        // Wraps the single principal in an array and returns the workflow request of that delete.
        return deletePrincipals(session, new IPrincipal[]{principal});
    }

    /**
     * Each principal is turned into an editable copy (via the update service when it is not
     * already editable), marked as deleting, and wrapped in a command. All are then saved in one
     * call. An entry that is neither user nor group throws before the save, so nothing is saved.
     */
    public IWorkflowRequest deletePrincipals(ISession session, IPrincipal[] principals) {
        Preconditions.ensureParametersNotNull((Object[]) principals);
        List<ISaveable> saveables = new ArrayList<>(principals.length);
        for (final IPrincipal principal : principals) {
            IEditableBaseObject editable;
            if(principal.isEditable()) {
                editable = (IEditableBaseObject) principal;
            }
            else {
                editable = (IEditableBaseObject) us.edit(session, principal, null);
            }
            // The deleting flag is what makes the following Modify command carry out a delete
            // rather than an update.
            editable.setDeleting(true);
            if (ObjectClass.User.equals(principal.getObjectClass())) {
                IEditableUser user = (IEditableUser) editable;
                ModifyUserCommand cmd = new ModifyUserCommand(user);
                saveables.add(cmd);
            } else if (ObjectClass.Group.equals(principal.getObjectClass())) {
                final IEditableGroup group = (IEditableGroup) editable;
                ModifyGroupCommand cmd = new ModifyGroupCommand(group);
                saveables.add(cmd);
            } else {
                throw new IllegalStateException("?! Principal not user or group???");
            }
        }
        Result result = gr.save(session, saveables);
        return result.getWorkflowRequest();
    }

    /**
     * Only for editable user and group, api's caller has to get the user/group first.
     */
    public IWorkflowRequest saveEditablePrincipal(ISession session, IPrincipal principal)
            throws AuthorizationException {
        // The cast to IEditableUser or IEditableGroup fails for a principal that is not editable,
        // which is why callers must fetch and edit it first.
        Preconditions.ensureParametersNotNull(principal);
        Result result;
        try {
            if (ObjectClass.User.equals(principal.getObjectClass())) {
                final IEditableUser user = (IEditableUser) principal;
                ModifyUserCommand cmd = new ModifyUserCommand(user);
                result = gr.save(session, cmd);
            } else if (ObjectClass.Group.equals(principal.getObjectClass())) {
                final IEditableGroup group = (IEditableGroup) principal;
                ModifyGroupCommand cmd = new ModifyGroupCommand(group);
                result = gr.save(session, cmd);
            } else {
                throw new IllegalStateException("?! Principal not user or group???");
            }
        } catch (RuntimeException e) {
            reportFailedEvent(session, principal,e);
            throw e;
        }

        return result.getWorkflowRequest();
    }

    /**
     * Loads the complete user and applies realm, group and ESSO entitlement changes to an editable
     * copy. It then merges that copy back into the user and saves it through
     * saveEditablePrincipal. An id that appears in both the assigned and the unassigned array is
     * dropped from the assigned one, so removal wins.
     */
    public IWorkflowRequest editUser(ISession session, String userId, String[] assignedRealmId, String[] unassignedRealmId,
            String[] assignedGroupId, String[] unassignedGroupId,
            String[] entitledApps, String[] removedEntitlements, Map<String, String> params) {
        User user = (User) findCompleteUserById(session, userId, params);
        if ( user == null ) {
            throw new QueryException.ObjectNotFound("User " + userId + " not found");
        }
        IEditableUser editable = null;
        // removeAll never returns null, so the loops over assigned ids below are safe when the
        // caller passes null; the unassigned arrays can still be null and are checked.
        assignedRealmId = removeAll(assignedRealmId, unassignedRealmId);
        assignedGroupId = removeAll(assignedGroupId, unassignedGroupId);
        entitledApps = removeAll(entitledApps, removedEntitlements);

        editable = user.edit();
        for (final String realmId : assignedRealmId) {
            // Each assigned realm gets an account that is set to Activated and marked as
            // realm-assigned, then stored under its realm id.
            AuthnAccount account = editable.getAuthnAccount(realmId, true);
            account.setRealmId(realmId);
            account.setStatus(ObjectStatus.Activated);
            account.setRealmAssigned(true);
            editable.setAuthnAccount(account.getRealmId(), account);
        }
        if (unassignedRealmId != null) {
            for (final String realmId : unassignedRealmId) {
                // Setting the account to null is how a realm assignment is removed.
                editable.setAuthnAccount(realmId, null);
            }
        }
        for (final String groupId : assignedGroupId) {
            // Groups are looked up in this instance's store by id; an id with no group is skipped
            // without an error.
            IGroup group = findGroupById(session, groupId);
            if (group != null) {
                editable.addGroup(group);
            }
        }
        if (unassignedGroupId != null) {
            for (final String groupId : unassignedGroupId) {
                IGroup group = findGroupById(session, groupId);
                if (group != null) {
                    editable.removeGroup(group);
                }
            }
        }

        for (final String entitledApp : entitledApps) {
            // Application ids with no ESSO application are skipped; found ones are entitled
            // through the current ESSO user and application singletons.
            ESSOApplication esso = (ESSOApplication) ESSORepository.getInstance().findESSOApplicationById(session, entitledApp);
            if (esso != null) {
                editable.addESSOEntitlement(new ESSOResourceEntitlement(editable, esso, CurrentESSOUser.getInstance(), CurrentESSOApplication.getInstance()));
            }
        }
        if (removedEntitlements != null) {
            // Removed entitlements are matched by resource id against the user's current
            // entitlement entries, so ids the user is not entitled to are ignored.
            Collection<IPrincipal.ESSOEntitlementEntry> entries = user.getESSOEntitlementEntries(null);
            Map<String, IESSOResource> resourceMap = new HashMap<>();
            for (final IPrincipal.ESSOEntitlementEntry entry : entries) {
                resourceMap.put(entry.entitledResource.getId(), entry.entitledResource);
            }
            for (final String untitledApp : removedEntitlements) {
                final IESSOResource resource = resourceMap.get(untitledApp);
                if (resource != null) {
                    editable.removeESSOEntitlement(resource);
                }
            }
        }

        // The edits are merged into the loaded user object, which is then saved as the editable
        // principal.
        user.merge(editable.toTO());
        return saveEditablePrincipal(session, user);
    }

    /**
     * Returns the distinct entries of source that are not in toRemove, in no set order. Null
     * arrays count as empty; for example {"a","b","a"} minus {"b"} gives {"a"}.
     */
    private String[] removeAll(final String[] source, final String[] toRemove) {
        List<String> tempList = source == null ? new ArrayList<String>() : Arrays.asList(source);
        Set<String> set = new HashSet<>(tempList);
        tempList = toRemove == null ? new ArrayList<String>() : Arrays.asList(toRemove);

        set.removeAll(tempList);
        return set.toArray(new String[set.size()]);
    }


    /**
     * Collects this store's local user UUIDs that have logged in since lastLogin, or through
     * relations, and starts a background check of them; returns the job id.
     */
    public String getUserUUIDNotAvailableInLDAPUserStore(final ISession session, Date lastLogin, Map<String, String> params) {
        List<String> listUserUUIDS = bindLocalUserIdByLastLogin(session, lastLogin, params);
        return getUserUUIDNotAvailableInLDAPUserStore(session, listUserUUIDS, params);
    };

    /**
     * Starts reconciliation of the given UUIDs on a new thread and returns the job id at once;
     * progress and the final UserReconTO are read from the Job. A store must be set, because each
     * batch query is scoped to its id.
     */
    public String getUserUUIDNotAvailableInLDAPUserStore(final ISession session, List<String> list, Map<String, String> params) {

        Preconditions.ensureParametersNotNull(userStore);

        final Map<String, String> finalParams = params;
        Job job = new Job();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getUserUUIDNotAvailableInExternalUserStore(session, job, list, finalParams);
            }
        };

        // The job id is the server id followed by the current time in milliseconds; the thread
        // name uses it too.
        String jobId = session.getServerId() + System.currentTimeMillis();
        Thread thread = new Thread(runnable, "AM UserReconciliation-" + jobId);
        job.start(thread, jobId);

        // The job is started and stored in the job repository before the thread runs, so the
        // returned id can already be looked up when the caller gets it.
        EhCacheJobRepository.getInstance().put(job);

        // Start user reconciliation thread
        thread.start();

        return job.getId();
    }

    /**
     * Runs the same batch check on the calling thread without a job and returns the UUIDs that the
     * store does not return.
     */
    public List<String> getUserUUIDNotAvailableInExternalUserStore(final ISession session, List<String> list, Map<String, String> params) {
        return getUserUUIDNotAvailableInExternalUserStore(session, null, list, params);
    }

    /**
     * Queries the store for the UUIDs in batches of 100 joined by OR, and keeps each batch's UUIDs
     * that the query did not return. Progress is reported as the share of UUIDs checked; for 250
     * UUIDs it goes 5, then 40, 80 and 100. A null list queries nothing and returns an empty list.
     */
    private List<String> getUserUUIDNotAvailableInExternalUserStore(final ISession session, final Job job, List<String> list, Map<String, String> params) {
        List<String> result = new ArrayList<>();
        if ( params == null ) {
            // The params map is filled in with the store id below, so a caller's map is changed in
            // place; a null one is replaced by a new map.
            params = new HashMap<>();
        }
        UserReconTO reconUsers;
        try {
            int i = 0;
            String[] fields = new String[]{ "UUID" };
            Disjunction criteria = Restrictions.disjunction();
            if ( list != null ) {
                final List<String> blockUUIDs = new ArrayList<>();
                if ( job != null ) job.setProgress(5);
                for (String o : list) {
                    String k = "UUID";
                    criteria.add(Restrictions.eq(k, o));
                    blockUUIDs.add(o);
                    // Each time compare every 100 units [uuid]
                    if ( ++i % 100 == 0 || list.size() == i ) {
                        params.put("persistence.store.id", userStore.getId());

                        Table table = qs.retrieveDetails(session, ObjectClass.User, criteria, fields, params);
                        // A fresh disjunction is started so the next batch only matches its own
                        // UUIDs.
                        criteria = Restrictions.disjunction();
                        String[][] tblData = table.getData();
                        for (String[] deletedUUIDs : tblData) {
                            for ( String uuid : deletedUUIDs ) {
                                // Every value in every returned row is removed from the batch;
                                // what is left are the UUIDs the store did not find.
                                blockUUIDs.remove(uuid);
                            }
                        }

                        result.addAll(blockUUIDs);
                        blockUUIDs.clear();

                        int progress = (int)(( (double)i/(double)list.size() ) * 100d);
                        if ( job != null ) job.setProgress(progress);
                    }
                }

                reconUsers = new UserReconTO(result);
                if ( job != null ) {
                    job.complete(reconUsers);
                }
            }
        } catch ( Exception e ) {
            logger.debug( e.getMessage(), e );
            reconUsers = new UserReconTO(result);
            if ( job != null ) {
                job.terminate( e.getMessage(), e, reconUsers );
            }
        }

        return result;
    }


    /**
     * Returns this store's user UUIDs, matched by the store id prefix. The list holds users with
     * login state whose last login is on or after lastLogin or unset, plus users in relations that
     * have no login state at all. With a null lastLogin, every user with login state is included.
     */
    public List<String> bindLocalUserIdByLastLogin(ISession session, Date lastLogin, Map<String, String> finalParams) {
        //retrieve based on authn accounts
        IQueryService qService = J2seServerContext.getInstance().getQueryService();
        StringBuilder queryString = new StringBuilder("select distinct au.userUUID from UserAuthState au");
        List queryParams = new ArrayList();
        
        queryString.append(" where au.userUUID like ?");

        StringBuilder uuidCriteria = new StringBuilder();
        // User UUIDs in a store are matched by prefix, so the LIKE pattern is the store id
        // followed by "%".
        uuidCriteria.append(userStore.getId()).append("%");
        queryParams.add(uuidCriteria.toString());
        
        if (lastLogin != null) {
            queryString.append(" and (au.lastLoginDate>=? or au.lastLoginDate=null)");
            queryParams.add(lastLogin);
        }
        
        final List<String> list = qService.findByQuery(session, queryString.toString(), queryParams, finalParams);
        
        //---- To cover users and groups data
        queryString = new StringBuilder("select r2.object1UUID, r2.object2UUID, r2.object1Class, r2.object2Class from TwoWayRelation r2");
        queryParams = new ArrayList();
        
        // The relation query takes rows where either side carries the store prefix and either side
        // is a user; the class check is repeated in Java below.
        queryString.append(" where (r2.object1UUID like ? or r2.object2UUID like ?) and (r2.object1Class = ? or r2.object2Class = ?) ");        
        queryParams.add(uuidCriteria.toString());
        queryParams.add(uuidCriteria.toString());
        queryParams.add(ObjectClass.User);
        queryParams.add(ObjectClass.User);
        
        // Filter relations retrieving only those users entitled but without any authentication state
        queryString.append("and (r2.object1UUID not in (select distinct au.userUUID from UserAuthState au where au.userUUID like ?)) ");
        queryString.append("and (r2.object2UUID not in (select distinct au.userUUID from UserAuthState au where au.userUUID like ?))");
        queryParams.add(uuidCriteria.toString());
        queryParams.add(uuidCriteria.toString());
        
        // Each relation row holds both UUIDs and both object classes. Only the user sides are
        // added to the list returned by the first query, and ids already present are skipped.
        List result2 = qService.findByQuery(session, queryString.toString(), queryParams, finalParams);
        if (result2 != null && list != null) {
            for (Object relDatas : result2) {
                Object[] relData = (Object[]) relDatas;
                // The class column is compared by enum name, so the non-user side of a
                // user-to-group relation is not added.
                if (ObjectClass.User.name().equals(relData[2].toString())) {
                    if (!list.contains(relData[0].toString())) {
                        list.add(relData[0].toString());
                    }
                }
                if (ObjectClass.User.name().equals(relData[3].toString())) {
                    if (!list.contains(relData[1].toString())) {
                        list.add(relData[1].toString());
                    }
                }
            }
        }
        
        return list;
    }

    
    /**
     * Bulk-deletes, for the given UUIDs, the attribute rows, login state, user relations,
     * impersonation rules and their target rows in one writable session. Commit happens only after
     * all five deletes, so an error rolls the whole set back into a SystemException.
     */
    public void deleteUserNotAvailableInLdapUserStore(final ISession session, List<String> uuids) {
        SessionWrapper sw = null;
        try {
            sw = getPerstMgrSessionWrapper(false, null, null);
            int rowCount;
            // Attributes are matched on the UUID column, which ties each attribute row to its
            // user.
            Query query = sw.getSession()
                    .createQuery("delete from Attribute where UUID in (:entryUUIDs)")
                    .setParameterList("entryUUIDs", uuids);
            if (logger.isDebugEnabled()) {
                logger.debug("  Deleting attibutes entries: " + query.getQueryString() + ", params=" + uuids);
            }
            rowCount = query.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("  user attributes deletion result: " + rowCount);
            }

            //Delete User Authentication Data
            query = sw.getSession()
                    .createQuery("delete from UserAuthState where userUUID in (:entryUUIDs)")
                    .setParameterList("entryUUIDs", uuids);
            if (logger.isDebugEnabled()) {
                logger.debug("  Deleting UserAuthState entries: " + query.getQueryString() + ", params=" + uuids);
            }
            rowCount = query.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("  UserAuthState entries deletion result: " + rowCount);
            }

            //Delete user relations
            query = sw.getSession()
                    .createQuery("delete from TwoWayRelation where (object1UUID in (:entryUUIDs) and object1Class=:objClassUser) or (object2UUID in (:entryUUIDs) and object2Class=:objClassUser)")
                    .setParameterList("entryUUIDs", uuids).setParameter("objClassUser", ObjectClass.User);
            if (logger.isDebugEnabled()) {
                logger.debug("  Deleting TwoWayRelation entries: " + query.getQueryString() + ", params=" + uuids);
            }
            rowCount = query.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("  TwoWayRelation entries deletion result: " + rowCount);
            }

            //Delete impersonation rules
            query = sw.getSession()
                    .createQuery("delete from ImpersonationRule where impersonatedUUID in (:entryUUIDs)")
                    .setParameterList("entryUUIDs", uuids);
            rowCount = query.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("  ImpersonationRule entries deletion result: " + rowCount);
            }

            //Delete impersonation rules target
            query = sw.getSession()
                    .createQuery("delete from ImpersonationRule$TargetObject where impersonatedUUID in (:entryUUIDs)")
                    .setParameterList("entryUUIDs", uuids);
            rowCount = query.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("  ImpersonationRule$TargetObject entries deletion result: " + rowCount);
            }

            // Nothing is written until this commit; the finally block closes the session whether
            // or not it was reached.
            sw.commit();
        } catch(Exception e) {
            logger.debug(e.getMessage(), e);
            throw new SystemException(e.getMessage(), e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

}
