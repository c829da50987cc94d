/*
 * Keeps a per-user usage record for each credential, made of a checkout counter and the last
 * checkout time, stored through Hibernate as UCMCredentialUsageTO rows keyed by credential UUID
 * and user UUID. updateCredentialsUsage drives the write path: it looks up each credential's row
 * for the session's user with findCredentialUsageByCredUUIDAndSessionUserUUID and saves it with
 * saveCredentialUsage. The two read methods return the user's rows ordered by recency or by count.
 * deleteCredentialUsage removes all users' rows for one credential inside a Hibernate session the
 * caller supplies. The save, find and read methods each open a session wrapper through
 * UCMRepositoryHelper and close it in a finally block.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.UCMCredentialUsageTO;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class UCMRepositoryCredentialUsage {
	private static Logger logger = Logger.getLogger(UCMRepositoryCredentialUsage.class);
	
	/**
	 * Used by every method here that opens a session wrapper, and by updateCredentialsUsage to
	 * supply the session passed to the save.
	 */
	private IServerContext serverContext;
	
	public UCMRepositoryCredentialUsage(IServerContext _serverContext) {
		serverContext = _serverContext;
		
		if (serverContext == null) {
			serverContext = J2seServerContext.getInstance();
		}		
	}
	
	/**
	 * Inserts a new row or updates an existing one via saveOrUpdate, commits, and returns the same
	 * instance it was given. On any exception the commit is skipped and the exception propagates,
	 * but the wrapper is still closed and the exit logged. credUsage must not be null, because its
	 * toString is called first.
	 */
	public UCMCredentialUsageTO saveCredentialUsage(ISession session, UCMCredentialUsageTO credUsage) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepoCredUsage.saveCredentialUsage", credUsage.toString());	
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			// false is the readOnly flag, since this call writes.
			sw = UCMRepositoryHelper.getSessionWrapper(serverContext, false, null, null);
			sw.getSession().saveOrUpdate(credUsage);
			sw.commit();
			return credUsage;
		} finally {
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}
	}
	
	/**
	 * Returns the usage row for credUUID and the session's user, or null when none exists; if
	 * several rows match, the first one Hibernate lists is returned, as the query has no ordering.
	 */
	public UCMCredentialUsageTO findCredentialUsageByCredUUIDAndSessionUserUUID(ISession session, String credUUID) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepoCredUsage.findCredentialUsageByCredUuidAndUserId", "credentialUUID=" + credUUID);	
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(serverContext, false, null, null);
			Query query = sw.getSession().createQuery("from UCMCredentialUsageTO where credentialUUID=:credentialUUID and userUUID=:userUUID");
			query.setParameter("credentialUUID", credUUID);
			// The user comes from the session, so the same credential can have a separate row for
			// each user.
			query.setParameter("userUUID", session.getUserUUID());
			logger.trace("findCredentialUsageByCredUUIDAndSessionUserUUID[from UCMCredentialUsageTO where credentialUUID=:credentialUUID and userUUID=:userUUID], params:credentialUUID={" + credUUID + "}, userUUID={" + session.getUserUUID() + "}");
			List<UCMCredentialUsageTO> credUsages = query.list();
			if(credUsages != null && credUsages.isEmpty() == false) {
				return credUsages.get(0);
			}
		} finally{
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}
		return null;
	}
	
	/**
	 * For each credential, finds or creates the session user's usage row, bumps its count, stamps
	 * the current time, saves it, and adds it to the result in input order. A null or empty array
	 * returns null rather than an empty list. Example: a credential whose row has counter 3 leaves
	 * with counter 4, and a credential with no row gets a new one with counter 1.
	 */
	public List<UCMCredentialUsageTO> updateCredentialsUsage(ISession session, IUCMCredential[] credentials) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepoCredUsage.updateCredentialsUsage");
		
		List<UCMCredentialUsageTO> result = null;
		String userUUID = session.getUserUUID();
		try {
			if(credentials != null && credentials.length > 0) {
				result = new ArrayList<UCMCredentialUsageTO>();
				for(IUCMCredential credential : credentials) {
					// Each lookup and each save opens its own wrapper, so rows are committed one
					// by one: if a later credential fails, the earlier ones stay saved and the
					// exception propagates.
					UCMCredentialUsageTO credUsage = findCredentialUsageByCredUUIDAndSessionUserUUID(session, credential.getUUID());
					if(credUsage == null) {
						credUsage = new UCMCredentialUsageTO(); 
						credUsage.setCredentialUUID(credential.getUUID());
						credUsage.setUserUUID(userUUID);
						credUsage.setCounter(1);
					} else {
						credUsage.setCounter(credUsage.getCounter() + 1);
					}
					// Both new and existing rows get the current time, which
					// getMostRecentlyCredentialUsage sorts by.
					credUsage.setLastCheckoutTime(new Date());
					saveCredentialUsage(serverContext.getServerSession(), credUsage);
					result.add(credUsage);
				}
			}
		} finally {
			ml.exit();
		}
		return result;
	}
	
	/**
	 * Deletes the rows of every user for credUuid in the caller's Hibernate session and returns
	 * the number removed. It neither opens, commits nor closes a session, so the caller owns the
	 * transaction. The single ? is bound by position 0.
	 */
	public int deleteCredentialUsage(Session hs, String credUuid) { 
		Query query = hs.createQuery("delete from UCMCredentialUsageTO where credentialUUID = ?");
		query.setParameter(0, credUuid);
		logger.trace("deleteCredentialUsage [" + query.getQueryString() + "], params:"+credUuid);	
		return query.executeUpdate();
	}
	
	/**
	 * Returns the session user's rows with the newest checkout first, leaving out rows whose
	 * credential UUID no longer appears among UCMCredentialTO entries; the wrapper is opened
	 * read-only.
	 */
	public List<UCMCredentialUsageTO> getMostRecentlyCredentialUsage(ISession session) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepoCredUsage.getMostRecentlyCredentialUsage", "requester=" + session.getUserId());	
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(serverContext, true, null, null);
			Session hsession = sw.getSession();
			String queryStr = "from UCMCredentialUsageTO usage where usage.userUUID=:userUUID and usage.credentialUUID in (select cr.UUID from UCMCredentialTO cr) order by usage.lastCheckoutTime desc";
			Query query = hsession.createQuery(queryStr);
			query.setParameter("userUUID", session.getUserUUID());
			logger.trace("getMostRecentlyCredentialUsage[" + queryStr + "], params:userUUID={" + session.getUserUUID() + "}");
			return query.list();
		} finally {
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}
	}
	
	/**
	 * Uses the same filter as getMostRecentlyCredentialUsage, but orders by counter, highest
	 * first, so the most checked-out credentials lead.
	 */
	public List<UCMCredentialUsageTO> getMostFrequentlyCredentialUsage(ISession session) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepoCredUsage.getMostFrequentlyCredentialUsage", "requester=" + session.getUserId());	
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(serverContext, true, null, null);
			Session hsession = sw.getSession();
			String queryStr = "from UCMCredentialUsageTO usage where usage.userUUID=:userUUID and usage.credentialUUID in (select cr.UUID from UCMCredentialTO cr) order by usage.counter desc";
			Query query = hsession.createQuery(queryStr);
			query.setParameter("userUUID", session.getUserUUID());
			logger.trace("getMostFrequentlyCredentialUsage[" + queryStr + "], params:userUUID={" + session.getUserUUID() + "}");
			return query.list();
		} finally {
			if (sw != null) {
				sw.close();
			}
			ml.exit();
		}
	}
	
}
