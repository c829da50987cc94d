/*
 * Keeps sessions in a single in-memory EhCache region keyed by session id. The region is
 * registered with the server context's cache manager under a name derived from the class name. The
 * one instance is built during class initialization. Its constructor sizes the region from the
 * domain, sets its lifetime from the session timeout policy and reconfigures an already registered
 * region in place rather than replacing it. It then registers itself as event listener and starts
 * an hourly timer that purges expired entries. put, get, remove and contains delegate straight to
 * the shared static cache, and the listener callbacks only log.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;

/**
 * Session repository using EhCache
 * 
 */
public class EhCacheSessionRepository implements CacheEventListener {
	private static final String SESSION_CACHE_NAME = EhCacheSessionRepository.class.getName() + ".sessionCache";
	static Logger logger = Logger.getLogger(EhCacheSessionRepository.class);

	/**
	 * Static initializers run in textual order, so serverContext must be assigned before
	 * repository, whose constructor reads it. sessionCache has no initializer, so the value the
	 * constructor stores is not overwritten afterwards.
	 */
	static BaseServerContext serverContext = J2seServerContext.getInstance();
	private static Cache sessionCache;
	private static EhCacheSessionRepository repository = new EhCacheSessionRepository();

	public static EhCacheSessionRepository getInstance() {
		return repository;
	}

	private EhCacheSessionRepository() {
		IDomain domain = serverContext.getDomain();
		int sessionCacheSize = domain.getAttributeIntegerValueWithDefault("_SessionCacheSize");
		// Domain values below 5000 are raised, so a configured 1000 gives a 5000-entry region.
		if (sessionCacheSize < 5000) {
		    sessionCacheSize = 5000;
		}
        DomainBasedSessionTimeoutPolicy timeout = new DomainBasedSessionTimeoutPolicy();
        // In EhCache a time-to-idle of 0 means no idle limit, so entries expire only by lifetime.
        int sessionIdleTimeSeconds = 0;
        int sessionLifeTimeSeconds = timeout.getExpiryTimeoutInSeconds();
        // A policy timeout of 1800 seconds gives a time-to-live of 1920. A result of 0 is left as
        // is, which EhCache treats as no lifetime limit.
        if (sessionLifeTimeSeconds > 0) {
            sessionLifeTimeSeconds += 120;//add 2 minutes 
        }
		CacheManager singletonManager = serverContext.getCacheManager();
		Cache currentSessionCache = singletonManager.getCache(SESSION_CACHE_NAME);
		if (currentSessionCache == null) {
			sessionCache = new Cache(SESSION_CACHE_NAME, sessionCacheSize, 
					false, false, sessionLifeTimeSeconds, sessionIdleTimeSeconds);
			singletonManager.addCache(sessionCache);
		}
		else {
			sessionCache = currentSessionCache;
			logger.debug("Existing session cache exists, cache=" + sessionCache
					+ ". The cache configuration will be overriden according to domain policy");
			
			// Reusing the existing region keeps the sessions it already holds, while its limits
			// are brought in line with the domain values computed above.
			sessionCache.getCacheConfiguration().setMaxElementsInMemory(sessionCacheSize);
			sessionCache.getCacheConfiguration().setOverflowToDisk(false);
			sessionCache.getCacheConfiguration().setEternal(false);
			
			sessionCache.getCacheConfiguration().setTimeToIdleSeconds(sessionIdleTimeSeconds);
			sessionCache.getCacheConfiguration().setTimeToLiveSeconds(sessionLifeTimeSeconds);
		}
		// This runs on both branches, so evictions, expiries, puts and removals on the region
		// reach the callbacks below.
		sessionCache.getCacheEventNotificationService().registerListener(this);
		logger.info("Done session cache configuration, cache=" + sessionCache);
		// Timer(String) starts a non-daemon thread. The first purge happens one hour after
		// construction, then every hour at a fixed rate.
		Timer t = new Timer("USOSessionEvictor");
		// hourly eviction of expired sessions
		t.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				if (sessionCache != null) 
				{
	                logger.info("Eviction thread started ...size=" + sessionCache.getSize());
	                // Expired entries are otherwise only noticed when read. This purge removes
	                // them in bulk and fires notifyElementExpired for each.
	                sessionCache.evictExpiredElements();
	                logger.info("Eviction thread completed. Size=" + sessionCache.getSize());
				} 
				else 
				{
					if (sessionCache != null) {
						logger.info("Cache not alive: " + sessionCache.getStatus());
					} else {
						logger.info("Cache is null.");
					}
					t.cancel();
				}
			}
		}, 3600L * 1000, 3600L * 1000);
	}

	public void put(ISession s) {
		put(s.getIId(), s);
	}
	
	public void put(String sid, ISession s) {
		sessionCache.put(new Element(sid, s));
	}

	/**
	 * EhCache getQuiet skips the access statistics and last-access update that get records.
	 */
	public Session getQuiet(String internalSessionId) {
		Element e = sessionCache.getQuiet(internalSessionId);
		return e == null ? null : (Session) e.getObjectValue();
	}

	public Session get(String internalSessionId) {
		Element e = sessionCache.get(internalSessionId);
		return e == null ? null : (Session) e.getObjectValue();
	}

	public boolean remove(String sessionId) {
		return sessionCache.remove(sessionId);
	}

	public boolean remove(ISession session) {
		// The key comes from getIId, the same key put(ISession) stores the session under.
		return sessionCache.remove(session.getIId());
	}

	public boolean contains(String internalSessionId) {
		return sessionCache.isKeyInCache(internalSessionId);
	}

	public Statistics getStatistics() {
		return sessionCache.getStatistics();
	}

	// /////////////////////
	// Interface Cloneable
	// /////////////////////
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// ///////////////////////////
	// Interface CacheEventListener
	// ///////////////////////////
	public void dispose() {
		logger.info("dispose");
	}

	public void notifyElementEvicted(Ehcache ehcache, Element element) {
		logger.debug("Evicted,size=" + sessionCache.getSize() + ",element=" + element);
	}

	public void notifyElementExpired(Ehcache ehcache, Element element) {
		logger.debug("Expired, element=" + element);
	}

	public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) {
			logger.debug("Notified of put event, element=" + element);
		}
	}

	public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) 
			logger.debug("Removed " + element.getKey());
	}

	public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) {
			logger.debug("Notified of update event, element=" + element);
		}
	}

	public void notifyRemoveAll(Ehcache ehcache) {
		logger.info("notifyRemoveAll, ehcache=" + ehcache);
	}

	public int getCacheSize()
	{
		// Looks the region up by name through the manager on each call instead of using the static
		// field.
		Cache cache = serverContext.getCacheManager().getCache(SESSION_CACHE_NAME);
		return cache.getSize();
	}
}
