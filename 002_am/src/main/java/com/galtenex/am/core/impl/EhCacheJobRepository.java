/*
 * Jobs are held in an Ehcache cache registered under a fixed name in the server context's
 * CacheManager and reached through a static singleton. The constructor either creates that cache
 * or takes over an existing one and reapplies its size and expiry limits. It then registers itself
 * as the cache's event listener, whose callbacks only log, and schedules a timer that evicts
 * expired entries. The put, get, remove and count methods all act on the one shared static cache.
 */
package com.galtenex.am.core.impl;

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

public class EhCacheJobRepository implements CacheEventListener {
	static Logger logger = Logger.getLogger(EhCacheJobRepository.class);
	
	private static final String JOB_CACHE_NAME = EhCacheJobRepository.class.getName()+".jobCache";
	private static Cache jobCache;
	/**
	 * This must stay declared before instance: static fields initialize in order, and the
	 * constructor run for instance reads serverContext.
	 */
	static BaseServerContext serverContext = J2seServerContext.getInstance();
	private static EhCacheJobRepository instance = new EhCacheJobRepository();	
	
	private int cacheSize = 300;
	/**
	 * 7 * 24 * 3600 = 604800 seconds, one week, used both as the time to live and as the idle
	 * limit.
	 */
	private long timeToLiveSeconds = 7 * 24 * 3600L;
	private long timeToIdleSeconds = 7 * 24 * 3600L;
	
	public static EhCacheJobRepository getInstance() {
		return instance;
	}

	public EhCacheJobRepository() {
		CacheManager singletonManager = serverContext.getCacheManager();
		// Reuses a cache of the same name already in the manager and reapplies these limits to it;
		// otherwise it creates one with 300 in-memory entries, no disk overflow and non-eternal
		// expiry.
		Cache currentJobCache = singletonManager.getCache(JOB_CACHE_NAME);
		if (currentJobCache == null) {
			jobCache = new Cache(JOB_CACHE_NAME, cacheSize, false, false, timeToLiveSeconds, timeToIdleSeconds);
			singletonManager.addCache(jobCache);
		} else {  
			jobCache = currentJobCache;
			logger.debug("Existing job cache exists, cache=" + jobCache);
			jobCache.getCacheConfiguration().setMaxElementsInMemory(cacheSize);
	        jobCache.getCacheConfiguration().setOverflowToDisk(false);
	        jobCache.getCacheConfiguration().setEternal(false);
	        jobCache.getCacheConfiguration().setTimeToLiveSeconds(timeToLiveSeconds);
	        jobCache.getCacheConfiguration().setTimeToIdleSeconds(timeToIdleSeconds);
		}
        // Each construction registers one more listener and starts one more timer.
        jobCache.getCacheEventNotificationService().registerListener(this);
		logger.info("Done job cache configuration, cache=" + jobCache);

        // The timer first runs after timeToIdleSeconds and then repeats at that period: 604800 *
        // 1000 = 604800000 ms. Timer(String) creates a non-daemon thread.
        Timer t = new Timer("TIUJobEvictor");
        t.scheduleAtFixedRate(new TimerTask() {
        	@Override
        	public void run() {
        		if (jobCache != null) {
        			logger.info("Eviction thread started ...");
        			jobCache.evictExpiredElements();
        			logger.info("Eviction thread completed.");
        		}
        		else {
        			if (jobCache != null)
        				logger.info("Cache not alive: "+jobCache.getStatus());
        			else
        				logger.info("Cache is null.");
        			t.cancel();
        		}
        	}
        }, timeToIdleSeconds*1000, timeToIdleSeconds*1000);
	}	
	
	public void put(Job job) {
		if (job != null) {
			put(job.getId(), job);
		}
	}
	
	public void put(String jobId, Job job) {
		// Replacing an existing job keeps its version, creation and access times and hit count
		// instead of starting a fresh element.
		Element existing = jobCache.getQuiet(jobId);
		Element newElement = existing != null ? 
				(new Element(jobId, job, existing.getVersion(), existing.getCreationTime(),
						existing.getLastAccessTime(), existing.getNextToLastAccessTime(),
                		existing.getLastUpdateTime(), existing.getHitCount())) : (new Element(jobId, job));
        jobCache.put(newElement);
	}

	public Job getQuiet(String jobId) {
		// getQuiet reads without updating access statistics, so unlike get below it does not reset
		// the idle timer.
		Element e = jobCache.getQuiet(jobId);
		return e == null ? null : (Job)(e.getObjectValue());
	}
	
	public Job get(String jobId) {
		Element e = jobCache.get(jobId);
		return e == null ? null : (Job)(e.getObjectValue());
	}
	
	public boolean remove(String jobId) {
		return jobCache.remove(jobId);
	}
	
	public boolean remove(Job job) {
		if (job != null) return jobCache.remove(job.getId());
		return false;
	}
	
	public boolean contains(String jobId) {
		return jobCache.isKeyInCache(jobId);
	}
	
	public int getNumberOfJobs() {
		return jobCache.getSize();
	}
	
	public Statistics getStatistics() {
		return jobCache.getStatistics();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void dispose() {
		logger.info("dispose");
	}

	public void notifyElementEvicted(Ehcache ehcache, Element element) {
		logger.debug("Evicted, element="+element);
	}

	public void notifyElementExpired(Ehcache ehcache, Element element) {
		logger.debug("Expired, element="+element);
	}

	public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) logger.debug("Notified of put event, element="+element);
	}

	public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) logger.debug("Removed "+element.getKey());
	}

	public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled()) logger.debug("Notified of update event, element="+element);
	}

	public void notifyRemoveAll(Ehcache ehcache) {
		logger.info("notifyRemoveAll, ehcache="+ehcache);
	}

}
