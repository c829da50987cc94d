/*
 * Stores and queries recorded gateway sessions, the applications and commands recorded in them,
 * and the temporary video chunks that are later joined into one MP4 per session. Most methods use
 * a Hibernate wrapper from UCMRepositoryHelper.getSessionWrapper: readers pass true and only close
 * it, while writers pass false and call commit before closing. The video column itself is moved
 * with plain JDBC against am_ucmgwsession. Chunk state lives either in UCMTmpVideoTO rows or, for
 * the archive-folder variants, in files named by zero-padded sequence with a .chunk or .processed
 * extension in a folder per shortSessionId, with partial MP4s in a PartialMp4 subfolder. An
 * archived video is marked by replacing the blob with the 8-byte text from
 * updateVideoGwSessionAsArchived; reading, signing and archiving all test for that length, and the
 * manual-conversion output that restoreFailedVideo later loads back is produced by a generated
 * convert.bat.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMConfigurationTO;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMGwSessionReportTO;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.db.DbType;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Instances keep only the server context and a configuration helper between calls. Each public
 * method opens and closes its own Hibernate wrapper or JDBC connection, so no session or
 * transaction spans two calls unless a method opens one itself.
 */
public class UCMRepositoryGateway {

    /**
     * The logger is obtained for UCMRepository.class, so every message from this class is filed
     * under that class's log category and is controlled by that category's configuration.
     */
    private static Logger logger = org.apache.log4j.Logger.getLogger(UCMRepository.class);

    /**
     * Never null after construction, because a null argument is replaced by the J2seServerContext
     * singleton. Several JDBC methods cast it to BaseServerContext, so those methods need a
     * context of that type.
     */
    private IServerContext context;

    /**
     * Supplies the UCM configuration object that updateHashGwSession reads the HMAC key id from
     * and that the manual-conversion methods read the conversion folder from.
     */
    private UCMRepositoryBaseObject repositoryBaseObject;

    public UCMRepositoryGateway(IServerContext context) {
        this.context = context;
        if (this.context == null) {
            this.context = J2seServerContext.getInstance();
        }
        this.repositoryBaseObject = new UCMRepositoryBaseObject(context);
    }

    /**
     * Inserts or updates the row through Hibernate saveOrUpdate and returns the same instance it
     * was given. gwSession must be non-null, because its toString runs for the entry log before
     * any session is opened.
     */
    public UCMGwSessionTO saveGwSession(ISession session, UCMGwSessionTO gwSession) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveGwSession", gwSession.toString());

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // Opened with false, the write mode used throughout this class. If saveOrUpdate
            // throws, commit is skipped and the finally block only closes the wrapper, so nothing
            // is persisted.
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            sw.getSession().saveOrUpdate(gwSession);
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
        return gwSession;
    }

    @SuppressWarnings("unchecked")
    public List<UCMGwSessionTO> findGwSessions(ISession session, UCMGwParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwSessions");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // The database type is read from the global J2seServerContext, not from this
            // instance's context. It only decides which HQL length function is used for the video
            // test.
            IDbConnectionProvider provider = J2seServerContext.getInstance().getDbConnectionProvider();
            DbType dbType = provider.getDbType();

            StringBuffer sql = new StringBuffer("from UCMGwSessionTO sess ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();

            // With no search parameters, no filter is added and every gateway session is returned.
            if (searchParams == null) {
                searchParams = new UCMGwParams();
            }
            // UCMRepositoryHelper appends the where or and keyword together with a positional
            // placeholder and adds the value to qparams, so the list order matches the placeholder
            // order.
            if (searchParams.getShortSessionId() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.shortSessionId", searchParams.getShortSessionId(), qparams, sql);
            }
            if (searchParams.getHasFinishRecording() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.hasFinishRecording", (searchParams.getHasFinishRecording() == 1), qparams, sql);
            }
            if (searchParams.getIsConverting() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.converting", (searchParams.getIsConverting() == 1), qparams, sql);
            }
            if (searchParams.getSessionEndTime() != null) {
                // Keeps sessions whose end time is before the given date. Rows whose endTime is
                // null are not matched by a less-than comparison.
                UCMRepositoryHelper.appendSqlLessThanFilter("sess.endTime", searchParams.getSessionEndTime(), qparams, sql);
            }
            // Only the value 1 adds a video clause here. SQL Server gets bit_length and the other
            // databases get length, and both are written as a not-null test on the blob size.
            if (searchParams.getIsVideoExisted() == 1) {
                if (dbType == DbType.SQLServer) {
                    sql.append(" and (bit_length(sess.video) != null) ");
                } else {
                    sql.append(" and (length(sess.video) != null) ");
                }
            }

            logger.trace("findGwSessions [" + sql.toString() + "], params=" + qparams);

            // Opened with true, the read mode, so the wrapper is only closed and never committed.
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            // Index i binds the i-th placeholder because values were added to qparams in the same
            // order as the question marks were appended. Hibernate's legacy positional parameters
            // start at zero.
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }

            return query.list();
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Returns the first session with this shortSessionId, or null. The lookup goes through the
     * no-video projection, so the blob is never loaded.
     */
    public UCMGwSessionTO findGwSessionByShortSessionId(ISession session, String shortSessionId) {
        UCMGwParams searchParams = new UCMGwParams();
        searchParams.setShortSessionId(shortSessionId);

        List<UCMGwSessionTO> res = findGwSessionsNoVideo(session, searchParams, 1);
        if (res != null && res.size() > 0) { return res.get(0); }
        return null;
    }

    /**
     * Non-null only when the session exists and its processedBy equals serverId. The result tells
     * whether a given server has claimed the session.
     */
    public UCMGwSessionTO findGwSessionProcessedBy(ISession session, String shortSessionId, String serverId) {
        UCMGwParams searchParams = new UCMGwParams();
        searchParams.setShortSessionId(shortSessionId);
        searchParams.setProcessedBy(serverId);

        List<UCMGwSessionTO> res = findGwSessionsNoVideo(session, searchParams, 1);
        if (res != null && res.size() > 0) { return res.get(0); }
        return null;
    }

    /**
     * Selects the scalar columns of matching sessions without the video blob and copies them into
     * new UCMGwSessionTO objects. A maxResult of zero or less means no limit. When nothing
     * matches, the result is null rather than an empty list, which is why the callers test for
     * null first.
     */
    public List<UCMGwSessionTO> findGwSessionsNoVideo(ISession session, UCMGwParams searchParams, int maxResult) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwSessionsNoVideo");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            IDbConnectionProvider provider = J2seServerContext.getInstance().getDbConnectionProvider();
            DbType dbType = provider.getDbType();

            // The order of this select list is the contract for the index-based copy below.
            // Adding, removing or reordering a column means changing the arrResult reads to match.
            StringBuffer sql = new StringBuffer("select ");
            sql.append("shortSessionId, requesterId, windowsAccount, gatewayIp, remoteDesktopIp, startTime, endTime, lastHeartbeat, hasFinishRecording, converting, hash, ");
            sql.append("reviewedBy, reviewTime, hasFailed, processedBy ");
            // No alias is declared, so every filter below uses bare property names instead of the
            // sess. prefix used by the other finders.
            sql.append("from UCMGwSessionTO ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();

            if (searchParams == null) {
                searchParams = new UCMGwParams();
            }
            if (searchParams.getShortSessionId() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("shortSessionId", searchParams.getShortSessionId(), qparams, sql);
            }
            if (searchParams.getHasFinishRecording() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("hasFinishRecording", (searchParams.getHasFinishRecording() == 1), qparams, sql);
            }
            if (searchParams.getIsConverting() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("converting", (searchParams.getIsConverting() == 1), qparams, sql);
            }
            if (searchParams.getSessionEndTime() != null) {
                UCMRepositoryHelper.appendSqlLessThanFilter("endTime", searchParams.getSessionEndTime(), qparams, sql);
            }
            if (searchParams.getIsHasFailed() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("hasFailed", (searchParams.getIsHasFailed() == 1), qparams, sql);
            }
            if (searchParams.getProcessedBy() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("processedBy", searchParams.getProcessedBy(), qparams, sql);
            }

            // isVideoExist has these cases: 1 means the blob size is not null, a value above 1
            // means the blob is longer than that many bytes, 0 means the video is null, and -1 or
            // any other negative value adds no clause.
            int isVideoExist = searchParams.getIsVideoExisted();
            if (isVideoExist == 1) {
                if (dbType == DbType.SQLServer) {
                    sql.append(" and (bit_length(video) != null) ");
                } else {
                    sql.append(" and (length(video) != null) ");
                }
            } else if (isVideoExist > 1) {
                // bit_length counts bits, so the byte threshold is multiplied by 8. For example, 8
                // becomes bit_length(video) > 64 on SQL Server and length(video) > 8 elsewhere.
                // The number is placed into the query text, not bound as a parameter.
                if (dbType == DbType.SQLServer) {
                    sql.append(" and (bit_length(video) > " + (isVideoExist * 8) + ") ");
                } else {
                    sql.append(" and (length(video) > " + isVideoExist + ") ");
                }
            } else if (isVideoExist == 0) {
                sql.append(" and (video is null) ");
            }

            logger.trace("findGwSessionsNoVideo [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }
            if (maxResult > 0) {
                query.setMaxResults(maxResult);
            }

            // Each row is an Object[] in select-list order, so arrResult[0] is shortSessionId and
            // arrResult[13] is hasFailed.
            @SuppressWarnings("unchecked")
            List<Object[]> queryResults = query.list();

            List<UCMGwSessionTO> res = null;
            // The list is created only when rows exist, which gives the null-on-empty result that
            // findGwSessionByShortSessionId and archiveVideo check for.
            if ((queryResults != null) && (queryResults.size() > 0)) {
                res = new ArrayList<UCMGwSessionTO>();
                for (Object[] arrResult : queryResults) {
                    UCMGwSessionTO gwsession = new UCMGwSessionTO();

                    int nI = 0;
                    gwsession.setShortSessionId((String) arrResult[nI++]);
                    gwsession.setRequesterId((String) arrResult[nI++]);
                    gwsession.setWindowsAccount((String) arrResult[nI++]);
                    gwsession.setGatewayIp((String) arrResult[nI++]);
                    gwsession.setRemoteDesktopIp((String) arrResult[nI++]);
                    gwsession.setStartTime((Date) arrResult[nI++]);
                    gwsession.setEndTime((Date) arrResult[nI++]);
                    gwsession.setLastHeartbeat((Date) arrResult[nI++]);
                    // Going through String.valueOf lets one parse handle Boolean values and nulls
                    // alike: Boolean.TRUE gives "true" and then true, while null gives "null" and
                    // then false.
                    gwsession.setHasFinishRecording(Boolean.parseBoolean(String.valueOf(arrResult[nI++])));
                    gwsession.setConverting(Boolean.parseBoolean(String.valueOf(arrResult[nI++])));
                    gwsession.setHash((String) arrResult[nI++]);
                    gwsession.setReviewedBy((String) arrResult[nI++]);
                    gwsession.setReviewTime((Date) arrResult[nI++]);
                    gwsession.setHasFailed(Boolean.parseBoolean(String.valueOf(arrResult[nI++])));

                    res.add(gwsession);
                }
            }

            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    @SuppressWarnings("unchecked")
    public List<UCMGwSessionReportTO> findGwSessionReports(ISession session, UCMGwParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwSessionReports");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            // The order of this list fixes the column positions that the loop below reads from the
            // end. The video entry becomes length or bit_length through getSQLUCMGwSession, so the
            // report never loads the blob.
            List<String> fields = Collections.unmodifiableList(Arrays
                    .asList(new String[] { "shortSessionId", "requesterId", "windowsAccount", "gatewayIp", "remoteDesktopIp", "startTime", "endTime", "lastHeartbeat",
                            "hasFinishRecording", "converting", "video", "reviewedBy", "reviewTime", "hasFailed" }));
            // Produces text such as "select sess.shortSessionId, ..., length(sess.video), ... from
            // UCMGwSessionTO sess" with no where clause yet, so the first filter appended supplies
            // it.
            StringBuffer sql = new StringBuffer(getSQLUCMGwSession("sess", fields));

            if (searchParams == null) {
                searchParams = new UCMGwParams();
            }
            if (searchParams.getShortSessionId() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.shortSessionId", searchParams.getShortSessionId(), qparams, sql);
            }
            if (searchParams.getHasFinishRecording() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.hasFinishRecording", (searchParams.getHasFinishRecording() == 1), qparams, sql);
            }
            if (searchParams.getIsConverting() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("sess.converting", (searchParams.getIsConverting() == 1), qparams, sql);
            }
            // A blank gatewayIp or requesterId adds no filter. Otherwise UCMRepositoryHelper adds
            // a case-insensitive like match on the value.
            if (!TypeUtil.stringEmpty(searchParams.getGatewayIp(), true)) {
                UCMRepositoryHelper.appendSqlLikeIgnoreCaseFilter("sess.gatewayIp", searchParams.getGatewayIp(), qparams, sql);
            }
            if (!TypeUtil.stringEmpty(searchParams.getRequesterId(), true)) {
                UCMRepositoryHelper.appendSqlLikeIgnoreCaseFilter("sess.requesterId", searchParams.getRequesterId(), qparams, sql);
            }

            if (searchParams.getSessionStarttime() != null) {
                UCMRepositoryHelper.appendSqlGreaterEqualFilter("sess.startTime", searchParams.getSessionStarttime(), qparams, sql);
            }
            if (searchParams.getSessionEndTime() != null) {
                // Every earlier filter adds at least one parameter, so an empty qparams means no
                // where clause has been written yet. Any filter added later that appends text
                // without adding a parameter would break this way of choosing between where and
                // and.
                if (qparams.size() == 0) {
                    sql.append(" where ");
                } else if (qparams.size() > 0) {
                    sql.append(" and ");
                }
                // A session still running, with a null endTime, is kept when it started on or
                // before the cutoff. The same date is therefore bound twice, once for each
                // placeholder.
                sql.append("((sess.endTime <= ?) or ((sess.endTime = null) and (sess.startTime <= ?)))");
                qparams.add(searchParams.getSessionEndTime());
                qparams.add(searchParams.getSessionEndTime());
            }
            if (!TypeUtil.stringEmpty(searchParams.getAppPath(), true)) {
                if (qparams.size() == 0) {
                    sql.append(" where ");
                } else if (qparams.size() > 0) {
                    sql.append(" and ");
                }
                // The pattern is matched against recorded applications through a subquery, and *
                // becomes the SQL wildcard: "*notepad*" is bound as "%notepad%" and compared in
                // lower case.
                sql.append("sess.shortSessionId in (select rec.shortSessionId from UCMRecordedAppTO rec where lower(rec.appPath) like lower(?))");
                qparams.add(searchParams.getAppPath().replace("*", "%"));
            }
            if (!TypeUtil.stringEmpty(searchParams.getTitle(), true)) {
                if (qparams.size() == 0) {
                    sql.append(" where ");
                } else if (qparams.size() > 0) {
                    sql.append(" and ");
                }
                sql.append("sess.shortSessionId in (select rec.shortSessionId from UCMRecordedAppTO rec where lower(rec.title) like lower(?))");
                qparams.add(searchParams.getTitle().replace("*", "%"));
            }
            if (!TypeUtil.stringEmpty(searchParams.getCommand(), true)) {
                if (qparams.size() == 0) {
                    sql.append(" where ");
                } else if (qparams.size() > 0) {
                    sql.append(" and ");
                }
                // Same subquery scheme as the app path and title filters, but over recorded
                // commands, so a session qualifies when any one of its commands matches.
                sql.append("sess.shortSessionId in (select cmd.shortSessionId from UCMRecordedCommandTO cmd where lower(cmd.command) like lower(?))");
                qparams.add(searchParams.getCommand().replace("*", "%"));
            }
            // # Only plain field names may be used as sort column
            if (!TypeUtil.stringEmpty(searchParams.getSortBy(), true) && searchParams.getSortBy().matches("\\w+")) {
                // # Column to be sorted
                sql.append(" ORDER BY ");
                // The \w+ check limits the sort text to letters, digits and underscore, but the
                // text must still name a property of UCMGwSessionTO, or the query fails when
                // createQuery parses it.
                sql.append("sess.").append(searchParams.getSortBy());

                // # Ascending or descending direction to be sorted
                if (searchParams.getSortBy().equals(IUCMConstant.UCMRecorderSortMethod.BY_START_TIME.getField())) {
                    sql.append(" DESC");
                } else {
                    sql.append(" ASC");
                }
            }

            logger.trace("findGwSessionReports [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }

            // Each row holds the 14 fields listed above, in that order.
            List<Object[]> list = query.list();

            List<UCMGwSessionReportTO> result = new ArrayList<UCMGwSessionReportTO>();
            if ((list != null) && !list.isEmpty()) {
                for (Object[] col : list) {
                    // Rows that TypeUtil.arrayAllAreEmpty reports as empty are skipped and never
                    // produce a report entry.
                    if (!TypeUtil.arrayAllAreEmpty(col, true)) {
                        // # The column position pointer should be decreased
                        // every
                        // getting value
                        int COL_POS = col.length;

                        // # Information of hasFailed field
                        --COL_POS;
                        // Reading starts at the last index and steps down once per field. With 14
                        // columns that is 13 for hasFailed, 12 reviewTime, 11 reviewedBy, 10 the
                        // video size, and so on down to 0 for shortSessionId. Changing the fields
                        // list means changing this sequence in reverse.
                        Boolean hasFailed = (col[COL_POS] == null) ? false : Boolean.parseBoolean(col[COL_POS].toString());

                        --COL_POS;
                        Date reviewTime = null;
                        // A value that is not a Date is treated like null rather than causing an
                        // error.
                        if ((col[COL_POS] != null) && (col[COL_POS] instanceof Date)) {
                            reviewTime = (Date) col[COL_POS];
                        }

                        // # Information of reviewBy field
                        --COL_POS;
                        String reviewedBy = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        // # Information of isVideoEmpty field
                        --COL_POS;
                        Object obj = col[COL_POS];
                        // obj is the size returned by length or bit_length, so it counts bits on
                        // SQL Server and bytes elsewhere. Any value of 4 or less, or null, counts
                        // as an empty video.
                        boolean isVideoEmpty = ((obj == null) || (Long.parseLong(obj.toString()) <= 4));

                        // # Information of converting field
                        --COL_POS;
                        boolean converting = (col[COL_POS] == null) ? false : Boolean.parseBoolean(col[COL_POS].toString());

                        // # Information of hasFinishRecording field
                        --COL_POS;
                        boolean hasFinishRecording = (col[COL_POS] == null) ? false : Boolean.parseBoolean(col[COL_POS].toString());

                        // # Information of last heartbeat
                        --COL_POS;
                        Date lastHeartbeat = null;
                        if ((col[COL_POS] != null) && (col[COL_POS] instanceof Date)) {
                            lastHeartbeat = (Date) col[COL_POS];
                        }

                        // # Information of end time
                        --COL_POS;
                        Date endTime = null;
                        if ((col[COL_POS] != null) && (col[COL_POS] instanceof Date)) {
                            endTime = (Date) col[COL_POS];
                        }

                        // # Information of start time
                        --COL_POS;
                        Date startTime = null;
                        if ((col[COL_POS] != null) && (col[COL_POS] instanceof Date)) {
                            startTime = (Date) col[COL_POS];
                        }

                        // # Information of remoteDesktopIp
                        --COL_POS;
                        String remoteDesktopIp = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        // # Information of gatewayIp
                        --COL_POS;
                        String gatewayIp = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        // # Information of windowsAccount
                        --COL_POS;
                        String windowsAccount = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        // # Information of requesterId
                        --COL_POS;
                        String requesterId = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        // # Information of shortSessionId
                        --COL_POS;
                        String shortSessionId = (col[COL_POS] == null) ? null : col[COL_POS].toString();

                        logger.debug("Size video of '" + shortSessionId + "|" + requesterId + "|" + startTime + ":" + (obj == null ? "NULL" : Long.parseLong(obj.toString()))
                                + "; isVideoEmpty: " + isVideoEmpty);
                        // Runs a separate query for this one session. If no chunk row is found, it
                        // also looks for a non-empty chunk folder under the archive folder.
                        boolean isVideoChunkExists = isVideoChunkExists(session, shortSessionId);

                        // # Determine video status
                        Integer videoStatus = -1;
                        // The first matching rule wins. For example, an empty video with chunks
                        // present and hasFailed false gives PROCESSING, while an empty video with
                        // chunks present, finished recording and hasFailed true gives FAILED.
                        // Combinations that no rule covers, such as a failed session without
                        // chunks, keep the value -1.
                        if (!isVideoEmpty) {
                            videoStatus = UCMGwSessionReportTO.VIDEO_STATUS_OK;
                        } else if (isVideoChunkExists && isVideoEmpty && !hasFailed) {
                            videoStatus = UCMGwSessionReportTO.VIDEO_STATUS_PROCESSING;
                        } else if (!isVideoChunkExists && isVideoEmpty && !hasFailed) {
                            videoStatus = UCMGwSessionReportTO.VIDEO_STATUS_NO_VIDEO;
                        } else if (isVideoChunkExists && isVideoEmpty && hasFinishRecording && hasFailed) {
                            videoStatus = UCMGwSessionReportTO.VIDEO_STATUS_FAILED;
                        }

                        // Constructor arguments follow the column order of the select list, with
                        // the derived video status placed where the video size was.
                        UCMGwSessionReportTO gwSessionReport = new UCMGwSessionReportTO(shortSessionId, requesterId, windowsAccount, gatewayIp, remoteDesktopIp, startTime,
                                endTime, lastHeartbeat, hasFinishRecording, converting, videoStatus, reviewedBy, reviewTime, hasFailed);
                        result.add(gwSessionReport);
                    }
                }
            }
            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Copies the stored video into tmpFolder under the shortSessionId plus .mp4 and returns that
     * file, or returns null when no row exists. If the blob turns out to be the archive
     * placeholder, the file from archiveFolder is copied over the temporary file instead.
     */
    public File getVideoByShortSessionId(ISession session, String shortSessionId, String tmpFolder, String archiveFolder) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateVideoGwSession", shortSessionId);

        // Table and column names here are physical database names, not Hibernate properties,
        // because the blob is streamed through JDBC. The context must be a BaseServerContext,
        // otherwise the cast throws before any connection is taken.
        IDbConnectionProvider provider = ((BaseServerContext) context).getDbConnectionProvider();
        Connection conn = provider.getConnection();
        PreparedStatement ps = null;
        File fVid = null;
        InputStream is = null;
        try {
            String query = "select gs_video from am_ucmgwsession where gs_short_session_id = ? ";
            ps = conn.prepareStatement(query);

            logger.trace("getVideoByShorSessionId [" + query + "], params=" + shortSessionId);
            ps.setString(1, shortSessionId);
            ps.setMaxRows(1);
            ResultSet resultset = ps.executeQuery();

            if (resultset.next()) {
                // The id is URL-decoded and then must be a bare file name. For example,
                // "abc%2Fdef" decodes to "abc/def", which checkedVideoFileName rejects; the catch
                // below turns that into a DatabaseException.
                String filename = checkedVideoFileName(URLDecoder.decode(shortSessionId + ".mp4", "UTF-8"));
                fVid = new File(tmpFolder, filename);

                is = resultset.getBinaryStream(1);
                // The return value is the length of the file just written, which lets the next
                // line recognise the archive placeholder.
                long size = saveOutputStream(fVid, is);
                // 8 bytes is the length of the "archived" text that updateVideoGwSessionAsArchived
                // stores in place of a video. When the archived copy is missing, the 8-byte
                // placeholder file stays in tmpFolder and is still returned.
                if (size == 8) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Video file (" + shortSessionId + ") had been archived, downloading from archive folder.");
                    }
                    // Same name used by archiveVideo and updateVideoGwSessionInArchiveFolder when
                    // they write the archived MP4.
                    File fArchivedVid = new File(archiveFolder, filename);
                    if (fArchivedVid.exists()) {
                        FileUtils.copyFile(fArchivedVid, fVid);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Video file (" + shortSessionId + ") does not exist in archived folder.");
                        }
                    }
                }
            }
            resultset.close();
        } catch (Exception e) {
            // Every failure, including a rejected file name or a failed copy from the archive,
            // reaches the caller as a DatabaseException with the original cause attached.
            throw new SystemException.DatabaseException("Failed to generate video", e);
        } finally {
            ml.exit();
            // Statement, connection and stream are each closed in their own try block, so one
            // failing close does not stop the others and does not replace an exception already in
            // flight.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing prepared statement", t);
            }
            try {
                provider.closeConnection(conn);
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing connection", t);
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing input stream", t);
            }
        }

        return fVid;
    }

    /**
     * False for a missing session as well as for a null or false flag. The only difference is the
     * warning logged when the session is not found.
     */
    public boolean isRecordingFinished(ISession session, String shortSessonId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.isRecordingFinished", shortSessonId);
        UCMGwParams prms = new UCMGwParams();
        prms.setShortSessionId(shortSessonId);

        try {
            UCMGwSessionTO gwSession = findGwSessionByShortSessionId(session, shortSessonId);
            if (gwSession != null) {
                return (gwSession.isHasFinishRecording() == null) ? false : gwSession.isHasFinishRecording();
            } else {
                logger.warn("Gateway Sessions '" + shortSessonId + "' not found");
            }
        } finally {
            ml.exit();
        }

        return false;
    }

    public boolean isVideoConversionFailed(ISession session, String shortSessonId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.isVideoConversionFailed", shortSessonId);

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hs = sw.getSession();
            // Only the id is selected, because the method just needs to know whether a row with
            // hasFailed true exists.
            Query qry = hs.createQuery("select shortSessionId from UCMGwSessionTO where shortSessionId=:shortSessionId and hasFailed=:hasFailed");
            qry.setParameter("shortSessionId", shortSessonId);
            qry.setParameter("hasFailed", true);

            List<?> result = qry.list();
            return ((result != null) && (!result.isEmpty()) ? true : false);
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Joins the values of the gateway session row, its recorded applications and its recorded
     * commands into one string, which updateHashGwSession feeds to HMAC-SHA256. The column choice
     * and order, the String.valueOf formatting (a null becomes "null") and the database's row
     * order all shape the result. Changing any of them changes the hash of a session whose data
     * did not change, so it no longer matches the stored hash.
     */
    public String retrieveGwSessionSignData(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.retrieveGwSessionSignData", shortSessionId);

        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuilder signData = new StringBuilder();
        
        // The archive folder comes from the cached housekeeping policy with the fixed id
        // "DefaultHousekeepingPolicy". It is needed to replace the placeholder length with the
        // length of the real archived file.
        IBaseObject policyObj = context.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingPolicy, "DefaultHousekeepingPolicy", null);
        IHousekeepingPolicy housekeepingPolicy = (IHousekeepingPolicy) policyObj;
        String archiveFolder = housekeepingPolicy.getVideoArchivingFolder();
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();

            List<Serializable> qparams = new ArrayList<Serializable>();

            // # -- Query and Report signed data of UCMGatewaySession
            List<String> fields = Collections.unmodifiableList(Arrays
                    .asList(new String[] { "shortSessionId", "requesterId", "windowsAccount", "gatewayIp", "remoteDesktopIp", "startTime", "endTime", "lastHeartbeat",
                            "hasFinishRecording", "converting", "video" }));
            // Eleven fields are signed. Index 10 is the video, which appears as its size and not
            // its content, so the signature covers the length of the video rather than its bytes.
            StringBuilder sqlGwSession = new StringBuilder(getSQLUCMGwSession("sess", fields));
            sqlGwSession.append(" where ").append("sess").append(".shortSessionId=?");

            qparams.add(shortSessionId);
            Query qryGwSession = hSession.createQuery(sqlGwSession.toString());
            for (int i = 0; i < qparams.size(); i++) {
                qryGwSession.setParameter(i, qparams.get(i));
            }

            // appendedLog mirrors signData with a line break per row, only for the debug log.
            StringBuilder appendedLog = new StringBuilder("Sign data from am_ucmgwsession:\n");
            @SuppressWarnings("unchecked")
            List<Object[]> listGwSession = qryGwSession.list();
            boolean isDbTypeSqlServer = (UCMRepositoryHelper.getDbType() == DbType.SQLServer);
            for (Object[] gwSession : listGwSession) {
                for (int i = 0; i < gwSession.length; i++) {
                    // # Special handle for video column due video is BLOB in
                    // database
                    String archivedLength = isDbTypeSqlServer ? "64" : "8";
                    // 8 bytes, or 64 bits on SQL Server, is the size of the "archived"
                    // placeholder. In that case the archived file's length is signed instead,
                    // scaled to bits on SQL Server. For example, a 1000-byte archived file appends
                    // "8000" on SQL Server and "1000" elsewhere. If the file is missing, nothing
                    // is appended for that column.
                    if (i == 10 && archivedLength.equals(String.valueOf(gwSession[i]))) {
                        // The raw id is used here, without the URL-decoding that
                        // getVideoByShortSessionId applies when it builds the same file name.
                        File archivedVideo = new File(archiveFolder, shortSessionId + ".mp4");
                        if (archivedVideo.exists()) {
                            try {
                                long archivedVideoLength = (isDbTypeSqlServer ? (archivedVideo.length() * 8) : archivedVideo.length());
                                appendedLog.append(archivedVideoLength);
                                signData.append(archivedVideoLength);
                            } catch (Exception e) {
                                logger.error("Failed to get video data for HMAC calculation in archive folder. archiveFolder=" + archiveFolder + ", shortSessionId=" + shortSessionId, e);
                            }
                        }
                    } else {
                        String otherSignData = String.valueOf(gwSession[i]);
                        appendedLog.append(otherSignData);
                        signData.append(otherSignData);
                    }
                }
                appendedLog.append("\n");
            }
            logger.debug(appendedLog.toString());

            // # -- Query and Report signed data of UCMRecordedApp
            qparams.clear();
            // HQL property names such as TargetResourceId are case-sensitive and must match the
            // UCMRecordedAppTO mapping exactly as written.
            StringBuilder sqlGwRecApp = new StringBuilder("select app.shortSessionId, app.pid, app.appPath, app.title,");
            sqlGwRecApp.append(" app.startTime, app.endTime, app.TargetResourceId, app.TargetResourceIp, app.TargetResourcePort,");
            sqlGwRecApp.append(" app.SsoProtocol, app.CredentialId");
            sqlGwRecApp.append(" from UCMRecordedAppTO app where app.shortSessionId=?");

            // qparams was cleared above, so index 0 is again the only placeholder.
            qparams.add(shortSessionId);
            Query qryGwRecApp = hSession.createQuery(sqlGwRecApp.toString());
            for (int i = 0; i < qparams.size(); i++) {
                qryGwRecApp.setParameter(i, qparams.get(i));
            }
            appendedLog = new StringBuilder("Sign data from am_ucmrecordedapp:\n");
            @SuppressWarnings("unchecked")
            List<Object[]> listGwRecApp = qryGwRecApp.list();
            for (Object[] gwRecApp : listGwRecApp) {
                for (Object obj : gwRecApp) {
                    String signValue = String.valueOf(obj);
                    appendedLog.append(signValue);
                    signData.append(signValue);
                }
                appendedLog.append("\n");
            }
            logger.debug(appendedLog.toString());

            // # -- Query and Report signed data of UCMRecordedCommand
            qparams.clear();
            StringBuilder sqlGwRecCmd = new StringBuilder("select cmd.shortSessionId, cmd.pid, cmd.commandTime, cmd.command");
            sqlGwRecCmd.append(" from UCMRecordedCommandTO cmd where cmd.shortSessionId=?");

            qparams.add(shortSessionId);
            Query qryGwRecCmd = hSession.createQuery(sqlGwRecCmd.toString());
            for (int i = 0; i < qparams.size(); i++) {
                qryGwRecCmd.setParameter(i, qparams.get(i));
            }
            appendedLog = new StringBuilder("Sign data from am_ucmrecordedcommand:\n");
            @SuppressWarnings("unchecked")
            List<Object[]> listGwRecCmd = qryGwRecCmd.list();
            for (Object[] gwRecCmd : listGwRecCmd) {
                for (Object obj : gwRecCmd) {
                    String signValue = String.valueOf(obj);
                    appendedLog.append(signValue);
                    signData.append(signValue);
                }
                appendedLog.append("\n");
            }
            logger.debug(appendedLog.toString());
            logger.debug("Sign data for gwSession[ " + shortSessionId + " ] is " + signData.toString());
            // An empty string is possible when no rows match. updateHashGwSession then stores no
            // hash.
            return signData.toString();
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Marks every unfinished session whose last heartbeat is older than inactiveDuration minutes
     * as finished and sets its endTime, returning the number of rows changed. For example, with 5
     * at 10:00 UTC the cutoff is 09:55 UTC, so a heartbeat at 09:54 is closed and one at 09:56 is
     * not.
     */
    public int updateHasFinishedRecordingGwSession(ISession session, int inactiveDuration) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateHasFinishedRecordingGwSession", String.valueOf(inactiveDuration));
        UCMGwParams searchParams = new UCMGwParams();
        searchParams.setInactiveDuration(inactiveDuration);

        try {
            StringBuffer sql = new StringBuffer("update UCMGwSessionTO sess set sess.hasFinishRecording = ?, sess.endTime = ? ");
            // Only rows still marked unfinished and with a recorded heartbeat are touched, so
            // running the method again does not move the end time of sessions it already closed.
            sql.append("where sess.hasFinishRecording = false ");
            sql.append("and sess.lastHeartbeat is not null and sess.lastHeartbeat < ?");

            Calendar now = Calendar.getInstance();
            // The cutoff is computed from genUTCDate because updateLastHeartbeatGwSession stores
            // heartbeats with genUTCDate, so both sides of the comparison use the same clock.
            now.setTime(UCMRepositoryHelper.genUTCDate(new Date()));
            now.add(Calendar.MINUTE, (inactiveDuration * -1));

            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            qparams.add(true);
            // The endTime written is new Date() without the genUTCDate conversion, unlike the
            // cutoff on the next line.
            qparams.add(new Date());
            qparams.add(now.getTime());

            logger.trace("updateHasFinishedRecordingGwSession [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }
            // Bulk HQL update: it runs directly in the database, and the change is kept only after
            // sw.commit.
            int res = query.executeUpdate();
            sw.commit();

            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Marks one session finished and stamps its endTime, returning the number of rows updated.
     * MySQL gets the plain current Date, and every other database gets the genUTCDate value.
     */
    public int updateEndtimeGwSession(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateEndtimeGwSession", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            StringBuffer sql = new StringBuffer("update UCMGwSessionTO ");
            sql.append("set endTime = ?, hasFinishRecording = ? ");
            sql.append("where shortSessionId = ? ");

            Date endTime = null;
            if (DbType.MySQL == UCMRepositoryHelper.getDbType()) {
                endTime = new Date();
                logger.debug("DBType is MySQL, endTime=" + endTime);
            } else {
                endTime = UCMRepositoryHelper.genUTCDate(new Date());
                logger.debug("DBType is not MySQL, endTime=" + endTime);
            }
            boolean hasFinisRecording = true;

            logger.trace("updateEndtimeGwSession [" + sql.toString() + "], params=" + endTime + "," + hasFinisRecording + "," + shortSessionId);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            // setTimestamp keeps the time of day. A date-only binding would drop it.
            query.setTimestamp(0, endTime);
            query.setBoolean(1, hasFinisRecording);
            query.setString(2, shortSessionId);
            int res = query.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Stores a genUTCDate timestamp as the heartbeat. updateHasFinishedRecordingGwSession compares
     * against the same kind of value to detect inactive sessions.
     */
    public int updateLastHeartbeatGwSession(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateLastHeartbeatGwSession", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            StringBuffer sql = new StringBuffer("update UCMGwSessionTO ");
            sql.append("set lastHeartbeat = ? ");
            sql.append("where shortSessionId = ? ");

            Date lastHeartbeat = UCMRepositoryHelper.genUTCDate(new Date());

            logger.trace("updateLastHeartbeatGwSession [" + sql.toString() + "], params=" + lastHeartbeat + "," + shortSessionId);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            query.setTimestamp(0, lastHeartbeat);
            query.setString(1, shortSessionId);
            int res = query.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Sets the converting flag of one session and returns the number of rows updated. archiveVideo
     * only picks sessions whose flag is true.
     */
    public int updateIsConvertingGwSession(ISession session, String shortSessionId, boolean isConverting) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateIsConvertingGwSession", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            StringBuffer sql = new StringBuffer("update UCMGwSessionTO ");
            sql.append("set converting = ? ");
            sql.append("where shortSessionId = ? ");

            logger.trace("updateIsConvertingGwSession [" + sql.toString() + "], params=" + isConverting + "," + shortSessionId);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            query.setBoolean(0, isConverting);
            query.setString(1, shortSessionId);
            int res = query.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Recomputes and stores the HMAC of one session. The steps are: build the sign data, read the
     * key UUID from the UCM configuration attribute "HmacKey", resolve it through KeyRepository,
     * then hash with the context's crypto service. Returns the number of rows updated, 0 when the
     * sign data is blank, and throws UCMException when the key cannot be found.
     */
    public int updateHashGwSession(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateHashGwSession", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // The sign data is read before the key is checked, so a missing key is reported only
            // after the three signing queries have run.
            String signData = retrieveGwSessionSignData(session, shortSessionId);

            Map<String, String> params = new HashMap<String, String>();
            // paramSkipChecking is passed both to the configuration lookup and to the hmacSHA256
            // call below.
            params.put("paramSkipChecking", "true");
            BaseObjectTO configuration = repositoryBaseObject.getUCMConfigurationTO(session, true, params);
            String hmacSha256KeyUuid = configuration.getAttributeStringValueWithDefault("HmacKey");
            KeyInfo hmacSha256Key = KeyRepository.getInstance().findKeyByUUID(hmacSha256KeyUuid);

            if (!TypeUtil.stringEmpty(signData, true) && (hmacSha256Key != null)) {
                // getBytes without a charset uses the platform default, so data containing
                // non-ASCII characters hashes differently on hosts with different default
                // charsets.
                byte[] signDataAsBinary = signData.getBytes();
                String hmac = context.getCryptoService().hmacSHA256(hmacSha256Key.getId(), signDataAsBinary, params);

                StringBuffer sql = new StringBuffer("update UCMGwSessionTO set hash = ? ");
                sql.append("where shortSessionId = ? ");

                logger.trace("updateHashGwSession [" + sql.toString() + "], params=" + hmac + "," + shortSessionId);

                sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
                Session hSession = sw.getSession();
                Query query = hSession.createQuery(sql.toString());
                query.setString(0, hmac);
                query.setString(1, shortSessionId);
                int res = query.executeUpdate();
                sw.commit();

                logger.debug(res + " record(s) updated");
                return res;
            } else {
                // Blank sign data with a key present reaches no branch and ends at return 0
                // without writing a hash.
                if (hmacSha256Key == null) {
                    throw new UCMException("HMAC Key not found in ucm configuration!");
                }
            }
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
        return 0;
    }

    /**
     * Streams the file into the gs_video column of the session row and returns the number of rows
     * updated. Any failure except closing the file stream is wrapped in a DatabaseException.
     */
    public int updateVideoGwSession(ISession session, String shortSessionId, File file) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateVideoGwSession", shortSessionId);

        IDbConnectionProvider provider = ((BaseServerContext) context).getDbConnectionProvider();
        Connection conn = provider.getConnection();
        PreparedStatement ps = null;
        FileInputStream fileInputStream = null;
        try {
            String query = "update am_ucmgwsession set gs_video = ? where gs_short_session_id = ? ";
            ps = conn.prepareStatement(query);

            logger.trace("updateVideoGwSession [" + query + "], params=video:" + file.getName() + "," + shortSessionId);

            fileInputStream = new FileInputStream(file);

            // The length is cast to int, so a file of 2^31 bytes or more passes a wrapped length
            // to the driver.
            ps.setBinaryStream(1, fileInputStream, (int) file.length());
            ps.setString(2, shortSessionId);

            int res = ps.executeUpdate();

            // A commit is needed only when the provider's connection is not in auto-commit mode.
            // Otherwise the update is already committed.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

            logger.debug(res + " record(s) updated");
            return res;
        } catch (Exception e) {
            throw new SystemException.DatabaseException("Failed to update video to am_ucmgwsession", e);
        } finally {
            ml.exit();

            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing prepared statement", t);
            }
            try {
                provider.closeConnection(conn);
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing connection", t);
            }

            // This close runs outside a try block, so an IOException here leaves the method even
            // when the update succeeded.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Replaces the session's video blob with the 8-byte text "archived". That size is the
     * placeholder that getVideoByShortSessionId, retrieveGwSessionSignData and the archiveVideo
     * search (length above 8) test for, so changing the text breaks all three.
     */
    public int updateVideoGwSessionAsArchived(ISession session, String shortSessionId) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateVideoGwSessionAsArchived", shortSessionId);

        IDbConnectionProvider provider = ((BaseServerContext) context).getDbConnectionProvider();
        Connection conn = provider.getConnection();
        PreparedStatement ps = null;
        ByteArrayInputStream archivedString = null;
        try {
            String query = "update am_ucmgwsession set gs_video = ? where gs_short_session_id = ? ";
            ps = conn.prepareStatement(query);

            String str = "archived";
            logger.trace("updateVideoGwSession [" + query + "], params=" + str + "," + shortSessionId);

            // Every character is ASCII, so in any ASCII-compatible default charset the array is 8
            // bytes long.
            byte[] archived = str.getBytes();
            archivedString = new ByteArrayInputStream(archived);

            ps.setBinaryStream(1, archivedString, archived.length);
            ps.setString(2, shortSessionId);

            int res = ps.executeUpdate();

            if (!conn.getAutoCommit()) {
                conn.commit();
            }

            logger.debug(res + " record(s) updated");
            return res;
        } catch (Exception e) {
            throw new SystemException.DatabaseException("Failed to update archived video to am_ucmgwsession", e);
        } finally {
            ml.exit();

            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing prepared statement", t);
            }
            try {
                provider.closeConnection(conn);
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing connection", t);
            }

            if (archivedString != null) {
                archivedString.close();
            }
        }
    }

    /**
     * Records who reviewed the session and when, returning the number of rows updated. Unlike most
     * methods here, it does not log entry and exit.
     */
    public int updateGwSessionReviewedBy(ISession session, String shortSessionId, String reviewerId, java.util.Date reviewTime) {
        HibernatePersistenceProvider.SessionWrapper sw = null;

        try {
            String sql = "update UCMGwSessionTO set reviewedBy = :reviewedBy, reviewTime = :reviewTime where shortSessionId = :shortSessionId";

            logger.trace("updateGwSessionReviewedBy [" + sql + "], reviewedBy=" + reviewerId + ", reviewTime=" + reviewTime + ", shortSessionId=" + shortSessionId);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Query query = sw.getSession().createQuery(sql);
            query.setParameter("reviewedBy", reviewerId);
            query.setParameter("reviewTime", reviewTime);
            query.setParameter("shortSessionId", shortSessionId);

            int result = query.executeUpdate();
            sw.commit();
            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Sets the hasFailed flag of one session and returns the number of rows updated. The report
     * status and restoreFailedVideo read this flag.
     */
    public int updateHasFailedGwSession(ISession session, String shortSessionId, boolean isHasFailed) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateHasFailedGwSession", shortSessionId, String.valueOf(isHasFailed));
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);

            // # Query
            Session hSession = sw.getSession();
            Query query = hSession.createQuery("update UCMGwSessionTO set hasFailed=:hasFailed where shortSessionId=:shortSessionId");
            query.setParameter("hasFailed", isHasFailed);
            query.setParameter("shortSessionId", shortSessionId);
            logger.trace("updateHasFailedGwSession [update UCMGwSessionTO set hasFailed=:hasFailed where shortSessionId=:shortSessionId], params=hasFailed{" + isHasFailed
                    + "}, shortSessionId{" + shortSessionId + "}");

            // # Commit SQL query
            int res = query.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Deletes a session's recorded commands, recorded applications and session row in one
     * explicitly started transaction. Any exception rolls all three back and is only logged, so
     * the method returns normally either way.
     */
    public void deleteGwSession(String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.deleteGwSession");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        Transaction transaction = null;
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            transaction = sw.getSession().beginTransaction();

            // Child rows are deleted before the session row they refer to by shortSessionId.
            StringBuffer sql = new StringBuffer("delete from UCMRecordedCommandTO ");
            sql.append("where shortSessionId = ?");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            qparams.add(shortSessionId);
            Query query = UCMRepositoryHelper.setHibernateQuery(sw, sql, qparams);
            int deleted = query.executeUpdate();
            logger.trace("delete UCMRecordedCommandTO [" + sql.toString() + "], params=" + qparams + ", deleted=" + deleted);

            sql = new StringBuffer("delete from UCMRecordedAppTO ");
            sql.append("where shortSessionId = ?");
            qparams = new ArrayList<Serializable>();
            qparams.add(shortSessionId);
            query = UCMRepositoryHelper.setHibernateQuery(sw, sql, qparams);
            deleted = query.executeUpdate();
            logger.trace("delete UCMRecordedAppTO [" + sql.toString() + "], params=" + qparams + ", deleted=" + deleted);

            sql = new StringBuffer("delete from UCMGwSessionTO ");
            sql.append("where shortSessionId = ?");
            qparams = new ArrayList<Serializable>();
            qparams.add(shortSessionId);
            query = UCMRepositoryHelper.setHibernateQuery(sw, sql, qparams);
            deleted = query.executeUpdate();
            logger.trace("delete UCMGwSessionTO [" + sql.toString() + "], params=" + qparams + ", deleted=" + deleted);

            transaction.commit();
            logger.trace("commit delete data from UCMRecordedCommandTO, UCMRecordedAppTO, UCMGwSessionTO");
        } catch (Exception e) {
            // Rollback is attempted only if the transaction was started. A failure while opening
            // the wrapper leaves nothing to roll back.
            if ((sw != null) && (transaction != null)) {
                transaction.rollback();
                logger.warn("rollback delete UCMRecordedCommandTO, UCMRecordedAppTO, UCMGwSessionTO");
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Writes the blob to archiveFolder under the decoded id plus .mp4, then replaces the blob with
     * the placeholder. It returns the rows updated, or 0 when no row exists. The file is written
     * before the database changes, so a failure in between leaves the original blob in place next
     * to a copy. The placeholder update opens a second connection while this one is still held.
     */
    private int archiveVideo(ISession session, String archiveFolder, UCMGwSessionTO gwSession) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.archiveVideo", gwSession.toString());

        IDbConnectionProvider provider = ((BaseServerContext) context).getDbConnectionProvider();
        Connection conn = provider.getConnection();
        PreparedStatement ps = null;
        File fVid = null;
        InputStream is = null;
        try{
            String shortSessionId = gwSession.getShortSessionId();
            String query = "select gs_video from am_ucmgwsession where gs_short_session_id = ? ";
            ps = conn.prepareStatement(query);

            logger.trace("getVideoByShorSessionId [" + query + "], params=" + gwSession.getShortSessionId());
            ps.setString(1, shortSessionId);
            ps.setMaxRows(1);
            ResultSet resultset = ps.executeQuery();

            boolean isRecordExist = false;
            if (resultset.next()) {
                // The same decode-and-check as in getVideoByShortSessionId, so the file name that
                // is read back matches the one written here.
                String filename = checkedVideoFileName(URLDecoder.decode(shortSessionId + ".mp4", "UTF-8"));
                fVid = new File(archiveFolder, filename);

                is = resultset.getBinaryStream(1);
                saveOutputStream(fVid, is);

                isRecordExist = true;
            }
            resultset.close();

            int res = 0;
            if (isRecordExist) {
                // Runs only after the file has been fully written. A failed write throws from
                // saveOutputStream and skips this update.
                res = updateVideoGwSessionAsArchived(session, shortSessionId);
            }

            return res;
        } catch (Exception e) {
            throw new SystemException.DatabaseException("Failed to archive video", e);
        } finally {
            ml.exit();
            
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing prepared statement", t);
            }
            try {
                provider.closeConnection(conn);
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing connection", t);
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) {
                logger.warn("Exception occurred when closing input stream", t);
            }
        }
    }

    /**
     * Archives every finished session whose converting flag is true, whose video is longer than
     * the 8-byte placeholder, and which ended more than daysOlder days before now. Returns the ids
     * archived. A failure on one session is logged and the loop moves on to the next.
     */
    public List<String> archiveVideo(ISession session, String archiveFolder, int daysOlder) {
        UCMGwParams searchParams = new UCMGwParams();
        searchParams.setHasFinishRecording(1);
        searchParams.setIsConverting(1);
        // A value above 1 turns into "length greater than 8 bytes", which leaves out rows already
        // holding the 8-byte placeholder.
        searchParams.setIsVideoExisted(8);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date());
        // For example, daysOlder 30 keeps sessions that ended over 30 days before now by the local
        // clock.
        c1.add(Calendar.DATE, -1 * daysOlder);
        searchParams.setSessionEndTime(c1.getTime());

        // A maxResult of 0 returns all matching sessions, and the result is null when none match.
        List<UCMGwSessionTO> gwSessions = findGwSessionsNoVideo(session, searchParams, 0);

        List<String> archivedSessions = new ArrayList<String>();
        if ((gwSessions != null) && (gwSessions.size() > 0)) {
            String shortSesId;
            for (UCMGwSessionTO gwSession : gwSessions) {
                shortSesId = gwSession.getShortSessionId();
                try {
                    int result = archiveVideo(session, archiveFolder, gwSession);
                    if (result > 0) {
                        archivedSessions.add(gwSession.getShortSessionId());
                    }
                } catch (Exception e) {
                    logger.error("Exception in archiving the video file for " + shortSesId, e);
                }
            }
        }

        return archivedSessions;
    }

    /**
     * Inserts or updates one chunk row through Hibernate and returns the same instance.
     */
    public UCMTmpVideoTO saveGwTemporaryVideo(ISession session, UCMTmpVideoTO tmpVideo) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveGwTemporaryVideo", tmpVideo.toString());
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            sw.getSession().saveOrUpdate(tmpVideo);
            sw.commit();
            return tmpVideo;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Writes the chunk bytes to the path computed by convertGwTmpVideoToFile and returns that
     * file. When the chunk has no bytes, the file is only created empty.
     */
    public File saveGwTemporaryVideoAsFile(ISession session, UCMTmpVideoTO tmpVideo, File chunkFolder) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepository.saveGwTmpVideoAsFile()", "tmpVideo=" + tmpVideo, "chunkFolder=" + chunkFolder);

        File videoOut = null;
        try {
            videoOut = convertGwTmpVideoToFile(session, tmpVideo, chunkFolder);

            if (logger.isDebugEnabled()) {
                logger.debug("Save video into '" + videoOut.getCanonicalPath() + "'.");
            }

            // The file is created first so that it exists even when there are no bytes to write.
            if (!videoOut.exists()) {
                FileUtils.touch(videoOut);
            }

            // writeByteArrayToFile replaces any earlier content of the file.
            if (tmpVideo.getVideoChunkInByte() != null) {
                FileUtils.writeByteArrayToFile(videoOut, tmpVideo.getVideoChunkInByte());
            }
        } finally {
            ml.exit();
        }

        return videoOut;
    }

    /**
     * Returns matching chunk rows with raw chunks first, each group sorted by ascending sequence.
     * A positive getNumberOfChunk() caps the number of rows returned.
     */
    public List<UCMTmpVideoTO> findGwTemporaryVideo(ISession session, UCMGwParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwTemporaryVideo");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<UCMTmpVideoTO> result = null;
        try {
            int numberOfChunk = searchParams.getNumberOfChunk();
            StringBuffer sql = new StringBuffer("from UCMTmpVideoTO tmp ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();

            if (searchParams != null) {
                if (searchParams.getShortSessionId() != null) {
                    UCMRepositoryHelper.appendSqlEqualFilter("tmp.shortSessionId", searchParams.getShortSessionId(), qparams, sql);
                }
                if (searchParams.getIsRaw() != -1) {
                    UCMRepositoryHelper.appendSqlEqualFilter("tmp.isRaw", (searchParams.getIsRaw() == 1), qparams, sql);
                }
                if (searchParams.getIsBeingProcessed() != -1) {
                    UCMRepositoryHelper.appendSqlEqualFilter("tmp.isBeingProcessed", (searchParams.getIsBeingProcessed() == 1), qparams, sql);
                }
            }
            // The order clause goes straight after the filters. Sorting isRaw descending puts true
            // (raw chunks) before partial MP4s.
            sql.append("order by isRaw desc, sequence asc");

            logger.trace("findGwTemporaryVideo [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            if (numberOfChunk > 0) {
                query.setMaxResults(numberOfChunk);
            }
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }

            result = query.list();

            logger.debug("findGwTemporaryVideo: " + (result != null ? result.size() : "null"));
        } finally {
            ml.exit();
            if (sw != null) {
                sw.close();
            }
        }

        return result;
    }

    /**
     * Lists the ids of sessions that have more than getNumberOfChunk() raw chunks not yet being
     * processed, optionally limited by the session's hasFailed flag or processedBy server. For
     * example, 3 keeps sessions with four or more pending raw chunks. A positive value also caps
     * how many ids are returned.
     */
    public List<String> listShortSessionIdToProceed(ISession session, UCMGwParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.listShortSessionIdToProceed");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<String> result = null;

        try {
            int numberOfChunk = searchParams.getNumberOfChunk();
            StringBuffer sql = new StringBuffer("select tmp.shortSessionId from UCMTmpVideoTO tmp, UCMGwSessionTO gwSession ");

            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            // These two filters are always added, so the where clause exists and the join
            // condition can begin with and.
            UCMRepositoryHelper.appendSqlEqualFilter("tmp.isRaw", true, qparams, sql);
            UCMRepositoryHelper.appendSqlEqualFilter("tmp.isBeingProcessed", false, qparams, sql);

            sql.append(" and tmp.shortSessionId = gwSession.shortSessionId ");

            if (searchParams.getIsHasFailed() != -1) {
                UCMRepositoryHelper.appendSqlEqualFilter("gwSession.hasFailed", (searchParams.getIsHasFailed() == 1), qparams, sql);
            }

            if (searchParams.getProcessedBy() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("gwSession.processedBy", searchParams.getProcessedBy(), qparams, sql);
            }

            // The int is placed directly into the query text. Group and having come last because
            // they must follow all where conditions.
            sql.append(" group by tmp.shortSessionId having count(tmp.shortSessionId) > " + numberOfChunk);

            logger.trace("listShortSessionIdToProceed [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            if (numberOfChunk > 0) {
                query.setMaxResults(numberOfChunk);
            }
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }
            result = query.list();
            logger.debug("listShortSessionIdToProceed: " + (result != null ? result.size() : "null"));
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }

        return result;
    }

    /**
     * File-system counterpart of findGwTemporaryVideo. It reads the session folders under
     * chunkFolder (one folder for the requested id, or all of them) and builds UCMTmpVideoTO
     * objects from the files. getIsRaw() of 1 reads files directly in the session folder, and any
     * other value reads the PartialMp4 subfolder.
     */
    public List<UCMTmpVideoTO> findGwTmpVideoByIdInArchiveFolder(ISession session, File chunkFolder, UCMGwParams searchParams) {
        Preconditions.ensureParametersNotNull(chunkFolder);
        if (searchParams == null) {
            searchParams = new UCMGwParams();
        }

        List<UCMTmpVideoTO> result = new ArrayList<UCMTmpVideoTO>();
        File[] chunkSessionFolders = null;

        // # Generate chunkSessionFolders
        if (searchParams.getShortSessionId() != null) {
            File shortSesionIdFolder = new File(chunkFolder, searchParams.getShortSessionId());
            chunkSessionFolders = new File[] { shortSesionIdFolder };
        } else {
            // listFiles gives no guaranteed order, so when a cap applies, which chunks are
            // returned depends on the file system.
            chunkSessionFolders = chunkFolder.listFiles();
        }

        // A requested id always yields one folder entry even when the folder does not exist; its
        // listFiles then returns null and the loop skips it.
        if ((chunkSessionFolders == null) || (chunkSessionFolders.length < 1)) { return result; }

        // # Iterate all chunkSessionFolder based on shortSessionId
        int numberOfChunk = searchParams.getNumberOfChunk();
        for (File chunkSessionFolder : chunkSessionFolders) {
            // getIsBeingProcessed() of 1 selects .processed files, and any other value selects
            // .chunk files.
            TmpVideoFileFilterEngine vidProcFileFilter = new TmpVideoFileFilterEngine(TmpVideoFileFilterEngine.FILTER_IS_VIDEO_BEING_PROCESSED, String.valueOf(searchParams
                    .getIsBeingProcessed() == 1));
            if (searchParams.getIsRaw() == 1) {
                File[] chunkFiles = chunkSessionFolder.listFiles(vidProcFileFilter);
                if ((chunkFiles == null) || (chunkFiles.length < 1)) {
                    continue;
                }
                for (File chunkFile : chunkFiles) {
                    // Each file is read fully into memory as a blob. A file whose name is not a
                    // valid chunk yields null and is not added.
                    UCMTmpVideoTO rawMP4 = genTmpVideoFromFile(chunkSessionFolder.getName(), chunkFile, (searchParams.getIsBeingProcessed() == 1), true);
                    if (rawMP4 != null) {
                        // # Add raw video as result
                        result.add(rawMP4);
                    }
                    // A positive numberOfChunk stops the scan as soon as that many entries are
                    // collected, even in the middle of a folder.
                    if (result.size() == numberOfChunk) { return result; }
                }
            } else {
                File partialMp4Folder = new File(chunkSessionFolder, "PartialMp4");
                if (!partialMp4Folder.exists()) {
                    continue;
                }
                if (!partialMp4Folder.isDirectory()) {
                    continue;
                }

                File[] partialMP4s = partialMp4Folder.listFiles(vidProcFileFilter);
                if ((partialMP4s == null) || (partialMP4s.length < 1)) {
                    continue;
                }
                for (File partialMP4 : partialMP4s) {
                    UCMTmpVideoTO tmpPartialMP4 = genTmpVideoFromFile(chunkSessionFolder.getName(), partialMP4, (searchParams.getIsBeingProcessed() == 1), false);
                    if (tmpPartialMP4 != null) {
                        // # Add partialMp4 video as result
                        result.add(tmpPartialMP4);
                    }
                    if (result.size() == numberOfChunk) { return result; }
                }
            }
        }

        return result;
    }

    public List<String> findGwTmpVideoToProceedInArchiveFolder(ISession session, UCMGwParams searchParams, File chunkFolder) {
        // Forces the pending state into the caller's searchParams object, so the caller sees the
        // change afterwards.
        searchParams.setIsBeingProcessed(0);
        FilenameFilter fileFilter = new FileFilterGwTmpVideo(searchParams);

        // Returns the names of session folders that FileFilterGwTmpVideo accepts. Arrays.asList
        // gives a fixed-size list, so adding to it or removing from it throws
        // UnsupportedOperationException.
        String[] arrShortSessionId = chunkFolder.list(fileFilter);
        List<String> lstShortSessionId = Arrays.asList(arrShortSessionId);

        logger.trace("result=" + lstShortSessionId);
        return lstShortSessionId;
    }

    /**
     * True when the session has at least one chunk row in the database or a non-empty chunk folder
     * under the policy's archive folder. It is used by the report to choose between PROCESSING,
     * NO_VIDEO and FAILED.
     */
    private boolean isVideoChunkExists(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.isVideoChunkExists()", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;

        try {
            // # Check in database
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hs = sw.getSession();
            Query query = hs.createQuery("from UCMTmpVideoTO tmp where tmp.shortSessionId = :shortSessionId");
            query.setParameter("shortSessionId", shortSessionId);
            // One row is enough to prove that a chunk exists.
            query.setMaxResults(1);

            logger.trace("isVideoChunkExists [from UCMTmpVideoTO tmp where tmp.shortSessionId = :shortSessionId], params={shortSessionId" + shortSessionId + "}");

            @SuppressWarnings("rawtypes")
            List result = query.list();
            if ((result != null) && (!result.isEmpty())) {
                logger.debug("Found in database.");
                return true;
            } else {
                // # Check in chunk folder of Archive Folder
                IHousekeepingPolicy policy = (IHousekeepingPolicy) context.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingPolicy, "DefaultHousekeepingPolicy",
                        null);

                String archiveFolder = policy.getVideoArchivingFolder();
                if (!TypeUtil.stringEmpty(archiveFolder, true)) {
                    // The path is built with backslashes, the Windows separator: forward slashes
                    // in the configured folder are replaced and the subfolder is written as chunk\
                    // followed by the id.
                    File fChunkFolder = new File(archiveFolder.replace("/", "\\"), "chunk\\" + shortSessionId);
                    if (fChunkFolder.exists() && (fChunkFolder.list().length > 0)) {
                        logger.debug("Found in archive folder.");
                        return true;
                    }
                }
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }

        return false;
    }

    /**
     * Sets isBeingProcessed to isConverting on the raw chunks of one session whose sequence lies
     * in the inclusive range. For example, fromSeq 3 and toSeq 5 touch sequences 3, 4 and 5.
     * Returns the number of rows updated.
     */
    public int updateTmpVideoIsProcessed(ISession session, String shortSessionId, int fromSeq, int toSeq, boolean isConverting) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateTmpVideoIsProcessed", shortSessionId, String.valueOf(fromSeq), String.valueOf(toSeq));
        try {
            StringBuffer sql = new StringBuffer("update UCMTmpVideoTO tmp ");
            sql.append("set tmp.isBeingProcessed = ? ");
            sql.append("where tmp.shortSessionId = ? and tmp.isRaw = ? ");
            sql.append("and tmp.sequence >= ? and tmp.sequence <= ? ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            qparams.add(isConverting);
            qparams.add(shortSessionId);
            qparams.add(true);
            qparams.add(fromSeq);
            qparams.add(toSeq);

            logger.trace("updateTmpVideoIsProcessed [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }
            int res = query.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * File-system counterpart: renames .chunk files whose sequence lies in the inclusive range to
     * .processed, and returns how many renames were attempted. A null shortSessionId returns 0
     * without touching the disk.
     */
    public int updateTmpVideoIsProcessedInArchiveFolder(ISession session, String shortSessionId, int fromSeq, int toSeq, boolean isConverting, File chunkFolder)
            throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateVideoTmpAsProcessed", shortSessionId, String.valueOf(fromSeq), String.valueOf(toSeq), String
                .valueOf(isConverting));
        try {
            if (shortSessionId == null) { return 0; }

            // The range travels as "from,to" text. For example, 10 and 15 become "10,15", which
            // TmpVideoFileFilterEngine splits and parses again for each file name.
            TmpVideoFileFilterEngine sequenceFilter = new TmpVideoFileFilterEngine(TmpVideoFileFilterEngine.FILTER_SEQUENCE_BETWEEN, (fromSeq + "," + toSeq));

            File shortSesIdFolder = new File(chunkFolder, shortSessionId);
            File[] rawFiles = shortSesIdFolder.listFiles(sequenceFilter);
            int updated = 0;
            for (File rawFile : rawFiles) {
                String canonicalPath = rawFile.getCanonicalPath();
                // Only .chunk files are renamed, so files already marked .processed in the range
                // are left as they are.
                if (canonicalPath.endsWith(".chunk")) {
                    int posExt = canonicalPath.lastIndexOf(".chunk");
                    String pathNoExt = canonicalPath.substring(0, posExt);
                    String pathProcessed = pathNoExt + ".processed";

                    File fileProcessed = new File(pathProcessed);
                    // The rename result is not checked. The counter goes up for every file whose
                    // rename was attempted.
                    rawFile.renameTo(fileProcessed);
                    updated++;
                }
            }
            return updated;
        } finally {
            ml.exit();
        }
    }

    /**
     * Clears isBeingProcessed on every chunk row of the session, raw and partial alike, so the
     * chunks can be picked up again.
     */
    public int updateTmpVideosNotProcessed(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.updateTmpVideosNotProcessed", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hs = sw.getSession();

            Query qry = hs.createQuery("update UCMTmpVideoTO tmp set tmp.isBeingProcessed=:isBeingProcessed where tmp.shortSessionId=:shortSessionId");
            qry.setParameter("isBeingProcessed", false);
            qry.setParameter("shortSessionId", shortSessionId);

            logger.trace("updateTmpVideoIsProcessed [update UCMTmpVideoTO tmp set tmp.isBeingProcessed=:isBeingProcessed where tmp.shortSessionId=:shortSessionId], params=isBeingProcessed={true}, shortSessionId={" + shortSessionId + "}");

            int res = qry.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) updated");
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Reverses updateTmpVideoIsProcessedInArchiveFolder for the whole session by renaming every
     * .processed file back to .chunk. Returns 0 when the folder or the id is missing.
     */
    public int updateTmpVideosNotProcessedInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.updateTmpVideosNotProcessedInArchiveFolder", "shortSessionId={" + shortSessionId + "}, chunkFolder={" + chunkFolder + "}");
        try {
            // # Validate whether parameters is null or not
            if ((chunkFolder == null) || (!chunkFolder.exists()) || (shortSessionId == null)) { return 0; }

            int updated = 0;
            File shortSesIdFolder = new File(chunkFolder, shortSessionId);
            if (shortSesIdFolder.exists()) {
                // The "true" value selects only files ending in .processed that also pass
                // isVideoChunkFileValid.
                TmpVideoFileFilterEngine filterEngine = new TmpVideoFileFilterEngine(TmpVideoFileFilterEngine.FILTER_IS_VIDEO_BEING_PROCESSED, "true");
                File[] files = shortSesIdFolder.listFiles(filterEngine);

                if ((files != null) && (files.length > 0)){
                    for (File file : files) {
                        String canonicalPath = file.getCanonicalPath();
                        if (canonicalPath.endsWith(".processed")) {
                            int posExt = canonicalPath.lastIndexOf(".processed");
                            String pathNoExt = canonicalPath.substring(0, posExt);
                            String pathProcessed = pathNoExt + ".chunk";

                            File fileProcessed = new File(pathProcessed);
                            file.renameTo(fileProcessed);
                            updated++;
                        }
                    }
                }
            }
            return updated;
        } finally {
            ml.exit();
        }
    }

    /**
     * Deletes the session's folder under the chunk subfolder of archiveFolder, with everything in
     * it. Returns 1 when the folder existed and 0 otherwise.
     */
    public int deleteGwTemporaryVideoByIdInArchiveFolder(ISession session, String shortSessionId, String archiveFolder) throws IOException {
        File chunkFolder = new File(archiveFolder, "chunk");
        File shortSesIdFolder = new File(chunkFolder, shortSessionId);
        int result = 0;

        // # Delete the folder and all the files inside the folder
        if (shortSesIdFolder.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting temporary data inside chunk folder '" + shortSesIdFolder + "'.");
            }
            FileUtils.deleteDirectory(shortSesIdFolder);
            result++;
        }

        return result;
    }

    /**
     * Deletes every chunk row of the session, raw and partial, and returns the number deleted. A
     * null or empty id returns 0 without opening a session.
     */
    public int deleteGwTemporaryVideoById(ISession session, String shortSessionId) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.deleteGwTemporaryVideo");
        try {
            if ((shortSessionId == null) || (shortSessionId.isEmpty())) { return 0; }

            StringBuffer sql = new StringBuffer("delete from UCMTmpVideoTO tmp ");
            sql.append("where tmp.shortSessionId = ?");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();
            qparams.add(shortSessionId);

            logger.trace("deleteGwTemporaryVideoById [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Query query = sw.getSession().createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }
            int res = query.executeUpdate();
            sw.commit();
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Deletes only the non-raw rows, the partial MP4s, so the raw chunks stay available for
     * another conversion.
     */
    public int deleteTmpPartialMP4ById(ISession session, String shortSessionId) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.deleteTmpPartialMP4ById", shortSessionId);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            if (TypeUtil.stringEmpty(shortSessionId, true)) { return 0; }
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hs = sw.getSession();

            Query qry = hs.createQuery("delete from UCMTmpVideoTO tmp where tmp.shortSessionId=:shortSessionId and tmp.isRaw=:isRaw");
            qry.setParameter("shortSessionId", shortSessionId);
            qry.setParameter("isRaw", false);

            int res = qry.executeUpdate();
            sw.commit();

            logger.debug(res + " record(s) deleted");
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Removes the PartialMp4 subfolder of the session and keeps the raw chunk files.
     */
    public int deleteTmpPartialMP4ByIdInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.deleteTmpPartialMP4ByIdInArchiveFolder", "shortSessionId={" + shortSessionId + "}, chunkFolder={"
                + chunkFolder + "}");
        try {
            // # Validate whether parameters is null or not
            if ((chunkFolder == null) || (!chunkFolder.exists()) || (TypeUtil.stringEmpty(shortSessionId, true))) { return 0; }

            // # Delete the PartialMp4 folder of the session
            File shortSesIdFolder = new File(chunkFolder, shortSessionId);
            if (shortSesIdFolder.exists()) {
                File partialMP4Folder = new File(shortSesIdFolder, "PartialMp4");
                if (partialMP4Folder.exists()) {
                    FileUtils.deleteDirectory(partialMP4Folder);
                }
            }
            // The value is 0 whether or not a folder was deleted.
            return 0;
        } finally {
            ml.exit();
        }
    }

    /**
     * Inserts or updates one recorded application row and returns the same instance.
     */
    public UCMRecordedAppTO saveGwRecordedApplication(ISession session, UCMRecordedAppTO recordedApplication) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveGwRecordedApplication", recordedApplication.toString());
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            sw.getSession().saveOrUpdate(recordedApplication);
            sw.commit();
            return recordedApplication;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    @SuppressWarnings("unchecked")
    public List<UCMRecordedAppTO> findGwRecordedApplications(ISession session, UCMGwParams searchParams) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwRecordedApplications");
        try {
            StringBuffer sql = new StringBuffer("from UCMRecordedAppTO app ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();

            if (searchParams == null) {
                searchParams = new UCMGwParams();
            }
            if (searchParams.getShortSessionId() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("app.shortSessionId", searchParams.getShortSessionId(), qparams, sql);
            }
            if (searchParams.getPid() > 0) {
                UCMRepositoryHelper.appendSqlEqualFilter("app.pid", searchParams.getPid(), qparams, sql);
            }
            sql.append(" order by app.startTime desc");

            logger.trace("findGwRecordedApplications [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }

            return query.list();
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Sets the end time of the most recently started application with this session id and pid to
     * the local current time, and saves it. Throws UCMException when no such application exists.
     */
    public UCMRecordedAppTO updateEndtimeGwRecordedApplication(ISession session, String shortSessonId, int pid) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateEndtimeGwRecordedApplication", shortSessonId, String.valueOf(pid));

        UCMGwParams searchParams = new UCMGwParams();
        searchParams.setShortSessionId(shortSessonId);
        searchParams.setPid(pid);

        try {
            List<UCMRecordedAppTO> recApps = findGwRecordedApplications(session, searchParams);
            if ((recApps != null) && (recApps.size() > 0)) {
                // The finder sorts by startTime descending, so index 0 is the latest start for
                // this pid.
                UCMRecordedAppTO recApp = recApps.get(0);
                recApp.setEndTime(new Date());
                return saveGwRecordedApplication(session, recApp);
            } else {
                throw new UCMException("Gateway Session '" + shortSessonId + "' & pid '" + pid + "' not found");
            }
        } finally {
            ml.exit();
        }
    }

    /**
     * Inserts or updates one recorded command row and returns the same instance.
     */
    public UCMRecordedCommandTO saveGwRecordedCommand(ISession session, UCMRecordedCommandTO recordedCommand) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveGwRecordedCommand", recordedCommand.toString());
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            sw.getSession().saveOrUpdate(recordedCommand);
            sw.commit();
            return recordedCommand;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    @SuppressWarnings("unchecked")
    public List<UCMRecordedCommandTO> findGwRecordedCommand(ISession session, UCMGwParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findGwRecordedCommand");
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            StringBuffer sql = new StringBuffer("from UCMRecordedCommandTO rec ");
            ArrayList<Serializable> qparams = new ArrayList<Serializable>();

            if (searchParams == null) {
                searchParams = new UCMGwParams();
            }
            if (searchParams.getShortSessionId() != null) {
                UCMRepositoryHelper.appendSqlEqualFilter("rec.shortSessionId", searchParams.getShortSessionId(), qparams, sql);
            }
            if (searchParams.getPid() != 0) {
                UCMRepositoryHelper.appendSqlEqualFilter("rec.pid", searchParams.getPid(), qparams, sql);
            }
            sql.append(" order by rec.commandTime desc");

            logger.trace("findGwSessions [" + sql.toString() + "], params=" + qparams);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            for (int i = 0; i < qparams.size(); i++) {
                query.setParameter(i, qparams.get(i));
            }

            return query.list();
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Prepares a manual conversion from the database chunks. It claims a marker folder under the
     * manual conversion path, writes the session's raw, not-yet-processed chunks there in sequence
     * order, and writes a convert.bat next to them. If the marker folder already exists, it
     * returns without doing anything. Any failure removes the marker, reports a failed
     * VideoConversion event and is rethrown as an IOException.
     */
    public void prepareVideoManualConversion(ISession session, String shortSessionId) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.prepareVideoManualConversion", shortSessionId);
        UCMConfigurationTO ucmConfig = repositoryBaseObject.getUCMConfigurationTO(session, true);

        HibernatePersistenceProvider.SessionWrapper sw = null;
        File markerFolder = null;
        try {
            String manualConversionPath = ucmConfig.getAttributeStringValueWithDefault("ManualConversionFolder");
            validateManualConverterFolder(ucmConfig, manualConversionPath);

            // markerFolder is assigned only after this claim succeeds, so a failure before it, or
            // a claim already held by someone else, never deletes a folder this call did not
            // create.
            if (isSomeonePrepareManualConversion(manualConversionPath, shortSessionId)) { return; }
            markerFolder = new File(manualConversionPath, shortSessionId);

            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hs = sw.getSession();
            // order by tmp.sequence matters because the generated script joins the chunks in list
            // order.
            Query qry = hs.createQuery("from UCMTmpVideoTO tmp where tmp.shortSessionId=:shortSessionId and tmp.isRaw=:isRaw and tmp.isBeingProcessed=:isBeingProcessed order by tmp.sequence");
            qry.setParameter("shortSessionId", shortSessionId);
            qry.setParameter("isRaw", true);
            qry.setParameter("isBeingProcessed", false);

            logger.trace("prepareVideoManualConversion [from UCMTmpVideo tmp where tmp.shortSessionId=:shortSessionId and tmp.isRaw=:isRaw and tmp.isBeingProcessed=:isBeingProcessed], params=shortSessionId={"
                    + shortSessionId + "}, isRaw={true}, isBeingProcessed={false}");

            @SuppressWarnings("unchecked")
            List<UCMTmpVideoTO> tmpVideos = qry.list();

            // With nothing to convert, the marker is removed so that a later call can claim the
            // session again.
            if ((tmpVideos == null) || (tmpVideos.isEmpty())) {
                FileUtils.deleteQuietly(markerFolder);
                return;
            }
            prepareVideoManualConversion(session, tmpVideos, shortSessionId, manualConversionPath);
        } catch (Throwable t) {
            FileUtils.deleteQuietly(markerFolder);
            reportEvent(session, session.getUser(), EnumConstant.EventTypeTO.VideoConversion, t.getLocalizedMessage(), EventResult.FAILED);
            throw new IOException(t.getLocalizedMessage(), t);
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Same flow as prepareVideoManualConversion, but the raw pending chunks are read from chunk
     * files under chunkFolder. Their order is whatever findGwTmpVideoByIdInArchiveFolder collects
     * from the file listing.
     */
    public void prepareVideoManualConversionInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.prepareVideoManualConversionInArchiveFolder", shortSessionId);
        UCMConfigurationTO ucmConfig = repositoryBaseObject.getUCMConfigurationTO(session, true);

        File markerFolder = null;
        try {
            String manualConversionPath = ucmConfig.getAttributeStringValueWithDefault("ManualConversionFolder");
            validateManualConverterFolder(ucmConfig, manualConversionPath);

            if (isSomeonePrepareManualConversion(manualConversionPath, shortSessionId)) { return; }
            markerFolder = new File(manualConversionPath, shortSessionId);

            UCMGwParams searchParams = new UCMGwParams();
            searchParams.setShortSessionId(shortSessionId);
            // isRaw 1 and isBeingProcessed 0 select the .chunk files directly in the session
            // folder.
            searchParams.setIsRaw(1);
            searchParams.setIsBeingProcessed(0);

            List<UCMTmpVideoTO> tmpVideos = findGwTmpVideoByIdInArchiveFolder(session, chunkFolder, searchParams);
            if ((tmpVideos == null) || (tmpVideos.isEmpty())) {
                FileUtils.deleteQuietly(markerFolder);
                return;
            }
            prepareVideoManualConversion(session, tmpVideos, shortSessionId, manualConversionPath);
        } catch (Throwable t) {
            FileUtils.deleteQuietly(markerFolder);
            reportEvent(session, session.getUser(), EnumConstant.EventTypeTO.VideoConversion, t.getLocalizedMessage(), EventResult.FAILED);
            throw new IOException(t.getLocalizedMessage(), t);
        } finally {
            ml.exit();
        }
    }

    /**
     * Fails with an IOException when the manual conversion path is blank, or when the converter
     * folder or one of its required files is missing. Otherwise it creates the manual conversion
     * folder if needed.
     */
    private void validateManualConverterFolder(UCMConfigurationTO ucmConfig, String manualConversionPath) throws IOException {
        // # Retrieve manual conversion directory
        if (TypeUtil.stringEmpty(manualConversionPath, true)) { throw new IOException("Manual conversion folder in ucm configuration is not specified."); }

        // # Retrieve ucm converter directory
        String ucmConverterFolder = getUcmConverterFolder();
        if (ucmConverterFolder == null) { throw new IOException("UCM Converter Folder or required library for conversion is null or not exists."); }

        // # Create manualConversionFolder if it does not exist yet
        File manualConversionFolder = new File(manualConversionPath);
        if (!manualConversionFolder.exists()) {
            FileUtils.forceMkdir(manualConversionFolder);
        }
    }

    /**
     * Uses a folder per session under the manual conversion path as a claim marker. Returns false
     * after creating it, or true when it already exists. The existence check and the creation are
     * two separate steps.
     */
    private boolean isSomeonePrepareManualConversion(String manualConversionPath, String shortSessionId) throws IOException {
        File shortSessionIdFolder = new File(manualConversionPath, shortSessionId);
        if (!shortSessionIdFolder.exists()) {
            FileUtils.forceMkdir(shortSessionIdFolder);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Writes every chunk through saveGwTemporaryVideoAsFile, which places it in the session's
     * subfolder of the manual conversion path, then writes the convert.bat that joins and converts
     * them.
     */
    private void prepareVideoManualConversion(ISession session, List<UCMTmpVideoTO> tmpVideos, String shortSessionId, String manualConversionPath) throws IOException {
        for (UCMTmpVideoTO tmp : tmpVideos) {
            saveGwTemporaryVideoAsFile(session, tmp, new File(manualConversionPath));
        }

        // The converter folder is validated again here. A null result at this point would make the
        // script builder throw while replacing separators.
        String manualConvScript = generateManualVideoConversionScript(tmpVideos, shortSessionId, getUcmConverterFolder(), manualConversionPath);
        // The script path uses backslashes, matching the Windows batch file it holds, and sits in
        // the same folder as the chunk files it refers to by relative name.
        File fManualScript = new File(manualConversionPath.replace("/", "\\"), shortSessionId + "\\convert.bat");
        if (!fManualScript.exists()) {
            fManualScript.createNewFile();
        }

        FileUtils.writeStringToFile(fManualScript, manualConvScript);
    }

    /**
     * Brings videos produced by manual conversion back into the system. For each MP4 in the Final
     * folder whose session is still marked failed, it stores the video, optionally archives it,
     * clears the failed flag, sets converting and recomputes the hash. Chunks and manual data are
     * removed only when the session's .result file exists. Returns the number of videos fully
     * restored. Errors on one file are logged and the loop continues; any other error is logged
     * and ends the run with the count reached so far.
     */
    public int restoreFailedVideo(ISession session, UCMConfiguration ucmConfig, IHousekeepingPolicy policy) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.restoreFailedVideo", "");

        int result = 0;
        try {
            // # Zero restored videos. Exit method, due policy is null
            if (policy == null) {
                logger.error("Policy is null.");
                return 0;
            }

            // # Retrieve manual conversion directory
            String manualConversionPath = ucmConfig.getManualConversionFolder();
            if (TypeUtil.stringEmpty(manualConversionPath, true)) {
                logger.trace("Restore video failed. Manual conversion folder in ucm configuration is not specified.");
                return 0;
            }

            // # Validate whether 'Final' folder is exists/not-empty or not
            File manualConversionFolder = new File(manualConversionPath);
            if (!manualConversionFolder.exists()) {
                logger.trace("Restore video failed. Manual conversion folder '" + manualConversionPath + "' is not exists.");
                return 0;
            }
            // Final is the folder that convert.bat copies the converted MP4 into.
            File finalFolder = new File(manualConversionFolder, "Final");
            if (!finalFolder.exists()) { return 0; }
            File[] failedVideos = finalFolder.listFiles();
            if ((failedVideos == null) || (failedVideos.length < 1)) { return 0; }

            // # Validate archive folder when videos are stored there
            boolean isStoreInArchiveFolder = policy.isStoreVideoInArchiveFolder();
            String videoArchivingFolder = policy.getVideoArchivingFolder();
            if (isStoreInArchiveFolder) {
                // # Validate whether 'archiveFolder' is exists, readable, and
                // writeable or not
                if (TypeUtil.stringEmpty(videoArchivingFolder, true)) {
                    logger.error("Failed to restore video, video store is in archive folder but video archiving folder is not set in the policy.");
                    return 0;
                } else {
                    File archiveFolder = new File(videoArchivingFolder);
                    if (!archiveFolder.exists() || !archiveFolder.canRead() || !archiveFolder.canWrite()) {
                        logger.error("Failed to restore video, video store is in archive folder but video archiving folder is not exists or accessible. Path: "
                                + videoArchivingFolder);
                        return 0;
                    }
                }
            }

            // # Iterate and restore every failed video one by one
            for (File failedVideo : failedVideos) {
                logger.info("Restore failed video from file '" + failedVideo + "'.");

                // # Parse filename to get shortSessionId
                String videoFilename = failedVideo.getName();
                // Files that do not end in .mp4 are logged and skipped.
                if (!videoFilename.endsWith(".mp4")) {
                    logger.error("File '" + failedVideo + "' is not a mp4 File.");
                    continue;
                }
                try {
                    // The id is the name before the first ".mp4". For example, "abc.mp4" gives
                    // "abc".
                    String shortSessionId = videoFilename.substring(0, videoFilename.indexOf(".mp4"));
                    // The same .result file that convert.bat tests before copying to Final. Its
                    // presence decides whether temporary data is cleaned up.
                    File fResult = new File(manualConversionPath.replace("/", "\\"), shortSessionId + "\\" + shortSessionId + ".result");

                    // # Recheck whether video is still failed or not
                    UCMGwSessionTO gwSession = findGwSessionByShortSessionId(session, shortSessionId);
                    // Only sessions still marked failed are restored, so running again over the
                    // same Final files does not overwrite a session that has already been
                    // repaired.
                    if ((gwSession != null) && (gwSession.getHasFailed())) {
                        // # Restore failed video, and marked has
                        // failed=false,converting=true,hash=HMAC
                        updateVideoGwSession(session, shortSessionId, failedVideo);

                        // When videos are kept in the archive folder, the blob just stored is
                        // copied out to the archive and replaced by the placeholder, so the
                        // database ends up holding only the marker.
                        if (isStoreInArchiveFolder) {
                            updateVideoGwSessionInArchiveFolder(session, shortSessionId, failedVideo, videoArchivingFolder);
                        }

                        updateHasFailedGwSession(session, shortSessionId, false);
                        updateIsConvertingGwSession(session, shortSessionId, true);
                        // Runs after the video and flags are stored, so the signed size is that of
                        // the restored video, or of the archived file when the placeholder is
                        // present.
                        updateHashGwSession(session, shortSessionId);

                        // # Video is successfully restored from manual
                        // conversion. Delete temporary chunks
                        if (fResult.exists()) {
                            // Chunks are removed from wherever they are stored: the archive chunk
                            // folder or the chunk table.
                            if (isStoreInArchiveFolder) {
                                deleteGwTemporaryVideoByIdInArchiveFolder(session, shortSessionId, videoArchivingFolder);
                            } else {
                                deleteGwTemporaryVideoById(session, shortSessionId);
                            }

                            // Removes the session's working folder from the manual conversion
                            // path. The copy in Final stays and is deleted on a later run through
                            // the not-failed branch.
                            deleteManualConversionData(session, shortSessionId, manualConversionPath);
                            result++;
                        } else {
                            logger.error("Failed to restore video for session id '" + shortSessionId + "', result file could not be found.");
                        }
                    } else if ((gwSession != null) && (!gwSession.getHasFailed())) {
                        // The session is no longer failed, so this Final copy has already been
                        // applied and is deleted.
                        if (!failedVideo.delete()) { // # Video already restored,
                            // delete it
                            logger.error("Failed to delete file '" + failedVideo.getCanonicalPath() + "'");
                        }
                    } else { // # Gateway session not found
                        logger.error("Could not restore failed video from file, gateway session with id '" + shortSessionId
                                + "' not found in the database or video already restored.");
                    }
                } catch (Exception e) {
                    // Only the message is logged, so a failure on one file leaves no stack trace
                    // and the next file is still processed.
                    logger.error(e.getLocalizedMessage());
                }
            }
        } catch (Throwable t) {
            logger.error(t,t);
        } finally {
            if (ml != null) {
                ml.exit();
            }
        }

        return result;
    }

    /**
     * Deletes the session's working folder under the manual conversion path, which holds the
     * chunks, the script and the converter output.
     */
    private void deleteManualConversionData(ISession session, String shortSessionId, String manualConversionPath) throws IOException {
        // # Validate manualConversionPath
        if (manualConversionPath == null) { throw new IOException("Manual conversion folder is null."); }

        // # Delete chunk video, final mp4 that was stored in Manual Conversion Folder
        File conversionChunkFolder = new File(manualConversionPath, shortSessionId);
        if (conversionChunkFolder.exists()) {
            FileUtils.deleteDirectory(conversionChunkFolder);
        }
    }

    public int updateVideoGwSessionInArchiveFolder(ISession session, String shortSessionId, File fMP4, String archiveFolder) throws IOException {
        // Copy final mp4 into archive folder
        File finalMp4InArchive = new File(archiveFolder, shortSessionId + ".mp4");
        // The archived file is named after the shortSessionId plus .mp4, the name that
        // getVideoByShortSessionId and retrieveGwSessionSignData look for.
        FileUtils.copyFile(fMP4, finalMp4InArchive);

        // The file is copied before the placeholder is written, so the blob is replaced only once
        // the archived copy exists.
        return updateVideoGwSessionAsArchived(session, shortSessionId);
    }

    /**
     * Claims up to numOfSession unclaimed sessions for this server by writing its id into
     * processedBy, and returns how many rows it actually claimed. Reading and updating happen in
     * separate sessions, so the repeated "processedBy is null" condition keeps a row claimed by
     * another server in between from being taken over.
     */
    public int updateAndClaimGwSession(ISession session, int numOfSession) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.updateAndClaimGwSession", "numOfSession=" + numOfSession);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<String> listShortSessionId = findGwSessionNotProcessed(session, numOfSession);
            if ((listShortSessionId == null) || (listShortSessionId.isEmpty())) { return 0; }

            StringBuilder queryStr = new StringBuilder("update UCMGwSessionTO sess set sess.processedBy=? where sess.processedBy is null");
            // The id list is rendered into the query text by QueryHelper.buildInQuery, so the
            // server id is the only positional parameter.
            queryStr.append(" and sess.shortSessionId in ").append(QueryHelper.buildInQuery(listShortSessionId));

            List<Serializable> queryPrm = new ArrayList<Serializable>();
            queryPrm.add(context.getCompleteServer().getId());

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hs = sw.getSession();
            Query query = hs.createQuery(queryStr.toString());
            query.setMaxResults(numOfSession);
            for (int i = 0; i < queryPrm.size(); i++) {
                query.setParameter(i, queryPrm.get(i));
            }

            logger.debug("updateAndClaimGwSession [" + queryStr.toString() + "], params=" + queryPrm);

            int result = query.executeUpdate();
            logger.debug(result + " row(s) updated.");

            // The claim becomes visible to other servers only after this commit.
            sw.commit();

            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    /**
     * Claims one session for processedBy only if no server holds it yet. Returns 1 when the claim
     * succeeded, and 0 when the session is already claimed or does not exist.
     */
    public int updateGwSessionProcessedBy(ISession session, String shortSessionID, String processedBy) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepositoryGateway.updateGwSessionProcessedBy", "shortSessionID=" + shortSessionID, "processedBy=" + processedBy);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            StringBuilder queryStr = new StringBuilder("update UCMGwSessionTO sess set sess.processedBy=? where sess.processedBy is null and sess.shortSessionId=?");

            List<Serializable> queryPrm = new ArrayList<Serializable>();
            queryPrm.add(processedBy);
            queryPrm.add(shortSessionID);

            sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
            Session hs = sw.getSession();
            Query query = hs.createQuery(queryStr.toString());
            for (int i = 0; i < queryPrm.size(); i++) {
                query.setParameter(i, queryPrm.get(i));
            }

            logger.debug("updateGwSessionProcessedBy [" + queryStr.toString() + "], params=" + queryPrm);

            int result = query.executeUpdate();
            sw.commit();

            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
            ml.exit();
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> findGwSessionNotProcessed(ISession session, int numOfSession) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hs = sw.getSession();
            String queryStr = "select sess.shortSessionId from UCMGwSessionTO sess where sess.processedBy is null";

            Query query = hs.createQuery(queryStr);
            query.setMaxResults(numOfSession);

            logger.debug("findGwSessionNotProcessed [" + queryStr.toString() + "], numOfSession=" + numOfSession);

            return query.list();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Builds the select part for UCMGwSessionTO with every field prefixed by the alias and the
     * video replaced by its size. For example, "sess" with shortSessionId and video gives "select
     * sess.shortSessionId, length(sess.video) from UCMGwSessionTO sess", or bit_length on SQL
     * Server.
     */
    private String getSQLUCMGwSession(String aliasName, List<String> fields) {
        DbType dbType = UCMRepositoryHelper.getDbType();

        StringBuffer sql = new StringBuffer("select ");
        for (String field : fields) {
            // A comma goes before every field except the first element of the list.
            if (!fields.get(0).equals(field)) {
                sql.append(", ");
            }

            if (!"video".equals(field)) {
                sql.append(aliasName).append(".").append(field);
            } else {
                if (dbType == DbType.SQLServer) {
                    sql.append("bit_length(").append(aliasName).append(".").append(field).append(")");
                } else {
                    sql.append("length(").append(aliasName).append(".").append(field).append(")");
                }
            }
        }
        sql.append(" from UCMGwSessionTO ").append(aliasName);

        return sql.toString();
    }

    /**
     * Filters the session folder names in a chunk folder. A name is accepted when it is a
     * directory, passes the optional hasFailed and processedBy checks made against the database,
     * and holds more chunk files in the requested processed state than getNumberOfChunk(). Each
     * folder can cost up to two queries, run with the context's server session rather than the
     * caller's.
     */
    private class FileFilterGwTmpVideo implements FilenameFilter {

        private UCMGwParams searchParams;

        public FileFilterGwTmpVideo(UCMGwParams searchParams) {
            this.searchParams = searchParams;
        }

        @Override
        public boolean accept(File chunkFolder, String filename) {
            File shortSessionIdFolder = new File(chunkFolder, filename);
            if (shortSessionIdFolder.isDirectory()) {
                // # Validate whether video conversion is failed or not
                if (searchParams.getIsHasFailed() != -1) {
                    boolean isHasFailed = isVideoConversionFailed(context.getServerSession(), filename);
                    // getIsHasFailed() of 1 requires a failed conversion and 0 requires one that
                    // has not failed. A mismatch rejects the folder.
                    if ((searchParams.getIsHasFailed() == 1) != isHasFailed) {
                        return false;
                    }
                }

                // # Retrieve UCMGwSession object filtered based on shortSessionId and
                // processedBy
                if (searchParams.getProcessedBy() != null) {
                    UCMGwSessionTO gwSession = findGwSessionProcessedBy(context.getServerSession(), filename, searchParams.getProcessedBy());
                    // A null result means the session is missing or claimed by another server, and
                    // either case rejects the folder.
                    if (gwSession == null) { return false; }
                }

                // # Create filename filter based on searchParams
                TmpVideoFileFilterEngine fileProcessedFilter = new TmpVideoFileFilterEngine(TmpVideoFileFilterEngine.FILTER_IS_VIDEO_BEING_PROCESSED, String
                        .valueOf(searchParams.getIsBeingProcessed() == 1));

                // # Generate chunk videos based on filename filter
                File[] chunkVideos = shortSessionIdFolder.listFiles(fileProcessedFilter);

                // # Return true(accept file) when the number of chunk videos is bigger
                // than
                // searchParams.getNumberOfChunk()
                if (chunkVideos.length > searchParams.getNumberOfChunk()) { return true; }
            }

            return false;
        }
    }

    /**
     * Accepts every name except those ending in .chunk, so cleanResultFileInArchiveFolder also
     * deletes .processed files. A non-empty subdirectory such as PartialMp4 is not removed,
     * because File.delete only removes empty directories.
     */
    private class FileFilterResultFileInArchiveFolder implements FilenameFilter {

        public FileFilterResultFileInArchiveFolder() {
        }

        @Override
        public boolean accept(File folder, String filename) {
            if (filename.endsWith(".chunk")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * FilenameFilter selected by filterId. One mode accepts chunk files by processed state
     * (.processed when filterValue is "true", .chunk when it is "false"); another accepts chunk
     * files whose numeric name lies within an inclusive "from,to" range.
     */
    private class TmpVideoFileFilterEngine implements FilenameFilter {

        private static final String FILTER_IS_RAW_VIDEO = "IsRawVideo";
        private static final String FILTER_IS_VIDEO_BEING_PROCESSED = "IsVideoBeingProcessed";
        private static final String FILTER_SEQUENCE_BETWEEN = "SequenceBetween";

        private final String filterId;
        private final String filterValue;

        public TmpVideoFileFilterEngine(String filterId, String filterValue) {
            this.filterId = filterId;
            this.filterValue = filterValue;
        }

        @Override
        public boolean accept(File file, String filename) {
            boolean accepted = false;

            if (FILTER_IS_RAW_VIDEO.equals(filterId) && "false".equals(filterValue)) {
                File parentFile = file.getParentFile();
                accepted = (parentFile.isDirectory() && parentFile.getName().equals("PartialMp4"));
            } else if (FILTER_IS_VIDEO_BEING_PROCESSED.equals(filterId)) {
                if (!isVideoChunkFileValid(filename)) { return false; }
                if ("true".equals(filterValue) && filename.endsWith(".processed")) {
                    accepted = true;
                } else if ("false".equals(filterValue) && filename.endsWith(".chunk")) {
                    accepted = true;
                }
            } else if (FILTER_SEQUENCE_BETWEEN.equals(filterId)) {
                try {
                    if (!isVideoChunkFileValid(filename)) { return false; }
                    // The sequence is the text before the last dot. For example,
                    // "000000007.processed" gives 7, which the range "5,9" accepts. A non-numeric
                    // name or range throws and is rejected in the catch.
                    int posExt = filename.lastIndexOf(".");
                    String strSequence = filename.substring(0, posExt);
                    int sequence = Integer.valueOf(strSequence);

                    String[] range = filterValue.split(",");
                    // A range without exactly two parts, such as "5", rejects every file.
                    if (range.length != 2) { return accepted; }
                    int from = Integer.valueOf(range[0]);
                    int to = Integer.valueOf(range[1]);

                    if (sequence >= from && sequence <= to) { return true; }
                } catch (Exception e) {
                    // # Unparsable sequence or range is not accepted
                }
            }

            return accepted;
        }
    }

    /**
     * Accepts names ending in .chunk or .processed that contain at least one digit. "a1.chunk"
     * passes here, but its sequence does not parse, so the later steps reject it or fail on it.
     */
    private boolean isVideoChunkFileValid(String filename) {
        if (TypeUtil.stringEmpty(filename, true)) { return false; }
        if (!filename.endsWith(".chunk") && !filename.endsWith(".processed")) { return false; }
        if (!filename.contains(".")) { return false; }
        if (!filename.matches(".*\\d.*")) { return false; }
        return true;
    }

    /**
     * Builds a UCMTmpVideoTO from a chunk file: the id and raw flag come from the arguments, the
     * sequence from the file name, the processed flag from the extension and the content from the
     * whole file. Returns null for a name that fails isVideoChunkFileValid. On a failure after
     * construction, the partly filled object is returned.
     */
    private UCMTmpVideoTO genTmpVideoFromFile(String shortSessionId, File file, boolean isBeingProcessed, boolean isRaw) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMRepository.genTmpVideoFromFile()", "shortSessionId=" + shortSessionId, "File=" + file, "isBeingProcessed=" + isBeingProcessed,
                "isRaw=" + isRaw);
        UCMTmpVideoTO tmp = null;
        try {
            // # Validate file
            if (!isVideoChunkFileValid(file.getName())) { return null; }

            // # Generate temporary video object based on file
            tmp = new UCMTmpVideoTO();
            tmp.setShortSessionId(shortSessionId);
            tmp.setIsBeingProcessed(isBeingProcessed);
            tmp.setIsRaw(isRaw);

            // # Parse Sequence from filename
            String filename = file.getName();
            // The sequence is the text before the last dot. For example, "000000042.chunk" gives
            // 42.
            int posExt = filename.lastIndexOf(".");
            String sequence = filename.substring(0, posExt);
            tmp.setSequence(Integer.valueOf(sequence));

            // # Set IsBeingProcessed based on extension. Use .processed or .chunk
            // for that purpose
            String ext = filename.substring(posExt);
            // The extension overrides the isBeingProcessed argument set above, so a .processed
            // file is always marked as processed.
            tmp.setIsBeingProcessed((".processed".equals(ext)) ? true : false);

            // # Convert File into byte array and set to tmp video
            byte[] videoInByte = FileUtils.readFileToByteArray(file);
            if (videoInByte != null) {
                // The whole file is held in memory as a Hibernate blob.
                tmp.setVideoChunk(Hibernate.createBlob(videoInByte));
            }
        } catch (Exception e) {
            logger.error("Failed to generate temporary video from file, msg= " + e.getLocalizedMessage(), e);
            return tmp;
        } finally {
            ml.exit();
        }

        return tmp;
    }

    private String checkedVideoFileName(String filename) throws IOException {
        // A name that contains a directory part does not equal its own last path element and is
        // rejected. For example, "../x.mp4" becomes "x.mp4" through getName, so it throws.
        if (!filename.equals(new File(filename).getName())) {
            throw new IOException("Invalid video file name: " + filename);
        }
        return filename;
    }

    /**
     * The stream is copied byte by byte. A read or write failure is raised as a
     * DatabaseException, and the returned length is that of the written file.
     */
    private long saveOutputStream(File file, InputStream inputstream) {
        OutputStream f = null;
        try {
            f = new FileOutputStream(file);
            int c;
            // Each byte is a separate read and write on unbuffered streams, one call per byte of
            // the video.
            while ((c = inputstream.read()) > -1) {
                f.write(c);
            }
            // Closing here makes the file length final before it is measured. The second close in
            // finally has nothing left to do.
            f.close();
        } catch (Exception e) {
            throw new SystemException.DatabaseException("Failed to save video stream", e);
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (Throwable t) {
                logger.error("Exception occured when closing output stream.");
            }
        }

        return file.length();
    }

    /**
     * Computes the file path of a chunk without creating anything. For example, a raw, unprocessed
     * chunk with sequence 42 maps to the session folder under chunkFolder and the name
     * 000000042.chunk, and a non-raw one maps to the same name inside the PartialMp4 subfolder.
     */
    private File convertGwTmpVideoToFile(ISession session, UCMTmpVideoTO tmpVideo, File chunkFolder) {
        // # Preconditioning
        if (tmpVideo.getShortSessionId() == null) { throw new IllegalArgumentException("Short session id attribute of temporary video is null!"); }
        if (tmpVideo.getSequence() == null) { throw new IllegalArgumentException("Sequence attribute of temporary video is null!"); }

        File shortSessionIdFolder = new File(chunkFolder, tmpVideo.getShortSessionId());
        // Zero-padding to 9 digits makes name order match sequence order up to 999999999. Larger
        // sequences print in full.
        StringBuilder filename = new StringBuilder(String.format("%09d", tmpVideo.getSequence()));
        if (tmpVideo.getIsBeingProcessed()) {
            filename.append(".processed");
        } else {
            filename.append(".chunk");
        }

        // # Determine will be whether stored in shortSessionIdFolder or partialMp4Folder
        File videoFile = null;
        if (tmpVideo.getIsRaw()) {
            videoFile = new File(shortSessionIdFolder, filename.toString());
        } else {
            File partialMP4Folder = new File(shortSessionIdFolder, "PartialMp4");
            videoFile = new File(partialMP4Folder, filename.toString());
        }
        return videoFile;
    }

    /**
     * Deletes every file in the session's chunk folder except the .chunk files, using
     * FileFilterResultFileInArchiveFolder. A missing chunk folder is logged as an error, and a
     * missing session folder returns silently.
     */
    public void cleanResultFileInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) {
        // # Validate chunkFolder
        if ((chunkFolder == null) || (!chunkFolder.exists())) {
            logger.error("Clean result files in archive folder failed, chunk folder doesn't exist. shortSessionId=" + shortSessionId);
            return;
        }

        File shortSessionIdFolder = new File(chunkFolder, shortSessionId);
        if (!shortSessionIdFolder.exists()) { return; }

        // # Delete all files except the chunk files
        File[] filesToDelete = shortSessionIdFolder.listFiles(new FileFilterResultFileInArchiveFolder());
        if ((filesToDelete == null) || (filesToDelete.length < 1)) { return; }

        for (File file : filesToDelete) {
            // Each result is only traced. A file that cannot be deleted does not stop the loop.
            boolean isDeleted = file.delete();
            logger.trace("Deleted file in archive folder '" + file.getName() + "' " + isDeleted);
        }
    }

    /**
     * Builds a Windows batch script that joins the chunks into chunks.ucm with copy /b, converts
     * it to the session's MP4 with ucm2mp4.exe, and, when a .result file appears, copies the MP4
     * to Final and the log to logs. Chunk names in the script are relative, so it has to run from
     * the session folder the chunks were written to. The chunks are joined in list order.
     */
    private String generateManualVideoConversionScript(List<UCMTmpVideoTO> tmpVideos, String shortSessionId, String ucmconverterFolder, String manualConversionPath) {
        // # Header
        StringBuilder script = new StringBuilder("@echo off").append("\n");
        // The paths are quoted so that folders containing spaces still work as single arguments.
        script.append("set UCM_CONVERTER_FOLDER=\"").append(ucmconverterFolder.replace("/", "\\")).append("\"").append("\n");
        script.append("set MANUAL_CONVERSION_FOLDER=\"").append(manualConversionPath.replace("/", "\\")).append("\"").append("\n");
        script.append("set SHORT_SESSION_ID=").append(shortSessionId).append("\n");
        script.append("\n");
        script.append("IF EXIST %MANUAL_CONVERSION_FOLDER%\\Final GOTO START_CONVERSION").append("\n");
        script.append("mkdir %MANUAL_CONVERSION_FOLDER%\\Final").append("\n");
        script.append("\n");

        // # Step 1 (Combine chunk videos into one chunks.ucm)
        script.append(":START_CONVERSION").append("\n");
        script.append("echo Combine all video chunks..").append("\n");
        // # Summarized based on PART_SIZE
        List<String> partChunks = new ArrayList<String>();
        // Chunks are joined in groups of three per copy /b command.
        int PART_SIZE = 3;
        for (int i = 0; i < tmpVideos.size(); i++) {
            String chunkFileName = String.format("%09d", tmpVideos.get(i).getSequence()) + ".chunk";
            partChunks.add(chunkFileName);
            // # Generate part script if partChunk is full or chunkVideo is end of the list
            if ((((i + 1) % PART_SIZE) == 0) || ((i + 1) == tmpVideos.size())) {
                // For example, five chunks with sequences 1 to 5 give "copy /b
                // 000000001.chunk+000000002.chunk+000000003.chunk chunks.ucm" and then "copy /b
                // chunks.ucm+000000004.chunk+000000005.chunk chunks.ucm".
                script.append("copy /b ");
                for (int j = 0; j < partChunks.size(); j++) {
                    if (j == 0) {
                        // # Every part after the first one appends to the existing chunks.ucm
                        if (i >= PART_SIZE) {
                            script.append("chunks.ucm+");
                        }
                    } else {
                        script.append("+");
                    }
                    script.append(partChunks.get(j));
                }
                partChunks.clear();
                script.append(" chunks.ucm\n");
            }
        }
        script.append("\n");

        // # Step 2 (Convert from chunks.ucm into ucm2mp4)
        script.append("echo Converting..").append("\n");
        // The converter is called with the joined file and the session's MP4 name, relative to the
        // current folder.
        script.append("%UCM_CONVERTER_FOLDER%\\ucm2mp4.exe chunks.ucm %SHORT_SESSION_ID%.mp4").append("\n");
        script.append("\n");

        // # Step 3 (Jump to the end-of-file, if there's no result file)
        script.append("IF NOT EXIST %SHORT_SESSION_ID%.result GOTO EXIT").append("\n");
        script.append("\n");

        // # Step 4 (Copy final mp4 into completedFolder)
        script.append("echo Copying final mp4 to target folder..").append("\n");
        // restoreFailedVideo later reads this copy in Final.
        script.append("copy %SHORT_SESSION_ID%.mp4 %MANUAL_CONVERSION_FOLDER%\\Final").append("\n");
        script.append("\n");

        // # Step 5 (Backup log & result file)
        script.append("echo Backup log and result files..").append("\n");
        script.append("IF EXIST %MANUAL_CONVERSION_FOLDER%\\logs GOTO BACKUP_LOG").append("\n");
        script.append("mkdir %MANUAL_CONVERSION_FOLDER%\\logs").append("\n");
        script.append("\n");
        script.append(":BACKUP_LOG").append("\n");
        // Without a log file, the script jumps straight to the end.
        script.append("IF NOT EXIST %SHORT_SESSION_ID%.log GOTO EXIT").append("\n");
        script.append("copy %SHORT_SESSION_ID%.log %MANUAL_CONVERSION_FOLDER%\\logs\\%SHORT_SESSION_ID%.log").append("\n");
        script.append("\n");

        // # Footer
        script.append(":EXIT");
        script.append("\n");
        script.append("\n");

        return script.toString();
    }

    /**
     * Returns the canonical path of the converter folder named by SystemProperties, or null when
     * that folder is missing or lacks a required file. A null property value makes the File
     * constructor throw; that error is caught and logged and the method returns null.
     */
    private String getUcmConverterFolder() throws IOException {
        File converterFolder = null;
        try {
            String ucmconverterFolder = SystemProperties.getUCMConverterFolder();
            logger.info("UCM Converter Folder: " + ucmconverterFolder);

            // # Validate ucmconverterFolder
            converterFolder = new File(ucmconverterFolder);
            boolean isConverterFolderReady = true;
            if (!converterFolder.exists()) {
                logger.error("\"" + ucmconverterFolder + "\" is not found.");
                isConverterFolderReady = false;
            }
            // Both checks have to pass. Each failure has already been logged, so the caller only
            // sees null.
            if (!isConverterFolderReady || !validateRequiredLibrary(converterFolder)) { return null; }
        } catch (Throwable t) {
            logger.error(t,t);
        }
        return converterFolder == null ? null : converterFolder.getCanonicalPath();
    }

    /**
     * Requires all ten listed file names to be present in the converter folder, matched exactly
     * and case-sensitively. The first missing one is logged and checking stops. A null listing,
     * which means the path is not a readable directory, also fails.
     */
    private boolean validateRequiredLibrary(File converterFolder) throws IOException {
        boolean isRequiredLibraryReady = true;
        String[] MANDATORY_FILE_LIST = new String[] { "avcodec-55.dll", "avdevice-55.dll", "avfilter-3.dll", "avformat-55.dll", "avutil-52.dll", "ffmpeg.exe", "postproc-52.dll",
                "swresample-0.dll", "swscale-2.dll", "ucm2mp4.exe" };
        String[] sFileList = converterFolder.list();
        if (sFileList != null) {
            ArrayList<String> fileList = new ArrayList<String>(Arrays.asList(sFileList));
            for (String e : MANDATORY_FILE_LIST) {
                if (fileList.indexOf(e) == -1) {
                    logger.error("File " + e + " not found in " + converterFolder.getCanonicalPath());
                    isRequiredLibraryReady = false;
                    break;
                }
            }
        } else {
            logger.error(converterFolder.getCanonicalPath() + " is empty.");
            isRequiredLibraryReady = false;
        }

        return isRequiredLibraryReady;
    }

    private void reportEvent(ISession session, IUser actor, EnumConstant.EventTypeTO type, String message, EventResult result) {
        // Builds a UCM event for the domain store with the given type, actor, message and result,
        // and hands it to the context's event service. The manual-conversion methods use it to
        // report failures before rethrowing.
        UCMEvent ucmEvent = new UCMEvent(session, null, null, IUserStore.DOMAIN_STORE_ID, null);
        ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type, null, actor, result);
        ucmEvent.setMessage(message);
        IResponse res = ucmEvent.toEventResponseData(null);
        IEvent event = ucmEvent.toEvent(res);
        context.getEventService().reportEvent(event);
    }
}
