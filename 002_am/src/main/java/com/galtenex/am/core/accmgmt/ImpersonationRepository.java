/*
 * Stores and queries impersonation rules and their target objects through Hibernate, checking the
 * calling admin session's rights before rules are returned or written. Lookups go through find,
 * which builds an HQL filter from SearchParams and, when asked, loads each rule's target objects
 * and fills in their objectId. Writes go through saveEx, which saves or deletes each rule,
 * replaces its target objects, commits once, and only then reports one event per rule. A new inner
 * Authz object is made for each call and caches each decision, so a repeated user or application
 * is checked only once per call.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ImpersonationRule;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.StaleObjectStateException;

public class ImpersonationRepository {
    /**
     * Server context that supplies persistence, the cached object repository, the authorization
     * service and the event service.
     */
    private IServerContext cx;

    private static Logger logger = Logger.getLogger(ImpersonationRepository.class);

    /**
     * Removes every target object of one rule; the three positional parameters are the rule's
     * impersonated UUID, impersonator UUID and sequence, in that order.
     */
    private static final String HQL_TARGET_OBJ_DELETE_ALL = "delete from com.galtenex.am.dto.bean.ImpersonationRule$TargetObject where impersonatedUUID=? and impersonatorUUID=? and sequence=?";
    /**
     * Loads the target objects of one rule, bound with the same three parameters in the same order
     * as the delete query.
     */
    private static final String HQL_TARGET_OBJ_SELECT_ALL = "from com.galtenex.am.dto.bean.ImpersonationRule$TargetObject where impersonatedUUID=? and impersonatorUUID=? and sequence=?";


    /**
     * Opens a Hibernate session wrapper from the server's persistence manager; find asks for a
     * read-only one and saveEx for a writable one, and both close it in their finally blocks.
     */
    private HibernatePersistenceProvider.SessionWrapper getPerstMgrSessionWrapper(boolean readOnly, String txnId, Map<String, String> params)
    {
        return ((PersistenceManager) cx.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
    }

    /**
     * Rethrow the exception as a runtime exception. BaseExceptions are wrapped in a
     * SystemException.JavaRuntimeException, BaseRuntimeExceptions are rethrown as they are,
     * and any other exception is logged and then wrapped.
     * 
     * @param remark
     * @param e
     */
    private void handleException(String remark, Throwable e) {
        // Every branch throws, so a caller never continues past a call to this method.
        if (e instanceof BaseException) {
            throw new SystemException.JavaRuntimeException(remark, e);
        } else if (e instanceof BaseRuntimeException) {
            throw (BaseRuntimeException) e;
        } else {
            logger.error(remark + ": unexpected exception", e);

            throw new SystemException.JavaRuntimeException(remark, e);
        }
    }

    /**
     * Filter for find: a null field adds no condition, and the non-null ones are joined with and.
     */
    public static class SearchParams {
        /** impersonatedUUID = ? */
        public String impersonatedUUID_eq;

        /** impersonatorUUID = ? */
        public String impersonatorUUID_eq;

        /** sequence = ? */
        public int    sequence_eq = 0;

        /** (startTime is null or startTime <= ?) and (endTime is null or endTime >= ?) */
        public Date   currentTime_eq;
    }

    public ImpersonationRepository(IServerContext cx) {
        this.cx = cx;
    }

    /**
     * If the TargetObject is an ESSO Application, set its objectId to the Application ID;
     * otherwise set it to the object UUID.
     * 
     * @param to
     */
    private void retrieveObjIds(ImpersonationRule.TargetObject to) {
        // An ESSO application target takes the ID of its cached object; if that lookup returns
        // null, objectId keeps whatever value it already had.
        if (EnumConstant.ObjectClass.ESSOApplication.name().equals(to.getObjectClass())) {
            IBaseObject bo = cx.getCachedObjectRepository().getObjectByUUID(to.getObjectUUID());
            if (bo != null) {
                to.objectId = bo.getId();
            }
        } else {
            to.objectId = to.getObjectUUID();
        }
    }

    /**
     * Returns the rules matching sp; with withObjects true, each rule is authorization-checked and
     * its stored target objects are appended to its target list. Failures are rethrown through
     * handleException.
     */
    public List<ImpersonationRule> find(ISession session, SearchParams sp, boolean withObjects) {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(true, null, null);

        // Clauses and parameters are appended in step, so positional index i matches the i-th ?.
        // Example: impersonatedUUID_eq A and currentTime_eq T give "impersonatedUUID=? and
        // (startTime is null or startTime<=?) and (endTime is null or endTime>=?)" with parameters
        // A, T, T.
        StringBuffer sql = new StringBuffer();
        ArrayList<Object> qparms = new ArrayList<Object>();

        if (sp.impersonatedUUID_eq != null) {
            if (sql.length() > 0) {
                sql.append(" and ");
            }
            sql.append("impersonatedUUID=?");
            qparms.add(sp.impersonatedUUID_eq);
        }

        if (sp.impersonatorUUID_eq != null) {
            if (sql.length() > 0) {
                sql.append(" and ");
            }
            sql.append("impersonatorUUID=?");
            qparms.add(sp.impersonatorUUID_eq);
        }

        if (sp.currentTime_eq != null) {
            if (sql.length() > 0) {
                sql.append(" and ");
            }
            // The time is bound twice because it is compared with both ends of the rule's validity
            // window; a null start or end leaves that side open.
            sql.append("(startTime is null or startTime<=?) and (endTime is null or endTime>=?)");
            qparms.add(sp.currentTime_eq);
            qparms.add(sp.currentTime_eq);
        }

        try {
            // Read-only Authz checks View_User on each rule's impersonated user and skips the ESSO
            // assignment check.
            Authz authz = new Authz(session, true);

            Query q = sw.getSession().createQuery("from ImpersonationRule where " + sql.toString());
            q.setCacheable(true);

            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }

            List results = q.list();

            if (withObjects) {
                // One query object serves every rule; its three parameters are rebound before each
                // list call.
                Query q2 = sw.getSession().createQuery(HQL_TARGET_OBJ_SELECT_ALL);

                for (Object o : results) {
                    ImpersonationRule r = (ImpersonationRule) o;

                    // Runs before that rule's targets are loaded, so a denied rule throws and the
                    // whole find fails instead of skipping that rule.
                    authz.checkAuthz(r);

                    q2.setParameter(0, r.getImpersonatedUUID());
                    q2.setParameter(1, r.getImpersonatorUUID());
                    q2.setParameter(2, r.getSequence());

                    List targets = q2.list();

                    for (Object o2 : targets) {
                        ImpersonationRule.TargetObject tgt = (ImpersonationRule.TargetObject) o2;

                        // Gives ESSO application targets their application ID and all other
                        // targets their UUID as objectId.
                        retrieveObjIds(tgt);

                        r.getTargetObjects().add(tgt);
                    }
                }
            }

            return results;
        } catch (Exception e) {
            handleException("find", e);

            // Never reached, since handleException always throws; Java still needs a return on
            // this path.
            return null;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Finds rules for this impersonated and impersonator pair that are valid at currentTime; a
     * null argument drops its condition.
     */
    public List<ImpersonationRule> findValidRules(ISession session, String impersonatedUUID, String impersonatorUUID,
        Date currentTime, boolean withObjects) {
        SearchParams sp = new SearchParams();

        sp.impersonatedUUID_eq = impersonatedUUID;
        sp.impersonatorUUID_eq = impersonatorUUID;
        sp.currentTime_eq = currentTime;

        return find(session, sp, withObjects);
    }

    public List<ImpersonationRule> findByImpersonatedUUID(ISession session, String uuid, boolean withObjects) {
        SearchParams sp = new SearchParams();

        sp.impersonatedUUID_eq = uuid;

        return find(session, sp, withObjects);
    }

    public List<ImpersonationRule> findByImpersonatorUUID(ISession session, String uuid, boolean withObjects) {
        SearchParams sp = new SearchParams();

        sp.impersonatorUUID_eq = uuid;

        return find(session, sp, withObjects);
    }

    /**
     * Deletes one rule together with its stored target objects.
     */
    public void delete(ISession session, ImpersonationRule rule) {
        List<ImpersonationRule> list = new ArrayList<ImpersonationRule>();
        list.add(rule);
        saveEx(session, MODE_DELETE, list);
    }

    /**
     * Saves one rule and replaces its stored target objects with the ones it holds now.
     */
    public void save(ISession session, ImpersonationRule rule) {
        List<ImpersonationRule> list = new ArrayList<ImpersonationRule>();
        list.add(rule);
        save(session, list);
    }

    /**
     * Modes for saveEx: MODE_SAVE inserts or updates each rule, MODE_DELETE removes it.
     */
    private static final byte MODE_SAVE = 1;

    private static final byte MODE_DELETE = 2;

    public void save(ISession session, List<ImpersonationRule> rules) {
        saveEx(session, MODE_SAVE, rules);
    }

    /**
     * Writes all rules in one session: each is checked, timestamped, saved or deleted, has its
     * target objects replaced, and gets an event queued. Events are reported only after the commit
     * returns.
     */
    public void saveEx(ISession session, byte mode, List<ImpersonationRule> rules) {
        HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(false, null, null);

        try {
            ArrayList<Event> events = new ArrayList<Event>();
            ArrayList<ISession> sessions = new ArrayList<ISession>();
            sessions.add(session);

            // Writable Authz checks Edit_User on the impersonated user and that user's assignment
            // to each ESSO application target, before that rule is written.
            Authz authz = new Authz(session, false);

            for (ImpersonationRule rule : rules) {
                authz.checkAuthz(rule);

                // Set in both modes, just before the rule is saved or deleted.
                rule.setLastModifiedTime(new Date());

                if (mode == MODE_SAVE) {
                    sw.getSession().saveOrUpdate(rule);
                } else if (mode == MODE_DELETE) {
                    sw.getSession().delete(rule);
                }

                // Delete old target objects, then save the new ones
                Query qry = sw.getSession().createQuery(HQL_TARGET_OBJ_DELETE_ALL);
                // Runs in both modes, so a deleted rule leaves no target rows and a saved rule has
                // its old targets cleared before its current list is saved below.
                qry.setParameter(0, rule.getImpersonatedUUID());
                qry.setParameter(1, rule.getImpersonatorUUID());
                qry.setParameter(2, rule.getSequence());
                qry.executeUpdate();

                // Each ESSO application ID is added with a trailing comma, for example
                // ESSO:app1,app2, for two application targets; with none the message stays ESSO:.
                StringBuffer eventMsg = new StringBuffer("ESSO:");

                if (mode == MODE_SAVE) {
                    for (ImpersonationRule.TargetObject obj : rule.getTargetObjects()) {
                        sw.getSession().saveOrUpdate(obj);
                        
                        // Put the application ID (not UUID) into the event message
                        IBaseObject app = cx.getCachedObjectRepository().getObjectByUUID(obj.getObjectUUID());
                        if (app != null && app.getObjectClass() == EnumConstant.ObjectClass.ESSOApplication) {
                            eventMsg.append(app.getId()).append(',');
                        }
                    }
                }

                // The impersonated and impersonator objects are attached to the event.
                IBaseObject impersonated = QueryUtil.getObject(rule.getImpersonatedUUID(), false);
                IBaseObject impersonator = QueryUtil.getObject(rule.getImpersonatorUUID(), false);

                // Delete mode reports a Delete event; save mode reports Add even when saveOrUpdate
                // updated an existing rule.
                Event event =
                    new Event("ImpersonationRepository", EnumConstant.EventCategoryTO.ImpersonationRule,
                        mode == MODE_DELETE ? EnumConstant.EventTypeTO.Delete : EnumConstant.EventTypeTO.Add, eventMsg.toString(),
                        impersonated, impersonator, sessions);
                event.setResult(EventResult.SUCCESSFUL);

                // Records the rule's validity window on the event.
                event.setField("startTime", rule.getStartTime());
                event.setField("endTime", rule.getEndTime());

                events.add(event);
            }

            // Events are held until after this commit, so none is reported for a write whose
            // commit threw.
            sw.commit();

            for (Event event : events) {
                cx.getEventService().reportEvent(event);
            }
        }
        // Concurrent updates on the same objects may fail with StaleObjectStateException,
        // which we log as a warning and bypass.
        catch (StaleObjectStateException e) {
            // A stale-state failure is only logged: the caller gets no exception and no events are
            // reported.
            logger.warn("Failed to save, may due to concurrent updates; " + e.getMessage());
        } catch (Exception e) {
            // Other failures, including an AuthorizationException from Authz, are rethrown through
            // handleException.
            handleException("save", e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Check authorization: 1. Check the admin session's rights on the impersonated user (view for read-only,
     * edit otherwise) 2. For updates, check that the impersonated user is assigned to the target ESSO apps.
     * Decisions are cached per instance.
     */
    private class Authz {
        private ISession      session; // The admin session calling the API.
        /**
         * True for find, where only View_User is checked; false for saveEx, where Edit_User and
         * ESSO assignment are checked.
         */
        private boolean       readonly;
        /**
         * Loads the impersonated user's object for the ESSO assignment check.
         */
        private GenericRepository gr;

        Authz(ISession s, boolean readonly) {
            this.session = s;
            this.readonly = readonly;
            this.gr = new GenericRepository();
        }

        /**
         * Cache key joining UUID, object class and operation, for example u1,User,View_User.
         */
        private String key(String uuid, EnumConstant.ObjectClass oc, AdminOperationTO.OpIdTO op) {
            return uuid + ',' + oc.name() + ',' + op.name();
        }

        /**
         * Decisions made by this instance; denials are cached too, so a repeated denial throws
         * without asking the authorization service again.
         */
        private HashMap<String, Boolean> decisions = new HashMap<String, Boolean>();

        private void checkAuthz(String uuid, EnumConstant.ObjectClass oc, AdminOperationTO.OpIdTO op) {
            String k = key(uuid, oc, op);

            Boolean b = decisions.get(k);

            if (b == null) {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("UUID", uuid);

                // The target object's UUID is passed to the authorization service in params under
                // the key UUID.
                boolean authorized = cx.getAuthorizationService().isAuthorized(session, op, null, oc, params);
                decisions.put(k, b = authorized ? Boolean.TRUE : Boolean.FALSE);
            }

            if (!b) {
                throw new AuthorizationException("Access denied on " + oc.name() + " " + uuid);
            }
        }

        /**
         * Checks the rule's impersonated user first, then, in write mode, each ESSO application
         * target; any failure throws AuthorizationException.
         */
        private void checkAuthz(ImpersonationRule r) {
            checkAuthz(r.getImpersonatedUUID(), EnumConstant.ObjectClass.User,
                readonly ? AdminOperationTO.OpIdTO.View_User : AdminOperationTO.OpIdTO.Edit_User);

            for (ImpersonationRule.TargetObject obj : r.getTargetObjects()) {
                if (!readonly) {
                    if (EnumConstant.ObjectClass.ESSOApplication.name().equals(obj.getObjectClass())) {
                        checkESSOAssigned(r.getImpersonatedUUID(), obj.getObjectUUID());
                    }
                }
            }
        }

        /**
         * Keyed by user and application: an empty string records an assignment, and any other
         * value is the denial message to throw.
         */
        private HashMap<String, String> essoAssigned = new HashMap<String, String>();

        /**
         * Check if the impersonated user has been assigned to the ESSO application. If not assigned, an
         * AuthorizationException will be throw.
         * 
         * @param userUUID
         * @param appUUID
         */
        private void checkESSOAssigned(String userUUID, String appUUID) {
            // Example key: user u1 and application a1 give u1,a1.
            String key = userUUID + "," + appUUID;

            String b = essoAssigned.get(key);

            if (b == null) {
                // Loads the impersonated user through GenericRepository with the admin session and
                // casts it to User.
                User user = (User) gr.findObjectByUUID(session, userUUID, true, null);

                // Direct ESSO entitlements are searched first; one whose resource UUID equals
                // appUUID marks the user as assigned.
                Collection<ESSOResourceEntitlement> ents = user.getESSOEntitlements();
                for (ESSOResourceEntitlement ent : ents) {
                    if (ent.getEntitledResource().getUUID().equals(appUUID)) {
                        b = "";
                        break;
                    }
                }

                if (b == null) {
                    // Group entitlements are searched only when no direct entitlement matched.
                    ents = user.getGroupESSOEntitlements(true);
                    for (ESSOResourceEntitlement ent : ents) {
                        if (ent.getEntitledResource().getUUID().equals(appUUID)) {
                            b = "";
                            break;
                        }
                    }
                }

                if (b == null) {
                    b = "Impersonated user is not assigned to ESSO application " + appUUID;
                }

                // Both outcomes are cached, so each user and application pair is resolved once per
                // Authz instance.
                essoAssigned.put(key, b);
            }

            // Empty means assigned; a non-empty message means not assigned and is thrown.
            if (b.length() > 0) {
                throw new AuthorizationException(b);
            }
        }
    }
}
