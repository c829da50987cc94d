/*
 * Deletes old tokens in batches. The candidate token UUIDs come from TokenRepository, queried with
 * the string SMS and a creation-time cutoff. The UUID list is cut into consecutive chunks of the
 * policy's per-batch size. Each chunk is deleted in its own session and transaction: two-way
 * relations first, then attributes, token auth states, and finally the tokens. Every delete builds
 * its HQL IN list with QueryHelper.buildInQuery.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This class is used to check the tokens to be deleted automatically
 * 
 */
public class PurgeTokens extends AbstractHousekeepingFunction {

	private static final Logger log = IHousekeepingFunction.Helper.getLogger(PurgeTokens.class);

	/**
	 * This method deletes the tokens found by vendor and creation time, in batches
	 */
	public void housekeep() {
		// call policy to obtain execution parameters for this function
		IHousekeepingPolicy policy = task.getPolicy();
		// Days are converted to milliseconds in long arithmetic, one day being 1000*60*60*24 =
		// 86,400,000 ms.
		Date createdTime = new Date(System.currentTimeMillis() - policy.getPurgeTokensMaxDays() * 1000l * 60l * 60l * 24l);
		List<String> tokenUUID = new ArrayList<String>();
		// call token repository
		TokenRepository repository = new TokenRepository();
		try{
		// The call passes an empty string, the string SMS, the cutoff, false and null, as required
		// by the repository method.
		tokenUUID =  repository.findTokensByVendorNCreationTime(serverContext.getServerSession(), "", "SMS", createdTime, false, null);
		}
		catch(Exception e)
		{
			// A lookup failure ends housekeeping before anything is deleted; the cause's message
			// is appended to the new message.
			throw new SystemException.JavaRuntimeException("Exception while housekeeping tokens, failed to get tokens uuid. " + e.getMessage(),e);
		}
		
		// An empty result skips all batching and no session is opened.
		if(tokenUUID.size()>0){
			int recordsPerBatch = policy.getDeletedTokensPerBatch();
			// This is a ceiling division: 25 tokens with 10 per batch gives 25/10 = 2, and the
			// remainder 5 raises it to 3. 5 tokens gives 0, which becomes 1. 20 tokens gives
			// exactly 2. A recordsPerBatch of zero throws ArithmeticException here.
			int numberOfBatch = tokenUUID.size() / recordsPerBatch == 0 ? 1 : tokenUUID.size() / recordsPerBatch; 
			if (tokenUUID.size() > recordsPerBatch && ((tokenUUID.size() % recordsPerBatch) > 0)) {
				numberOfBatch++;
			}
			log.info("Batch size: " + numberOfBatch + ", records per batch: " + recordsPerBatch);
			
			// idx carries over between batches, so each chunk continues where the previous one
			// stopped; the inner loop also stops at the end of the list, which keeps the last
			// chunk short.
			int idx = 0;
			for (int i = 0; i < numberOfBatch; i++) {
				List<String> uuid = new ArrayList<String>();
				for (int j = 0; j < recordsPerBatch && idx < tokenUUID.size(); idx++, j++) {
					uuid.add(tokenUUID.get(idx));
				}
				
				// Every batch commits on its own. A failure is wrapped and rethrown, which leaves
				// earlier batches deleted and skips the rest.
				HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
				try {
					// Relations, attributes and auth states are removed before the token rows they
					// belong to, all inside one transaction.
					deleteRelations(wrapper, uuid);

					deleteAttributes(wrapper, uuid);
					
					deleteTokenAuthState(wrapper, uuid);
					
					deleteToken(wrapper, uuid);
					
					wrapper.commit();
					log.info("Batch " + i + " committed");
				} catch (Exception e) {
					throw new SystemException.JavaRuntimeException("Exception while housekeeping tokens. " + e.getMessage(), e);
				} finally {
					wrapper.close();
				}
			}
		}
	}
	
	/**
	 * This method deletes relationship
	 * @param sessionWrapper-holds the session wrapper
	 * @param listUUID-holds the list of uuids
	 */
	private void deleteRelations(HibernatePersistenceProvider.SessionWrapper sessionWrapper, List<String> listUUID) {
		// The helper's output is appended directly after "in", so it must provide the whole list
		// text for the clause.
		String strUUIDs = QueryHelper.buildInQuery(listUUID);
		StringBuilder sb = new StringBuilder("delete from TwoWayRelation r where r.object1UUID in");
		sb.append(strUUIDs); 
		Session hSession = sessionWrapper.getSession();
		Query query = hSession.createQuery(sb.toString());
		
		// This delete logs its query at info level, but only for batches of fewer than 10 UUIDs,
		// which keeps long IN lists out of the log.
		if (listUUID.size() < 10) {
			log.info("Query string=" + sb.toString());
		}
		long time1 = System.currentTimeMillis();
		// Only relations whose object1UUID is a token UUID are matched.
		int i = query.executeUpdate();
		long time2 = System.currentTimeMillis();
		long time3 = time2 - time1;
		
		log.info(i + " relations deleted" + " (" +time3 + "ms)");
	}
	
	/**
	 * This method deletes corresponding attributes from attribute 
	 * @param sessionWrapper-holds the session wrapper
	 * @param listUUID-holds the list of uuids
	 */
	private void deleteAttributes(HibernatePersistenceProvider.SessionWrapper sessionWrapper, List<String> listUUID) {
		// Attribute rows are matched on their own UUID column against the token UUIDs.
		String strUUIDs = QueryHelper.buildInQuery(listUUID);
		StringBuilder sb = new StringBuilder("delete from Attribute a where a.UUID in");
		sb.append(strUUIDs); 
		Session hSession = sessionWrapper.getSession();
		Query query = hSession.createQuery(sb.toString());
		
		// Unlike deleteRelations, this logs the query only at debug level.
		if (listUUID.size() < 10 && log.isDebugEnabled()) {
			log.debug("Query string=" + sb.toString());
		}
		long time1 = System.currentTimeMillis();
		int i = query.executeUpdate();
		long time2 = System.currentTimeMillis();
		long time3 = time2 - time1;
		
		log.info(i + " attributes deleted" + " (" +time3 + "ms)");
	}

	/**
	 * This method deletes token auth states for corresponding UUID
	 * @param sessionWrapper-holds the session wrapper
	 * @param listUUID-holds the list of uuids
	 */
	private void deleteTokenAuthState(HibernatePersistenceProvider.SessionWrapper sessionWrapper, List<String> listUUID) {
		// Auth states are matched through their tokenUUID column.
		String strUUIDs = QueryHelper.buildInQuery(listUUID);
		StringBuilder sb = new StringBuilder("delete from TokenAuthState s where s.tokenUUID in");
		sb.append(strUUIDs); 
		Session hSession = sessionWrapper.getSession();
		Query query = hSession.createQuery(sb.toString());
		
		if (listUUID.size() < 10 && log.isDebugEnabled()) {
			log.debug("Query string=" + sb.toString());
		}
		long time1 = System.currentTimeMillis();
		int i = query.executeUpdate();
		long time2 = System.currentTimeMillis();
		long time3 = time2 - time1;
		
		log.info(i + " TokenAuthState deleted" + " (" +time3 + "ms)");
	}

	/**
	 * This method deletes tokens for corresponding UUID
	 * @param sessionWrapper-holds the session wrapper
	 * @param listUUID-holds the list of uuids
	 */
	private void deleteToken(HibernatePersistenceProvider.SessionWrapper sessionWrapper, List<String> listUUID) {
		// This is the final delete of the batch, so it runs after all dependent rows have been
		// removed.
		String strUUIDs = QueryHelper.buildInQuery(listUUID);
		StringBuilder sb = new StringBuilder("delete from Token t where t.UUID in");
		sb.append(strUUIDs); 
		Session hSession = sessionWrapper.getSession();
		Query query = hSession.createQuery(sb.toString());
		
		if (listUUID.size() < 10 && log.isDebugEnabled()) {
			log.debug("Query string=" + sb.toString());
		}
		long time1 = System.currentTimeMillis();
		int i = query.executeUpdate();
		long time2 = System.currentTimeMillis();
		long time3 = time2 - time1;
		
		log.info(i + " tokens deleted" + " (" +time3 + "ms)");
	}
}
