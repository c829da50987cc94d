/*
 * Provides one process-wide instance that maps string ids to ReentrantLock objects. Callers asking
 * with the same id get the same lock and can serialise work on it, but they must lock and unlock
 * it themselves.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Keeps one lock per id. Locks are created on first request and
 * are never removed from the map.
 */
public class UCMLocksStore {

	private static final UCMLocksStore UCM_LOCKS_STORE = new UCMLocksStore();
	/**
	 * A plain HashMap, so every access goes through the synchronized getLock.
	 */
	private Map<String, ReentrantLock> locks = new HashMap<String, ReentrantLock>();
	private Logger logger = Logger.getLogger(UCMLocksStore.class);
	
	private UCMLocksStore() {		
	}
	
	public static UCMLocksStore getInstance() {
		return UCM_LOCKS_STORE;
	}
	
	/**
	 * synchronized makes the get-then-put atomic. Without it, two threads asking for "c1" at once
	 * could each create and return a different lock. A null id is a valid HashMap key and also
	 * gets a lock.
	 */
	public synchronized ReentrantLock getLock(String id) {		
		MethodLogger ml = MethodLogger.enter(logger, "UCMLocksStore:getLock", id);
		logger.info("Get the lock from store, id : " + id);
		ReentrantLock lock = locks.get(id);
		if (lock == null) {
			logger.info("Lock does not exist, create new lock for id : " + id);
			lock = new ReentrantLock();
			locks.put(id, lock);
		} 
		
		ml.exit();
		return lock;
	}	
	
}
