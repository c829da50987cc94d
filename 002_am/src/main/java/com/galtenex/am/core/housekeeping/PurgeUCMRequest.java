/*
 * Deletes aged UCM requests in two passes: completed requests, and requests approved for checkout
 * but never checked out. Each pass has its own policy switch, and both are skipped when the
 * licence has UCM off. Each pass computes a cutoff date and passes it, with a workflow state code,
 * to purgeUCMRequests. That method reads the matching request UUIDs and workflow ids in one
 * session and splits them into batches. It then opens a fresh session per batch to delete the
 * OSWorkflow steps and entry, the request's relation rows and the request itself, commits, and
 * reports a success event when at least one request row was deleted.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class PurgeUCMRequest extends AbstractHousekeepingFunction
{
	private static Logger log = IHousekeepingFunction.Helper.getLogger(PurgeUCMRequest.class);


	@Override
	public void housekeep()
	{
		// check if UCM is enabled
		LicenceModule.Licence licence = LicenceModule.getLicence(serverContext, serverContext.getCompleteServer());
		// The licence check comes first, so neither pass touches the database when the module is
		// off, whatever the policy says.
		if (!licence.getUCMModule().isEnabled())
		{
			log.info("UCM not enabled - skip " + this.getClass().getSimpleName());
			return;
		}

		IHousekeepingPolicy policy = task.getPolicy();
		// The two passes are independent, so disabling one still runs the other; they always run
		// in this order, completed first.
		if (policy.isPurgeUCMCompletedRequestsEnabled())
		{
			purgeUCMCompletedRequests(policy);
		}
		else
		{
			log.info("UCM completed requests housekeeping is disabled");
		}

		if (policy.isPurgeUCMApprovedNeverCheckoutRequestsEnabled())
		{
			purgeUCMApprovedNeverCheckoutRequests(policy);
		}
		else
		{
			log.info("UCM (approved, never checkout) requests housekeeping is disabled");
		}
	}

	private void purgeUCMApprovedNeverCheckoutRequests(IHousekeepingPolicy policy)
	{
		// cutoff based on server time, shifted by the server timezone's raw offset
		long now = new Date().getTime();
		TimeZone tz = TimeZone.getDefault();
		// The long literal keeps the product in long arithmetic, and 30 days is already
		// 2,592,000,000 ms, beyond int range. Subtracting the raw offset on a UTC+1 server
		// (3,600,000 ms) with 30 days puts the cutoff 30 days and one hour before now; daylight
		// saving is not part of the raw offset.
		Date minDate = new Date(now - policy.getPurgeUCMApprovedNeverCheckoutRequestsMaxDays() * 86400000L - tz.getRawOffset());

		log.info("Executing UCM requests (approved, never checked out) housekeeping");

		purgeUCMRequests(policy, minDate, IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT.code());
	}

	private void purgeUCMCompletedRequests(IHousekeepingPolicy policy)
	{
		// cutoff based on server time, shifted by the server timezone's raw offset
		long now = new Date().getTime();
		TimeZone tz = TimeZone.getDefault();
		// Same cutoff rule, using the completed-request day limit. For example, 7 days on a UTC-5
		// server (raw offset -18,000,000) gives now - 7 days + 5 hours, which is 6 days 19 hours
		// back.
		Date minDate = new Date(now - policy.getPurgeUCMCompletedRequestsMaxDays() * 86400000L - tz.getRawOffset());

		log.info("Executing UCM completed requests housekeeping");
		purgeUCMRequests(policy, minDate, IUCMConstant.WorkflowState.COMPLETED.code());
	}

	/**
	 * Only requests in the given state whose lastModifiedTime is null or before minDate are
	 * purged, so a row with no modification time qualifies whatever its age.
	 */
	private void purgeUCMRequests(IHousekeepingPolicy policy, Date minDate, int workflowState)
	{
		int batchSize = policy.getPurgeUCMRequestsBatchSize();

		// delete UCM workflow requests in the given workflow state
		log.info("Delete UCM workflow request with workflow step " + workflowState);

		// Each inner list is one batch. Each String[] holds the request UUID at index 0 and the
		// workflow id as text at index 1, and the helpers below pick values by these indexes.
		List<List<String[]>> batchEntries = new LinkedList<List<String[]>>();
		List<String> requestIds = new ArrayList<>();
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = getSessionWrapper(true);
		try
		{
			Session session = sessionWrapper.getSession();

			Query query = session.createQuery("select UUID, workflowId from UCMRequestTO where "
					+ "intWorkflowState = :workflowState and " + "(lastModifiedTime is null or lastModifiedTime < :lastModifiedTime)")
					.setParameter("workflowState", workflowState).setTimestamp("lastModifiedTime", minDate);
			log.debug("Query: " + query.getQueryString());

			List<Object[]> queryResult = query.list();
			List<String[]> batchEntry = new LinkedList<String[]>();
			for (Object[] uuidIdEntryUId : queryResult)
			{
				requestIds.add(String.valueOf(uuidIdEntryUId[1]));
				batchEntry.add(new String[] { (String) uuidIdEntryUId[0], String.valueOf(uuidIdEntryUId[1]) });
				// A batch is cut as soon as it reaches batchSize, so 250 rows with a size of 100
				// give batches of 100, 100 and 50; a size of zero or less makes every batch hold
				// one row.
				if (batchEntry.size() >= batchSize)
				{
					batchEntries.add(batchEntry);
					batchEntry = new LinkedList<String[]>();
				}
			}
			// Only a non-empty remainder is kept, so no batch is ever empty and every later IN
			// list has at least one value.
			if (!batchEntry.isEmpty())
			{
				batchEntries.add(batchEntry);
			}
			log.info("Completed UCM workflow requests: " + queryResult.size() + " requests ==> " + requestIds);

		}
		finally
		{
			// The read session is closed before any delete starts; the deletes run in separate
			// sessions below.
			sessionWrapper.close();
		}

		int totalWorkflowRequestsDeleted = 0;
		for (List<String[]> batchEntry : batchEntries)
		{
			List<String> ids = new ArrayList<String>(batchEntry.size());
			for (String[] i : batchEntry)
			{
				ids.add(i[1]);
			}
			if (log.isDebugEnabled())
			{
				log.debug("Deleting UCM completed workflow requests: " + ids);
			}

			// Each batch gets its own session and commit. If a batch throws, the exception leaves
			// the loop, earlier batches stay committed and later ones never run.
			sessionWrapper = getSessionWrapper();
			try
			{
				Session session = sessionWrapper.getSession();

				// delete OSWorkflow records
				purgeOSWorkflowRecords(session, batchEntry);

				//delete relation between UCMRequest and object in UCMRelationTO
				purgeWorkflowRelations(session, batchEntry);

				// delete workflow requests
				totalWorkflowRequestsDeleted += purgeWorkflowRequests(session, batchEntry);

				// The three deletes above share this session and are committed together only after
				// all of them succeed.
				sessionWrapper.commit();
			}
			finally
			{
				sessionWrapper.close();
			}
		}

		String message = "Total deleted UCM requests [workflow state: " + IUCMConstant.WorkflowState.valueOf(workflowState) + "]: "
				+ totalWorkflowRequestsDeleted;
		// The count covers only deleted request rows, not relations or OSWorkflow rows. With
		// nothing deleted no event is raised, but the message is still logged.
		if (totalWorkflowRequestsDeleted > 0)
		{
			// report event
			IEvent eventCompleted = new Event(null, EnumConstant.EventCategoryTO.UCM,
					EnumConstant.EventType.UCM.DeleteRequest, message,
					null, null, TypeUtil.listSingleValue(serverContext.getServerSession()));
			eventCompleted.setResult(EventResult.SUCCESSFUL);
			serverContext.getEventService().reportEvent(eventCompleted);
		}

		log.info(message);

	}

	/**
	 * Builds an Event from its parts through setters rather than the constructor used in
	 * purgeUCMRequests, and returns it without reporting it.
	 */
	public IEvent createEvent(ISession session, EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID actor,
			IHasUUID target, String message, EventResult result)
	{
		final Event event = new Event();
		event.setActorSession(session);
		event.setCategory(category);
		event.setType(type);
		event.setActor(actor);
		event.setTarget(target);
		event.setMessage(message);
		event.setResult(result);
		return event;
	}

	/**
	 * Parses the workflow id at index 1 as a long. A null id arrives as the text "null" (from
	 * String.valueOf), so Long.valueOf throws NumberFormatException and the batch aborts. History
	 * and current step rows are deleted before the entry rows they point to through entry.id.
	 */
	private void purgeOSWorkflowRecords(Session session, List<String[]> batchEntry)
	{
		// OSWorkflow - delete HistoryStep records with given the entry id's
		List<Long> entryUIds = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
		{
			entryUIds.add(Long.valueOf(i[1]));
		}

		Query query = session.createQuery("delete from HibernateHistoryStep where entry.id in (:entryUIds)")
				.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled())
		{
			log.debug("  Deleting OSWorkflow history steps: " + query.getQueryString() + ", params=" + entryUIds);
		}
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
		{
			log.debug("  OSWorkflow history steps deletion result: " + rowCount);
		}

		// OSWorkflow - delete CurrentStep records
		query = session.createQuery("delete from HibernateCurrentStep where entry.id in (:entryUIds)")
				.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled())
		{
			log.debug("  Deleting OSWorkflow current steps: " + query.getQueryString() + ", params=" + entryUIds);
		}
		rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
		{
			log.debug("  OSWorkflow current steps deletion result: " + rowCount);
		}

		// OSWorkflow - delete WorkflowEntry records
		query = session.createQuery("delete from HibernateWorkflowEntry where id in (:entryUIds)")
				.setParameterList("entryUIds", entryUIds);
		if (log.isDebugEnabled())
		{
			log.debug("  Deleting OSWorkflow entries: " + query.getQueryString() + ", params=" + entryUIds);
		}
		rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
		{
			log.debug("  OSWorkflow entries deletion result: " + rowCount);
		}

	}

	/**
	 * Removes only relations whose first side is one of these request UUIDs and whose second side
	 * is a user or a UCM credential; returns the number of rows deleted.
	 */
	private int purgeWorkflowRelations(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
		{
			uuids.add(i[0]);
		}
		//objectClass2 user/objectClass2 credential
		Query query = session.createQuery("delete from UCMRelationTO where "
				+ "UUID1 in (:uuids) and objectClass1 = :objClass1 and (objectClass2 = :objClass2 or objectClass2 = :objClass3)")
				.setParameterList("uuids", uuids)
				.setParameter("objClass1", EnumConstant.ObjectClass.UCMRequest.name())
				.setParameter("objClass2", EnumConstant.ObjectClass.User.name())
				.setParameter("objClass3", EnumConstant.ObjectClass.UCMCredential.name());
		if (log.isDebugEnabled())
		{
			log.debug("  Deleting UCM completed workflow requests: " + query.getQueryString() + ", params=" + uuids);
		}
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
		{
			log.debug(" UCM Completed Workflow requests deletion result: " + rowCount);
		}

		return rowCount;
	}

	/**
	 * Deletes by request UUID (index 0), and its row count is the figure the caller totals and
	 * reports.
	 */
	private int purgeWorkflowRequests(Session session, List<String[]> batchEntry)
	{
		List<String> uuids = new ArrayList<>(batchEntry.size());
		for (String[] i : batchEntry)
		{
			uuids.add(i[0]);
		}
		Query query = session.createQuery("delete from UCMRequestTO where UUID in (:uuids)").setParameterList("uuids", uuids);
		if (log.isDebugEnabled())
		{
			log.debug("  Deleting UCM completed workflow requests: " + query.getQueryString() + ", params=" + uuids);
		}
		int rowCount = query.executeUpdate();
		if (log.isDebugEnabled())
		{
			log.debug(" UCM Completed Workflow requests deletion result: " + rowCount);
		}

		return rowCount;
	}

}
