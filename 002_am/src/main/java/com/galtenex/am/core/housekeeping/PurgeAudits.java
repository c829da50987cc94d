/*
 * Deletes audit records older than the policy's retention period, and their audit attributes, for
 * each server returned by QueryUtil, and optionally deletes attributes whose audit row no longer
 * exists. For each server, housekeep calls purgeAuditsAndAuditAttributes and then, if the
 * "purgeOrphanedAuditAttrs" policy attribute is set, purgeOrphanedAuditAttributes. Each of those
 * first counts the matching rows, then picks a path from the database product name read by
 * getDbName. For Oracle or SQL Server it runs a native row-limited delete repeatedly through JDBC;
 * otherwise it runs HQL deletes over consecutive id ranges. Every batch commits on its own, so an
 * exception partway leaves earlier batches deleted. One connection provider is shared by all
 * servers and closed once at the end.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IServer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Purges old audits and their audit attributes from the database.
 */
public class PurgeAudits extends AbstractHousekeepingFunction {
  private static final Logger log = IHousekeepingFunction.Helper.getLogger(PurgeAudits.class);
  /**
   * Hibernate query to get the audit records count.
   */
  public static final String QUERY_COUNT_AUDIT = "select min(id), max(id), count(id) from Audit where reportedTime < :reportedTime and serverId = :serverId";


  /**
   * Hibernate delete query.
   */
  public static final String QUERY_DELETE_AUDIT = "delete from Audit where (id >= :lower and id <= :upper) and (reportedTime < :reportedTime) and (serverId = :serverId)";
  /**
   * Native SQL Server delete; TOP(?) caps the rows removed per statement, so the batch size is
   * parameter 1, ahead of the cutoff time and server id.
   */
  public static final String QUERY_DELETE_AUDIT_MSSQL = "delete TOP(?) from am_audit where (au_reported_time < ?) and (au_server_id = ?)";
  /**
   * Native Oracle delete; here the rownum cap is the last parameter, after the cutoff time and
   * server id.
   */
  public static final String QUERY_DELETE_AUDIT_ORACLE = "delete from am_audit where (au_reported_time < ?) and (au_server_id = ?) and (rownum <= ?)";

  /**
   * Hibernate delete query for relevant audit attribute.
   */
  public static final String QUERY_DELETE_AUDITATTR = "delete from AuditAttribute where serverId = :serverId and auditId in " +
          "(select id from Audit where (id >= :lower and id <= :upper) and (reportedTime < :reportedTime) and (serverId = :serverId))";

  /**
   * This query is to check how many audit attributes are orphaned, that is, its audit is already gone.
   */
  public static final String QUERY_COUNT_ORHPANED_AUDITATTR = "select min(auditId), max(auditId), count(auditId) from AuditAttribute where serverId = :serverId and auditId not in " +
          "(select id from Audit where serverId = :serverId)";


  /**
   * HQL delete limited to one auditId range per call, so the generic path can split orphan removal
   * into batches.
   */
  public static final String QUERY_DELETE_ORHPANED_AUDITATTR = "delete from AuditAttribute where serverId = :serverId and " +
          "auditId >= :lower and auditId <= :upper and " +
          "auditId not in (select id from Audit where serverId = :serverId)";
  /**
   * Bound parameters are batch size, then the server id twice: once for the attribute filter and
   * once for the subquery.
   */
  public static final String QUERY_DELETE_ORHPANED_AUDITATTR_MSSQL = "delete TOP(?) from am_audit_attr where aa_server_id = ? and " +
          "aa_id not in (select au_id from am_audit where au_server_id = ?)";
  /**
   * Bound parameters are the server id twice, then the rownum cap.
   */
  public static final String QUERY_DELETE_ORHPANED_AUDITATTR_ORACLE = "delete from am_audit_attr where aa_server_id = ? and " +
          "aa_id not in (select au_id from am_audit where au_server_id = ?) and (rownum <= ?)";

  /**
   * Purging audit records by executing Hibernate delete query.
   */
  @Override
  public void housekeep() {
    IHousekeepingPolicy policy = task.getPolicy();
    IDbConnectionProvider connProvider = DbConnectionProviderFactory.newConnectionProvider(null);
    try {

      long now = new Date().getTime();
      // 86400000 is the number of milliseconds in a day, and the L makes the product a long; e.g.
      // 30 days gives 2,592,000,000 ms, which would overflow an int.
      Date minDate = new Date(now - policy.getPurgeAuditsMaxDays().intValue() * 86400000L);
      // A batch size of zero or less is raised to 1, so the id-range loops always advance and the
      // native loops always decrease their count.
      int recordPerTrans = (policy.getRecordsPerTransaction().intValue() <= 0 ? 1 : policy.getRecordsPerTransaction().intValue());

      log.info("Deleting audits older than " + minDate + ", max records per batch is " + recordPerTrans);
      List<IServer> listServer = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
      Iterator<IServer> iter = listServer.iterator();
      while (iter.hasNext()) {
        IServer server = iter.next();
        purgeAuditsAndAuditAttributes(connProvider, server, recordPerTrans, minDate);
        if (policy.getAttributeBooleanValueWithDefault("purgeOrphanedAuditAttrs")) {
          purgeOrphanedAuditAttributes(connProvider, server, recordPerTrans);
        }
      }
    } finally {
      try {
        // Closed in finally so the provider is released even when a server's purge throws; a
        // failure while closing is only logged.
        connProvider.close();
      } catch (Throwable t) {
        log.info("Exception occurred when closing db connection provider", t);
      }
    }
  }

  /**
   * Returns the JDBC product name of a connection borrowed from the provider, or null if the
   * metadata call fails. Callers treat a null or blank name as the generic Hibernate path. The
   * connection is handed back through closeConnection in every case.
   */
  private String getDbName(IDbConnectionProvider connProvider) {
    String dbName = null;
    Connection conn = connProvider.getConnection();
    try {
      try {
        dbName = conn.getMetaData().getDatabaseProductName();
      } catch (Exception ex) {
        // Won't worry about the exception here, just plays safe
        log.info("Failed to get the databse name from the connection provider, purging will be continued.");
        return dbName;
      }
    } finally {
      try {
        connProvider.closeConnection(conn);
      } catch (Exception ex) {
        log.info("Exception occurred when closing connection", ex);
      }
    }
    return dbName;
  }

  private void purgeAuditsAndAuditAttributes(IDbConnectionProvider connProvider, IServer server, int recordPerTrans, Date minDate) {
    // The count step runs in its own session, which is closed before any delete starts.
    int serverIdInt = server.getIdInteger();
    long recordCount = 0;
    long minId = 0, maxId = 0;
    HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
    try {
      Session session = wrapper.getSession();
      Query query = session.createQuery(QUERY_COUNT_AUDIT).setParameter("reportedTime", minDate).setParameter("serverId", serverIdInt);
      List<?> list = query.list();
      // The aggregate query returns one row; min, max and count come back null when nothing
      // matches, and each null is read as 0, so recordCount stays 0 and the purge is skipped.
      if (list.get(0) != null) {
        Object[] array = (Object[]) list.get(0);
        minId = (array[0] == null ? 0 : ((Number)array[0]).longValue());
        maxId = (array[1] == null ? 0 : ((Number)array[1]).longValue());
        recordCount = (array[2] == null ? 0 : ((Number)array[2]).longValue());
      }
      log.info("Server " + server.getIdInteger() + " (" + server.getId() + ") has " + recordCount + " audit records with minId=" + minId + ", maxId=" + maxId);
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
    } finally {
      wrapper.close();
    }

    // Because the finally block below runs even on the early returns, the per-server total is
    // logged on every path. On the vendor paths the attribute total stays 0.
    if (recordCount > 0){
      long total_audits = 0, total_attrs = 0;
      try {
        String dbName = getDbName(connProvider);
        if (!TypeUtil.stringEmpty(dbName, true)){
          // Matching is by substring of the product name. Oracle is checked before SQL Server, and
          // any other name falls through to the id-range loop.
          if (dbName.indexOf("Oracle") >=0){
            log.info("Starting purging Audits for Oracle server.");
            total_audits = purgeAudits4ORACLE(connProvider, minDate, serverIdInt, recordPerTrans, recordCount);
            log.info("Finished purging Audits for Oracle server with " + total_audits + " records purged.");
            return;
          } else if (dbName.indexOf("SQL Server") >=0){
            log.info("Starting purging Auditsfor MSSQL server.");
            total_audits = purgeAudits4MSSQL(connProvider, minDate, serverIdInt, recordPerTrans, recordCount);
            log.info("Finished purging Audits for MSSQL server with " + total_audits + " records purged.");
            return;
          }
        }
        // Walks the id span in fixed windows. For example, minId 100, maxId 2599 and batch 1000
        // give [100,1099], [1100,2099] and [2100,2599]. Gaps in the ids mean a window can delete
        // fewer rows than the batch size, or none.
        for (long lower = minId; lower <= maxId; lower += recordPerTrans) {
          //Break it into small batches
          wrapper = getSessionWrapper();
          try {
            Session session = wrapper.getSession();
            long upper = lower + recordPerTrans -1;
            if (upper > maxId){
              upper = maxId;
            }
            // Attributes are deleted before their audits because this subquery selects the audits
            // in the same window; if the audits went first, it would match nothing and the
            // attributes would remain.
            Query query = session.createQuery(QUERY_DELETE_AUDITATTR).setParameter("lower", lower).setParameter("upper", upper)
                    .setParameter("reportedTime", minDate).setParameter("serverId", serverIdInt);
            int count_attrs = query.executeUpdate();
            if (log.isDebugEnabled()){
              log.debug("Deleted audit attributes id from " + lower + " to " + upper + ", " +  count_attrs + " records deleted");
            }
            query = session.createQuery(QUERY_DELETE_AUDIT).setParameter("lower", lower).setParameter("upper", upper)
                    .setParameter("reportedTime", minDate).setParameter("serverId", serverIdInt);

            int count_audits = query.executeUpdate();
            if (log.isDebugEnabled()){
              log.debug("Deleted audit id from " + lower + " to " + upper + ", " +  count_audits + " records deleted");
            }

            // One commit per window keeps each transaction to at most recordPerTrans audits and
            // their attributes.
            wrapper.commit();
            log.info("Commit transaction, deleted audits with id from " + lower + " to " + upper + ", audits records="+ count_audits + ", audit attributes records=" + count_attrs);
            total_attrs += count_attrs;
            total_audits += count_audits;
          } finally {
            wrapper.close();
          }
        }
      } catch (Exception e) {
        throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
      } finally{
        log.info("In total, for this server, number of records deleted: audits=" + total_audits + ", audit attributes=" + total_attrs);
      }
    }

  }

  /**
   * Same structure as the audit purge, but the match is any attribute whose auditId has no Audit
   * row for this server, with no age limit. Exceptions from the count step are not wrapped, unlike
   * in purgeAuditsAndAuditAttributes.
   */
  private void purgeOrphanedAuditAttributes(IDbConnectionProvider connProvider, IServer server, int recordPerTrans) {
    int serverIdInt = server.getIdInteger();
    long recordCount = 0;
    long minId = 0, maxId = 0;

    log.info("Purging orphaned audit attributes is enabled");
    HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(true);
    try {
      Session session = wrapper.getSession();
      Query query = session.createQuery(QUERY_COUNT_ORHPANED_AUDITATTR).setParameter("serverId", serverIdInt);
      List<?> list = query.list();
      if (list.get(0) != null) {
        Object[] array = (Object[]) list.get(0);
        minId = (array[0] == null ? 0 : ((Number)array[0]).longValue());
        maxId = (array[1] == null ? 0 : ((Number)array[1]).longValue());
        recordCount = (array[2] == null ? 0 : ((Number)array[2]).longValue());
      }
      log.info("Server " + server.getIdInteger() + " (" + server.getId() + ") has " + recordCount + " orphaned audit attributes records with minId=" + minId + ", maxId=" + maxId);
    } finally {
      wrapper.close();
    }

    if (recordCount > 0){
      long total_attrs = 0;
      try {
        String dbName = getDbName(connProvider);
        if (!TypeUtil.stringEmpty(dbName, true)){
          if (dbName.indexOf("Oracle") >=0){
            log.info("Starting purging OrphanedAuditAttributes for Oracle server.");
            total_attrs = purgeOrphanedAuditAttributes4ORACLE(connProvider, serverIdInt, recordPerTrans, recordCount);
            log.info("Finished purging OrphanedAuditAttributes for Oracle server with " + total_attrs + " records purged.");
            return;
          } else if (dbName.indexOf("SQL Server") >=0){
            log.info("Starting purging OrphanedAuditAttributes for MSSQL server.");
            total_attrs = purgeOrphanedAuditAttributes4MSSQL(connProvider, serverIdInt, recordPerTrans, recordCount);
            log.info("Finished purging OrphanedAuditAttributes for Oracle server with " + total_attrs + " records purged.");
            return;
          }
        }
        // The window runs over auditId, not the attribute's own id, so one window can remove more
        // than recordPerTrans rows when several attributes share an audit.
        for (long lower = minId; lower <= maxId; lower += recordPerTrans) {
          wrapper = getSessionWrapper();
          try {
            Session session = wrapper.getSession();
            long upper = lower + recordPerTrans -1;
            if (upper > maxId){
              upper = maxId;
            }
            Query query = session.createQuery(QUERY_DELETE_ORHPANED_AUDITATTR).setParameter("lower", lower).setParameter("upper", upper)
                    .setParameter("serverId", serverIdInt);
            int count_attrs = query.executeUpdate();
            if (log.isDebugEnabled()){
              log.debug("Deleted orphaned audit attributes id from " + lower + " to " + upper + ", " +  count_attrs + " records deleted");
            }
            wrapper.commit();
            log.info("Commit transaction, deleted orhpaned audit attributes with id from " + lower + " to " + upper + ", audit attributes records=" + count_attrs);
            total_attrs += count_attrs;
          } finally {
            wrapper.close();
          }
        }
      } catch (Exception e) {
        throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
      } finally{
        log.info("In total, for this server, number of records deleted: orphaned audit attributes=" + total_attrs);
      }
    }
  }
  
  /**
   * Each pass borrows a connection, deletes at most recordPerTrans rows and commits. The number of
   * passes comes from the earlier count, not from the rows actually deleted: a count of 2500 with
   * batch 1000 gives three passes (2500, 1500, 500). The return value is the sum of the reported
   * update counts.
   */
  private long purgeAudits4ORACLE(IDbConnectionProvider connProvider, Date minDate, int serverIdInt, int recordPerTrans, long recordCount) throws Exception{
    //Timestamp uses JAVA type
    Connection conn = null;
    PreparedStatement query = null;
    long deleted = 0;
    // setTimestamp needs a java.sql.Timestamp, so the cutoff Date is converted once, outside the
    // loop.
    Timestamp dateTime = new Timestamp(minDate.getTime());
    while (recordCount > 0){
      try {
        conn = connProvider.getConnection();
        query = conn.prepareStatement(QUERY_DELETE_AUDIT_ORACLE);
        query.setTimestamp(1, dateTime);
        query.setInt(2, serverIdInt);
        query.setInt(3, recordPerTrans);
        deleted += query.executeUpdate();
        conn.commit();
        // Subtracting the full batch size rather than the rows deleted makes the loop end after
        // the counted number of batches, even if fewer rows matched.
        recordCount -= recordPerTrans;
      } finally{
        // The statement is closed before the connection, and each close failure is logged and
        // swallowed, so that a failure while closing cannot hide an exception from the delete.
        if (null != query) {
    			try {
    			  query.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db query statement.");
          }
    		}
        if (null != conn) {
    			try {
    			  conn.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db cnnection.");
          }
        }
      }
    }
    return deleted;
  }

  /**
   * Same pass-counting scheme as the Oracle variant, except that the cap is bound first because
   * TOP(?) comes before the WHERE clause.
   */
  private long purgeAudits4MSSQL(IDbConnectionProvider connProvider, Date minDate, int serverIdInt, int recordPerTrans, long recordCount) throws Exception{
    //Timestamp uses JAVA type
    Connection conn = null;
    PreparedStatement query = null;
    long deleted = 0;
    Timestamp dateTime = new Timestamp(minDate.getTime());
    while (recordCount > 0){
      try {
        conn = connProvider.getConnection();
        query = conn.prepareStatement(QUERY_DELETE_AUDIT_MSSQL);
        query.setInt(1, recordPerTrans);
        query.setTimestamp(2, dateTime);
        query.setInt(3, serverIdInt);
        deleted += query.executeUpdate();
        conn.commit();
        recordCount -= recordPerTrans;
      } finally{
        if (null != query) {
    			try {
    			  query.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db query statement.");
          }
        }
        if (null != conn) {
    			try {
    			  conn.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db cnnection.");
                    }
        }
      }
    }
    return deleted;
  }

  /**
   * Removes orphaned attributes in capped passes; the pass count is ceil(recordCount /
   * recordPerTrans), taken from the orphan count made earlier.
   */
  private long purgeOrphanedAuditAttributes4ORACLE(IDbConnectionProvider connProvider, int serverIdInt, int recordPerTrans, long recordCount) throws Exception {
    Connection conn = null;
    PreparedStatement query = null;
    long deleted = 0;
    while (recordCount > 0){
      try {
        conn = connProvider.getConnection();

        query = conn.prepareStatement(QUERY_DELETE_ORHPANED_AUDITATTR_ORACLE);
        query.setInt(1, serverIdInt);
        query.setInt(2, serverIdInt);
        query.setInt(3, recordPerTrans);
        deleted += query.executeUpdate();

        conn.commit();
        recordCount -= recordPerTrans;
      } finally{
        if (null != query) {
    			try {
    			  query.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db query statement.");
          }
    		}
        if (null != conn) {
    			try {
    			  conn.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db cnnection.");
          }
        }
      }
    }
    return deleted;
  }

  /**
   * SQL Server counterpart of the Oracle orphan purge; the TOP cap is parameter 1 and the server
   * id fills parameters 2 and 3.
   */
  private long purgeOrphanedAuditAttributes4MSSQL(IDbConnectionProvider connProvider, int serverIdInt, int recordPerTrans, long recordCount) throws Exception {
    Connection conn = null;
    PreparedStatement query = null;
    long deleted = 0;
    while (recordCount > 0){
      try {
        conn = connProvider.getConnection();
        query = conn.prepareStatement(QUERY_DELETE_ORHPANED_AUDITATTR_MSSQL);
        query.setInt(1, recordPerTrans);
        query.setInt(2, serverIdInt);
        query.setInt(3, serverIdInt);
        deleted += query.executeUpdate();
        conn.commit();
        recordCount -= recordPerTrans;
      } finally{
        if (null != query) {
    			try {
    			  query.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db query statement.");
          }
    		}
        if (null != conn) {
    			try {
    			  conn.close();
    			} catch (Throwable t){
            log.info("Exception occured, failed to close db cnnection.");
          }
        }
      }
    }
    return deleted;
  }
}
