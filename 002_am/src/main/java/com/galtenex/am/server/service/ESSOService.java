/*
 * Serves ESSO application lookups and user or group entitlement updates. Every public method first
 * restores a Session from the caller's token. Applications are read through the shared
 * ESSORepository, either from its cache or through its finders, and are turned into info beans or
 * transfer objects. Application listing queries UUIDs through GenericRepository and resolves each
 * one through the cache. Entitlement changes load the complete user, merge a UserTO into an
 * editable copy and save it as a ModifyUserCommand. updatePrnAppAttrs stores per-application
 * attributes keyed by a user's or group's UUID.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSORepository;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ESSOAppInfoBean;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.ESSOEntitlementEntryTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ESSO services for administration and user interaction.
 */
public class ESSOService {

    private final static Logger logger = Logger.getLogger(ESSOService.class);

    /**
     * ESSORepository singleton shared by all methods for both cached and queried application
     * access.
     */
    private ESSORepository repo;

    public ESSOService() {
        this.repo = ESSORepository.getInstance();
    }

    /**
     * Finds an ESSO application by ESSO application id.
     *
     * @param sessionToken
     *        System session token
     * @param id
     *        id of application, non-null
     * @param template
     *        template bean applied when filling the result
     * @return an ESSOAppInfoBean
     * @throws QueryException.ObjectNotFound
     *         if ESSO appzn is not found.
     * @see IESSOApplication
     */
    public ESSOAppInfoBean findESSOAppInfoBeanById(String sessionToken,
                    String id,
                    ESSOAppInfoBean template) {
        Session session = Session.restore(sessionToken);
        // Looks up the cache by application id; a missing entry throws ObjectNotFound instead of
        // returning null.
        ESSOApplication app = (ESSOApplication) repo
                        .getESSOApplicationByIdFromCache(session, id);
        if (app == null) {
            throw new QueryException.ObjectNotFound();
        }
        ESSOAppInfoBean bean = new ESSOAppInfoBean();
        // The application fills a fresh bean guided by the caller's template, so the template
        // itself is never returned.
        app.setInfoBean(bean, template);
        return bean;
    }

    public ESSOAppInfoBean findESSOAppInfoBeanByUUID(String sessionToken,
                    String uuid,
                    ESSOAppInfoBean template) {
        Session session = Session.restore(sessionToken);
        // Unlike the id variant, a null restored session yields null here instead of a lookup.
        if (session == null) {
            return null;
        }
        // The cache lookup by UUID takes no session.
        ESSOApplication app = (ESSOApplication) repo.getCachedESSOResource(uuid);
        if (app == null) {
            throw new QueryException.ObjectNotFound();
        }
        ESSOAppInfoBean bean = new ESSOAppInfoBean();
        app.setInfoBean(bean, template);
        return bean;
    }

    /**
     * Lists all ESSO applications, sort by id. This is a bean version of
     * {@link IESSOApplication} with appId, parentAppId, description, and etc.
     * Note that this method doesn't search attributes.
     * <p>
     * Parameters:
     * <ul>
     * <li>parentUUID_ne (optional) ... exclude applications with this parent
     * </ul>
     *
     * @param sessionToken
     *        System session token
     * @param template
     *        filter template bean
     * @param params
     *        Additional optional search querying parameters
     * @return ESSO application info beans
     */
    public ESSOAppInfoBean[] listESSOApplications(String sessionToken,
                    ESSOAppInfoBean template,
                    Map<String, String> params) {

        Session session = Session.restore(sessionToken);
        String storeId = null;

        // A missing template is replaced by an empty bean, so setInfoBean below gets one for every
        // application.
        if (template == null) {
            template = new ESSOAppInfoBean();
        }

        if (template != null && template.attributes != null) {
            // currently, no attributes applicable
            template.attributes = null;
        }

        ArrayList<String> queryParams = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        if (params != null) {
            // With parentUUID_ne=P the clause becomes where (parentUUID<>? or parentUUID is null),
            // bound to P. Children of P are excluded, while applications with no parent are kept.
            String parentUuid = params.get("parentUUID_ne");
            if (parentUuid != null) {
                where.append((where.length() == 0) ? " where " : " and ");
                where.append("(parentUUID<>? or parentUUID is null)");
                queryParams.add(parentUuid);
            }
        }

        // Without parameters every application is selected, ordered by idUpper; each row holds the
        // UUID first and the id second.
        String queryString = "select UUID, id from ESSOApplication" + where +
                        " order by idUpper";

        // The View action, a null store id and false are passed through; each returned row is an
        // Object array that follows the select list.
        @SuppressWarnings("unchecked")
        List<Object[]> list = (List<Object[]>) GenericRepository.getInstance().findByQuery(session,
                        AdminOperationTO.ActionTO.View,
                        EnumConstant.ObjectClass.ESSOApplication,
                        storeId,
                        queryString,
                        queryParams,
                        false,
                        params);

        System.err.println("findByQuery " + list.size());

        ArrayList<ESSOAppInfoBean> beans = new ArrayList<ESSOAppInfoBean>();
        // Each UUID is resolved again through the cache. A UUID with no cached application is
        // skipped, so the result can be shorter than the query result while keeping its order.
        for (int i = 0; i < list.size(); i++) {
            String uuid = (String) list.get(i)[0];
            ESSOApplication app = (ESSOApplication) repo.getCachedESSOResource(uuid);
            System.err.println("  app." + i + " " + app);
            if (app != null) {
                ESSOAppInfoBean bean = new ESSOAppInfoBean();
                app.setInfoBean(bean, template);
                beans.add(bean);
                System.err.println("  bean." + i + " " + bean);
            }
        }

        return beans.toArray(new ESSOAppInfoBean[beans.size()]);
    }

    /**
     * @param sessionToken
     *        agent's session token
     * @param id
     *        esso application Id
     * @return ESSOApplication instance
     */
    public ESSOApplicationTO findESSOApplicationById(String sessionToken,
                    String id) {

        Session session = Session.restore(sessionToken);
        // Unlike the info-bean lookups, this goes through the repository finder with the session
        // rather than the cache, and returns the full transfer object.
        IESSOApplication app = repo.findESSOApplicationById(session, id);
        return app.toESSOApplicationTO();
    }

    /**
     * @param sessionToken
     *        agent's session token
     * @param uuid
     *        esso application uuid
     * @return ESSOApplication instance
     */
    public ESSOApplicationTO findESSOApplicationByUUID(String sessionToken,
                    String uuid) {

        Session session = Session.restore(sessionToken);
        // Same finder path as the id variant, keyed by UUID.
        IESSOApplication app = repo.findESSOApplicationByUUID(session, uuid);
        return app.toESSOApplicationTO();
    }

    /**
     * Returns the ESSO entitlement entries of the session user, which are the
     * combination between entitlement references and application details.
     *
     * @param sessionToken
     *        agent's session token
     * @param params
     *        parameters
     * @return list of ESSO entitlement entries
     */
    public Collection<ESSOEntitlementEntryTO> getESSOEntitlementEntries(
                    String sessionToken,
                    Map<String, String> params) {
        Session session = Session.restore(sessionToken);
        // Entries come from the session's own user, so no user id is taken; null is passed as the
        // filter argument.
        Collection<IPrincipal.ESSOEntitlementEntry> ents = session.getUser()
                        .getESSOEntitlementEntries(null);
        // Logs the entry count and whether the user object is complete, at error level.
        logger.error("  ents = " + ents.size() + " of " + session.getUser().isComplete());
        Collection<ESSOEntitlementEntryTO> dtos = new ArrayList<ESSOEntitlementEntryTO>();
        // Each entry converts itself, and the result keeps the source iteration order.
        for (IPrincipal.ESSOEntitlementEntry ent : ents) {
            dtos.add(ent.toESSOEntitlementEntryTO());
        }
        return dtos;
    }

    /**
     * Loads the complete user from the given store, merges the changed UserTO into an editable
     * copy, and groups its pending added and removed ESSO entitlements by event type. A key is
     * present only when its map is non-null and non-empty, so a user with no pending changes
     * yields an empty map.
     */
    private HashMap<EnumConstant.EventTypeTO, Collection<ESSOResourceEntitlement>> getEntitlementsByEventType(
                    String sessionToken,
                    String userstoreId,
                    UserTO userDto) {

        ISession session = Session.restore(sessionToken);
        IUserStore userstore = RealmRepository.getInstance().findUserStoreById(session,
                        userstoreId);
        UserRepository userRep = new UserRepository(userstore);
        IUser completeUser = userRep.findCompleteUserById(session, userDto.getId());

        // The cast needs edit() to return the concrete User, whose added and removed entitlement
        // accessors are read below.
        User user = (User) completeUser.edit();
        user.merge(userDto);

        HashMap<EnumConstant.EventTypeTO, Collection<ESSOResourceEntitlement>> essoEntitlements = new HashMap<EnumConstant.EventTypeTO, Collection<ESSOResourceEntitlement>>();
        if (user.getAddedESSOEntitlements() != null && user.getAddedESSOEntitlements().size() > 0)
            essoEntitlements.put(EnumConstant.EventTypeTO.AddESSOEntitlement, user.getAddedESSOEntitlements()
                            .values());
        if (user.getRemovedESSOEntitlements() != null &&
                        user.getRemovedESSOEntitlements().size() > 0)
            essoEntitlements.put(EnumConstant.EventTypeTO.DeleteESSOEntitlement, user.getRemovedESSOEntitlements()
                            .values());

        return essoEntitlements;
    }

    /**
     * Save the user by passing the already changed UserTO.
     *
     * @param sessionToken
     *        agent's session token
     * @param userstoreId
     *        userstore identifier
     * @param userDto
     *        updated user
     * @return WorkflowRequest instance
     */
    public WorkflowRequestTO reportESSOEntitlementsEventForSSF(String sessionToken,
                    String userstoreId,
                    UserTO userDto) {
        Session session = Session.restore(sessionToken);
        IUserStore store = RealmRepository.getInstance().findUserStoreById(session, userstoreId);
        UserRepository userRep = new UserRepository(store);
        // The complete user is loaded so the merge lays the UserTO changes over all current data.
        IUser completeUser = userRep.findCompleteUserById(session, userDto.getId());

        IEditableUser editableUser = completeUser.edit();
        editableUser.merge(userDto);
        List<ISaveable> dto = new ArrayList<ISaveable>();
        // The change is saved as one ModifyUserCommand through a new GenericRepository.
        ModifyUserCommand cmd = new ModifyUserCommand(editableUser);
        dto.add(cmd);

        Result r = new GenericRepository().save(session, dto);
        // A workflow request is returned only when the save produced one; otherwise the result is
        // null.
        if (r.getWorkflowRequest() != null) {
            return r.getWorkflowRequest().toWorkflowRequestTO();
        }
        else {
            return null;
        }
    }

    /**
     * @param sessionToken
     *        agent's session token
     * @param userstoreId
     *        userstore identifier
     * @param principalId
     *        Identifier of user or group
     * @param objectClass
     *        User or Group type
     * @param applicationId
     *        target SSO applicatio Id
     * @param prnAppAttrsMap
     *        Principal to application entitlement
     * @param params
     *        parameters
     * @return true
     */
    public boolean updatePrnAppAttrs(String sessionToken,
                    String userstoreId,
                    String principalId,
                    EnumConstant.ObjectClass objectClass,
                    String applicationId,
                    Map<String, String> prnAppAttrsMap,
                    Map<String, String> params) {
        Session session = Session.restore(sessionToken);
        // segmentId is optional and read only from params.
        String segmentId = (params != null) ? params.get("segmentId") : null;

        UserStore us = null;
        // A null or empty store id selects the system store; any other id must name an existing
        // store, or ObjectNotFound is thrown.
        if (userstoreId == null || userstoreId.length() < 1) {
            us = (UserStore) IUserStore.SYSTEM_STORE;
        }
        else {
            us = RealmRepository.getInstance().getCompleteUserStore(userstoreId);
            if (us == null) {
                throw new QueryException.ObjectNotFound("Userstore " + userstoreId +
                                " not found.");
            }
        }

        UserRepository repository = new UserRepository(us);
        IPrincipal principal = null;

        // The segment criterion is built from the raw userstoreId, which may be null or empty even
        // when the system store was chosen.
        IPersistenceProvider.SegmentCriterionFlag segflag = IPersistenceProvider.SegmentCriterionFlag
                        .newInstanceById(userstoreId, segmentId);
        // Only User and Group are accepted. Each lookup passes false as its last argument, and a
        // missing principal throws ObjectNotFound naming its kind.
        if (objectClass == EnumConstant.ObjectClass.User) {
            principal = repository.findUserById(session, segflag, principalId, false);
            if (principal == null) {
                throw new QueryException.ObjectNotFound("User id " + principalId +
                                " not found.");
            }
        }
        else if (objectClass == EnumConstant.ObjectClass.Group) {
            principal = repository.findGroupById(session, userstoreId, segflag, principalId, false);
            if (principal == null) {
                throw new QueryException.ObjectNotFound("Group id " + principalId +
                                " not found.");
            }
        }
        else {
            throw new IllegalArgumentException("Object class must User or Group");
        }

        // The application is checked to exist before saving, although the save itself takes
        // applicationId rather than the found object.
        IESSOApplication appz = repo.findESSOApplicationById(session, applicationId);
        if (appz == null) {
            throw new QueryException.ObjectNotFound("Application " +
                            applicationId + " not found.");
        }

        try {
            // Attributes are stored against the principal's UUID, not its id. A
            // BaseRuntimeException propagates unchanged, and true is returned only when the save
            // completes.
            repo.saveESSOAttributes(session,
                            principal.getUUID(),
                            applicationId,
                            prnAppAttrsMap,
                            params);
            return true;
        }
        catch (BaseRuntimeException e) {
            throw e;
        }
    }
}
