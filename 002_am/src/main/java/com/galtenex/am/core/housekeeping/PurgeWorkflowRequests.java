/*
 * Deletes workflow requests that are older than the policy's day limit and whose OSWorkflow entry
 * no longer has a current step, then releases object locks. One read session collects each
 * matching request's UUID, id and entry id into batches. Each batch then runs in its own session,
 * which removes the entry's history steps and the entry, the request's attributes and the request,
 * and clears lockBy and lockFlag on objects locked by those request UUIDs before committing. A
 * final pass, unlockOrphanedBaseObjects, finds objects still locked by a UUID that is absent from
 * WorkflowRequest and unlocks them in batches of the same size.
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

public class PurgeWorkflowRequests extends AbstractHousekeepingFunction
{
	private static Logger log = IHousekeepingFunction.Helper.getLogger(PurgeWorkflowRequests.class);

	@Override
	public void housekeep()
	{
		IHousekeepingPolicy policy = task.getPolicy();

		long now = new Date().getTime();
		// Unlike the UCM purge, the cutoff is not shifted by the timezone. 90 days gives now minus
		// 7,776,000,000 ms, kept in long arithmetic by the L suffix.
		Date minDate = new Date(now - policy.getPurgeWorkflowRequestsMaxDays() * 86400000L);

		int batchSize = policy.getPurgeWorkflowRequestsBatchSize();
		log.info("Delete ended workflow request older than " + minDate + ", batch size is " + batchSize);

		// get a list of workflow requests to be deleted
		List<List<String[]>> batchEntries = new LinkedList<List<String[]>>();
		List<String> requestIds = new ArrayList<>();
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = getSessionWrapper(true);
		try
		{
			Session session = sessionWrapper.getSession();

			// entry.id is numeric and entryUId is text, so the subquery turns each id into a
			// trimmed string to compare them; only requests whose entryUId matches no current-step
			// entry qualify.
			Query query = session.createQuery("select UUID, id, entryUId " + "from WorkflowRequest "
					+ "where entryUId not in (select trim(str(entry.id)) " + "from HibernateCurrentStep) and "
					+ "modifiedTime < :modifiedTime").setParameter("modifiedTime", minDate);
			log.debug("Query: " + query.getQueryString());

			List<Object[]> queryResult = query.list();
			List<String[]> batchEntry = new LinkedList<String[]>();
			for (Object[] uuidIdEntryUId : queryResult)
			{
				// All three values are cast to String, so each must be mapped as text. Index 0
				// holds the UUID, 1 the id and 2 the entry id, and every helper below relies on
				// this layout.
				requestIds.add((String) uuidIdEntryUId[1]);
				batchEntry.add(new String[] { (String) uuidIdEntryUId[0], (String) uuidIdEntryUId[1],
						(String) uuidIdEntryUId[2] });
				// With a batch size of 50, 120 rows become batches of 50, 50 and 20; a size of
				// zero or less yields single-row batches.
				if (batchEntry.size() >= batchSize)
				{
					batchEntries.add(batchEntry);
					batchEntry = new LinkedList<String[]>();
				}
			}
			// Keeping only a non-empty tail means no helper receives an empty IN list.
			if (!batchEntry.isEmpty())
			{
				batchEntries.add(batchEntry);
			}
			log.info("Ended workflow requests: " + queryResult.size() + " requests ==> " + requestIds);

		}
		finally
		{
			sessionWrapper.close();
		}

		int totalWorkflowRequestsDeleted = 0;
		for (List<String[]> batchEntry : batchEntries)
		{
			List<String> ids = new ArrayList<String>(batchEntry.size());
			for (String[] i : batchEntry)
				ids.add(i[1]);

			if (log.isDebugEnabled())
				log.debug("Deleting workflow requests: " + ids);

			// Each batch commits on its own. An exception stops the loop with earlier batches
			// already committed, and the orphan pass below is skipped.
			sessionWrapper = getSessionWrapper();
			try
			{
				Session session = sessionWrapper.getSession();

				// delete OSWorkflow records
				purgeOSWorkflowRecords(session, batchEntry);

				// delete workflow request attributes
				purgeAttributes(session, batchEntry);

				// delete workflow requests
				totalWorkflowRequestsDeleted += purgeWorkflowRequests(session, batchEntry);

				// unlock the objects referenced by the deleted request
				unlockBaseObjects(session, batchEntry);

				sessionWrapper.commit();
			}
			finally
			{
				sessionWrapper.close();
			}
		}

		log.info("Total deleted workflow requests: " + totalWorkflowRequestsDeleted);

		// Runs after all batches and catches objects whose lock points to a request UUID that is
		// gone for any other reason.
		unlockOrphanedBaseObjects();

	}

	/**
	 * Parses the entry id at index 2 as a long, and a non-numeric value throws
	 * NumberFormatException. No current steps are deleted here because the selection excluded
	 * entries that had one.
	 */
	private void purgeOSWorkflowRecords(Session session, List<String[]> batchEntry)
	{
		// OSWorkflow - delete HistoryStep records with given the entry id's
		List<Long> entryUIds = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
			entryUIds.add(Long.valueOf(i[2]));

		Query query = session.createQuery("delete from HibernateHistoryStep where entry.id in (:entryUIds)")
				.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled())
			log.debug("  Deleting OSWorkflow history steps: " + query.getQueryString() + ", params=" + entryUIds);
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  OSWorkflow history steps deletion result: " + rowCount);

		// OSWorkflow - delete WorkflowEntry records
		query = session.createQuery("delete from HibernateWorkflowEntry where id in (:entryUIds)").setParameterList("entryUIds",
				entryUIds);
		if (log.isDebugEnabled())
			log.debug("  Deleting OSWorkflow entries: " + query.getQueryString() + ", params=" + entryUIds);
		rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  OSWorkflow entries deletion result: " + rowCount);

	}

	/**
	 * Attributes are matched on the request UUID (index 0), the same key used for the request
	 * delete.
	 */
	private void purgeAttributes(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
			uuids.add(i[0]);
		Query query = session.createQuery("delete from Attribute where UUID in (:uuids)").setParameterList("uuids", uuids);
		if (log.isDebugEnabled())
			log.debug("  Deleting workflow request attributes: " + query.getQueryString() + ", params=" + uuids);
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  Workflow request attributes deletion result: " + rowCount);
	}

	/**
	 * Returns the number of request rows deleted, which the caller sums for the final log line.
	 */
	private int purgeWorkflowRequests(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
			uuids.add(i[0]);
		Query query = session.createQuery("delete from WorkflowRequest where UUID in (:uuids)").setParameterList("uuids", uuids);
		if (log.isDebugEnabled())
			log.debug("  Deleting workflow requests: " + query.getQueryString() + ", params=" + uuids);
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  Workflow requests deletion result: " + rowCount);

		return rowCount;
	}

	/**
	 * Matches objects by lockBy, which holds the UUID of the request that holds the lock, and
	 * clears both lock fields together.
	 */
	private void unlockBaseObjects(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
			uuids.add(i[0]);
		Query query = session.createQuery("update BaseObject " + "set lockBy = NULL, lockFlag = NULL "
				+ "where lockBy in (:uuids)").setParameterList("uuids", uuids);
		if (log.isDebugEnabled())
			log.debug("  Unlocking objects: " + query.getQueryString() + ", params=" + uuids);
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  Unlock baseobject result: " + rowCount);
	}

	/**
	 * Reads and writes in separate sessions, as housekeep does: the read session is closed before
	 * any update, and each batch commits independently.
	 */
	private void unlockOrphanedBaseObjects()
	{
		IHousekeepingPolicy policy = task.getPolicy();
		int batchSize = policy.getPurgeWorkflowRequestsBatchSize();

		// find BaseObjects locked by a workflow request that no longer exists
		List<List<String[]>> batchEntries = new LinkedList<List<String[]>>();
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = getSessionWrapper(true);
		try
		{
			Session session = sessionWrapper.getSession();
			// Both NULL and empty lockBy count as unlocked, so only objects with a non-empty
			// lockBy that matches no WorkflowRequest UUID are selected. The id and class are read
			// only to build log labels.
			Query query = session.createQuery("select b.UUID, b.id, b.class " + "from BaseObject b "
					+ "where b.lockBy is not NULL and b.lockBy != '' and " + "b.lockBy not in (select UUID from WorkflowRequest)");
			if (log.isDebugEnabled())
				log.debug("Query: " + query.getQueryString());
			List<Object[]> queryResult = query.list();
			List<String> ids = new LinkedList<String>();
			List<String[]> batchEntry = new LinkedList<String[]>();
			for (Object[] uuidIdClass : queryResult)
			{
				// The label is the class followed by the id, so an object with id 42 logs as
				// <class>-42.
				ids.add(uuidIdClass[2] + "-" + uuidIdClass[1]);
				batchEntry.add(new String[] { (String) uuidIdClass[0], (String) uuidIdClass[1], (String) uuidIdClass[2] });
				if (batchEntry.size() >= batchSize)
				{
					batchEntries.add(batchEntry);
					batchEntry = new LinkedList<String[]>();
				}
			}
			if (!batchEntry.isEmpty())
			{
				batchEntries.add(batchEntry);
			}
			log.info("Locked objects with deleted requests: " + queryResult.size() + " objects ==> " + ids);
		}
		finally
		{
			sessionWrapper.close();
		}

		// now let's unlock those objects (in batches)
		int totalUnlocked = 0;
		for (List<String[]> batchEntry : batchEntries)
		{
			List<String> ids = new ArrayList<String>(batchEntry.size());
			for (String[] i : batchEntry)
				ids.add(i[2] + "-" + i[1]);

			if (log.isDebugEnabled())
				log.debug("Unlocking objects with deleted requests, object id: " + ids);

			sessionWrapper = getSessionWrapper();
			try
			{
				Session session = sessionWrapper.getSession();
				totalUnlocked += unlockBaseObjectsByObjectUUIDs(session, batchEntry);
				sessionWrapper.commit();
			}
			finally
			{
				sessionWrapper.close();
			}
		}
		log.info("Total unlocked objects with deleted requests: " + totalUnlocked);

	}

	/**
	 * Unlike unlockBaseObjects, this matches on the object's own UUID (index 0), since the
	 * selection already chose which objects to release; it returns the number of rows updated.
	 */
	private int unlockBaseObjectsByObjectUUIDs(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
			uuids.add(i[0]);
		Query query = session.createQuery("update BaseObject " + "set lockBy = NULL, lockFlag = NULL "
				+ "where UUID in (:uuids)").setParameterList("uuids", uuids);
		if (log.isDebugEnabled())
			log.debug("  Query: " + query.getQueryString());
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
			log.debug("  Unlock result: " + rowCount + " records updated");
		return rowCount;
	}

}
