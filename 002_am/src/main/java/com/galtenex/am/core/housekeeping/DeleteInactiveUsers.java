/*
 * Deletes disabled, interactive users that housekeeping policy rules mark as inactive, one user
 * store at a time. housekeep reads the policy's rules grouped by store id, resolves each store,
 * and narrows and orders its rules. It also derives the smallest positive day count for each pass,
 * so that one query can fetch every candidate row. Two passes then run: one over users whose
 * latest HR-type login in UserAuthState is older than that cutoff, and one over users with no such
 * login, judged by creation time. Each candidate is checked against the ordered rules, the first
 * rule whose segment covers the user decides, and deleteUser marks the user as deleting and saves
 * it unless the task is a simulation.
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
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HkInactiveUserBean;
import com.galtenex.am.dto.bean.HkInactiveUserBean.Entry;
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
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Uses serverContext, cachedObjects, updateService, eventService and task, which are not declared
 * here and come from AbstractHousekeepingFunction; housekeep is the entry point and calls the
 * private passes in a fixed order.
 */
public class DeleteInactiveUsers extends AbstractHousekeepingFunction {
    /**
     * Housekeeping log obtained through IHousekeepingFunction.Helper; it receives per-store
     * summaries and at most five exception messages per pass.
     */
    private static final Logger log = IHousekeepingFunction.Helper.getLogger(DeleteInactiveUsers.class);
    /**
     * Plain class logger that receives every per-user exception with its stack trace, including
     * those past the five-message cap on log.
     */
    private static final Logger logDetail = Logger.getLogger(DeleteInactiveUsers.class);

    // System store users have no store id prefix (no ':') in UserAuthState.userUUID
    private static final String INACTIVE_BASED_ON_LOGIN_SYSTEM_STORE =
            "SELECT userUUID, MAX(lastLoginDate) FROM UserAuthState WHERE type='HR' AND userUUID NOT LIKE '%:%' GROUP BY userUUID HAVING MAX(lastLoginDate) < :lastLoginDate";

    /**
     * Bound with '<storeId>:%', so only that store's rows match; MAX per user means one recent
     * login keeps the user out even if older rows exist.
     */
    private static final String INACTIVE_BASED_ON_LOGIN_EXTERNAL_STORE =
            "SELECT userUUID, MAX(lastLoginDate) FROM UserAuthState WHERE userUUID LIKE :userUUID AND type='HR' GROUP BY userUUID HAVING MAX(lastLoginDate) < :lastLoginDate";

    /**
     * Returns every userUUID of the store that has any HR-type login row, whatever its date; the
     * external never-logged-in pass excludes these users.
     */
    private static final String HAVE_LOGGED_IN_EXTERNAL_STORE = "SELECT DISTINCT userUUID FROM UserAuthState WHERE userUUID LIKE :userUUID AND type='HR'";

    // Disabled users without login history, created and admin-modified before :time
    private static final String NEVER_LOGGED_IN_SYSTEM_STORE = "SELECT u.UUID, u.parentUUID, u.createdTime, u.adminModifiedTime FROM User u WHERE u.UUID NOT IN (SELECT s.userUUID FROM UserAuthState s WHERE type='HR') AND u.status = '" + EnumConstant.ObjectStatus.Disabled
            + "' AND (u.createdTime IS NULL OR u.createdTime < :time) AND (u.adminModifiedTime IS NULL OR u.adminModifiedTime < :time)";

    /**
     * Returns how many users were deleted, or would be in a simulation, because their latest HR
     * login is older than the deciding rule's window. minDays is the smallest positive login day
     * count, so the query fetches a superset and each row is re-checked against its rule. Example:
     * rules of 30 and 90 days give minDays 30, so at serverTime T the cutoff is T minus
     * 2,592,000,000 ms, and a user idle 60 days is fetched but kept if the 90-day rule is the
     * first to cover them.
     */
    private int processUsersHaveNotLoggedInForDays(List<Entry> rules, IUserStore store, long serverTime, int minDays) {
        final boolean isSystemStore = (store == UserStore.SYSTEM_STORE);
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        List<Object[]> result;
        try {
            String sql = isSystemStore ? INACTIVE_BASED_ON_LOGIN_SYSTEM_STORE : INACTIVE_BASED_ON_LOGIN_EXTERNAL_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            // The system-store query has no :userUUID parameter, so it is bound only for external
            // stores.
            if (!isSystemStore) {
                query.setString("userUUID", store.getId() + ":%");
            }
            // When no rule has a positive count, minDays stays Integer.MAX_VALUE; DAYS.toMillis of
            // that still fits in a long and gives a cutoff millions of years in the past.
            query.setTimestamp("lastLoginDate", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays)));
            result = query.list();
        }
        finally {
            // The session is closed as soon as the rows are listed; the per-user loop works only
            // from the returned list and from services.
            wrapper.close();
        }

        int deletedUsers = 0;
        int errorCounter = 0;
        for (Object[] uuid_lastLogin : result) {
            String userUUID = (String) uuid_lastLogin[0];
            Date lastLogin = (Date) uuid_lastLogin[1];
            try {
                // The UUID comes from UserAuthState, so the user may no longer exist, and a null
                // result skips the row.
                IUser user = (IUser) serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), (String) uuid_lastLogin[0], null);
                if (user == null) {
                    continue;
                }
                // Only disabled users are deleted; an enabled user is skipped whatever their login
                // age.
                if (user.getStatus() != EnumConstant.ObjectStatus.Disabled) {
                    continue;
                }
                // Rules arrive sorted with the deepest segment first and segment-less rules last.
                // The first rule whose segment contains the user, or that has no segment, decides,
                // because every path past the segment check leaves the loop.
                for (Entry rule : rules) {
                    // A rule with 0 days was excluded from minDays. It can still match here if a
                    // row was fetched because of another rule, but then it keeps the user.
                    long rulePolicyTime = serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForLoggedInBefore());
                    // A segment-less rule matches every user; housekeep keeps only rules whose
                    // segment resolved in the cache, or rules with no segment.
                    ISegment ruleSeg = rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule.getSegUUID());
                    // Here the user object itself is tested against the rule segment, whereas the
                    // never-logged-in passes test the user's parent segment.
                    if ((ruleSeg != null) && !serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(), ruleSeg, user, null)) {
                        continue;
                    }
                    if (rule.getInactiveDaysForLoggedInBefore() <= 0) {
                        break;
                    }
                    // Both the latest login and any admin modification must precede this rule's
                    // cutoff. Example: with a 90-day rule, a user who last logged in 100 days ago
                    // but was edited by an admin 10 days ago is kept.
                    if ((lastLogin.getTime() < rulePolicyTime) && ((user.getAdminModifiedTime() == null) || (user.getAdminModifiedTime().getTime() < rulePolicyTime))) {
                        // The user is reloaded complete before isInteractive is read, and
                        // deleteUser edits that complete object.
                        user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user, null, null);
                        if (!user.isInteractive()) {
                            break;
                        }
                        // Users with one of these ids, no parent and a non-external UUID are kept;
                        // all three conditions must hold.
                        if (("amadmin".equals(user.getId()) || "amadmin1".equals(user.getId()) || "backupadmin".equals(user.getId())) && TypeUtil.stringEmpty(user.getParentUUID(), true)
                                && !UUIDUtil.isExternal(user.getUUID())) {
                            log.info("Housekeeping does not delete initial admin users, user=" + user);
                            break;
                        }
                        // seg is used only in deleteUser's debug line, where a null parent prints
                        // as 'null'.
                        ISegment seg = user.getParentUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(user.getParentUUID());
                        // lastLogin is the MAX from the query; passing zero for a missing admin
                        // modification time makes deleteUser print 'null'.
                        deleteUser(user, serverTime, Reason.LoginTime, seg, lastLogin.getTime(), 0, (user.getAdminModifiedTime() == null ? 0 : user.getAdminModifiedTime().getTime()), rule, ruleSeg);
                        deletedUsers++;
                        break;
                    }
                    // A matching rule whose cutoff is not reached keeps the user, and later,
                    // broader rules are not tried.
                    break;
                }
            }
            catch (Exception e) {
                // Only the first five failures per pass reach the housekeeping log, the fifth
                // saying so; a failure never stops the loop.
                if (errorCounter < 5) {
                    errorCounter++;
                    log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID + ", message=" + e.getMessage() + ((errorCounter == 5) ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                }
                logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
            }
        }
        return deletedUsers;
    }

    /**
     * Deletes an external store's users that have no HR login row and whose creation time is older
     * than the deciding rule's never-logged-in window. Login history comes from one query as a set
     * of UUIDs. Candidates come from the store's query service, limited to users created at or
     * before the minDays cutoff, with timestamps returned as yyyyMMddHHmmss strings so that sdf
     * can parse them back.
     */
    private int processUsersNeverLoggedInBefore_ExternalStore(List<Entry> rules, IUserStore store, long serverTime, int minDays) {
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        Set<String> usersHasLoggedIn;
        try {
            String sql = HAVE_LOGGED_IN_EXTERNAL_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            query.setString("userUUID", store.getId() + ":%");
            // The set is checked against each row's UUID column, so a user counts as never logged
            // in only when that exact string is absent.
            usersHasLoggedIn = new HashSet<>(query.list());
        }
        finally {
            wrapper.close();
        }

        // sdf is local to this call and uses the same pattern requested through params for the
        // store's timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Map<String, String> params = new HashMap<>();
        params.put("persistence.timestamp.string_format", "yyyyMMddHHmmss");
        params.put("persistence.store.id", store.getId());

        // Restrictions.le includes users created exactly at the cutoff, while the per-rule test
        // below uses strict less-than.
        Table users = serverContext.getQueryService().retrieveDetails(serverContext.getServerSession(), EnumConstant.ObjectClass.User, Restrictions.le("createdTime", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays))), new String[] { "UUID", "createdTime", "parentUUID" }, params);
        String[][] data = users.getData();
        int deletedUsers = 0;
        int errorCounter = 0;
        for (String[] row : data) {
            String userUUID = users.getColumnValue(row, "UUID");
            String createdTimeString = users.getColumnValue(row, "createdTime");
            String parentUUID = users.getColumnValue(row, "parentUUID");
            // Users in the login set are left to the last-login pass.
            if (!usersHasLoggedIn.contains(userUUID)) {
                try {
                    ISegment seg = parentUUID == null ? null : (ISegment) cachedObjects.getObjectByUUID(parentUUID);
                    // An empty or missing creation time yields null, which the rule test below
                    // treats as old enough.
                    Date createdTime = TypeUtil.stringEmpty(createdTimeString, true) ? null : sdf.parse(createdTimeString);
                    for (Entry rule : rules) {
                        long rulePolicyTime = serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForNeverLoggedInBefore());
                        ISegment ruleSeg = rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule.getSegUUID());
                        // A rule segment applies when the user's parent segment equals it or lies
                        // under it; a user without a parent segment matches only segment-less
                        // rules.
                        if ((ruleSeg != null) && ((seg == null) || (!seg.getUUID().equals(ruleSeg.getUUID()) && !serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(), ruleSeg, seg, null)))) {
                            continue;
                        }
                        if (rule.getInactiveDaysForNeverLoggedInBefore() <= 0) {
                            break;
                        }
                        // Example: a 60-day rule at serverTime T has a cutoff of T minus
                        // 5,184,000,000 ms, so a user created 61 days ago passes and one created
                        // 59 days ago is kept.
                        if ((createdTime == null) || (createdTime.getTime() < rulePolicyTime)) {
                            IUser user = (IUser) serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), userUUID, null);
                            if (user == null) {
                                break;
                            }
                            // The store query returned only UUID, createdTime and parentUUID, so
                            // status and admin modification time are read from the loaded user.
                            if (user.getStatus() != EnumConstant.ObjectStatus.Disabled) {
                                break;
                            }
                            Date adminModifiedTime = user.getAdminModifiedTime();
                            // An admin change at or after the rule cutoff keeps the user.
                            if (adminModifiedTime != null && adminModifiedTime.getTime() >= rulePolicyTime) {
                                break;
                            }
                            user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user, null, null);
                            if (!user.isInteractive()) {
                                break;
                            }
                            deleteUser(user, serverTime, Reason.CreatedTime, seg, 0, (createdTime == null ? 0 : createdTime.getTime()), (adminModifiedTime == null ? 0 : adminModifiedTime.getTime()), rule, ruleSeg);
                            deletedUsers++;
                            break;
                        }
                        break;
                    }
                }
                catch (Exception e) {
                    if (errorCounter < 5) {
                        errorCounter++;
                        log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID + ", message=" + e.getMessage() + ((errorCounter == 5) ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                    }
                    logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
                }
            }
        }
        return deletedUsers;
    }

    /**
     * System-store counterpart of the never-logged-in pass. The HQL query already returns disabled
     * users with no HR login whose creation and admin modification times are absent or before the
     * minDays cutoff, so each row carries the timestamps the per-rule check needs before any user
     * is loaded.
     */
    private int processUsersNeverLoggedInBefore_SystemStore(List<Entry> rules, IUserStore store, long serverTime, int minDays) {
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
        List<Object[]> usersNeverLoggedIn;
        try {
            String sql = NEVER_LOGGED_IN_SYSTEM_STORE;
            Query query = wrapper.getSession().createQuery(sql);
            // Example: minDays 30 binds :time to serverTime minus 2,592,000,000 ms, and both
            // timestamps must be null or earlier for a row to come back.
            query.setTimestamp("time", new Date(serverTime - TimeUnit.DAYS.toMillis(minDays)));
            usersNeverLoggedIn = query.list();
        }
        finally {
            wrapper.close();
        }

        int deletedUsers = 0;
        int errorCounter = 0;
        for (Object[] i : usersNeverLoggedIn) {
            String userUUID = (String) i[0];
            String parentUUID = (String) i[1];
            Date createdTime = (Date) i[2];
            Date adminModifiedTime = (Date) i[3];
            try {
                ISegment seg = parentUUID == null ? null : (ISegment) cachedObjects.getObjectByUUID(parentUUID);
                for (Entry rule : rules) {
                    long rulePolicyTime = serverTime - TimeUnit.DAYS.toMillis(rule.getInactiveDaysForNeverLoggedInBefore());
                    ISegment ruleSeg = rule.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(rule.getSegUUID());
                    if ((ruleSeg != null) && ((seg == null) || (!seg.getUUID().equals(ruleSeg.getUUID()) && !serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(), ruleSeg, seg, null)))) {
                        continue;
                    }
                    if (rule.getInactiveDaysForNeverLoggedInBefore() <= 0) {
                        break;
                    }
                    // The query used minDays; this re-check applies the deciding rule's own
                    // window, which may be longer.
                    if ((createdTime == null || createdTime.getTime() < rulePolicyTime) && (adminModifiedTime == null || adminModifiedTime.getTime() < rulePolicyTime)) {
                        IUser user = (IUser) serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), userUUID, null);
                        if (user == null) {
                            break;
                        }
                        user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user, null, null);
                        if (!user.isInteractive()) {
                            break;
                        }
                        // Same exclusion of initial admin users as in the last-login pass.
                        if (("amadmin".equals(user.getId()) || "amadmin1".equals(user.getId()) || "backupadmin".equals(user.getId())) && TypeUtil.stringEmpty(user.getParentUUID(), true)
                                && !UUIDUtil.isExternal(user.getUUID())) {
                            log.info("Housekeeping does not delete initial admin users, user=" + user);
                            break;
                        }
                        // Zero for a null timestamp makes deleteUser print 'null'.
                        deleteUser(user, serverTime, Reason.CreatedTime, seg, 0, (createdTime == null ? 0 : createdTime.getTime()), (adminModifiedTime == null ? 0 : adminModifiedTime.getTime()), rule, ruleSeg);
                        deletedUsers++;
                        break;
                    }
                    break;
                }
            }
            catch (Exception e) {
                if (errorCounter < 5) {
                    errorCounter++;
                    log.warn(store.getId() + " - An exception occurred when processing userUUID=" + userUUID + ", message=" + e.getMessage() + ((errorCounter == 5) ? ". This is the last exception on this subtask logged in the housekeeping log/report. Next exception is logged in the AM log" : ""));
                }
                logDetail.warn("An exception occurred when processing userUUID=" + userUUID, e);
            }
        }
        return deletedUsers;
    }

    /**
     * Selects which timestamps deleteUser writes to its debug line.
     */
    private enum Reason {
        LoginTime, CreatedTime
    }

    /**
     * Joda formatter used only for the debug lines; it prints in Joda's default time zone,
     * followed by the zone's short name.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z");

    /**
     * Marks the user for deletion through updateService: edit returns the object to change,
     * setDeleting(true) flags it, and save persists it only outside a simulation. The debug line
     * is written in both modes, and the Housekeeping event that targets the user is reported only
     * on a real run.
     */
    private void deleteUser(IUser user, long serverTime, Reason reason, ISegment userSeg, long lastLoginTime, long createdTime, long adminModifiedTime, Entry rule, ISegment ruleSeg) {
        // The cast requires edit to return a User; any other type throws ClassCastException, which
        // the caller's per-user catch logs.
        user = (User) updateService.edit(serverContext.getServerSession(), user, null);
        user.setDeleting(true);
        if (!task.isSimulation()) {
            updateService.save(serverContext.getServerSession(), user, null);
        }

        if (reason == Reason.LoginTime) {
            // A zero timestamp is the callers' marker for an absent value and prints as 'null'.
            String lastLoginTimeString = (lastLoginTime == 0) ? "null" : DATE_FORMATTER.print(lastLoginTime);
            String adminModifiedTimeString = (adminModifiedTime == 0) ? "null" : DATE_FORMATTER.print(adminModifiedTime);
            log.debug(String.format("%1$s - User deleted (based on last login time) : %2$s (%3$s) - %4$s, segment Id=%5$s, last login time=%6$s, last admin modified time=%7$s", rule.getStoreId(), user.getId(), user.getUUID(), user.getName(), ((userSeg == null) ? "null" : userSeg.getId()), lastLoginTimeString, adminModifiedTimeString));
        }
        else if (reason == Reason.CreatedTime) {
            String createdTimeString = (createdTime == 0) ? "null" : DATE_FORMATTER.print(createdTime);
            String adminModifiedTimeString = (adminModifiedTime == 0) ? "null" : DATE_FORMATTER.print(adminModifiedTime);
            log.debug(String.format("%1$s - User deleted (based on creation time) : %2$s (%3$s) - %4$s, segment Id=%5$s, created time=%6$s, last admin modified time=%7$s", rule.getStoreId(), user.getId(), user.getUUID(), user.getName(), ((userSeg == null) ? "null" : userSeg.getId()), createdTimeString, adminModifiedTimeString));
        }

        if (task.isSimulation()) {
            return;
        }
        // The event carries the server session as its only list value, and its target is the user
        // edited above.
        IEvent evt = new Event(null, EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.DeleteInactiveUsers, null, null, null, TypeUtil.listSingleValue(serverContext.getServerSession()));
        evt.setResult(EventResult.SUCCESSFUL);
        evt.setTarget(user);
        eventService.reportEvent(evt);
    }

    /**
     * serverTime is taken once, so every store and rule in this run uses the same cutoffs. A
     * missing rules bean yields an empty map and nothing is processed. Each store runs inside its
     * own try, so a failure in one store is logged and the next store still runs.
     */
    @Override
    public void housekeep() {
        long serverTime = System.currentTimeMillis();
        IHousekeepingPolicy policy = task.getPolicy();
        Map<String, List<Entry>> rulesByStoreId;
        HkInactiveUserBean deleteRules = policy.getDeleteInactiveUsersRules();
        if (deleteRules != null) {
            rulesByStoreId = deleteRules.getEntriesCategorizedByStoreId();
        } else {
            rulesByStoreId = new HashMap<>();
        }

        for (Map.Entry<String, List<Entry>> entry : rulesByStoreId.entrySet()) {
            try {
                IUserStore store;
                // DOMAIN_STORE_ID names the system store, which is taken directly instead of being
                // looked up in the cache.
                if (UserStoreTO.DOMAIN_STORE_ID.equals(entry.getKey())) {
                    store = UserStore.SYSTEM_STORE;
                }
                else {
                    store = (IUserStore) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.UserStore, entry.getKey(), null);
                }

                if (store == null) {
                    continue; // store no longer exists, ignore its rules
                }

                List<Entry> rules = entry.getValue();
                // MAX_VALUE means no rule asks for that pass; see the cutoff note in
                // processUsersHaveNotLoggedInForDays.
                int minDays_loggedIn = Integer.MAX_VALUE;
                int minDays_neverLoggedIn = Integer.MAX_VALUE;

                // Decides whether the never-logged-in pass runs at all. The system store always
                // has creation times; an updateable external store has them only when its handler
                // reports createdTime among its supported User timestamps; a non-updateable
                // external store keeps false and skips that pass.
                boolean hasCreatedTime = false;
                if (UserStore.SYSTEM_STORE == store) {
                    hasCreatedTime = true;
                }
                else if (store.isUpdateable()) {
                    try {
                        IUserStoreHandler handler = serverContext.getUserStoreHandler(store.getId());
                        if (handler instanceof IQueryServiceExtension.TimestampQuery) {
                            UserStoreTO.AttributesMapping.AttrName[] timestampInfo = ((IQueryServiceExtension.TimestampQuery) handler).getSupportedTimestampInformation(EnumConstant.ObjectClass.User);
                            if (timestampInfo != null && Arrays.asList(timestampInfo).contains(UserStoreTO.AttributesMapping.AttrName.createdTime)) {
                                hasCreatedTime = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        log.warn("Failed to get user store handler instance for storeId=" + store.getId() + ", storeHandler=" + store.getHandlerClass() + ". This store will be skipped", e);
                        // A store whose handler cannot be obtained is skipped entirely, including
                        // its last-login pass.
                        continue;
                    }
                }

                log.info("Processing UserStore " + store.getId());
                if (UserStore.SYSTEM_STORE == store || store.isSegmentStoreEnabled()) {
                    // For system store or store supporting segment, hk ignores rules whose segment no longer exists
                    List<Entry> filteredRules = new ArrayList<>();
                    for (Entry i : rules) {
                        // Rules whose segment no longer resolves are dropped before the minima are
                        // taken, so they affect neither the queries nor the ordering.
                        if (i.getSegUUID() != null && (i.getSegUUID() == null || cachedObjects.getObjectByUUID(i.getSegUUID()) == null)) {
                            continue;
                        }
                        filteredRules.add(i);
                        // Only positive counts lower a minimum; including 0 would set the cutoff
                        // to serverTime and fetch every row.
                        if (i.getInactiveDaysForLoggedInBefore() > 0) {
                            minDays_loggedIn = Math.min(minDays_loggedIn, i.getInactiveDaysForLoggedInBefore());
                        }
                        if (i.getInactiveDaysForNeverLoggedInBefore() > 0) {
                            minDays_neverLoggedIn = Math.min(minDays_neverLoggedIn, i.getInactiveDaysForNeverLoggedInBefore());
                        }
                    }
                    rules = filteredRules;
                    // Number of other rule segments lying above each rule's segment
                    final Map<Entry, Integer> depths = new IdentityHashMap<>();
                    // Every pair of rules is compared through the segment service, and a rule
                    // without a segment gets depth 0.
                    for (Entry r1 : rules) {
                        ISegment s1 = r1.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(r1.getSegUUID());
                        int depth = 0;
                        for (Entry r2 : rules) {
                            ISegment s2 = r2.getSegUUID() == null ? null : (ISegment) cachedObjects.getObjectByUUID(r2.getSegUUID());
                            if (s1 != null && s2 != null && !s1.getUUID().equals(s2.getUUID()) && serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(), s2, s1, null)) {
                                depth++;
                            }
                        }
                        depths.put(r1, depth);
                    }
                    // Example: rule A on segment X, rule B on segment Y lying under X, and rule C
                    // without a segment give depths A=0 and B=1 and the order B, A, C, so a user
                    // in Y is judged by B. Collections.sort is stable, so rules with equal keys
                    // keep their policy order.
                    Collections.sort(rules, new Comparator<Entry>() {
                        // Puts rules with SEGUUID!=null in front of rules with SEGUUID=null, and sub-segments in front of their parents
                        @Override
                        public int compare(Entry o1, Entry o2) {
                            // Ordering rules: a rule with a segment sorts before one without, and
                            // a rule whose segment no longer resolves sorts after one whose
                            // segment resolves. Between two resolved segments, the one with more
                            // rule segments above it sorts first, so one lying under the other
                            // sorts first.
                            if (o1.getSegUUID() == null) {
                                if (o2.getSegUUID() == null) {
                                    return 0;
                                }
                                else {
                                    return 1;
                                }
                            }
                            else {
                                if (o2.getSegUUID() == null) {
                                    return -1;
                                }
                                else {
                                    ISegment seg1 = (ISegment) cachedObjects.getObjectByUUID(o1.getSegUUID());
                                    ISegment seg2 = (ISegment) cachedObjects.getObjectByUUID(o2.getSegUUID());
                                    if (seg1 == null) {
                                        if (seg2 == null) {
                                            return 0;
                                        }
                                        else {
                                            return 1;
                                        }
                                    }
                                    else {
                                        if (seg2 == null) {
                                            return -1;
                                        }
                                        else {
                                            // depths has an entry for every rule here because both
                                            // were built from the same entries; IdentityHashMap
                                            // keys by object, so two equal rules each keep their
                                            // own depth.
                                            return Integer.compare(depths.get(o2), depths.get(o1));
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    // For other store, hk only applies the first rule with SEGUUID=null (segment policy is not applicable without segment store or system store)
                    List<Entry> filteredRules = Collections.emptyList();
                    // Only the first segment-less rule is kept, and its day counts become the
                    // minima directly; a 0 count sets the query cutoff to serverTime, but the rule
                    // loop then keeps every user. With no segment-less rule, the list is empty,
                    // the minima stay MAX_VALUE, and no user is deleted.
                    for (Entry i : rules) {
                        if (i.getSegUUID() == null) {
                            filteredRules = Collections.singletonList(i);
                            minDays_loggedIn = i.getInactiveDaysForLoggedInBefore();
                            minDays_neverLoggedIn = i.getInactiveDaysForNeverLoggedInBefore();
                            break;
                        }
                    }
                    rules = filteredRules;
                }

                // The last-login pass always runs; the never-logged-in pass uses the HQL query for
                // the system store and the store query only for external stores with creation
                // times.
                int numOfLoggedIn = processUsersHaveNotLoggedInForDays(rules, store, serverTime, minDays_loggedIn);
                int numOfNeverLoggedIn = 0;
                if (store == UserStore.SYSTEM_STORE) {
                    numOfNeverLoggedIn = processUsersNeverLoggedInBefore_SystemStore(rules, store, serverTime, minDays_neverLoggedIn);
                }
                else if (hasCreatedTime) {
                    numOfNeverLoggedIn = processUsersNeverLoggedInBefore_ExternalStore(rules, store, serverTime, minDays_neverLoggedIn);
                }
                // In a simulation these counts are the users that would have been deleted.
                log.info(store.getId() + " - Number of users deleted (logged in before) is " + numOfLoggedIn);
                log.info(store.getId() + " - Number of users deleted (never logged in before) is " + numOfNeverLoggedIn);
            }
            catch (Exception e) {
                // Any failure for a store, including one from its queries, is logged with the
                // store key, and the loop moves on to the next store.
                log.error("Exception occurred when processing user store, " + entry.getKey(), e);
            }
        }
    }
}
