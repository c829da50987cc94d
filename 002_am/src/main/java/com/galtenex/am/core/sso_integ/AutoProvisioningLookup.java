/*
 * Resolves a user id to a user UUID for a login whose credential carries provisioning assertions,
 * creating or updating the user so it matches them. lookup first checks the agent session the same
 * way the login handler does, then syncs the user's segment, name and groups from the first
 * UserIdentity. It then syncs admin privileges from every AdminRole assertion and revokes
 * unasserted ones unless a RetainOtherAdminRoles assertion is present. Changes are counted in
 * mods, and the user is saved only when that count is positive. initialize must run first to set
 * the module, the repositories and the agent used throughout.
 */
package com.galtenex.am.core.sso_integ;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.ILookupHandler;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IdPath;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Lookup handler that creates or updates the user object per the asserted
 * UserIdentity, AdminRole and RetainOtherAdminRoles assertions.
 * Assertions are accepted only when the agent session belongs to the configured
 * agent, or is a server session and that is explicitly enabled.
 */
public class AutoProvisioningLookup implements ILookupHandler, IModuleFeature.IHasAttributeDefinitions {


    /**
     * Same attribute pair as the login handler: the agent user, and whether a server session may
     * act as the agent.
     */
    public static final AttributeDefinition DEF_Agent = new AttributeDefinition (
            "_Agent", AttributeTO.DataType.BASEOBJECT,  AttributeTO.EncryptionFlag.NO, true);
    public static final AttributeDefinition DEF_UseServerSessionForAgent = new AttributeDefinition (
            "_UseServerSessionForAgent", AttributeTO.DataType.BOOLEAN,  AttributeTO.EncryptionFlag.NO, false);
    
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_Agent,
        DEF_UseServerSessionForAgent,
    };
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);


    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    
    
    private static Logger logger = Logger.getLogger(AutoProvisioningLookup.class);

    private IServerContext cx;
    private GenericRepository repo;
    private SegmentRepository segRepo;
    private User agent;
    private String storeId;
    private ILookupModule module;

    /**
     * Every failed check or unresolved segment, group, role or scope throws before the save, so a
     * rejected assertion leaves the stored user unchanged. The returned UUID is that of the found
     * or newly created user.
     */
    @Override
    public String lookup(String userId, ICredential credential, Map<String, String> params) throws AuthenticationException {
        // The clear password value is the marshalled assertion array; it is parsed again further
        // down for the AdminRole and RetainOtherAdminRoles assertions.
        if (credential.getPassword() == null || credential.getPassword().getClearValue() == null) {
            throw new AuthenticationException.VerificationFailed("No credential");
        }

        List<JSONObject> oo = Assertions.find("UserIdentity", credential.getPassword().getClearValue());
        if (oo.size() < 1) {
            throw new AuthenticationException.VerificationFailed("No UserIdentity assertion");
        }
        Assertions.UserIdentity usrAss = new Assertions.UserIdentity();
        usrAss.unmarshal(oo .get(0));
        // ------ Verify agent to be allowed login without own password
        Session session = Session.restore(usrAss.getAgentSessionToken()); 
        // A server session is accepted only when the module attribute allows it; any other session
        // must belong to the configured agent.
        if (session.isServerSession()) { 
            boolean allowed = module.getAttributeBooleanValue(DEF_UseServerSessionForAgent.getName());
            logger.debug ("serverSession is used; allowed="+allowed);
            if (!allowed) {
                throw new AuthenticationException.VerificationFailed ("Server session rejected as it is not explicitly enabled");
            }
        } else {

            logger.debug ("agentSession: uuid="+session.getUserUUID()+" id="+session.getUserId());
    
            if (!session.getUserUUID().equals(agent.getUUID())) {
                throw new AuthenticationException.VerificationFailed("Agent session rejected: agent.UUID=" + agent.getUUID() + " vs session.userUUID=" + session.getUserUUID());
            }
        }

        IBaseObject segment = null;
        // An asserted segment must exist. Its UUID is written into the caller's params under
        // persistence.parentUUID, so the user lookup and creation below both see it.
        if (usrAss.getSegmentId() != null) {
            segment = repo.findObjectByIdClass(session, storeId, usrAss.getSegmentId(), EnumConstant.ObjectClass.Segment, false, null);
            if (segment == null) {
                throw new AuthenticationException.UserNotFound("Segment not found for id="+usrAss.getSegmentId());
            }
            params.put("persistence.parentUUID", segment.getUUID());
        }
        User u = (User) repo.findObjectByIdClass(session, storeId, userId, EnumConstant.ObjectClass.User, true, params);
        // Counts changes so the save below runs only when something differs; creation counts as
        // one, so a new user is always saved.
        int mods = 0;
        if (u == null) {
            // A new user gets the asserted id. Its parent is then settled by the segment
            // comparison that follows.
            u = (User) repo.create(session, EnumConstant.ObjectClass.User, null, null, params);
            if (segment != null) {
                u.setParentObjectClass(segment.getObjectClass());
                u.setParentUUID(segment.getParentUUID());
            }
            u.setId(userId);
            logger.debug ("user not found, creating new one; id="+u.getId()+" segmen="+segment);
            ++mods;
        } else {
            // An existing user is changed through the object returned by edit().
            u = (User) u.edit();
            logger.debug ("user found, editing; id="+userId+" segmen="+segment);
        }
        // Moves the user under the asserted segment when its parent UUID differs; without an
        // asserted segment, the parent is left alone.
        if (segment!=null && !same(segment.getUUID(), u.getParentUUID())) {
            u.setParentObjectClass(segment.getObjectClass());
            u.setParentUUID(segment.getUUID()); 
            ++mods;
        }
        // The assertion's name always wins, so a missing "nm" sets a named user's name to null.
        if (!same(u.getName(), usrAss.getName()) ) {
            u.setName(usrAss.getName());
            ++mods;
        }
        HashSet<String> newGrpUuids = new HashSet<String>();
        String[] newGrpIds = usrAss.getGroupIds();
        // Current groups are keyed by UUID, so asserted groups can be compared regardless of how
        // their ids were written.
        HashMap<String, IGroup> existingGrps = new HashMap<String, IGroup>();
        for (IGroup g : u.getGroups()) {
            existingGrps.put(g.getUUID(), g);
        }
        // Each asserted id is resolved through findBaseObject, and an unknown group aborts the
        // whole lookup. Example: current {A,B} and asserted [B,C] adds C, then removes A unless
        // other groups are retained, giving two modifications.
        for (int i=0; newGrpIds != null && i<newGrpIds.length; i++) {
            IBaseObject g = findBaseObject(session, newGrpIds[i], EnumConstant.ObjectClass.Group, null); 
            if (g == null) {
                throw new QueryException.ObjectNotFound("group id="+newGrpIds[i]);
            }
            newGrpUuids.add(g.getUUID());
            if (!existingGrps.containsKey(g.getUUID())) {
                u.addGroup((IGroup)g);
                logger.debug ("adding group "+g.getId());
                ++mods;
            }
        }
        if (!usrAss.isRetainingOtherGroups()) {
            for (String uuid : existingGrps.keySet()) {
                if (!newGrpUuids.contains (uuid)) {
                    u.removeGroup(existingGrps.get(uuid));
                    logger.debug ("removing other group "+existingGrps.get(uuid).getId());
                    ++mods;
                }
            }
        }
        
        // --------------- admin roles
        oo = Assertions.find("AdminRole", credential.getPassword().getClearValue());
        // Privileges the user holds directly, keyed by role id, so each asserted role can reuse
        // its existing privilege.
        HashMap<String, IPrincipal.IPrivilege> privMap = new HashMap<String, IPrincipal.IPrivilege>();
        for (IPrincipal.IPrivilege p : u.getOwnAdminPrivileges()) {
            privMap.put(p.getRole().getId(), p);
        }
        HashSet<String> assertedRoles = new HashSet<String>();
        for (int i=0; i<oo.size(); i++) {
            Assertions.AdminRole arAss = new Assertions.AdminRole();
            arAss.unmarshal(oo .get(i));

            IRole role = (IRole) cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Role, arAss.getRole(), storeId);
            if (role == null) {
                throw new QueryException.ObjectNotFound("Role "+arAss.getRole());
            }
            IPrincipal.IPrivilege existing = privMap.get(arAss.getRole());  
            // Reuses the held privilege object when there is one; otherwise a new one is built for
            // this user and role.
            Principal.Privilege priv = (existing!=null ? (Principal.Privilege)existing : new Principal.Privilege(u, role));
            assertedRoles .add(role.getId());

            int mod = 0;
            // Null when the assertion gives no segIds.
            ArrayList<String> segUuids = getSegUuids (arAss .getSegmentIds());
            if (existing!=null) {
                logger.debug ("end1="+arAss.getEndTime()+" end2="+existing.getEndTime()+" segs1="+segUuids+" segs2="+existing.getSegmentUUIDs());
            }
            // A new privilege takes the asserted scope and end time as they are, including nulls.
            if (existing == null) {
                priv.setSegmentUUIDs(segUuids);
                priv.setEndTime(arAss.getEndTime());
                ++mod;
            } else {
                // Scope is compared without regard to order, e.g. [s1,s2] equals [s2,s1].
                boolean cmpseg = same(segUuids , existing.getSegmentUUIDs());
                if (!cmpseg) {
                    logger.debug ("segment scope changed: segs1="+segUuids+", segs2="+existing.getSegmentUUIDs());
                    priv .setSegmentUUIDs(segUuids); 
                    ++mod;
                }
                // An asserted date that differs replaces the end time, and an explicit null marker
                // clears an existing one. With neither, the end time is kept: e.g. no "end" and no
                // "end_null" leaves a held end time untouched.
                if (arAss.getEndTime() != null && !arAss.getEndTime().equals(existing.getEndTime())) {
                    priv.setEndTime(arAss.getEndTime());
                    ++mod;
                } else if (arAss.isNullEndTime() && existing.getEndTime() != null) {
                    priv.setEndTime(null);
                    ++mod;
                }
            }
            // New privileges are added; changed ones are replaced by the role's UUID.
            if (mod > 0) {
                if (existing == null) {
                    u.addPrivilege(priv);
                    logger.debug ("adding admin role "+priv.getRole().getId());
                } else {
                    u.setPrivilege(role.getUUID(), priv);
                    logger.debug ("modifying admin role "+priv.getRole().getId());
                }
            }
            mods +=mod;
        }

        // Without a RetainOtherAdminRoles assertion, every own privilege whose role id was not
        // asserted is revoked. Roles are collected first and removed afterwards, so the removal
        // does not run inside the loop over the privileges.
        oo = Assertions.find("RetainOtherAdminRoles", credential.getPassword().getClearValue());
        if (oo.size() == 0) {
            ArrayList<IRole> toRevoke = new ArrayList<IRole>();
            for (IPrincipal.IPrivilege p : u.getOwnAdminPrivileges()) {
                if (!assertedRoles.contains(p.getRole().getId())) {
                    toRevoke.add(p.getRole()); 
                } 
            }
            for (IRole role : toRevoke) {
                u.removePrivilege(role);
                logger.debug ("removing other admin role "+role.getId());
            }
            mods += toRevoke.size();
        }
           
        // Saving happens only with changes, but the UUID is returned either way.
        if (mods > 0) {
            repo.save(session, u);
            logger.info ("Saved user id="+userId + " uuid="+u.getUUID());
        } else {
            logger.debug ("No change to existing user id="+userId + " uuid="+u.getUUID());
        }
        return u.getUUID();
    }

    /**
     * Null-aware string equality: two nulls are equal, and one null is not equal to a non-null
     * value.
     */
    private static boolean same(String s1, String s2) {
        if (s1 != null) {
            return s1 .equals (s2);
        } else if (s2 != null) {
            return s2 .equals (s1);
        } else {
            return s1 == s2;
        }
    }

    /**
     * Lists are equal when both are null, or when they have the same size and every element of l1
     * occurs in l2, with order ignored.
     */
    private static boolean same(List<String> l1, List<String> l2) {
        if (l1 == l2) { // including null
            return true;
        }
        if (l1 == null || l2 == null) {
            return false;
        }
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i=0; i<l1.size(); i++) {
            if (!l2.contains(l1.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns segment ids into UUIDs through the cached repository. Null input gives null, and an
     * unknown id throws ObjectNotFound.
     */
    private ArrayList<String> getSegUuids (String[] ids) {
        if (ids == null) return null;
        ArrayList<String> uuids = new ArrayList<String> ();
        for (int i=0; i<ids.length; i++) { 
            IBaseObject seg = cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Segment, ids[i], storeId);
            if (seg==null) {
                throw new QueryException.ObjectNotFound("Segment id="+ids[i]);
            }
            uuids.add(seg.getUUID());
        }
        return uuids;
    }
    /**
     * A multi-part id path is resolved segment by segment, each in its own store, and each segment
     * must be the child of the one before it; the object is then searched by id in the last
     * segment, and the first match wins. A single-part id is looked up directly, and one marked
     * outside any segment is restricted to an empty parent UUID, with a params map created when
     * none was passed.
     */
    private IBaseObject findBaseObject (Session ses, String id, EnumConstant.ObjectClass oc, Map<String, String> params) {
        IdPath idpath = IdPath.parse(id);
        if (idpath.size() > 1) {
            ISegment[] segs = null;
            String[] segIds = idpath.getSegmentIds();
            if (segIds != null) {
                segs = new ISegment[segIds.length];
            }
            for (int i=0; segIds!=null && i<segIds.length; i++) {
                ISegment seg = this.segRepo.findSegmentById(ses, idpath.getStoreId(i), segIds[i], false, params);
                if (seg == null) {
                    throw new QueryException.ObjectNotFound("Segment not found id="+segIds[i]+" store="+idpath.getStoreId(i));
                }
                segs[i] = seg;
                if (i > 0 && !segs[i-1].getUUID().equals(seg.getParentUUID())) {
                    throw new QueryException.ObjectNotFound("Segment path invalid: "+segIds[i]+" is not contained in "+ segIds[i-1]);
                }
            }
            ISegment lastSeg = segs[segs.length-1];
            Criterion crit = Restrictions.eq("id", idpath.getId());
            List<IBaseObject> oo = this.segRepo.listObjectsInSegment(ses, lastSeg, oc, crit, false, params);
            if (oo.size() > 0) {
                return oo.get(0);
            } else {
                return null;
            }
        } else {
            if (idpath.isOutsideSegment()) {
                if (params == null) { 
                    params = new HashMap<String, String>();
                }
                params.put ("persistence.parentUUID", "");
            }
            return this.repo.findObjectByIdClass(ses, idpath.getStoreId(), idpath .getId(), oc, false, params);
        }
    }

    /**
     * Casts baseObj to ILookupModule and builds the repositories. A missing agent attribute throws
     * SecurityException, so lookup never runs against a null agent.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        cx = ctx;
        module = (ILookupModule) baseObj;
        repo = new GenericRepository();
        segRepo = new SegmentRepository (cx);
        agent = (User) baseObj.getAttributeBaseObjectValue(DEF_Agent.getName());
        if (agent == null) {
            throw new SystemException.SecurityException ("Agent not found");
        }

    }


}
