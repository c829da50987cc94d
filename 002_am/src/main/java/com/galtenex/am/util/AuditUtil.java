package com.galtenex.am.util;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.report.ReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for audit events and audit records: the events of a principal's privilege,
 * entitlement and login account changes, and the reading of audit attributes.
 */
public final class AuditUtil {

    /**
     * The platform's line separator, read once when the class loads.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Most audit ids bound in one IN list. */
    private static final int MAX_IDS_PER_QUERY = 1000;

    /**
     * A parenthesised id list or subquery follows this, then the order clause.
     */
    private static final String QUERY_AUDIT_ATTRIBUTES = "from AuditAttribute where auditId in ";

    /**
     * Keeps each audit's attributes together, with part indexes ascending within a name.
     */
    private static final String ORDER_AUDIT_ATTRIBUTES = " order by auditId, serverId, name, partIndex";

    private AuditUtil() {
    }

    // ---------------------------------------------------------------------
    // Events

    /**
     * Adds one Privilege event per admin privilege added to, changed on or removed from the
     * principal, in that order; the event's privilege field is the role id, or the role UUID when
     * the role no longer exists. An object that is not a principal adds nothing.
     */
    public static CommandResult auditPrivileges(ISession session, CommandResult result, IBaseObject baseObject) {
        // Anything else, null included, leaves result as it came.
        if (!(baseObject instanceof Principal)) {
            return result;
        }
        Principal principal = (Principal) baseObject;
        // The Add, Modify, Delete order here is the order of the events in the report.
        addPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Add, principal.getAddedPrivileges());
        addPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Modify, principal.getModifiedPrivileges());
        addPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Delete, principal.getRemovedPrivileges());
        return result;
    }

    /**
     * Adds one ESSO event per entitlement added to, changed on or removed from the principal, in
     * that order, with the application id.
     */
    public static CommandResult auditESSOEntitlements(ISession session, CommandResult result, IBaseObject baseObject) {
        if (!(baseObject instanceof Principal)) {
            return result;
        }
        Principal principal = (Principal) baseObject;
        addEntitlementEvents(session, result, principal, EnumConstant.EventType.ESSO.AddESSOEntitlement, principal.getAddedESSOEntitlements());
        addEntitlementEvents(session, result, principal, EnumConstant.EventType.ESSO.ModifyESSOEntitlement, principal.getModifiedESSOEntitlements());
        addEntitlementEvents(session, result, principal, EnumConstant.EventType.ESSO.DeleteESSOEntitlement, principal.getRemovedESSOEntitlements());
        return result;
    }

    /**
     * Adds one ApplicationPrivilege event per application role added to, changed on or removed
     * from the principal, in that order, with the role UUID.
     */
    public static CommandResult auditAppPrivileges(ISession session, CommandResult result, IBaseObject baseObject) {
        if (!(baseObject instanceof Principal)) {
            return result;
        }
        Principal principal = (Principal) baseObject;
        addAppPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Add, principal.getAddedApplicationPrivileges());
        addAppPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Modify, principal.getModifiedApplicationPrivileges());
        addAppPrivilegeEvents(session, result, principal, EnumConstant.EventType.Privilege.Delete, principal.getRemovedApplicationPrivileges());
        return result;
    }

    /**
     * A successful Principal event about one login account of the target, with the login module
     * id and the account's status, and its former status when it has one.
     */
    public static Event createEventForLoginAccount(ISession session, EnumConstant.EventTypeTO eventType, LoginAccount acc,
            IBaseObject target) {
        Event event = (Event) new Event(null, EnumConstant.EventCategoryTO.Principal, eventType, null, target, null,
                TypeUtil.listSingleValue(session))
                .setResult(EventResult.SUCCESSFUL)
                .setField(IEvent.FIELD_loginModuleId, acc.getLoginModuleId())
                .setField(ModifyUserCommand.EVENT_FIELD_status, acc.getStatus());
        // An account without a former status gets no oldStatus field.
        if (acc.getOldStatus() != null) {
            event.setField(ModifyUserCommand.EVENT_FIELD_oldStatus, acc.getOldStatus());
        }
        return event;
    }

    private static void addPrivilegeEvents(ISession session, CommandResult result, Principal principal,
            EnumConstant.EventTypeTO eventType, Map<String, IPrincipal.IPrivilege> privileges) {
        for (Map.Entry<String, IPrincipal.IPrivilege> i : privileges.entrySet()) {
            // A role that no longer exists falls back to the map key, which is the role UUID.
            String role = i.getValue().getRole() != null ? i.getValue().getRole().getId() : i.getKey();
            result.addEventToReport(newEvent(session, EnumConstant.EventCategoryTO.Privilege, eventType, principal)
                    .setField(IEvent.FIELD_privilege, role));
        }
    }

    private static void addEntitlementEvents(ISession session, CommandResult result, Principal principal,
            EnumConstant.EventTypeTO eventType, Map<String, ESSOResourceEntitlement> entitlements) {
        // Only the keys are used; the entitlement values do not reach the event.
        for (String appId : entitlements.keySet()) {
            result.addEventToReport(newEvent(session, EnumConstant.EventCategoryTO.ESSO, eventType, principal)
                    .setField(IEvent.FIELD_applicationId, appId));
        }
    }

    private static void addAppPrivilegeEvents(ISession session, CommandResult result, Principal principal,
            EnumConstant.EventTypeTO eventType, Map<String, PrivilegeTO> privileges) {
        for (String roleUUID : privileges.keySet()) {
            result.addEventToReport(newEvent(session, EnumConstant.EventCategoryTO.ApplicationPrivilege, eventType, principal)
                    .setField(IEvent.FIELD_ApplicationPrivilege, roleUUID));
        }
    }

    private static IEvent newEvent(ISession session, EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO eventType,
            Principal target) {
        // The session is passed as a one-element list.
        return new Event(null, category, eventType, null, target, null, TypeUtil.listSingleValue(session))
                .setResult(EventResult.SUCCESSFUL);
    }

    // ---------------------------------------------------------------------
    // Audit records

    /**
     * The id of the object with that UUID.
     *
     * @return the id, or null when uuid is null or no object has it
     */
    public static String getBaseObjectIdByUUId(String uuid) {
        if (uuid == null) {
            return null;
        }
        IBaseObject bo = QueryUtil.getObject(uuid, false);
        return bo != null ? bo.getId() : null;
    }

    /**
     * The attributes of the audits given, by audit id. Each list is ordered by server id, name
     * and part index; records of audits with the same id on other servers are included and left
     * for the audit to filter out.
     */
    public static Map<Long, List<AuditAttribute>> getAuditAttributeByReportCriteria(Audit[] audits) {
        Map<Long, List<AuditAttribute>> result = new HashMap<Long, List<AuditAttribute>>();
        // Null or empty input gives an empty map, not null.
        if (audits == null || audits.length == 0) {
            return result;
        }
        List<Long> ids = new ArrayList<Long>(audits.length);
        for (Audit a : audits) {
            // Audits without an id are skipped.
            if (a.getId() != null) {
                ids.add(a.getId());
            }
        }
        // Keeps each IN list at 1000 ids or fewer, so 2500 ids run as three queries of 1000, 1000
        // and 500. Each id falls in one part only, so an audit's list is filled by a single query
        // and keeps its order.
        for (List<Long> part : TypeUtil.listSplitOnSize(ids, MAX_IDS_PER_QUERY)) {
            // The part's ids become the query parameters, in the same order.
            String query = QUERY_AUDIT_ATTRIBUTES + TypeUtil.buildInQuery(part.size()) + ORDER_AUDIT_ATTRIBUTES;
            // The results of every part are merged into the one map.
            addByAuditId(result, ReportService.queryAuditAndAuditAttribute(query, new ArrayList<Object>(part), queryParams(true)));
        }
        return result;
    }

    /**
     * The attributes of the audits an id query selects, by audit id, ordered as in
     * {@link #getAuditAttributeByReportCriteria(Audit[])}.
     *
     * @param auditIdQuery a query of audit ids, e.g. "select id from Audit where id &gt;= ?"
     * @param queryParams the query's parameters
     * @param cacheable whether the query result may go to the query cache
     */
    public static Map<Long, List<AuditAttribute>> getAuditAttributeByReportCriteria(String auditIdQuery, List<?> queryParams,
            boolean cacheable) {
        Map<Long, List<AuditAttribute>> result = new HashMap<Long, List<AuditAttribute>>();
        // The id query runs as a subquery, so its parameters are the only ones.
        String query = QUERY_AUDIT_ATTRIBUTES + "(" + auditIdQuery + ")" + ORDER_AUDIT_ATTRIBUTES;
        // A copy is passed on rather than the caller's list; null means no parameters.
        List<Object> params = queryParams != null ? new ArrayList<Object>(queryParams) : new ArrayList<Object>();
        addByAuditId(result, ReportService.queryAuditAndAuditAttribute(query, params, queryParams(cacheable)));
        return result;
    }

    /**
     * No row limit, as audits and their attributes are read in full.
     */
    private static Map<String, String> queryParams(boolean cacheable) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("persistence.query.limit", null);
        // The cache flag is passed as the text "true" or "false".
        params.put("persistence.query.cache", Boolean.toString(cacheable));
        return params;
    }

    private static void addByAuditId(Map<Long, List<AuditAttribute>> result, List<?> attrs) {
        if (attrs == null) {
            return;
        }
        for (Object o : attrs) {
            // Every row must be an AuditAttribute; any other type fails with ClassCastException.
            AuditAttribute attr = (AuditAttribute) o;
            List<AuditAttribute> list = result.get(attr.getAuditId());
            // An audit's first attribute creates its list, and rows are appended in arrival order.
            if (list == null) {
                list = new ArrayList<AuditAttribute>();
                result.put(attr.getAuditId(), list);
            }
            list.add(attr);
        }
    }
}
