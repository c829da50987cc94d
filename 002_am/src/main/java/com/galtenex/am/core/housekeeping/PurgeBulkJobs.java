/*
 * Deletes bulk jobs in Completed or Terminated status whose modified time is older than the
 * policy's retention period, together with the Attribute rows sharing their UUIDs. A first session
 * only reads the matching UUID and id pairs into Entry objects; a second session deletes the
 * attributes, then the jobs, and commits both in one transaction. All matching jobs go into a
 * single IN list, without batching.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Purge bulk jobs, with their attributes cleaned as well.
 *
 */
public class PurgeBulkJobs extends AbstractHousekeepingFunction {
  private static final Logger housekeepingLog = IHousekeepingFunction.Helper.getLogger(PurgeBulkJobs.class);
  private static final Logger log = LogManager.getLogger(PurgeDeletedJdbcUserStoreObjects.class);

  @Override
  public void housekeep() {
    IHousekeepingPolicy policy = task.getPolicy();

    long now = new Date().getTime();
    // 86400000l is milliseconds per day; the long literal keeps the product from overflowing int,
    // e.g. 60 days gives 5,184,000,000.
    Date minDate = new Date(now - policy.getPurgeBulkJobsMaxDays() * 86400000l);
    housekeepingLog.info("Delete executed bulk jobs older than " + minDate);

    List<Entry> entries;
    HibernatePersistenceProvider.SessionWrapper sessionWrapper = getSessionWrapper(true);
    try {
      Session session = sessionWrapper.getSession();
      Query query = session.createQuery("select UUID, id from BulkJob where (status = :status1 or status = :status2) and modifiedTime < :modifiedTime");
      query.setParameter("status1", EnumConstant.ObjectStatus.Completed);
      query.setParameter("status2", EnumConstant.ObjectStatus.Terminated);
      query.setParameter("modifiedTime", minDate);
      log.debug("Query: " + query.getQueryString());

      @SuppressWarnings("unchecked")
      List<Object[]> queryResult = query.list();

      entries = Entry.toEntryList(queryResult);

      housekeepingLog.info("Number of bulk jobs to housekeep: " + queryResult.size() + " ==> " + Entry.dumpIds(entries));
    } finally {
      sessionWrapper.close();
    }

    // Nothing to delete, so no write session is opened; this also avoids binding an empty IN list.
    if (entries == null || entries.isEmpty()) {
      return;
    }

    // Attributes are deleted before the jobs, and a single commit covers both, so the two
    // deletions are committed together.
    sessionWrapper = getSessionWrapper();
    try {
      Session session = sessionWrapper.getSession();

      // Purge bulk job attached attributes
      purgeAttributes(session, entries);

      // Purge bulk jobs
      purgeBulkJobs(session, entries);

      // Save changes
      sessionWrapper.commit();
    } finally {
      sessionWrapper.close();
    }
  }

  /**
   * Holds one matched row: the UUID used as the delete key and the id used in log output.
   */
  private static class Entry {
    private final String uuid;
    private final String id;

    private Entry(String uuid, String id) {
      this.uuid = uuid;
      this.id = id;
    }

    @Override
    public String toString() {
      return id + " (" + uuid + ")";
    }

    /**
     * Each row is read as [UUID, id], in the select order, and both columns are cast to String; a
     * null result gives an empty immutable list.
     */
    private static List<Entry> toEntryList(List<Object[]> queryResult) {
      if (queryResult == null) {
        return Collections.emptyList();
      }

      List<Entry> result = new ArrayList<Entry>();
      for (Object[] i : queryResult) {
        result.add(new Entry((String)i[0], (String)i[1]));
      }
      return result;
    }

    /**
     * Builds a comma-separated id list for the log, e.g. "7, 9, 12", or "(empty)" when there are
     * no entries.
     */
    private static StringBuilder dumpIds(List<Entry> entries) {
      if (entries == null || entries.isEmpty()) {
        return new StringBuilder("(empty)");
      }

      StringBuilder sb = new StringBuilder();
      boolean isFirst = true;
      for (Entry i : entries) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(", ");
        }
        sb.append(i.id);
      }
      return sb;
    }
  }

  /**
   * Removes every Attribute whose UUID equals a matched bulk job's UUID, in one statement inside
   * the caller's transaction; nothing is committed here.
   */
  private void purgeAttributes(Session session, List<Entry> entries) {
    List<String> uuids = new ArrayList<String>(entries.size());
    for (Entry i : entries) {
      uuids.add(i.uuid);
    }

    Query query = session.createQuery("delete from Attribute where UUID in (:uuids)");
    query.setParameterList("uuids", uuids);
    if (log.isDebugEnabled()) {
      log.debug("Deleting bulk job attributes: " + query.getQueryString() + ", params=" + uuids);
    }
    int rowCount = query.executeUpdate();
    housekeepingLog.info("Deleted bulk job attributes: " + rowCount + " records");
  }

  /**
   * Deletes the matched jobs by UUID in the same session, and is called only after their
   * attributes are gone.
   */
  private void purgeBulkJobs(Session session, List<Entry> entries) {
    List<String> uuids = new ArrayList<String>(entries.size());
    for (Entry i : entries) {
      uuids.add(i.uuid);
    }

    Query query = session.createQuery("delete from BulkJob where UUID in (:uuids)");
    query.setParameterList("uuids", uuids);
    if (log.isDebugEnabled()) {
      log.debug("Deleting bulk jobs: " + query.getQueryString() + ", params=" + uuids);
    }
    int rowCount = query.executeUpdate();
    housekeepingLog.info("Deleted bulk jobs: " + rowCount + " records");
  }
}
