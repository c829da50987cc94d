/*
 * A single shared repository for ESSO applications and application groups. Lookups by id or UUID
 * go to a static GenericRepository, and one id lookup reads the server's cached object repository
 * instead. Adds, edits and deletes go through GenericRepository.save or delete, but only after ids
 * are checked or after confirming that no other object still points at the resource.
 * saveESSOAttributes resolves attribute sharing across principals, raises a "%pse.version" counter
 * for each resource, saves every edited principal in one call and reports a success or failure
 * event. Per-principal entitlement collections are held in an ehcache keyed by UUID, with every
 * read, fill and removal synchronized on one lock.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.BaseObjectCacheEventListener;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.CurrentESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class ESSORepository {

    private static final Logger logger = Logger.getLogger(ESSORepository.class);

    /**
     * Built from the class name so that prepareEntitlementsCache finds an already registered cache
     * of the same name in the manager instead of adding a second one.
     */
    private static final String ENTITLEMENTS_CACHE_NAME = ESSORepository.class.getName() +
    ".entitlements";

    private static final GenericRepository genericRepository = new GenericRepository();
    
    /**
     * Created eagerly, so the constructor's cache setup runs at class initialisation; the server
     * context's cache manager and event service must already be available when this class is first
     * touched.
     */
    private final static ESSORepository instance = new ESSORepository();
    
    private Cache entitlementsCache = null;
    
    /**
     * Serialises lookups, fills and removals on entitlementsCache, so a miss and the put that
     * follows it cannot interleave with another caller's eviction or fill.
     */
    private Object lockEntitlements = new Object();
    
    private ESSORepository() {
        this.prepareEntitlementsCache();
    }
    
    public static ESSORepository getInstance() {
        return instance;
    }
    
    /**
     * Differs from findCompleteESSOApplicationById in passing false instead of true as the fifth
     * argument and in skipping the UCMDynamicESSO check.
     */
    public IESSOApplication findESSOApplicationById(ISession session, String appId) {
        return (IESSOApplication) genericRepository.findObjectByIdClass(
                session, null, appId, EnumConstant.ObjectClass.ESSOApplication, false, null);
    }
    
    /**
     * Resolves the id to a UUID only within the system user store, then fetches that UUID from the
     * cache; an id with no mapping raises ObjectNotFound instead of returning null.
     */
    public IESSOApplication getESSOApplicationByIdFromCache(ISession session, String appId) {
        String uuid = J2seServerContext.getInstance().getCachedObjectRepository()
                .getUUID(EnumConstant.ObjectClass.ESSOApplication, appId, IUserStore.SYSTEM_STORE.getId());
        if (uuid == null)
            throw new QueryException.ObjectNotFound("ESSOApplication id=" + appId);
        else
            return (IESSOApplication) J2seServerContext.getInstance().getCachedObjectRepository()
                    .getObjectByUUID(uuid);
    }
    
    public IESSOApplication findESSOApplicationByUUID(ISession session, String app_UUID) {
        return (IESSOApplication) genericRepository.findObjectByUUID(session, app_UUID, false, null);
    }

    public IESSOApplicationGroup findESSOApplicationGroupById(ISession session,
            String app_group_id) {
        return (IESSOApplicationGroup) genericRepository.findObjectByIdClass(
                session, null, app_group_id, EnumConstant.ObjectClass.ESSOApplicationGroup, false,
                null);
    }

    public IESSOApplicationGroup findESSOApplicationGroupByUUID(ISession session,
            String app_group_UUID) {
        return (IESSOApplicationGroup) genericRepository.findObjectByUUID(session, app_group_UUID,
                false, null);
    }

    /**
     * The query is restricted to the ESSOApplication object class, and TypeUtil converts the
     * untyped result into a collection of the interface type.
     */
    public Collection<IESSOApplication> findESSOApplicationsByCriteria(
            ISession session, Criterion criteria) {
        Collection<? extends IBaseObject> baseObjectList = genericRepository
                .findObjectsByCriteria(session, null, criteria,
                        EnumConstant.ObjectClass.ESSOApplication, false, true, null);
        return TypeUtil.castBaseObjects(baseObjectList, IESSOApplication.class, true);
    }

    public Collection<IESSOApplicationGroup> findESSOApplicationGroupsByCriteria(
            ISession session, Criterion criteria) {
        Collection<? extends IBaseObject> baseObjectList = genericRepository
                .findObjectsByCriteria(session, null, criteria,
                        EnumConstant.ObjectClass.ESSOApplicationGroup, false, true, null);
        return TypeUtil.castBaseObjects(baseObjectList, IESSOApplicationGroup.class, true);
    }

    /**
     * Dynamic applications recognised by UCMDynamicESSO are built by that class and returned
     * before any repository query runs.
     */
    public IESSOApplication findCompleteESSOApplicationById(
            ISession session, String application_ID) {
        if (UCMDynamicESSO.isApplicable(session, application_ID)) {
            return UCMDynamicESSO.getESSOApplication(
                    session, application_ID, null);
        }
        return (IESSOApplication) genericRepository
                .findObjectByIdClass(session, null, application_ID,
                        EnumConstant.ObjectClass.ESSOApplication, true, null);
    }

    public IESSOApplication findCompleteESSOApplicationByUUID(ISession session,
            String application_UUID) {
        return (IESSOApplication) genericRepository.findObjectByUUID(session,
                application_UUID, true, null);
    }

    public IESSOApplicationGroup findCompleteESSOApplicationGroupById(ISession session,
            String app_group_id) {
        return (IESSOApplicationGroup) genericRepository.findObjectByIdClass(session,
                null, app_group_id, EnumConstant.ObjectClass.ESSOApplicationGroup, true, null);
    }

    public IESSOApplicationGroup findCompleteESSOApplicationGroupByUUID(ISession session,
            String app_group_UUID) {
        return (IESSOApplicationGroup) genericRepository.findObjectByUUID(
                session, app_group_UUID, true, null);
    }

    /**
     * Applications must have an upper-cased id made only of A-Z, 0-9, '-' and '_', a raw id of at
     * most 8 characters, and an id that CurrentESSOApplicationTO does not recognise as the current
     * app. For example "mail_01" passes, because its upper form "MAIL_01" is allowed and it has 7
     * characters, while "mail.app" fails on '.'. Every other resource gets only the length check.
     * Both kinds of failure carry the label "Err_AppIdInvalid", and a valid resource is saved with
     * the Create action.
     */
    public IWorkflowRequest addESSOResource(ISession session, IESSOResource essoResource) {
        if (essoResource instanceof ESSOApplication) {
            String idUpper = essoResource.getIdUpper();
            boolean valid = true;
            // getBytes uses the platform default charset, so any character that encodes to bytes
            // outside the allowed ASCII ranges is rejected.
            for (byte c:idUpper.getBytes()) {
                if (  (c<'A' || c>'Z') &&
                      (c<'0' || c>'9') &&
                       c!='-' && c!='_'
                   ) {
                    valid = false;
                    break;
                }
            }
            // Length is measured on the raw id rather than the upper-cased one, and this check
            // runs even after a character check has failed.
            if (essoResource.getId().length()>8)
                valid = false;
            // Checked only when the id is otherwise valid.
            if (valid && CurrentESSOApplicationTO.isCurrentAppUUID(essoResource.getId()))
                valid = false;
            if (!valid) {
                DataValidationException e = new DataValidationException(
                    "Id " + essoResource.getId() + " exceeded 8 characters or id includes invalid characters");
                e.setMessageLabel("Err_AppIdInvalid");
                throw e;
            }
        }
        else /* group */{
            // Any resource that is not an ESSOApplication, groups included, arrives here and gets
            // only the 8-character limit.
            if (essoResource.getId().length()>8) {
                DataValidationException e = new DataValidationException(
                    "Id " + essoResource.getId() + " exceeded 8 characters");
                e.setMessageLabel("Err_AppIdInvalid");
                throw e;
            }
        }
        return genericRepository.save(session, AdminOperationTO.ActionTO.Create,
                EnumConstant.ObjectClass.ESSOResource, essoResource);
    }
    
    /**
     * Saved with the Edit action rather than Create. The cast to ISaveable fails at runtime if the
     * storage object does not implement it.
     */
    public IWorkflowRequest addESSOAttributeStorage(ISession session, IESSOAttributeStorage essoStor) {
        return genericRepository.save(session, AdminOperationTO.ActionTO.Edit,
                EnumConstant.ObjectClass.ESSOResource, (ISaveable) essoStor);
    }

    /**
     * Follows MemberOf relations in which the application is object1 and the given group is
     * object2. Rows go into a HashSet, so duplicates collapse, and the caller gets a read-only
     * view. A null group is rejected by Preconditions.
     */
    public Collection<IESSOApplication> findESSOApplications(
            ISession session, IESSOApplicationGroup ag) {
        Preconditions.ensureParametersNotNull(ag);
        Collection<IESSOApplication> apps = new HashSet<IESSOApplication>();
        String sql = "select o from ESSOApplication o, Relation r where "
        + "r.name='MemberOf' and r.object1UUID=o.UUID and r.object2UUID=?";
        List<ESSOApplication> list =
            (List<ESSOApplication>) genericRepository
                .findByQuery(session, null, sql, Arrays.asList
                        (new String[] { ag.getUUID() }), false, null);
        for (ESSOApplication i : list) {
            apps.add(i);
        }
        return Collections.unmodifiableCollection(apps);
    }

    /**
     * The mirror of findESSOApplications: here the application is object1 of the MemberOf relation
     * and the groups are object2.
     */
    public Collection<IESSOApplicationGroup> findESSOApplicationGroups(ISession session,
            IESSOApplication application) {
        Preconditions.ensureParametersNotNull(application);
        List<String> queryParams = new ArrayList<String>();
        queryParams.add(application.getUUID());
        String sql = "select g from ESSOApplicationGroup g, Relation r where "
            + "r.name='MemberOf' and r.object1UUID=? and r.object2UUID=g.UUID";
        List<ESSOApplicationGroup> list =
            (List<ESSOApplicationGroup>) genericRepository
            .findByQuery(session, null, sql, queryParams, false, null);
        Collection<IESSOApplicationGroup> apps = new HashSet<IESSOApplicationGroup>();
        for (ESSOApplicationGroup i : list) {
            apps.add(i);
        }
        return Collections.unmodifiableCollection(apps);
    }
    
    /**
     * Only objects whose object class is ESSOApplication or ESSOApplicationGroup may be saved;
     * anything else throws IllegalStateException before any save.
     */
    public IWorkflowRequest saveEditableESSOResource(ISession session,
            IESSOResource esso_resource) {
        Preconditions.ensureParametersNotNull(session, esso_resource);
        if (   !EnumConstant.ObjectClass.ESSOApplication
                    .equals(esso_resource.getObjectClass())
            && !EnumConstant.ObjectClass.ESSOApplicationGroup
                    .equals(esso_resource.getObjectClass())
           ) {
            throw new IllegalStateException(
                    "Given resource is not ESSOApplication nor ESSOApplicationGroup");
        }
        return genericRepository.save(session, AdminOperationTO.ActionTO.Edit,
                EnumConstant.ObjectClass.ESSOResource, esso_resource);
    }

    /**
     * Refuses deletion while the resource is still referenced. An application is blocked by a
     * _DefaultLinkTo attribute on another application, or by a principal's entitlement whose
     * entitled resource is this one. A group is blocked by an application whose discriminator2
     * column holds the group's UUID, or by an entitlement whose password-sharing resource is this
     * group. Resources of any other type are deleted with no checks.
     */
    public IWorkflowRequest deleteESSOResource(
            ISession session, IESSOResource esso_resource) {
        if (esso_resource instanceof ESSOApplication) {
            boolean hasLinkTo = false, hasEntitle=false;
            // Finds attribute rows named _DefaultLinkTo whose stored value points at this
            // application, limited to attributes owned by ESSOApplication objects.
            String queryString =
                "select UUID from Attribute where at_name=? and baseObjectValueForPersistence=? and UUID in (select UUID from ESSOApplication)";
            List<String> queryParams = new ArrayList<String>();
            queryParams.add("_DefaultLinkTo");
            // The value compared is the class-qualified form built by UUIDUtil, not the bare UUID.
            queryParams.add(
               UUIDUtil.getObjectClassUUIDForAttribute(
                       EnumConstant.ObjectClass.ESSOApplication, esso_resource.getUUID())
                    );
            Collection apps = genericRepository.findByQuery(session, null, queryString, queryParams, false,
                null);
            if (null != apps && apps.size() > 0) {
                hasLinkTo = true;
            }
            // entitlements
            queryString =
                "select UUID from Attribute where at_name=? and UUID not in (select UUID from DeletedObject)";
            queryParams.clear();
            queryParams.add(Principal._DEF_ESSOEntitlements.getName());
            Collection uuids = genericRepository.findByQuery(session, null, queryString, queryParams,
                false, null);
            if (null != uuids && uuids.size() != 0) {
                Iterator it = uuids.iterator();
                String uuid = null;
                while(it.hasNext()) {
                    uuid = (String) it.next();
                    // Loaded through the server session rather than the caller's session, with the
                    // complete flag set, so the entitlements can be read.
                    IBaseObject object = genericRepository.findObjectByUUID(J2seServerContext.
                        getInstance().getServerSession(), uuid, true, null);
                    if (null != object && object instanceof IPrincipal) {
                        IPrincipal prn = (IPrincipal)object;
                        Collection<ESSOResourceEntitlement> ents = prn.getESSOEntitlements();
                        for(ESSOResourceEntitlement ent:ents) {
                            if (ent.getEntitledResource().getUUID().equals(esso_resource.getUUID())) {
                                hasEntitle = true;
                                // The break leaves only the entitlement loop; the outer loop keeps
                                // going over the remaining principals.
                                break;
                            }
                        }
                    }
                }
            }
            else {
                hasEntitle = false;
            }
            if (hasLinkTo || hasEntitle) {
                String lbl;
                // The label reflects which references exist: both give
                // "Exc_CouldNotDeleteESSOApp_LinkToAndEntitle", and a single kind gives the
                // matching single label.
                if (hasLinkTo && hasEntitle) {
                    lbl = "Exc_CouldNotDeleteESSOApp_LinkToAndEntitle";
                }
                else if (hasLinkTo) {
                    lbl = "Exc_CouldNotDeleteESSOApp_LinkTo";
                }
                else {
                    lbl = "Exc_CouldNotDeleteESSOApp_Entitle";
                }
                DataValidationException exception =
                    new DataValidationException("Couldn't delete ESSO Application because other object uses it.");
                exception.setMessageLabel(lbl);
                throw exception;
            }
        }
        else if (esso_resource instanceof ESSOApplicationGroup) {
            boolean hasPwdSharingGroup = false;
            // linkto (password sharing groups)
            List<String> queryParams = new ArrayList<String>();
            // An application whose discriminator2 column equals this group's UUID counts as a
            // password-sharing reference.
            String queryString = "select UUID from ESSOApplication where discriminator2=?";
            queryParams.add(esso_resource.getUUID());
            Collection uuids = genericRepository.findByQuery(session, null, queryString, queryParams,
                false, null);
            // If such an application is found, the entitlement scan below is skipped, because the
            // outcome is already decided.
            if (null != uuids && uuids.size() > 0) {
                hasPwdSharingGroup = true;
            }
            else {
                // user entitlements
                queryString =
                    "select UUID from Attribute where at_name=? and UUID not in (select UUID from DeletedObject)";
                queryParams.clear();
                queryParams.add(Principal._DEF_ESSOEntitlements.getName());
                uuids = genericRepository.findByQuery(session, null, queryString, queryParams,
                    false, null);
                if (null != uuids && uuids.size() != 0) {
                    Iterator it = uuids.iterator();
                    String uuid = null;
                    while(it.hasNext()) {
                        uuid = (String) it.next();
                        IBaseObject object = genericRepository.findObjectByUUID(J2seServerContext.
                            getInstance().getServerSession(), uuid, true, null);
                        if (null != object && object instanceof IPrincipal) {
                            IPrincipal prn = (IPrincipal)object;
                            Collection<ESSOResourceEntitlement> ents = prn.getESSOEntitlements();
                            for(ESSOResourceEntitlement ent:ents) {
                                // Groups are matched against the entitlement's password-sharing
                                // resource, not against its entitled resource as is done for
                                // applications.
                                if (ent.getPasswordSharingResource().getUUID().equals(
                                    esso_resource.getUUID())) {
                                    hasPwdSharingGroup = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    hasPwdSharingGroup = false;
                }
            }
            if (hasPwdSharingGroup) {
                String lbl; 
                lbl = "Exc_CouldnotDeleteESSOAppGroup_PwdSharing";
                DataValidationException exception =
                    new DataValidationException("Couldn't delete ESSO Application Group because other object uses it.");
                exception.setMessageLabel(lbl);
                throw exception;
            }
        }
        // Reached only when no blocking reference was found, or for resource types with no checks.
        return genericRepository.delete(session, AdminOperationTO.ActionTO.Delete,
                EnumConstant.ObjectClass.ESSOResource, esso_resource);
    }

    /**
     * Returns the rows of ESSO applications and application groups the
     * principal is entitled to, each row holding the resource and its
     * entitlement relation.
     *
     * @param session   session to access user store
     * @param principal principal to which settings are assigned
     * @return list of rows for applications and groups
     */
    protected List<Object[]> findEntitledESSOResource(
            ISession session, IPrincipal principal) {
        List<String> qparms = new ArrayList<String>();
        // Listing two entities in the from clause makes each result row an Object[] of resource
        // and relation; the principal must be object1 of an EntitledTo relation.
        String sql = "from ESSOApplication o, Relation r "
                + "where r.name='EntitledTo' and r.object1UUID=? "
                + "and r.object2UUID=o.UUID";
        qparms.add(principal.getUUID());
        List<Object[]> objs = (List<Object[]>) genericRepository
                .findByQuery(session, null, sql, qparms, false, null);
        // The same parameter list, which holds only the principal's UUID, is reused for the group
        // query.
        sql = "from ESSOApplicationGroup o, Relation r "
                + "where r.name='EntitledTo' and r.object1UUID=? "
                + "and r.object2UUID=o.UUID";
        // Group rows are appended after application rows, which needs the list returned by the
        // first query to be mutable.
        objs.addAll((List<Object[]>) genericRepository
                .findByQuery(session, null, sql, qparms, false, null));
        return objs;
    }
    
    public IWorkflowRequest saveESSOAttributes(
        ISession session,
        String principalUUID,
        String essoAppId,
        Map<String,String> attributes,
        Map<String,String> params)
    {
        IPrincipal existingPrn = null;
        IWorkflowRequest result = null;

        // A null attributes map throws here, before the try block, so no failure event is reported
        // in that case.
        logger.info("Saving ESSO attributes:" + principalUUID + "/" + essoAppId + "/attr size=" + attributes.size());
        try
        {
            // Falls back to the server session when called without one; the events below read the
            // user from this possibly replaced session.
            if (session==null) {
                session = J2seServerContext.getInstance().getServerSession();
            }
            // Loads the principal by UUID and then its complete form, because entitlements and
            // attribute storage are read from it below.
            existingPrn = (IPrincipal)J2seServerContext.getInstance().
                getQueryService().getObjectByUUID(session, principalUUID, null);
            existingPrn = (IPrincipal)J2seServerContext.getInstance().
                getQueryService().getCompleteObject(session, existingPrn, null, null);
            // A principal with no entitlement to the application raises ConstraintViolated; the
            // catch block below still reports it as a failed event.
            ESSOResourceEntitlement ent = existingPrn.getAM4CompatibleFirstESSOEntitlement(essoAppId);
            if (ent==null) {
                throw new UpdateException.ConstraintViolated("User/group does not have entitlement to application "+essoAppId);
            }

            // AM4USOCompatIssues works out which principals and which resources share the given
            // attributes. Each returned entry holds one principal, the resources to update for it
            // and the attributes to write for each resource.
            IServerContext cx = J2seServerContext.getInstance();
            
            // first, do sharing
            
            Collection<AM4USOCompatIssues.ProfiledAttributeSharing.Entry> entries = AM4USOCompatIssues.ProfiledAttributeSharing.resolveSharingOfESSOAttrs(
                session, existingPrn, ent, attributes);

            // assemble all sets

            ArrayList<Principal> saveables = new ArrayList<Principal>();

            // Each principal is opened for editing under the server session. For each resource in
            // its entry, the current "%pse.version" is read from the storage for the entitled
            // resource and that resource, parsed with a default of 0, raised by one and added to
            // the attributes to write. A stored "4" is written as "5".
            for (AM4USOCompatIssues.ProfiledAttributeSharing.Entry entry:entries) {
                // edit each prn
                
                Principal eprn = (Principal)cx.getUpdateService().edit(
                    cx.getServerSession(), entry.principal, null);
                
                for (IESSOResource i_rsc:entry.resourceSet()) {
                    // increment %pse.version
                    
                    int pseInt = TypeUtil.parseInt(
                        eprn.getESSOAttributeStorage(ent.getEntitledResource(), i_rsc)
                                .getAttributeStringValueWithDefault("%pse.version"), 0);
                    entry.getAttrs(i_rsc).put("%pse.version", String.valueOf(++pseInt));
                    logger.info("PSE version incremented to "+pseInt+
                        " for prn "+entry.principal.getId()+"/appId="+essoAppId);
                    // Set after the version put, so the raised counter is stored along with the
                    // shared attributes.
                    eprn.setESSOStorageAttributes(i_rsc, entry.getAttrs(i_rsc));
                }
                
                // All edited principals are collected and saved together in one call below, under
                // the server session with the Edit action, and each is first removed from
                // UserRepository's principal cache.
                saveables.add(eprn);
                UserRepository.removePrincipalFromCache(eprn.getUUID());
            }

            // while sharing is in-memory, application of edits is on DB
            result = genericRepository.save(
                    J2seServerContext.getInstance().getServerSession(),
                    AdminOperationTO.ActionTO.Edit,
                    EnumConstant.ObjectClass.ESSOResource,
                    saveables);
        }
        catch (Exception e)
        {
            // The failure event carries the exception message and the principal, which is still
            // null if loading failed. BaseRuntimeExceptions are rethrown unchanged, and any other
            // exception is wrapped with the original as its cause.
            Event event = new Event(null, EnumConstant.EventCategoryTO.ESSO,
                    EnumConstant.EventTypeTO.ModifyESSOAttributeStorage,
                    e.getMessage(),
                    existingPrn, session.getUser(),
                    TypeUtil.listSingleValue(session));

            event.setField("applicationId", essoAppId);
            event.setResult(EventResult.FAILED);
            J2seServerContext.getInstance().getEventService().reportEvent(event);
            if (e instanceof com.galtenex.am.dto.exception.BaseRuntimeException) {
               throw (BaseRuntimeException)e;
            }
            else {
                throw new BaseRuntimeException(e.getMessage(), e);
            }
        }
        // Reached only when the save returned normally; the success event has an empty message and
        // the same applicationId field as the failure event.
        Event event = new Event(null, EnumConstant.EventCategoryTO.ESSO,
                EnumConstant.EventTypeTO.ModifyESSOAttributeStorage,
                "",
                existingPrn, session.getUser(),
                TypeUtil.listSingleValue(session));

        event.setField("applicationId", essoAppId);
        event.setResult(EventResult.SUCCESSFUL);
        J2seServerContext.getInstance().getEventService().reportEvent(event);
        return result;
    }
    
    /**
     * Reads only the server's cached object repository; the cast fails if the UUID belongs to an
     * object that is not an IESSOResource.
     */
    public IESSOResource getCachedESSOResource(String uuid) {
        return (IESSOResource)J2seServerContext.getInstance().getCachedObjectRepository()
                .getObjectByUUID(uuid);
    }
    
    /**
     * Removes the principal's entry under the lock, so the next getCachedESSOEntitlement call
     * reloads it from the principal.
     */
    public void clearCachedESSOEnitlement(IPrincipal prn) {
        synchronized(lockEntitlements) {
            this.entitlementsCache.remove(prn.getUUID());
        }
    }
    
    /**
     * On a miss, an incomplete group is replaced by its complete form from the cached object
     * repository before its entitlements are read. A non-null result is stored under the group's
     * UUID. Loading happens while the lock is held, so concurrent callers wait for it. A null
     * result is not cached, so it is looked up again on the next call.
     */
    public Collection<ESSOResourceEntitlement> getCachedESSOEntitlement(IGroup grp) {
        String uuid = grp.getUUID();
        Collection<ESSOResourceEntitlement> entitlements = null;
        synchronized(lockEntitlements) {
            Element element = uuid!=null?
                    this.entitlementsCache.get(uuid):
                    null;
            entitlements = element!=null?
                (Collection<ESSOResourceEntitlement>)element.getValue():null;
            if (entitlements==null) {
                if (!grp.isComplete()) {
                    grp = J2seServerContext.getInstance().getCachedObjectRepository()
                            .getGroupByUUID(grp.getUUID(), true);
                }
                entitlements = grp.getESSOEntitlements();
                if (entitlements!=null) {
                    element = new Element(uuid, entitlements); // should not be null anyway
                    this.entitlementsCache.put(element);
                    logger.info("Cached missed. Adding entitlement for group "+grp.getId()+"@"+grp.getUserStore().getId());
                }
            }
        }
        return entitlements;
    }
    
    /**
     * Unlike the group version, a miss always fetches the user again through the query service
     * with the server session and completes it, whatever its current state.
     */
    public Collection<ESSOResourceEntitlement> getCachedESSOEntitlement(IUser user) {
        String uuid = user.getUUID();
        Collection<ESSOResourceEntitlement> entitlements = null;
        synchronized(lockEntitlements) {
            Element element = uuid!=null?
                    this.entitlementsCache.get(uuid):
                    null;
            entitlements = element!=null?
                (Collection<ESSOResourceEntitlement>)element.getValue():null;
            if (entitlements==null) {
                user = J2seServerContext.getInstance().getQueryService()
                    .getUserByUUID(Session.SERVER_SESSION, user.getUUID(), null);
                IPrincipal userPrincipal = (IPrincipal) QueryUtil.getCompleteObject(user);
                entitlements = userPrincipal.getESSOEntitlements(); // should not be null anyway
                if (entitlements!=null) {
                    element = new Element(uuid, entitlements);
                    this.entitlementsCache.put(element);
                    logger.info("Cached missed. Adding entitlement for user "+user.getId()+"@"+user.getUserStore().getId());
                }
            }
        }
        return entitlements;
    }
    
    /**
     * Reuses a cache of the same name if the manager already has one; otherwise it adds a
     * memory-only cache of 10000 elements with an hour's time-to-live and time-to-idle. The cache
     * is then handed to a BaseObjectCacheEventListener for Group and User objects, registered for
     * attribute-storage changes and for entitlement add, modify and delete events.
     */
    public void prepareEntitlementsCache() {
        CacheManager singletonManager = J2seServerContext.getInstance().getCacheManager();
        this.entitlementsCache = singletonManager.getCache(ENTITLEMENTS_CACHE_NAME);
        if (null == this.entitlementsCache) {
            logger.info("Creating new esso entitlement cache (size=10000)...");
            this.entitlementsCache = new Cache(ENTITLEMENTS_CACHE_NAME, 10000, false, false, 3600, 3600);
            singletonManager.addCache(this.entitlementsCache);
        } else {
            logger.info("Existing entitlements cache exists, cache="+this.entitlementsCache);
        }
        logger.info("Entitlements cache, cache="+this.entitlementsCache);
        J2seServerContext.getInstance().getEventService()
        .addEventListener(
            new EventCategoryTypePair[] {
                EventCategoryTypePair.valueOf(
                    EnumConstant.EventCategoryTO.ESSO,
                    EnumConstant.EventTypeTO.ModifyESSOAttributeStorage),
                EventCategoryTypePair.valueOf(
                    EnumConstant.EventCategoryTO.ESSO,
                    EnumConstant.EventType.ESSO.AddESSOEntitlement),
                EventCategoryTypePair.valueOf(
                    EnumConstant.EventCategoryTO.ESSO,
                    EnumConstant.EventType.ESSO.ModifyESSOEntitlement),
                EventCategoryTypePair.valueOf(
                    EnumConstant.EventCategoryTO.ESSO,
                    EnumConstant.EventType.ESSO.DeleteESSOEntitlement)
            },
            new BaseObjectCacheEventListener(this.entitlementsCache,
                    EnumConstant.ObjectClass.Group, EnumConstant.ObjectClass.User)
            );
    }
}
