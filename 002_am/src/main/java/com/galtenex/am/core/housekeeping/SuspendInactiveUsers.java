/*
 * Suspends interactive users who are inactive, store by store, following the suspend rules of the
 * housekeeping policy. housekeep groups the rules by store id, resolves each store, then filters
 * and orders that store's rules and works out the smallest positive day count for each criterion.
 * It then runs one pass for users whose latest login is too old and, where creation times exist,
 * one pass for users with no login record. Each pass uses the smallest day count to narrow a
 * database query, then walks each candidate through the ordered rules until one decides.
 * suspendUser disables the user and, outside simulation, saves it and reports an event, using the
 * inherited serverContext, cachedObjects, task and service fields.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HkInactiveUserBean;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.UUIDUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Housekeeping function to disable/suspend users that have not logged in to
 * system for a pre-defined period, or have never logged in and were
 * created/last modified before a pre-defined period.
 * <p/>
 * Rules are processed store by store. For stores with segments (and the
 * built-in store), rules are evaluated from the deepest specified segment
 * upwards and the first rule covering a user applies; rules without a segment
 * are evaluated last. For other stores only the first rule without a segment
 * is used.
 */
public class SuspendInactiveUsers extends AbstractHousekeepingFunction {

    /**
     * Feeds the housekeeping log/report; per-user failures are summarized here, at most five per
     * pass, while logDetail receives every stack trace.
     */
    private static final Logger log = IHousekeepingFunction.Helper.getLogger(SuspendInactiveUsers.class);

    /**
     * A <code>Logger</code> instance receiving the full details of exceptions
     * that are only summarized in the housekeeping log.
     */
    private static final Logger logDetail = Logger.getLogger(SuspendInactiveUsers.class);

    /** HQL to find users have not logged in to system for some time. */
    private static final String INACTIVE_BASED_ON_LOGIN_SYSTEM_STORE =
            "SELECT userUUID, MAX(lastLoginDate) FROM UserAuthState WHERE type='HR' AND userUUID NOT LIKE '%:%' GROUP BY userUUID HAVING MAX(lastLoginDate) < :lastLoginDate";

    /** HQL to find users have not logged in to system for some time. */
    private static final String INACTIVE_BASED_ON_LOGIN_EXTERNAL_STORE =
            "SELECT userUUID, MAX(lastLoginDate) FROM UserAuthState WHERE userUUID LIKE :userUUID AND type='HR' GROUP BY userUUID HAVING MAX(lastLoginDate) < :lastLoginDate";

    /** HQL to find out whether a user has ever logged in to system. */
    private static final String HAVE_LOGGED_IN_EXTERNAL_STORE =
            "SELECT DISTINCT userUUID FROM UserAuthState WHERE userUUID LIKE :userUUID AND type='HR'";

    /** HQL to find users have not logged in to system before (system store). */
    private static final String NEVER_LOGGED_IN_SYSTEM_STORE =
            "SELECT u.UUID, u.parentUUID, u.createdTime, u.adminModifiedTime FROM User u WHERE u.UUID NOT IN (SELECT s.userUUID FROM UserAuthState s WHERE type='HR') AND u.status = '"
                    + EnumConstant.ObjectStatus.Activated
                    + "' AND (u.createdTime IS NULL OR u.createdTime < :time) AND (u.adminModifiedTime IS NULL OR u.adminModifiedTime < :time)";

    /**
     * Disable users have not logged in to system for a pre-defined period for a
     * store and list of rules of this store; DB access required.
     */
    private int suspendUsersHaveNotLoggedInForDays(List<HkInactiveUserBean.Entry> rules, IUserStore store,
            long serverTime, int minDays) {
        // Find out those users and their the latest time logged in to system
        // limited to a store.
        boolean isSystemStore = store == UserStore.SYSTEM_STORE;

        // The session is closed in the finally block before any user is processed, so the per-user
        // lookups below go through the query service, not this session.
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        List<Object[]> result;
        try {
            // The system-store query keeps only UUIDs without a colon, while an external store's
            // UUIDs are matched by the prefix of its store id plus a colon; both group by user and
            // keep users whose latest login is before the cutoff.
            String sql = isSystemStore ? INACTIVE_BASED_ON_LOGIN_SYSTEM_STORE : INACTIVE_BASED_ON_LOGIN_EXTERNAL_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            // Only the external-store query declares the userUUID parameter.
            if (!isSystemStore)
                query.setString("userUUID", store.getId() + ":%");
            // The cutoff uses the smallest positive rule day count, so one query covers every
            // rule: with rules of 30 and 90 days it returns users idle more than 30 days. If no
            // rule had a positive count, minDays is Integer.MAX_VALUE, about 1.9e17 ms, putting
            // the cutoff millions of years before the epoch so no row matches. A store without
            // segments passes its single rule's raw count, which may be zero; the per-rule check
            // below then rejects every user.
            query.setTimestamp("lastLoginDate", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays)));
            result = query.list();
        } finally {
            wrapper.close();
        }

        int suspendedUsers = 0;
        int errorCounter = 0;
        // Each row holds the UUID and the latest login. Rows only pass the loosest cutoff, so each
        // rule rechecks its own: with minDays 30, a user last seen 45 days ago is returned, but
        // under a 60-day rule 45 days is inside the limit, so that rule breaks without suspending.
        for (Object[] uuid_lastLogin : result) {
            String userUUID = (String) uuid_lastLogin[0];
            Date lastLogin = (Date) uuid_lastLogin[1];

            try {
                // A user who has login records but is no longer found is skipped.
                IUser user = (IUser) serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(),
                        (String) uuid_lastLogin[0], null);
                if (user == null)
                    continue;

                // Check rules
                for (HkInactiveUserBean.Entry rule : rules) {
                    // Check time
                    long rulePolicyTime =
                            serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForLoggedInBefore());

                    // Check segment
                    ISegment ruleSeg =
                            rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule
                                    .getSegUUID());
                    // A rule with a segment only covers users under that segment, and the next
                    // rule is tried otherwise. Rules arrive deepest segment first and segment-less
                    // last, so the most specific covering rule is reached first. Once a rule
                    // covers the user, that rule alone decides: every later check breaks instead
                    // of falling back to a broader rule. A user exempted by a deep rule (zero
                    // days, recent login, recent admin modification, non-activated) is never
                    // suspended by a parent or global rule.
                    if (ruleSeg != null
                            && !serverContext.getSegmentService().isObjectUnderSegment(
                                    serverContext.getServerSession(), ruleSeg, user, null))
                        continue;

                    // If this user is to be handled by this rule
                    if (rule.getInactiveDaysForLoggedInBefore() <= 0
                            || user.getStatus() != EnumConstant.ObjectStatus.Activated
                            || lastLogin.getTime() >= rulePolicyTime
                            || (user.getAdminModifiedTime() != null && user.getAdminModifiedTime().getTime() >= rulePolicyTime))
                        break;

                    // Fetch the complete user object
                    user =
                            serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user,
                                    null, null);

                    // Check against AM internal user(s). Housekeeping function
                    // should never disable/suspend internal users.
                    if (!user.isInteractive())
                        break;
                    // Users with one of these three ids are spared only when they have no parent
                    // segment and a non-external UUID; the same id inside a segment or an external
                    // store is processed normally.
                    if (("amadmin".equals(user.getId()) || "amadmin1".equals(user.getId()) || "backupadmin"
                            .equals(user.getId()))
                            && TypeUtil.stringEmpty(user.getParentUUID(), true)
                            && !UUIDUtil.isExternal(user.getUUID())) {
                        log.info("Housekeeping does not suspend initial admin users, user=" + user);
                        break;
                    }

                    // The parent segment is resolved only for the debug line written by
                    // suspendUser; it is null when the user has no parent.
                    ISegment seg =
                            user.getParentUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(user
                                    .getParentUUID());

                    // Creation time is passed as 0 because the login-based log line does not print
                    // it; 0 also stands for a missing admin-modified time.
                    suspendUser(user, serverTime, Reason.LoginTime, seg, lastLogin.getTime(), 0, user
                            .getAdminModifiedTime() == null ? 0 : user.getAdminModifiedTime().getTime(), rule, ruleSeg);

                    // In simulation mode the user is still counted, even though suspendUser does
                    // not save the change.
                    ++suspendedUsers;
                    break;
                }
            } catch (Exception e) {
                // Only the first five failures of this call reach the housekeeping log, and the
                // fifth message says that further ones go to the detail log. Every failure,
                // including these five, goes to logDetail with its stack trace, and processing
                // continues with the next user.
                if (errorCounter < 5) {
                    ++errorCounter;
                    log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID
                            + ", message=" + e.getMessage()
                            + (errorCounter == 5
                            ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                }
                logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
            }
        }

        // The count covers this store's login-based pass only; housekeep logs it per store.
        return suspendedUsers;
    }

    /**
     * Disable users that never logged in and created before a pre-defined
     * period for a store and list of rules of this store; DB access required.
     */
    private int suspendUsersNeverLoggedInBefore_ExternalStore(List<HkInactiveUserBean.Entry> rules, IUserStore store,
            long serverTime, int minDays) {

        // Find out the users of this store that have logged in to system
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        // A set is used so that the membership test for each listed user is a hash lookup; UUIDs
        // are matched by the store-id-plus-colon prefix.
        Set<String> usersHasLoggedIn;
        try {
            String sql = HAVE_LOGGED_IN_EXTERNAL_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            query.setString("userUUID", store.getId() + ":%");
            usersHasLoggedIn = new HashSet<String>(query.list());
        } finally {
            wrapper.close();
        }

        // Find out the users of this store created before the earliest cutoff
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The parameters ask for timestamps rendered as yyyyMMddHHmmss strings, the same pattern
        // the SimpleDateFormat above parses, and limit the query to this store.
        Map<String, String> params = new HashMap<String, String>();
        params.put("persistence.timestamp.string_format", "yyyyMMddHHmmss");
        params.put("persistence.store.id", store.getId());
        // Candidates are users created at or before the loosest never-logged-in cutoff; each row
        // carries UUID, createdTime and parentUUID as strings.
        Table users =
                serverContext.getQueryService().retrieveDetails(
                        serverContext.getServerSession(),
                        EnumConstant.ObjectClass.User,
                        Restrictions.le("createdTime", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays))),
                        new String[] { "UUID", "createdTime", "parentUUID" }, params);

        String[][] data = users.getData();

        int suspendedUsers = 0;
        int errorCounter = 0;
        for (String[] row : data) {
            String userUUID = users.getColumnValue(row, "UUID");
            String createdTimeString = users.getColumnValue(row, "createdTime");
            String parentUUID = users.getColumnValue(row, "parentUUID");

            // Users with any login record are left to the login-based pass.
            if (!usersHasLoggedIn.contains(userUUID)) {
                try {
                    ISegment seg =
                            parentUUID == null ? null : (ISegment) cachedObjects.getObjectByUUID(parentUUID);
                    // An empty or missing creation time leaves createdTime null, which the
                    // per-rule time check below never rejects, so such users are judged on
                    // admin-modified time alone. A parse failure is caught per user.
                    Date createdTime = TypeUtil.stringEmpty(createdTimeString, true) ? null : sdf
                            .parse(createdTimeString);

                    // Check rules
                    for (HkInactiveUserBean.Entry rule : rules) {
                        // Check time
                        long rulePolicyTime =
                                serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForNeverLoggedInBefore());

                        // Check segment
                        ISegment ruleSeg =
                                rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule
                                        .getSegUUID());
                        // Coverage is tested on the user's parent segment rather than the user: a
                        // rule applies when its segment is that parent or contains it. A user
                        // without a parent segment is skipped by every segment rule, so only a
                        // segment-less rule can match it.
                        if (ruleSeg != null
                                && (seg == null || (!seg.getUUID().equals(ruleSeg.getUUID()) && !serverContext
                                        .getSegmentService().isObjectUnderSegment(serverContext.getServerSession(),
                                                ruleSeg, seg, null))))
                            continue;

                        // If this user is to be handled by this rule
                        if (rule.getInactiveDaysForNeverLoggedInBefore() <= 0
                                || (createdTime != null && createdTime.getTime() >= rulePolicyTime))
                            break;

                        // The user object is loaded only after the table-based time check passes;
                        // a missing or non-activated user ends rule evaluation without suspension.
                        IUser user =
                                (IUser) serverContext.getQueryService().findObjectByUUID(
                                        serverContext.getServerSession(), userUUID, null);
                        if (user == null || user.getStatus() != EnumConstant.ObjectStatus.Activated)
                            break;

                        // Admin-modified time comes from the loaded user because the table query
                        // did not return it; a change on or after the rule's cutoff exempts the
                        // user.
                        Date adminModifiedTime = user.getAdminModifiedTime();
                        if (adminModifiedTime != null && adminModifiedTime.getTime() >= rulePolicyTime)
                            break;

                        // Fetch the complete user object
                        user =
                                serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user,
                                        null, null);

                        // Check against AM internal user(s). Housekeeping
                        // function
                        // should never disable/suspend internal users.
                        if (!user.isInteractive())
                            break;

                        // Last-login time is 0 because these users have no login record.
                        suspendUser(user, serverTime, Reason.CreatedTime, seg, 0, createdTime == null ? 0
                                : createdTime.getTime(), adminModifiedTime == null ? 0 : adminModifiedTime.getTime(),
                                rule, ruleSeg);
                        // As in the login pass, simulated suspensions are counted too.
                        ++suspendedUsers;
                        break;
                    }
                } catch (Exception e) {
                    if (errorCounter < 5) {
                        ++errorCounter;
                        log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID
                                + ", message=" + e.getMessage()
                                + (errorCounter == 5
                                ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                    }
                    logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
                }
            }
        }

        // The count covers only never-logged-in users of this external store.
        return suspendedUsers;
    }

    /**
     * Disable users that never logged in and created before a pre-defined
     * period for the system store and list of rules of this store; DB access
     * required.
     */
    private int suspendUsersNeverLoggedInBefore_SystemStore(List<HkInactiveUserBean.Entry> rules, IUserStore store,
            long serverTime, int minDays) {

        // Find out those users have never logged in to system
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        // The query already excludes users with any login record, non-activated users, and users
        // created or admin-modified on or after the loosest cutoff; null times pass that filter.
        List<Object[]> usersNeverLoggedIn;
        try {
            String sql = NEVER_LOGGED_IN_SYSTEM_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            // The same smallest-positive-days rule applies: 7 and 30 day rules give a 7-day
            // cutoff, and each rule's own cutoff is rechecked below.
            query.setTimestamp("time", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays)));
            usersNeverLoggedIn = query.list();
        } finally {
            wrapper.close();
        }

        int suspendedUsers = 0;
        int errorCounter = 0;
        // Columns follow the query's select order: UUID, parent UUID, creation time,
        // admin-modified time.
        for (Object[] i : usersNeverLoggedIn) {
            String userUUID = (String) i[0];
            String parentUUID = (String) i[1];
            Date createdTime = (Date) i[2];
            Date adminModifiedTime = (Date) i[3];

            try {
                ISegment seg =
                        parentUUID == null ? null : (ISegment) cachedObjects.getObjectByUUID(parentUUID);

                // Check rules
                for (HkInactiveUserBean.Entry rule : rules) {
                    // Check time
                    long rulePolicyTime =
                            serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForNeverLoggedInBefore());

                    // Check segment
                    ISegment ruleSeg =
                            rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule
                                    .getSegUUID());
                    // Same parent-segment coverage test as in the external pass: the rule segment
                    // must equal the user's parent or contain it.
                    if (ruleSeg != null
                            && (seg == null || (!seg.getUUID().equals(ruleSeg.getUUID()) && !serverContext
                                    .getSegmentService().isObjectUnderSegment(serverContext.getServerSession(),
                                            ruleSeg, seg, null))))
                        continue;

                    // If this user is to be handled by this rule
                    if (rule.getInactiveDaysForNeverLoggedInBefore() <= 0
                            || (createdTime != null && createdTime.getTime() >= rulePolicyTime)
                            || (adminModifiedTime != null && adminModifiedTime.getTime() >= rulePolicyTime))
                        break;

                    // Times come from the query row, so the user is loaded only once a rule has
                    // accepted them; status was filtered in the query and is not rechecked here.
                    IUser user =
                            (IUser) serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(),
                                    userUUID, null);
                    if (user == null)
                        break;

                    // Fetch the complete user object
                    user =
                            serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user,
                                    null, null);

                    // Check against AM internal user(s). Housekeeping function
                    // should never disable/suspend internal users.
                    if (!user.isInteractive())
                        break;
                    // As in the login pass, these three ids are spared only without a parent
                    // segment and with a non-external UUID.
                    if (("amadmin".equals(user.getId()) || "amadmin1".equals(user.getId()) || "backupadmin"
                            .equals(user.getId()))
                            && TypeUtil.stringEmpty(user.getParentUUID(), true)
                            && !UUIDUtil.isExternal(user.getUUID())) {
                        log.info("Housekeeping does not suspend initial admin users, user=" + user);
                        break;
                    }

                    // Last-login time is 0 because the query selected users with no login record.
                    suspendUser(user, serverTime, Reason.CreatedTime, seg, 0, createdTime == null ? 0
                            : createdTime.getTime(), adminModifiedTime == null ? 0 : adminModifiedTime.getTime(), rule,
                            ruleSeg);

                    ++suspendedUsers;
                    break;
                }
            } catch (Exception e) {
                if (errorCounter < 5) {
                    ++errorCounter;
                    log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID
                            + ", message=" + e.getMessage()
                            + (errorCounter == 5
                            ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                }
                logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
            }
        }

        // The count covers only never-logged-in system-store users.
        return suspendedUsers;
    }

    /**
     * Selects which timestamps suspendUser writes to its debug line.
     */
    private static enum Reason {
        LoginTime, CreatedTime
    }

    /**
     * Gives the comparator a depth for a rule segment by counting rules whose segment differs from
     * seg and contains it. For rules on A, on B under A, and on C under B, the depths are A 0, B 1
     * and C 2, so C sorts first. Segment-less or unresolvable rules are not counted, and a
     * containing segment used by two rules counts twice.
     */
    private int countRuleSegmentsAbove(ISegment seg, List<HkInactiveUserBean.Entry> rules) {
        int count = 0;
        for (HkInactiveUserBean.Entry r : rules) {
            ISegment other = r.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(r.getSegUUID());
            if (other != null && !other.getUUID().equals(seg.getUUID())
                    && serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(),
                            other, seg, null))
                ++count;
        }
        return count;
    }

    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every call; the
     * pattern ends with the time-zone short name.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z");

    /**
     * Gets an editable user from the update service, marks it Disabled and records the run time in
     * the _DisabledByHousekeeping timestamp attribute. In simulation the change is made in memory
     * but not saved and no event is raised, while the debug line is written either way. Timestamps
     * passed as 0 are printed as null.
     */
    private void suspendUser(IUser user, long serverTime, Reason reason, ISegment userSeg, long lastLoginTime,
            long createdTime, long adminModifiedTime, HkInactiveUserBean.Entry rule, ISegment ruleSeg) {
        // Update object
        user = (User) updateService.edit(serverContext.getServerSession(), user, null);
        user.setStatus(EnumConstant.ObjectStatus.Disabled);
        // The stamp is serverTime, the same instant every cutoff of this run was measured from.
        user.setAttribute("_DisabledByHousekeeping", new Date(serverTime),
                AttributeTO.DataType.TIMESTAMP);
        if (!task.isSimulation())
            updateService.save(serverContext.getServerSession(), user, null);

        // Write some statistics info to log
        if (reason == Reason.LoginTime) {
            // 0 is the sentinel for an absent time and prints as null.
            String lastLoginTimeString = lastLoginTime == 0 ? "null" : DATE_FORMATTER.print(lastLoginTime);
            String adminModifiedTimeString = adminModifiedTime == 0 ? "null" : DATE_FORMATTER.print(adminModifiedTime);
            log.debug(String
                    .format(
                            "%1$s - User suspended (based on last login time) : %2$s (%3$s) - %4$s, segment Id=%5$s, last login time=%6$s, last admin modified time=%7$s",
                            rule.getStoreId(), user.getId(), user.getUUID(), user.getName(),
                            userSeg == null ? "null" : userSeg.getId(), lastLoginTimeString, adminModifiedTimeString));
        } else if (reason == Reason.CreatedTime) {
            String createdTimeString = createdTime == 0 ? "null" : DATE_FORMATTER.print(createdTime);
            String adminModifiedTimeString = adminModifiedTime == 0 ? "null" : DATE_FORMATTER.print(adminModifiedTime);
            log.debug(String
                    .format(
                            "%1$s - User suspended (based on creation time) : %2$s (%3$s) - %4$s, segment Id=%5$s, created time=%6$s, last admin modified time=%7$s",
                            rule.getStoreId(), user.getId(), user.getUUID(), user.getName(),
                            userSeg == null ? "null" : userSeg.getId(), createdTimeString, adminModifiedTimeString));
        }

        // The event is raised only after a real save, so simulation leaves no event trail.
        if (!task.isSimulation()) {
            // Raise event
            IEvent evt =
                    new Event(null, EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.SuspendInactiveUsers, null, null, null, TypeUtil
                            .listSingleValue(serverContext.getServerSession()));
            // The event is marked successful and targets the disabled user.
            evt.setResult(EventResult.SUCCESSFUL);
            evt.setTarget(user);
            eventService.reportEvent(evt);
        }
    }

    /**
     * Housekeeping entry for disabling/suspending inactive users.
     * 
     * @see com.galtenex.am.core.housekeeping.IHousekeepingFunction#housekeep()
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void housekeep() {
        // One timestamp is taken for the whole run, so every store and rule measures its cutoff
        // from the same instant, and it is also the value stamped on suspended users.
        long serverTime = System.currentTimeMillis();

        IHousekeepingPolicy policy = task.getPolicy();
        HkInactiveUserBean suspendRules = policy.getSuspendInactiveUsersRules();
        // With no suspend rules in the policy the map is empty and nothing is processed.
        Map<String, List<HkInactiveUserBean.Entry>> rulesByStoreId =
                suspendRules == null ? new HashMap<String, List<HkInactiveUserBean.Entry>>() : suspendRules
                        .getEntriesCategorizedByStoreId();
        for (Map.Entry<String, List<HkInactiveUserBean.Entry>> entry : rulesByStoreId.entrySet()) {
            // A failure in one store is logged and the loop moves on to the next store.
            try {
                // Get store object
                IUserStore store =
                        (UserStoreTO.DOMAIN_STORE_ID.equals(entry.getKey()) ? UserStore.SYSTEM_STORE
                                : (IUserStore) serverContext.getCachedObjectRepository().getObjectById(
                                        EnumConstant.ObjectClass.UserStore, entry.getKey(), null));
                // The domain store id maps to the built-in system store; other ids are looked up
                // in the cached repository, and an unknown id skips its rules silently.
                if (store == null)
                    continue;

                List<HkInactiveUserBean.Entry> rules = entry.getValue();
                // Integer.MAX_VALUE is the start value for taking minimums and stays there when no
                // rule has a positive count.
                int minDays_loggedIn = Integer.MAX_VALUE;
                int minDays_neverLoggedIn = Integer.MAX_VALUE;
                // Decides whether the never-logged-in pass can run: the system store always has
                // creation times, and an external store only when its handler lists createdTime
                // among the user timestamps it supports.
                boolean hasCreatedTime = false;
                if (UserStore.SYSTEM_STORE == store) {
                    hasCreatedTime = true;
                } else {
                    try {
                        IUserStoreHandler handler = serverContext.getUserStoreHandler(store.getId());
                        if (handler instanceof IQueryServiceExtension.TimestampQuery) {
                            UserStoreTO.AttributesMapping.AttrName[] timestampInfo =
                                    ((IQueryServiceExtension.TimestampQuery) handler)
                                            .getSupportedTimestampInformation(EnumConstant.ObjectClass.User);
                            if (timestampInfo != null
                                    && Arrays.asList(timestampInfo).contains(UserStoreTO.AttributesMapping.AttrName.createdTime))
                                hasCreatedTime = true;
                        }
                    } catch (Exception e) {
                        // A store whose handler cannot be obtained is skipped entirely, including
                        // its login-based pass.
                        log.warn("Failed to get user store handler instance for storeId=" + store.getId()
                                + ", storeHandler=" + store.getHandlerClass() + ". This store will be skipped", e);
                        continue;
                    }
                }

                log.info("Processing UserStore " + store.getId());

                // A rule naming a segment that is not in the cache is dropped, not treated as
                // segment-less, so it neither matches users nor lowers the minimum day counts.
                if (UserStore.SYSTEM_STORE == store || store.isSegmentStoreEnabled()) {
                    List<HkInactiveUserBean.Entry> rules2 = new ArrayList<HkInactiveUserBean.Entry>();
                    for (HkInactiveUserBean.Entry i : rules) {
                        if (i.getSegUUID() != null) {
                            if (i.getSegUUID() == null
                                    || cachedObjects.getObjectByUUID(i.getSegUUID()) == null) {
                                continue;
                            }
                        }

                        rules2.add(i);
                        // Only positive counts lower the minimum: rules of 30, 0 and 90 days give
                        // 30, and the 0-day rule still stays in the list, where it exempts the
                        // users it covers.
                        if (i.getInactiveDaysForLoggedInBefore() > 0)
                            minDays_loggedIn = Math.min(minDays_loggedIn, i.getInactiveDaysForLoggedInBefore());
                        if (i.getInactiveDaysForNeverLoggedInBefore() > 0)
                            minDays_neverLoggedIn =
                                    Math.min(minDays_neverLoggedIn, i.getInactiveDaysForNeverLoggedInBefore());
                    }
                    rules = rules2;
                    // Taken before sorting, so the depth counts in the comparator iterate a list
                    // the sort does not touch.
                    final List<HkInactiveUserBean.Entry> allRules = new ArrayList<HkInactiveUserBean.Entry>(rules);

                    // Sort rules by specified segment (deepest segment first)
                    // for evaluation later. Those without specified segments
                    // are to be put at the end.
                    Collections.sort(rules, new Comparator<HkInactiveUserBean.Entry>() {
                        @Override
                        public int compare(HkInactiveUserBean.Entry o1, HkInactiveUserBean.Entry o2) {
                            // Segment-less rules compare greater than any segment rule, which puts
                            // them at the end.
                            if (o1.getSegUUID() == null) {
                                return (o2.getSegUUID() == null ? 0 : 1);
                            } else if (o2.getSegUUID() == null) {
                                return -1;
                            }

                            ISegment seg1 = (ISegment) cachedObjects.getObjectByUUID(o1.getSegUUID());
                            ISegment seg2 = (ISegment) cachedObjects.getObjectByUUID(o2.getSegUUID());
                            if (seg1 == null)
                                return (seg2 == null ? 0 : 1);
                            else if (seg2 == null)
                                return -1;
                            int depth1 = countRuleSegmentsAbove(seg1, allRules);
                            int depth2 = countRuleSegmentsAbove(seg2, allRules);
                            // A higher depth sorts earlier, so with depths 2 and 0 the depth-2
                            // rule comes first; equal depths keep their relative order because
                            // Collections.sort is stable.
                            return depth1 > depth2 ? -1 : (depth1 < depth2 ? 1 : 0);
                        }
                    });
                } else {
                    // Without segments only the first segment-less rule in the list is used, and
                    // its day counts are taken as they are, even if zero. If there is none, the
                    // list stays empty and the minimums stay at Integer.MAX_VALUE, so both passes
                    // find no rule to apply.
                    List<HkInactiveUserBean.Entry> rules2 = Collections.emptyList();
                    for (HkInactiveUserBean.Entry i : rules) {
                        // Without segment store, only the first rule without
                        // a segment is applied.
                        if (i.getSegUUID() == null) {
                            rules2 = Collections.singletonList(i);
                            minDays_loggedIn = i.getInactiveDaysForLoggedInBefore();
                            minDays_neverLoggedIn = i.getInactiveDaysForNeverLoggedInBefore();
                            break;
                        }
                    }
                    rules = rules2;
                }

                // The login-based pass runs for every resolved store; the never-logged-in pass
                // runs for the system store, or for an external store that reports creation times.
                int numOfLoggedIn = suspendUsersHaveNotLoggedInForDays(rules, store, serverTime, minDays_loggedIn);
                int numOfNeverLoggedIn = 0;
                if (store == UserStore.SYSTEM_STORE) {
                    numOfNeverLoggedIn = suspendUsersNeverLoggedInBefore_SystemStore(rules, store, serverTime, minDays_neverLoggedIn);
                } else if (hasCreatedTime) {
                    numOfNeverLoggedIn = suspendUsersNeverLoggedInBefore_ExternalStore(rules, store, serverTime, minDays_neverLoggedIn);
                }
                // These counts include users only simulated as suspended.
                log.info(store.getId() + " - Number of users disabled/suspended (logged in before) is " + numOfLoggedIn);
                log.info(store.getId() + " - Number of users disabled/suspended (never logged in before) is " + numOfNeverLoggedIn);
            } catch (Exception e) {
                // The exception is logged with the raw store id key because the store may not have
                // been resolved.
                log.error("Exception occurred when processing user store, " + entry.getKey(), e);
            }
        }
    }

}
