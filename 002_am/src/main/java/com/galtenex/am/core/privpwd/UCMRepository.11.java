package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class UCMRepository {

    //The context this repository resides in.
    private final IServerContext context;

    //Use for logging
    private Logger logger = Logger.getLogger(UCMRepository.class);

    /**
     * Function is used to find external session logs
     * @param session
     * @param searchParam search criteria
     * @return external session log list
     */
    public List<UCMExternalSessionLogTO> findExternalSessionLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalSessionLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuffer sql = new StringBuffer("from UCMExternalSessionLogTO ses");
        ArrayList<Serializable> qparms = new ArrayList<>();

        //Construct query sql
        appendSqlLikeFilter("ses.sessionId", searchParam.getSessionId(), qparms, sql);
        appendSqlLikeFilter("ses.loginLog.loginId", searchParam.getLoginId(), qparms, sql);
        appendSqlLikeFilter("ses.loginLog.userId", searchParam.getUserId(), qparms, sql);
        appendSqlGreaterEqualFilter("ses.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
        appendSqlLessEqualFilter("ses.beginTime", searchParam.getBeginTimeTo(), qparms, sql);

        // With both kinds selected, or neither, no session id pattern is added, so every session
        // log matches.
        if (searchParam.isProxy() && searchParam.isRdpGateway()) {
            //both kinds selected: no session id filter
        } else {
            if (searchParam.isProxy()) {
                //Filter RDP-EAG session log
                appendSqlNotLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            } else if (searchParam.isRdpGateway()) {
                //Only external RDP-EAG audit log  filter RDP-EAG session log
                appendSqlLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            }
        }

        // Newest sessions first; endTime breaks ties between sessions that began at the same
        // moment.
        sql.append(" order by ses.beginTime desc, ses.endTime desc");
        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findExternalSessionLogs[" + sql.toString() + "], params" + qparms);

            // Parameters are positional, so qparms must stay in the same order the filters were
            // appended to sql.
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            // The count comes from a separate query with the same filters, so totalRow is the
            // unlimited match count even when setMaxResults below trims the page.
            int totalRow = countExternalSessionLogs(session, searchParam);

            //use queryLimit to limit data size
            if (searchParam.getQueryLimit() > 0) {
                q.setMaxResults(searchParam.getQueryLimit());
                logger.debug("findExternalSessionLogs row count:" + totalRow + ", query limit:" + searchParam.getQueryLimit());
            }

            List list = q.list();
            // Only the first row carries totalRow; callers reading the total must look at element
            // 0, and an empty result gives no total at all.
            if (list != null) {
                //set totalrow to first row only
                if (list.size() > 0) {
                    ((UCMExternalSessionLogTO) list.get(0)).setTotalRow(totalRow);
                }
                //Let not load command log
                for (int nI = 0; nI < list.size(); nI++) {
                    ((UCMExternalSessionLogTO) list.get(nI)).setCommandLog(null);
                    ((UCMExternalSessionLogTO) list.get(nI)).getLoginLog().setSessionLog(null);
                }
                // Command logs and the login's back reference to its session are cleared so the
                // returned objects carry no cycle and no lazy collection that fails once the
                // session is closed.
                arrRes.addAll(list);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return arrRes;
    }

    /**
     * Bulk delete runs in the caller's session and transaction; it bypasses cascades and the
     * session cache, and returns the number of rows removed.
     */
    public static int deleteAllExternalCommandLog(Session hs) {
        Query delrel = hs.createQuery("delete from UCMExternalCommandLogTO");
        return delrel.executeUpdate();
    }

    public int deleteAllExternalCommandLog() {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // Opened with false, unlike the read paths, and never committed here, so whether the
            // delete persists rests on the session wrapper's close behaviour.
            sw = getSessionWrapper(false, null, null);
            Session hSession = sw.getSession();
            return deleteAllExternalCommandLog(hSession);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    private UCMExternalCommandLogTO saveExternalCommandLog(Session hs, UCMExternalCommandLogTO extnCommandLog) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveExternalCommandLog", extnCommandLog.toString());

        hs.saveOrUpdate(extnCommandLog);

        ml.exit();
        return extnCommandLog;
    }

    /**
     * save external command log
     * @param extnCommandLogs
     */
    public void saveExternalCommandLog(UCMExternalCommandLogTO... extnCommandLogs) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);

            Session hSession = sw.getSession();
            for (UCMExternalCommandLogTO extnCommandLog : extnCommandLogs) {
                if (extnCommandLog.getSessionLog() == null) {
                    // A command log without a session log gets a proxy loaded by its session id;
                    // the session log row must exist by commit time or the save fails.
                    extnCommandLog.setSessionLog((UCMExternalSessionLogTO) hSession.load(UCMExternalSessionLogTO.class, extnCommandLog.getSessionId()));
                }
                saveExternalCommandLog(hSession, extnCommandLog);
            }
            // All command logs are committed together, so one failing save leaves none of them
            // stored.
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Function is used to find external command log
     * @param session
     * @param searchParam search criteria
     * @return external command log list
     */
    public List<UCMExternalCommandLogTO> findExternalCommandLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalCommandLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;

        //query sql string
        StringBuffer sql = new StringBuffer("from UCMExternalCommandLogTO cmd");
        ArrayList<Serializable> qparms = new ArrayList<>();
        //Constructing SQL query
        appendSqlLikeFilter("cmd.command", searchParam.getCommand(), qparms, sql);
        appendSqlLikeFilter("cmd.sessionLog.sessionId", searchParam.getSessionId(), qparms, sql);
        appendSqlGreaterEqualFilter("cmd.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
        appendSqlLessEqualFilter("cmd.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
        appendSqlLikeFilter("cmd.sessionLog.loginLog.userId", searchParam.getUserId(), qparms, sql);
        sql.append(" order by cmd.beginTime");

        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findExternalCommandLogs[" + sql.toString() + "], params" + qparms);

            //Creating query with sql query
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            //countExternalCommandLog
            Criteria criteria = sw.getSession().createCriteria(UCMExternalCommandLogTO.class);
            criteria.setProjection(Projections.rowCount());
            int totalRow = 0;
            // The row count here covers every command log, not just the filtered ones, and the
            // query limit is applied only when the count query returns a row.
            if (criteria.list() != null && criteria.list().size() > 0) {
                totalRow = ((Integer) criteria.list().get(0));
                //Set query limit
                if (searchParam.getQueryLimit() > 0) {
                    q.setMaxResults(searchParam.getQueryLimit());
                }
            }

            List list = q.list();
            if (list != null) {
                //has record
                if (list.size() > 0) {
                    ((UCMExternalCommandLogTO) list.get(0)).setTotalRow(totalRow);
                    // Each command's session log drops its command list and the login's back
                    // reference, cutting the cycle before the Hibernate session closes.
                    for (int nI = 0; nI < list.size(); nI++) {
                        ((UCMExternalCommandLogTO) list.get(nI)).getSessionLog().setCommandLog(null);
                        ((UCMExternalCommandLogTO) list.get(nI)).getSessionLog().getLoginLog().setSessionLog(null);
                    }
                }

                arrRes.addAll(list);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return arrRes;
    }

    /**
     * Function is used to find logs
     * @param session
     * @param searchParam search criteria
     * @return external log list
     */
    public List<UCMExternalLogTO> findPsmLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;

        //query sql string
        StringBuffer sql = new StringBuffer();
        ArrayList<Serializable> qparms = new ArrayList<>();

        sql.append("select ");
        sql.append("lgn.loginId, ");
        sql.append("lgn.beginTime, ");
        sql.append("lgn.endTime, ");
        sql.append("lgn.clientIp, ");
        sql.append("lgn.clientPort, ");
        sql.append("lgn.relayIp, ");
        sql.append("lgn.userId, ");
        sql.append("ses.sessionId, ");
        sql.append("ses.protocol, ");
        sql.append("cmd.commandId, ");
        sql.append("cmd.command, ");
        sql.append("cmd.beginTime ");
        sql.append("from UCMExternalLoginLogTO lgn ");
        // Left joins keep logins with no session and sessions with no command, so one row is
        // produced per login, session and command combination and missing parts come back null.
        sql.append("left join lgn.sessionLog as ses ");
        sql.append("left join ses.commandLog as cmd ");

        //Constructing SQL query
        appendSqlLikeFilter("cmd.command", searchParam.getCommand(), qparms, sql);
        appendSqlLikeFilter("ses.sessionId", searchParam.getSessionId(), qparms, sql);

        if(searchParam.isUseTimeSegment()) {
            genTimeSegmentFilter(searchParam.getBeginTimeFrom(), searchParam.getBeginTimeTo(),
                    "lgn.beginTime", qparms, sql);
        }
        else {
            appendSqlGreaterEqualFilter("lgn.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
            appendSqlLessEqualFilter("lgn.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
        }

        appendSqlLikeFilter("lgn.userId", searchParam.getUserId(), qparms, sql);

        if (searchParam.isProxy() && searchParam.isRdpGateway()) {
        } else {
            if (searchParam.isProxy()) {
                //Filter RDP-EAG session log
                appendSqlNotLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            } else if (searchParam.isRdpGateway()) {
                //Only external RDP-EAG audit log  filter RDP-EAG session log
                appendSqlLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            }
        }

        //Target resource IPs are matched against the session id, each wrapped in wildcards
        String trIp = searchParam.getTargetResourceIp();
        if (trIp != null && !trIp.equals("")) {
            String[] arr = trIp.split(",");
            trIp = "";
            for (int nI = 0; nI < arr.length; nI++) {
                if (!arr[nI].contains("*")) {
                    trIp = trIp + "*" + arr[nI] + "*";
                } else {
                    trIp = trIp + arr[nI];
                }

                if (nI < arr.length - 1) {
                    trIp += ",";
                }
            }
            appendSqlLikeFilter("ses.sessionId", trIp, qparms, sql);
        }

        // Sorting by loginId then time keeps all rows of one login together in command order.
        sql.append(" order by lgn.loginId, lgn.beginTime, cmd.beginTime ");

        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findPsmLogs[" + sql.toString() + "], params" + qparms);

            //Creating query with sql query
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            // Count the total number of login log rows
            Criteria criteria = sw.getSession().createCriteria(UCMExternalLoginLogTO.class);
            criteria.setProjection(Projections.rowCount());
            int totalRow = 0;
            // The total counts every login log, unfiltered, while the result rows are login,
            // session and command combinations, so the two numbers need not match.
            if (criteria.list() != null && criteria.list().size() > 0) {
                totalRow = ((Integer) criteria.list().get(0));
                //Set query limit
                if (searchParam.getQueryLimit() > 0) {
                    q.setMaxResults(searchParam.getQueryLimit());
                }
            }

            List list = q.list();
            if (list != null) {
                for (int nI = 0; nI < list.size(); nI++) {
                    UCMExternalLogTO log = new UCMExternalLogTO();
                    Object objs[] = (Object[]) list.get(nI);
                    // Column positions follow the select list above; adding or reordering a
                    // selected field needs the matching case shifted here, and null columns leave
                    // the field unset.
                    for (int nJ = 0; nJ < objs.length; nJ++) {
                        Object obj = objs[nJ];
                        log.setTotalRow(totalRow);
                        if (obj != null) {
                            switch (nJ) {
                                case 0:
                                    log.setLoginId((String) obj);
                                    break;
                                case 1:
                                    log.setLoginBeginTime((Date) obj);
                                    break;
                                case 2:
                                    log.setLoginEndTime((Date) obj);
                                    break;
                                case 3:
                                    log.setClientIp((String) obj);
                                    break;
                                case 4:
                                    log.setClientPort((Integer) obj);
                                    break;
                                case 5:
                                    log.setRelayIp((String) obj);
                                    break;
                                case 6:
                                    log.setUserId((String) obj);
                                    break;
                                case 7:
                                    log.setSessionId((String) obj);
                                    break;
                                case 8:
                                    log.setProtocol((String) obj);
                                    break;
                                case 9:
                                    log.setCommandId((Integer) obj);
                                    break;
                                case 10:
                                    log.setCommand((String) obj);
                                    break;
                                case 11:
                                    log.setCommandBeginTime((Date) obj);
                                    break;
                            }
                        }
                    }
                    arrRes.add(log);
                }
                logger.debug("findPsmLogs size:" + arrRes.size());
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }

        return arrRes;
    }

    /**
     * Find all requests that a particular user has checked out for a particular credential.
     * @param user - user
     * @param credUuid - credential uuid
     * @return List of requests indicating the checked out requests
     */
    public List<UCMRequestTO> findCheckedOutRequestsByUserAndCredUuid(ISession session, IUser user, String credUuid) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            Map<String, Object> queryParams = new HashMap<>();
            StringBuffer sb = new StringBuffer();

            // build the query.
            sb.append("from ").append("UCMRequestTO").append(" req where req.UUID in ");
            sb.append("(select r.").append("UUID1").append(" from ").append("UCMRelationTO").append(" r where ");
            sb.append("r.").append("relation").append(" = :param1").append(" and ");
            sb.append("r.").append("UUID2").append(" = :param2) ");
            // relation code linking a request to its credential
            queryParams.put("param1", 11);
            queryParams.put("param2", credUuid);

            sb.append("and req.").append("intWorkflowState").append(" = :param3").append(" ");
            sb.append("and req.").append("creatorUUID").append(" = :param4");
            queryParams.put("param3", IUCMConstant.WorkflowState.CHECKED_OUT.code());
            queryParams.put("param4", user.getUUID());

            logger.debug("findCheckedOutRequestsByUserAndCredUuid [" + sb.toString() + "], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sb.toString());

            // set the sql parameters
            for (String key : queryParams.keySet()) {
                query.setParameter(key, queryParams.get(key));
            }

            List<UCMRequestTO> requests = query.list();
            for (UCMRequestTO request : requests) {
                // now set the attributes
                request.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));

                // populate the credentials and the change histories
                UCMSearchParams searchParams2 = new UCMSearchParams();
                searchParams2.setRequestUUID(request.getUUID());
                // findCredentials runs with its own search params per request, so a long request
                // list means one extra lookup per request.
                List<UCMCredentialTO> c = findCredentials(session, searchParams2);
                request.getCredentials().loadAll(c);

                // relation code of the change history
                List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), request.getUUID(), 31);
                LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<>();
                for (UCMRelationTO rel : rels) {
                    lazyList.add(rel);
                }
                request.setChangeHistory(lazyList);
                request.markClean();
            }
            sw.commit();

            return requests;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Find a PasswordConsumer by ID.
     * @param Id - ID.
     * @return PasswordConsumer
     */
    public PasswordConsumer findPasswordConsumerById(ISession session, String Id) {
        PasswordConsumer res = null;
        // Returns null when no object has this id; otherwise the complete object is fetched before
        // the cast.
        IBaseObject obj = context.getQueryService().findObjectByIdClass(session, Id, EnumConstant.ObjectClass.PasswordConsumer, null);

        if (obj != null) {
            res = (PasswordConsumer) context.getQueryService().getCompleteObject(session, obj, null, null);
        }

        return res;
    }

    /**
     * Remove duplicates in a string List
     * @param lst
     * @return list without duplicates
     */
    private List<String> removeDuplicates(List<String> lst) {
        // Going through a HashSet drops duplicates but does not keep the original order.
        Set<String> uniqueList = new HashSet<>(lst);
        List<String> res = new ArrayList<>();
        res.addAll(uniqueList);
        return res;
    }

    /**
     * Find target resources by host.
     * @param session, targetResourceStoreId, hosts
     * @return list of target resource Id
     */
    public List<String> findTargetResourceUuidByHost(ISession session, String targetResourceStoreId, List<String> hosts) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<String> res = new ArrayList<>();
            res.clear();

            // A null or empty host list returns an empty list without touching either store.
            if (hosts != null && hosts.size() > 0) {
                // data which stores in service store
                if (targetResourceStoreId != null && targetResourceStoreId.length() != 0) {
                    Map<String, String> params = new HashMap<>();

                    String prmHost = "";
                    for (int nI = 0; nI < hosts.size(); nI++) {
                        // Hosts are joined by commas with no trailing comma, e.g. ["a","b"] gives
                        // "a,b".
                        prmHost += hosts.get(nI) + (nI < hosts.size() - 1 ? "," : "");
                    }

                    params.put("persistence.store.id", targetResourceStoreId);
                    params.put("host", prmHost);

                    IBaseObject[] oo = context.getQueryService().listObjects(session, EnumConstant.ObjectClass.PasswordTargetResource, null, params);
                    if (oo != null && oo.length > 0) {
                        for (int nI = 0; nI < oo.length; nI++) {
                            res.add(oo[nI].getUUID());
                        }
                    }
                } // data which stores in CM backstore
                else {
                    ArrayList<Serializable> queryParams = new ArrayList<>();
                    StringBuffer sqlAttr = new StringBuffer();
                    sqlAttr.append("select distinct UUID from Attribute attr");

                    String[] attrName = {"host", "serverName", "JdbcUrl"};
                    appendSqlInFilter("attr.name", Arrays.asList(attrName), queryParams, sqlAttr);
                    appendSqlEqualFilter("attr.objectClass", "PasswordTargetResource", queryParams, sqlAttr);
                    // Matches any of the host, serverName or JdbcUrl attributes of a
                    // PasswordTargetResource whose value is like one of the hosts; distinct keeps
                    // one UUID per resource even when several attributes match.
                    appendSqlLikeFilter("attr.stringValueForPersistence", hosts, queryParams, sqlAttr, false);

                    sw = getSessionWrapper(true, null, null);
                    Session hSession = sw.getSession();
                    Query query = hSession.createQuery(sqlAttr.toString());

                    // set the sql parameters
                    for (int i = 0; i < queryParams.size(); i++) {
                        query.setParameter(i, queryParams.get(i));
                    }
                    logger.debug("findTargetResourceUuidByHost [" + sqlAttr + "], params=" + queryParams);

                    List<String> attrs = query.list();
                    sw.commit();

                    // The query result replaces res directly, so the returned list is the one
                    // Hibernate produced.
                    res = (List<String>) attrs;

                }
            }
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

}
