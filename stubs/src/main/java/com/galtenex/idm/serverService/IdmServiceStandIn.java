package com.galtenex.idm.serverService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Stand-in for the IDM server's XML-RPC handler "IdmService", which the IDM clients (006_idmcore's
 * and 005_idm's IdmServiceImpl) call; the IDM server is another program and can't be had. The
 * server registers it through the system property
 * com.galtenex.am.server.xmlrpc.XmlRpcServlet.serviceHandlers ("IdmService" and this class).
 * <p>
 * It keeps IDM users, OUs, business roles, attribute definitions, entitlement and role-conflict
 * policies and workflow tasks in memory, for the process, in the maps the clients' beans read.
 * Business roles and OUs, which the IDM server's own administration defines, are made on the first
 * call that names one by id (store id, segment id = the OU holding it, id); users and policies are
 * made by the create calls. Each on*Event call starts a workflow process with one open task
 * (state "ready") that getTasksByCriteria and getActiveProcessByCriteria find and
 * deleteProcessInstance ends; no approval runs, so events change no user. Policy changes apply at
 * once and answer a finished workflow request. Faults are the server's: 30001 (ObjectNotFound) for
 * an unknown object, 1000 (ObjectAlreadyExist) for a second create. The session token is not
 * verified. Business role policy rules and account attribute definitions, which only the IDM
 * server's administration defines, are not held: listBusinessRolePolicyRules and
 * listAccountAttributeDefinitions are not offered.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class IdmServiceStandIn {

    static final String USER = "IdmUser", OU = "OrganizationalUnit", ROLE = "BusinessRole",
        ATTR = "AttributeDefinition", EPOLICY = "EntitlementPolicy", RCPOLICY = "RoleConflictPolicy";

    /** Every object by uuid; the handler is made anew for each request, so the state is static. */
    private static final Map<String, Map> ALL = new LinkedHashMap<>();
    private static final List<Map> TASKS = new ArrayList<>();
    private static final Map<String, Object[]> BACKUPS = new HashMap<>();
    private static final Object LOCK = new Object();
    private static int taskSeq;

    /** Task and process fields that each search criterion of the clients' criteria beans reads. */
    private static final Map<String, String> CRITERIA = new HashMap<>();
    static {
        String[] kv = {"businessKey", "businessKey", "processId", "processInstanceUuid",
            "processTitle", "title", "processEventType", "type", "processBeneficiaryId", "beneficiary",
            "beneficiaryId", "beneficiary", "processRequesterId", "requester", "taskId", "id",
            "taskIds", "id", "taskAssignee", "assignee", "taskCandidateUser", "candidateUser",
            "taskCandidateGroups", "candidateGroups", "taskName", "name", "taskState", "state",
            "taskPriority", "priority", "taskPriorityMin", "priority", "taskPriorityMax", "priority",
            "taskDueDateAfter", "dueDate", "taskDueDateBefore", "dueDate",
            "taskCreationTimeAfter", "creationTime", "taskCreationTimeBefore", "creationTime"};
        for (int i = 0; i < kv.length; i += 2) {
            CRITERIA.put(kv[i], kv[i + 1]);
        }
    }

    // ---- IDM users

    public Map createIdmUser(String session, Map user, Map businessRole, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            if (lookup(USER, user) != null) {
                throw fault(1000, "com.galtenex.am.dto.exception.DataValidationException$ObjectAlreadyExist",
                    "IDM user already exists: " + user);
            }
            Map role = ref(ROLE, businessRole);
            Map u = record(USER, user);
            put(u, "userUUID_RO_", u.get("uuid"));
            put(u, "userId_RO_", u.get("id"));
            put(u, "userName_RO_", u.get("id"));
            put(u, "acctStoreUUID_RO_", u.get("storeId"));
            put(u, "ouUUID_RO_", u.get("parentUUID"));
            put(u, "userSegmentUUID_RO_", u.get("parentUUID"));
            u.put("userStatus", "a");
            u.put("bizRoles", new Object[] {assignment(role)});
            u.put("entitlements", new Object[0]);
            u.put("attributes", new Object[0]);
            u.put("version_RO__L_", "1");
            return u;
        }
    }

    public Object[] findIdmUsers(String session, Map params) {
        synchronized (LOCK) {
            Object id = params.get("id_eq");
            List out = new ArrayList();
            for (Map r : all(USER)) {
                if (id == null || id.equals(r.get("id"))) {
                    out.add(r);
                }
            }
            return out.toArray();
        }
    }

    public Map findIdmUser(String session, Map user, Map template, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            return must(USER, user);
        }
    }

    /** Applies the client's bean flags (beanState.flag 1 add, 2 modify, 3 delete) and plain fields. */
    public Map saveIdmUser(String session, Map user, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, Map.of("uuid", String.valueOf(user.get("userUUID_RO_"))));
            for (String k : new String[] {"startTime", "endTime", "provisionTime", "deprovisionTime",
                    "lockTime", "userStatus", "eventOwner", "attributes"}) {
                put(u, k, user.get(k));
            }
            u.put("bizRoles", merge((Object[]) u.get("bizRoles"), (Object[]) user.get("bizRoles"), "roleUUID"));
            u.put("entitlements", merge((Object[]) u.get("entitlements"), (Object[]) user.get("entitlements"),
                "resourceUUID", "privileges", "roleUUID", "scopes", "scopeUUID"));
            return result(bump(u));
        }
    }

    /** Business role instructions (assign, unassign) and attribute instructions (set). */
    public Boolean updateIdmUser(String session, Map user, Object[] businessRoles, Object[] attributes,
            Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, user);
            List roles = new ArrayList(Arrays.asList((Object[]) u.get("bizRoles")));
            for (Object o : businessRoles) {
                Map in = (Map) o;
                Map role = must(ROLE, Map.of("uuid", String.valueOf(in.get("roleUUID"))));
                roles.remove(find(roles, "roleUUID", role.get("uuid")));
                if (String.valueOf(in.get("_class")).endsWith(".InstructionAssignBusinessRole")) {
                    roles.add(assignment(role));
                }
            }
            List attrs = new ArrayList(Arrays.asList((Object[]) u.get("attributes")));
            for (Object o : attributes) {
                Map a = (Map) ((Map) o).get("attribute");
                if (!ALL.containsKey(a.get("uuid"))) {
                    Map def = new HashMap();
                    for (String k : new String[] {"uuid", "name", "targetName", "dataType"}) {
                        put(def, k, a.get(k));
                    }
                    def.put("objectClass", ATTR);
                    ALL.put((String) a.get("uuid"), def);
                }
                attrs.remove(find(attrs, "uuid", a.get("uuid")));
                attrs.add(a);
            }
            u.put("bizRoles", roles.toArray());
            u.put("attributes", attrs.toArray());
            bump(u);
            return Boolean.TRUE;
        }
    }

    public Map changeIdmUserBusinessRole(String session, Map user, Map businessRole, Map params)
            throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, user);
            u.put("bizRoles", new Object[] {assignment(ref(ROLE, businessRole))});
            return result(bump(u));
        }
    }

    public Map changeIdmUserOUBusinessRoles(String session, Map user, Map ou, Object[] businessRoles,
            Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, user), o = ref(OU, ou);
            Object[] roles = new Object[businessRoles.length];
            for (int i = 0; i < roles.length; i++) {
                roles[i] = assignment(ref(ROLE, (Map) businessRoles[i]));
            }
            u.put("segmentId", o.get("id"));
            u.put("parentUUID", o.get("uuid"));
            u.put("ouUUID_RO_", o.get("uuid"));
            u.put("userSegmentUUID_RO_", o.get("uuid"));
            u.put("bizRoles", roles);
            return result(bump(u));
        }
    }

    public Map backupIdmUserEntitlements(String session, Map user, String businessKey, Map params)
            throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, user);
            BACKUPS.put(businessKey, (Object[]) u.get("entitlements"));
            return result(u);
        }
    }

    // ---- OUs, business roles, names, attribute definitions

    public Object[] findRootOUs(String session, Map params) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (Map r : all(OU)) {
                if (r.get("parentUUID") == null) {
                    out.add(r);
                }
            }
            return out.toArray();
        }
    }

    public Map findOU(String session, Map ou, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            return must(OU, ou);
        }
    }

    public Object[] findChildOUs(String session, Map accountStore, Map parentOU, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Map p = must(OU, parentOU);
            List out = new ArrayList();
            for (Map r : all(OU)) {
                if (p.get("uuid").equals(r.get("parentUUID")) && (accountStore.get("id") == null
                        || accountStore.get("id").equals(r.get("storeId")))) {
                    out.add(r);
                }
            }
            return out.toArray();
        }
    }

    public Object[] listBusinessRoles(String session, Map params) {
        return identities(ROLE);
    }

    public Map updateBusinessRole(String session, Map businessRole, Map segment, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Map r = must(ROLE, businessRole), ou = ref(OU, segment);
            r.put("segmentId", ou.get("id"));
            r.put("parentUUID", ou.get("uuid"));
            return result(r);
        }
    }

    public Map updateObjectName(String session, String objectClass, Map identity, String name, Map params)
            throws XmlRpcException {
        synchronized (LOCK) {
            Map r = must(objectClass, identity);
            r.put("name", name);
            put(r, "userName_RO_", USER.equals(r.get("objectClass")) ? name : null);
            return result(r);
        }
    }

    public Object[] getIdentityByUUID(String session, Object[] uuids, Object[] objectClasses, Map params) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (int i = 0; i < uuids.length; i++) {
                Map r = ALL.get(uuids[i]);
                Object cls = i < objectClasses.length ? objectClasses[i] : "";
                if (r != null && ("".equals(cls) || String.valueOf(cls).endsWith((String) r.get("objectClass")))) {
                    out.add(identity(r));
                }
            }
            return out.toArray();
        }
    }

    public Object[] listUserAttributeDefinitions(String session, Object[] uuids, Map params) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (Map r : all(ATTR)) {
                if (uuids.length == 0 || Arrays.asList(uuids).contains(r.get("uuid"))) {
                    out.add(r);
                }
            }
            return out.toArray();
        }
    }

    // ---- resources, IT roles and scopes that users' entitlements name

    public Object[] findIdmResources(String session, Map template, Map params) {
        synchronized (LOCK) {
            Object wanted = template.get("resource") == null ? null : ((Map) template.get("resource")).get("uuid");
            Map<Object, Map<Object, Set>> resources = new LinkedHashMap<>();
            for (Map p : privileges(null)) {
                if (wanted == null || wanted.equals(p.get("resourceUUID"))) {
                    Set scopes = resources.computeIfAbsent(p.get("resourceUUID"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(p.get("roleUUID"), k -> new LinkedHashSet());
                    for (Object s : p.get("scopes") == null ? new Object[0] : (Object[]) p.get("scopes")) {
                        scopes.add(((Map) s).get("scopeUUID"));
                    }
                }
            }
            List out = new ArrayList();
            resources.forEach((res, roles) -> {
                List itRoles = new ArrayList();
                roles.forEach((role, scopes) ->
                    itRoles.add(Map.of("role", Map.of("uuid", role), "roleScopeUUIDs", scopes.toArray())));
                out.add(Map.of("resource", Map.of("uuid", res), "status", "a", "ITRoles", itRoles.toArray()));
            });
            return out.toArray();
        }
    }

    public Object[] getITRoleScopeValues(String session, Object[] scopes, Map params) {
        synchronized (LOCK) {
            Object[] out = new Object[scopes.length];
            for (int i = 0; i < out.length; i++) {
                Object uuid = ((Map) scopes[i]).get("uuid");
                Set values = new LinkedHashSet();
                for (Map p : privileges(null)) {
                    for (Object s : p.get("scopes") == null ? new Object[0] : (Object[]) p.get("scopes")) {
                        if (Objects.equals(uuid, ((Map) s).get("scopeUUID")) && ((Map) s).get("value") != null) {
                            values.add(((Map) s).get("value"));
                        }
                    }
                }
                out[i] = Map.of("uuid", String.valueOf(uuid), "values", values.toArray());
            }
            return out;
        }
    }

    // ---- entitlement and role-conflict policies

    public Map createEntitlementPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return createPolicy(EPOLICY, policy);
    }

    public Map updateEntitlementPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return updatePolicy(EPOLICY, policy);
    }

    public Map deleteEntitlementPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return deletePolicy(EPOLICY, policy);
    }

    public Map getEntitlementPolicy(String session, String policyId, Map params) throws XmlRpcException {
        return getPolicy(EPOLICY, policyId);
    }

    public Object[] listEntitlementPolicies(String session, Map params) {
        return identities(EPOLICY);
    }

    public Map createRoleConflictPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return createPolicy(RCPOLICY, policy);
    }

    public Map updateRoleConflictPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return updatePolicy(RCPOLICY, policy);
    }

    public Map deleteRoleConflictPolicy(String session, Map policy, Map params) throws XmlRpcException {
        return deletePolicy(RCPOLICY, policy);
    }

    public Map getRoleConflictPolicy(String session, String policyId, Map params) throws XmlRpcException {
        return getPolicy(RCPOLICY, policyId);
    }

    public Object[] listRoleConflictPolicies(String session, Map params) {
        return identities(RCPOLICY);
    }

    /**
     * The rules of the policy (every policy for an empty id) that hold for the user: a rule names
     * a business role the user holds, or none, and the user's OU, or none.
     */
    public Object[] evaluateEntitlementPolicy(String session, Map user, String policyId, Map params)
            throws XmlRpcException {
        synchronized (LOCK) {
            Map u = must(USER, user);
            Set held = new LinkedHashSet();
            for (Object a : (Object[]) u.get("bizRoles")) {
                held.add(((Map) a).get("roleUUID"));
            }
            List out = new ArrayList();
            for (Map p : policies(EPOLICY, policyId)) {
                Object[] rules = p.get("rules") == null ? new Object[0] : (Object[]) p.get("rules");
                for (int i = 0; i < rules.length; i++) {
                    Map rule = (Map) rules[i];
                    if ((rule.get("businessRoleUUID") == null || held.contains(rule.get("businessRoleUUID")))
                            && (rule.get("ouUUID") == null || rule.get("ouUUID").equals(u.get("ouUUID_RO_")))) {
                        Map e = new HashMap();
                        e.put("ruleIndex", i);
                        put(e, "ruleId", rule.get("id"));
                        put(e, "consequents", rule.get("consequents"));
                        out.add(e);
                    }
                }
            }
            return out.toArray();
        }
    }

    /**
     * The conflict sets of the policy (every policy for an empty id) in which the user's granted IT
     * roles and the hypothetical ones (resource uuid to role uuids) exceed maxRolesAllowed.
     */
    public Object[] evaluateRoleConflictPolicy(String session, Map user, Map hypotheticalPrivileges,
            String policyId, Map params) throws XmlRpcException {
        synchronized (LOCK) {
            Set held = new HashSet();
            for (Map p : privileges(must(USER, user))) {
                held.add(p.get("resourceUUID") + " " + p.get("roleUUID"));
            }
            Map hyp = (Map) hypotheticalPrivileges.getOrDefault("map", Map.of());
            hyp.forEach((res, roles) -> {
                for (Object role : (Object[]) roles) {
                    held.add(res + " " + role);
                }
            });
            List out = new ArrayList();
            for (Map p : policies(RCPOLICY, policyId)) {
                for (Object o : p.get("sets") == null ? new Object[0] : (Object[]) p.get("sets")) {
                    Map set = new HashMap((Map) o);
                    Object[] roles = set.get("roles") == null ? new Object[0] : (Object[]) set.get("roles");
                    Object[] marked = new Object[roles.length];
                    int granted = 0;
                    for (int i = 0; i < roles.length; i++) {
                        Map r = new HashMap((Map) roles[i]);
                        boolean g = held.contains(r.get("resourceUUID") + " " + r.get("roleUUID"));
                        r.put("granted", g);
                        granted += g ? 1 : 0;
                        marked[i] = r;
                    }
                    Object max = set.get("maxRolesAllowed");
                    if (granted > (max == null ? 0 : ((Number) max).intValue())) {
                        set.put("roles", marked);
                        set.put("totalActualRolesGranted", granted);
                        out.add(set);
                    }
                }
            }
            return out.toArray();
        }
    }

    // ---- events, processes and tasks

    public Boolean onCreateUserEvent(String session, Map event, Map params) {
        return event("CreateUser", event, null, null, null);
    }

    public Boolean onCreateIdmUserEvent(String session, Map event, Map params) {
        return event("CreateIdmUser", event, null, null, null);
    }

    public Boolean onDisableUserEvent(String session, Map event, Map params) {
        return event("DisableUser", event, null, null, null);
    }

    public Boolean onEnableUserEvent(String session, Map event, Object[] instructions, Map params) {
        return event("EnableUser", event, null, null, instructions);
    }

    public Boolean onDeleteUserEvent(String session, Map event, Map params) {
        return event("DeleteUser", event, null, null, null);
    }

    public Boolean onEvaluateEntitlementPolicyEvent(String session, Map event, Map params) {
        return event("EvaluateEntitlementPolicy", event, null, null, null);
    }

    public Boolean onChangeEntitlementEvent(String session, Map event, Object[] instructions, Map params) {
        return event("ChangeEntitlement", event, null, null, instructions);
    }

    /** The backup set must have been made by backupIdmUserEntitlements. */
    public Boolean onRestoreEntitlementEvent(String session, Map event, String backupSetBusinessKey, Map params)
            throws XmlRpcException {
        synchronized (LOCK) {
            if (!BACKUPS.containsKey(backupSetBusinessKey)) {
                throw fault(30001, NOT_FOUND, "No entitlement backup set " + backupSetBusinessKey);
            }
            return event("RestoreEntitlement", event, null, null, BACKUPS.get(backupSetBusinessKey));
        }
    }

    public Boolean onDeleteResourceInstanceEvent(String session, String businessKey, Map event, String objUUID,
            Map params) {
        return event("DeleteResourceInstance", event, businessKey, objUUID, null);
    }

    public Boolean onDeleteITRoleEvent(String session, String businessKey, Map event, String objUUID, Map params) {
        return event("DeleteITRole", event, businessKey, objUUID, null);
    }

    public Boolean onDeleteITRoleScopeEvent(String session, String businessKey, Map event, String objUUID,
            Map params) {
        return event("DeleteITRoleScope", event, businessKey, objUUID, null);
    }

    public Boolean onPolicyChangeReEvaluation(String session, Map params) {
        return event("PolicyChangeReEvaluation", Map.of(), null, null, null);
    }

    public Object[] getTasksByCriteria(String session, Map criteria, Map params) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (Map t : TASKS) {
                if (matches(t, criteria)) {
                    out.add(t);
                }
            }
            return out.toArray();
        }
    }

    /** A process is active while its task is open. */
    public Object[] getActiveProcessByCriteria(String session, Map criteria, Map params) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (Map t : TASKS) {
                if (matches(t, criteria)) {
                    out.add(Map.of("uuid", t.get("processInstanceUuid"),
                        "processInstanceUuid", t.get("processInstanceUuid")));
                }
            }
            return out.toArray();
        }
    }

    /** Ends the processes the criteria find; false when none is found. */
    public Boolean deleteProcessInstance(String session, Map criteria, String reason, Map params) {
        synchronized (LOCK) {
            return TASKS.removeIf(t -> matches(t, criteria));
        }
    }

    // ---- helpers

    private static final String NOT_FOUND = "com.galtenex.am.dto.exception.QueryException$ObjectNotFound";

    /** The server's fault: its code, and a fault string of URL-encoded class, message and code. */
    private static XmlRpcException fault(int code, String cls, String message) {
        return new XmlRpcException(code, "class=" + URLEncoder.encode(cls, StandardCharsets.UTF_8)
            + "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8) + "&code=" + code);
    }

    /** XML-RPC carries no null: absent values are left out. */
    private static void put(Map m, String k, Object v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    private static List<Map> all(String cls) {
        List<Map> out = new ArrayList<>();
        for (Map r : ALL.values()) {
            if (cls.equals(r.get("objectClass"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** By uuid (uuid_RO_ in the policy beans), else by id and, when given, store id. */
    private static Map lookup(String cls, Map ident) {
        Object uuid = ident.get("uuid") != null ? ident.get("uuid") : ident.get("uuid_RO_");
        for (Map r : ALL.values()) {
            if ((cls.isEmpty() || cls.endsWith((String) r.get("objectClass")))
                    && (uuid != null ? uuid.equals(r.get("uuid"))
                    : ident.get("id") != null && ident.get("id").equals(r.get("id"))
                    && (ident.get("storeId") == null || ident.get("storeId").equals(r.get("storeId"))))) {
                return r;
            }
        }
        return null;
    }

    private static Map must(String cls, Map ident) throws XmlRpcException {
        Map r = lookup(cls, ident);
        if (r == null) {
            throw fault(30001, NOT_FOUND, "No " + cls + " " + ident);
        }
        return r;
    }

    /** An OU or business role named by id is made on first reference, in the OU its segment id names. */
    private static Map ref(String cls, Map ident) throws XmlRpcException {
        Map r = lookup(cls, ident);
        return r != null || ident.get("id") == null ? must(cls, ident) : record(cls, ident);
    }

    private static Map record(String cls, Map ident) throws XmlRpcException {
        Map r = new HashMap(), parent = null;
        if (ident.get("segmentId") != null) {
            Map p = new HashMap();
            p.put("id", ident.get("segmentId"));
            put(p, "storeId", ident.get("storeId"));
            parent = ref(OU, p);
        }
        String uuid = UUID.randomUUID().toString();
        Object id = ident.get("id") != null ? ident.get("id") : ident.get("uuid");
        r.put("uuid", uuid);
        r.put("objectClass", cls);
        r.put("id", id);
        r.put("name", id);
        r.put("creationTime", new Date());
        put(r, "storeId", ident.get("storeId"));
        put(r, "segmentId", ident.get("segmentId"));
        if (parent != null) {
            r.put("parentUUID", parent.get("uuid"));
        }
        if (OU.equals(cls)) {
            r.put("uuid_RO_", uuid);
            r.put("type", "OU");
            r.put("dn", "ou=" + id + (parent == null ? "" : "," + parent.get("dn")));
            put(r, "accountStoreUUID_RO_", ident.get("storeId"));
        }
        ALL.put(uuid, r);
        return r;
    }

    private static Map identity(Map r) {
        Map i = new HashMap();
        for (String k : new String[] {"id", "uuid", "name", "desc", "parentUUID", "storeId", "dn", "objectClass"}) {
            put(i, k, r.get(k));
        }
        return i;
    }

    private static Object[] identities(String cls) {
        synchronized (LOCK) {
            List out = new ArrayList();
            for (Map r : all(cls)) {
                out.add(identity(r));
            }
            return out.toArray();
        }
    }

    private static Map assignment(Map role) {
        Map a = new HashMap();
        a.put("roleUUID", role.get("uuid"));
        a.put("status", "a");
        a.put("creationTime_RO_", new Date());
        return a;
    }

    private static Map bump(Map r) {
        r.put("version_RO__L_", String.valueOf(Long.parseLong((String) r.getOrDefault("version_RO__L_", "0")) + 1));
        return r;
    }

    private static Map result(Map r) {
        return Map.of("value", r.get("uuid"));
    }

    private static Map find(List list, String key, Object value) {
        for (Object o : list) {
            if (Objects.equals(((Map) o).get(key), value)) {
                return (Map) o;
            }
        }
        return null;
    }

    /**
     * Applies the beanState flags of the client's list to the stored one: 1 adds, 2 replaces, 3
     * removes the entry with the same key; the child lists (name, key, ...) are merged the same way,
     * under unflagged entries too.
     */
    private static Object[] merge(Object[] stored, Object[] in, String... keys) {
        List out = new ArrayList(Arrays.asList(stored == null ? new Object[0] : stored));
        for (Object o : in == null ? new Object[0] : in) {
            Map m = new HashMap((Map) o), state = (Map) m.remove("beanState");
            int flag = state == null || state.get("flag") == null ? 0 : ((Number) state.get("flag")).intValue();
            Map old = find(out, keys[0], m.get(keys[0]));
            if (flag == 3 || old == null && flag == 0) {
                out.remove(old);
                continue;
            }
            Map now = flag == 0 ? old : m;
            if (keys.length > 1) {
                now.put(keys[1], merge(old == null ? null : (Object[]) old.get(keys[1]), (Object[]) m.get(keys[1]),
                    Arrays.copyOfRange(keys, 2, keys.length)));
            }
            if (flag != 0) {
                Map first = old != null ? old : Map.of();
                now.put("uuid_RO_", first.getOrDefault("uuid_RO_", UUID.randomUUID().toString()));
                now.put("creationTime_RO_", first.getOrDefault("creationTime_RO_", new Date()));
                now.put("lastModifiedTime_RO_", new Date());
                out.remove(old);
                out.add(now);
            }
        }
        return out.toArray();
    }

    /** The privileges of the user's entitlements (every user's for null), each with its resourceUUID. */
    private static List<Map> privileges(Map user) {
        List<Map> out = new ArrayList<>();
        for (Map u : user != null ? List.of(user) : all(USER)) {
            for (Object e : (Object[]) u.get("entitlements")) {
                Object[] privileges = (Object[]) ((Map) e).getOrDefault("privileges", new Object[0]);
                for (Object p : privileges) {
                    Map q = new HashMap((Map) p);
                    q.put("resourceUUID", ((Map) e).get("resourceUUID"));
                    out.add(q);
                }
            }
        }
        return out;
    }

    private Map createPolicy(String cls, Map policy) throws XmlRpcException {
        synchronized (LOCK) {
            if (policy.get("id") != null && lookup(cls, Map.of("id", policy.get("id"))) != null) {
                throw fault(1000, "com.galtenex.am.dto.exception.DataValidationException$ObjectAlreadyExist",
                    cls + " already exists: " + policy.get("id"));
            }
            return store(cls, policy, UUID.randomUUID().toString(), "create");
        }
    }

    private Map updatePolicy(String cls, Map policy) throws XmlRpcException {
        synchronized (LOCK) {
            Map old = must(cls, policy);
            policy.put("version_RO__L_", old.get("version_RO__L_"));
            return store(cls, policy, (String) old.get("uuid"), "update");
        }
    }

    private Map deletePolicy(String cls, Map policy) throws XmlRpcException {
        synchronized (LOCK) {
            Map old = must(cls, policy);
            ALL.remove(old.get("uuid"));
            return request(cls, old, "delete");
        }
    }

    private Map getPolicy(String cls, String policyId) throws XmlRpcException {
        synchronized (LOCK) {
            Map r = lookup(cls, Map.of("uuid", policyId));
            return r != null ? r : must(cls, Map.of("id", policyId));
        }
    }

    private static List<Map> policies(String cls, String policyId) throws XmlRpcException {
        if (policyId == null || policyId.isEmpty()) {
            return all(cls);
        }
        Map r = lookup(cls, Map.of("uuid", policyId));
        return List.of(r != null ? r : must(cls, Map.of("id", policyId)));
    }

    private static Map store(String cls, Map policy, String uuid, String action) {
        Map r = new HashMap(policy);
        r.put("uuid", uuid);
        r.put("uuid_RO_", uuid);
        r.put("objectClass", cls);
        put(r, "parentUUID", policy.get("segmentUUID"));
        ALL.put(uuid, bump(r));
        return request(cls, r, action);
    }

    /** The workflow request of a policy change, which the stand-in applies at once. */
    private static Map request(String cls, Map policy, String action) {
        Map w = new HashMap();
        String uuid = UUID.randomUUID().toString();
        w.put("uuid", uuid);
        w.put("id", uuid);
        w.put("saveableAction", action);
        w.put("saveableType", cls);
        w.put("targetClass", cls);
        w.put("target", policy.get("uuid"));
        w.put("status", "Finished");
        return w;
    }

    /** Starts a process for the event, with one open task; the business key is the given one, else the event's. */
    private static Boolean event(String type, Map ev, String businessKey, String objUUID, Object[] instructions) {
        synchronized (LOCK) {
            Map t = new HashMap(), e = new HashMap();
            String process = UUID.randomUUID().toString();
            t.put("uuid", UUID.randomUUID().toString());
            t.put("id", "task-" + ++taskSeq);
            t.put("processInstanceUuid", process);
            t.put("businessKey", businessKey != null ? businessKey : ev.getOrDefault("externalBizkey", process));
            t.put("name", type);
            t.put("type", type);
            t.put("state", "ready");
            t.put("priority", ev.getOrDefault("priority", 0));
            t.put("creationTime", new Date());
            put(t, "requester", ev.get("requesterId"));
            put(t, "beneficiary", ev.get("beneficiaryId"));
            put(t, "title", ev.get("title"));
            put(t, "comment", ev.get("justification"));
            put(t, "objectUUID", objUUID);
            put(t, "instructions", instructions);
            e.put("eventType", type);
            e.put("priority", t.get("priority"));
            e.put("error", Boolean.FALSE);
            put(e, "title", ev.get("title"));
            put(e, "eventSourceId", ev.get("eventSourceId"));
            put(e, "emailNotificationRecipients", ev.get("emailRecipients"));
            t.put("event", e);
            TASKS.add(t);
            return Boolean.TRUE;
        }
    }

    /** Every criterion must hold ("OR" as logicalOperator: one); ...Min/After and ...Max/Before are bounds. */
    private static boolean matches(Map task, Map criteria) {
        boolean or = "OR".equalsIgnoreCase(String.valueOf(criteria.get("logicalOperator"))), any = false, every = true;
        for (Iterator i = criteria.entrySet().iterator(); i.hasNext();) {
            Map.Entry c = (Map.Entry) i.next();
            String field = CRITERIA.get(c.getKey());
            if (field == null) {
                continue;
            }
            Object v = task.get(field), want = c.getValue();
            String k = (String) c.getKey();
            boolean m;
            if (v == null) {
                m = false;
            } else if (want instanceof Object[]) {
                List w = Arrays.asList((Object[]) want);
                m = v instanceof Object[] ? !Collections.disjoint(w, Arrays.asList((Object[]) v)) : w.contains(v);
            } else if (k.endsWith("Min") || k.endsWith("After")) {
                m = ((Comparable) v).compareTo(want) >= 0;
            } else if (k.endsWith("Max") || k.endsWith("Before")) {
                m = ((Comparable) v).compareTo(want) <= 0;
            } else {
                m = want.equals(v);
            }
            any |= m;
            every &= m;
        }
        return or ? any : every;
    }
}
