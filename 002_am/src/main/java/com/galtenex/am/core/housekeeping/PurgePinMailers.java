/*
 * Purges old pin mailers together with their OSWorkflow records and attributes. One query, run in
 * a session from getSessionWrapper(true), selects pin mailers modified before a cutoff that are
 * either ended or whose workflow entry no longer has a current step. The rows are split into
 * batches of the policy's batch size. Each batch then gets its own session and commit, deleting
 * workflow steps and entries, then attributes, then the pin mailer rows. The data passes from the
 * query phase to the delete phase only through the in-memory list of batches.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * To purge ended pin mailers
 * 
 */
public class PurgePinMailers extends AbstractHousekeepingFunction {

	private static Logger log = IHousekeepingFunction.Helper.getLogger(PurgePinMailers.class);

	public void housekeep() {

		// call policy to obtain execution parameters for this function
		IHousekeepingPolicy policy = task.getPolicy();
		long now = new Date().getTime();
		// The long literal makes the product long, so large day counts do not overflow int; for
		// example, 30 days gives 2,592,000,000 ms, which is above Integer.MAX_VALUE.
		Date minDate = new Date(now - policy.getPurgePinMailersMaxDays() * 86400000l);
		// If this is zero or negative, the size check below is already true after one row, so
		// every batch holds a single pin mailer.
		int batchSize = policy.getPurgePinMailersBatchSize();
		log.info("Delete ended pinmailers older than " + minDate + ", batch size is " + batchSize);
		
		// Batches are built while the query session is open and are consumed only after that
		// session is closed.
		List<List<String[]>> batchEntries = new LinkedList<List<String[]>>();
		// Collected only for the summary log line.
		List<String> pinmailerIds = new ArrayList<String>();
		// This session is only used for the select and is closed in the finally block before any
		// delete session is opened.
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = getSessionWrapper(true);
		try {
			Session session = sessionWrapper.getSession();
			
			Query query;
			
			/*
			 * Query UUID and ID of ended pin mailers
			 */
			query = session.createQuery("select UUID, id, entryUId, ended from PinMailer where (ended = true or entryUId not in (select str(entry.id) from HibernateCurrentStep)) and modifiedTime < :modifiedTime") //$NON-NLS-1$
			.setParameter("modifiedTime", minDate); //$NON-NLS-1$
			log.debug("Query: " + query.getQueryString()); //$NON-NLS-1$
			// Each row holds the four selected columns in select order: UUID, id, entryUId, ended.
			List<Object[]> queryResult = query.list();
			List<String[]> batchEntry = new LinkedList<String[]>();
			for (Object[] uuidIdEntryUId : queryResult) {
				pinmailerIds.add((String)uuidIdEntryUId[1]);
				// Each entry is stored as String[]{UUID, id, entryUId, ended}; the purge methods
				// read index 0 (UUID) and index 2 (entryUId). The ended column is converted with
				// String.valueOf rather than cast.
				batchEntry.add(new String[] {(String)uuidIdEntryUId[0], (String)uuidIdEntryUId[1], (String)uuidIdEntryUId[2],
									String.valueOf(uuidIdEntryUId[3])});
				// A batch is closed once it reaches batchSize; for example, 7 rows with batchSize
				// 3 give batches of 3, 3 and 1.
				if (batchEntry.size() >= batchSize) {
					batchEntries.add(batchEntry);
					batchEntry = new LinkedList<String[]>();
				}
			}
			// Only a non-empty remainder is added, so zero matching rows leave batchEntries empty
			// and no delete session is opened.
			if (!batchEntry.isEmpty()) {
				batchEntries.add(batchEntry);
			}
			log.info("Ended pinmailers: " + queryResult.size() + " pinmailers ==> " + pinmailerIds);
		} finally {
			sessionWrapper.close();
		}
		
		// Counts only deleted pin mailer rows, not steps, entries or attributes.
		int totalPinMailersDeleted = 0;
		
		for (List<String[]> batchEntry : batchEntries) {
			List<String> ids = new ArrayList<String>(batchEntry.size());
			for (String[] i : batchEntry) {
				ids.add(i[1]);
			}
			if (log.isDebugEnabled()) {
				log.debug("Deleting pinmailers: " + ids); //$NON-NLS-1$
			}
	        
			// Each batch commits in its own session. An exception ends the loop, so earlier
			// batches stay deleted and later batches are not attempted.
			sessionWrapper = getSessionWrapper();
			try {
				Session session = sessionWrapper.getSession();

				// Purge the pin mailers' OSWorkflow records
				purgeOSWorkflowRecords(session, batchEntry);
				
				// Attributes are matched on the same UUID as the pin mailer and are deleted in the
				// same transaction, before the pin mailer rows.
				purgeAttributes(session, batchEntry);
				
				totalPinMailersDeleted += purgePinMailers(session, batchEntry);
				
				sessionWrapper.commit();
			} finally {
				sessionWrapper.close();
			}
		}
		
		log.info("Total deleted pinmailers: " + totalPinMailersDeleted);
	}

	/**
	 * Deletes the workflow current steps, history steps and entries whose ids come from index 2 of
	 * each batch entry. Each entryUId string is parsed with Long.valueOf, which throws
	 * NumberFormatException if it is not numeric. The selection query compared entryUId against
	 * str(entry.id).
	 */
	private void purgeOSWorkflowRecords(Session session, List<String[]> batchEntry) {
		List<Long> entryUIds = new ArrayList<Long>(batchEntry.size());
		for (String[] i : batchEntry) {
			entryUIds.add(Long.valueOf(i[2]));
		}
		/*
		 * Delete corresponding OSWorkflow current steps and history steps
		 * Those steps for deleted pin mailers will never be executed
		 */
		Query query = session.createQuery("delete from HibernateCurrentStep where entry.id in (:entryUIds)")
					.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled()) {
			log.debug("  Deleting OSWorkflow current steps: " + query.getQueryString() + ", params=" + entryUIds); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled()) {
			log.debug("  OSWorkflow history steps deletion result: " + rowCount);
		}
    	query = session.createQuery("delete from HibernateHistoryStep where entry.id in (:entryUIds)")
		.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled()) {
			log.debug("  Deleting OSWorkflow history steps: " + query.getQueryString() + ", params=" + entryUIds); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	rowCount = query.executeUpdate();
		if (log.isDebugEnabled()) {
			log.debug("  OSWorkflow history steps deletion result: " + rowCount);
		}
		/*
		 * Delete corresponding OSWorkflow entries
		 */
		query = session.createQuery("delete from HibernateWorkflowEntry where id in (:entryUIds)")
					.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled()) {
			log.debug("  Deleting OSWorkflow entries: " + query.getQueryString() + ", params=" + entryUIds); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	rowCount = query.executeUpdate();
		if (log.isDebugEnabled()) {
			log.debug("  OSWorkflow entries deletion result: " + rowCount);
		}
	}

	/**
	 * Deletes PinMailerAttribute rows whose UUID matches index 0 of each batch entry.
	 */
	private void purgeAttributes(Session session, List<String[]> batchEntry) {
		List<String> uuids = new ArrayList<String>(batchEntry.size());
		for (String[] i : batchEntry) {
			uuids.add(i[0]);
		}
		Query query = session.createQuery("delete from PinMailerAttribute where UUID in (:uuids)")
					.setParameterList("uuids", uuids);
		if (log.isDebugEnabled()) {
			log.debug("  Deleting pinmailer attributes: " + query.getQueryString() + ", params=" + uuids); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	int rowCount = query.executeUpdate();
		if (log.isDebugEnabled()) {
			log.debug("  PIN mailer attributes deletion result: " + rowCount);
		}
	}

	/**
	 * Deletes the pin mailer rows by UUID and returns the row count that executeUpdate reports,
	 * which housekeep adds to its total.
	 */
	private int purgePinMailers(Session session, List<String[]> batchEntry) {
		List<String> uuids = new ArrayList<String>(batchEntry.size());
		for (String[] i : batchEntry) {
			uuids.add(i[0]);
		}
		Query query = session.createQuery("delete from PinMailer where UUID in (:uuids)")
					.setParameterList("uuids", uuids);
		if (log.isDebugEnabled()) {
			log.debug("  Deleting pinmailers: " + query.getQueryString() + ", params=" + uuids); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	int rowCount = query.executeUpdate();
		if (log.isDebugEnabled()) {
			log.debug("  PIN mailers deletion result: " + rowCount);
		}
    	return rowCount;
	}
}
