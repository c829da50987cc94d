/*
 * Keeps tokens in an Ehcache cache named MemoryTokenStore, keyed by the unwrapped token UUID, and
 * answers the token-store interface from it. Lookups by UUID try the cache first; on a miss they
 * load the token from TokenRepository and cache it. Saves and deletes touch only the cache.
 * initialize must run before any other method, because it finds or creates the cache, registers
 * this object as the cache's event listener and schedules periodic eviction on a shared daemon
 * timer. The assignment, search and range queries return null, and lookup by serial number throws
 * UnsupportedOperationException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.GUIDCombGenerator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;

/**
 * Keeps tokens in an in-memory cache.
 *
 */
public class MemoryTokenStore implements CacheEventListener, ITokenStoreHandler {

    static Logger logger = Logger.getLogger(MemoryTokenStore.class);

    /**
     * Server context stored by initialize; its server session is used for repository loads when
     * the cache misses.
     */
    private IServerContext ctx;
    /**
     * Set by initialize and null until then, so every method that reads the cache needs initialize
     * to have run first.
     */
    private Cache cache;
    private ITokenService tokenService = J2seServerContext.getInstance().getTokenService();
    private static MemoryTokenStore instance;
    
    /**
     * One daemon timer shared by the whole class, so it never keeps the JVM running; each
     * initialize call schedules another eviction task on it.
     */
    private static final Timer evictionTimer = new Timer("SMSTokenEvictor", true);

    /**
     * Builds the single instance on the first call and initializes it with cx and a null base
     * object; later calls return that instance and ignore cx. Synchronized so two concurrent first
     * calls cannot create two instances.
     */
    public static final synchronized MemoryTokenStore getInstance(IServerContext cx) {
        if (instance == null) {
            instance = new MemoryTokenStore();
            instance.initialize(cx, null);
        }
        return instance;
    }
    
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokenBySerialNum(com.galtenex.am.core.ISession, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public Token findTokenBySerialNum(ISession session, String tokenVendorId, String serialNum, boolean includeSecrets)
			throws QueryException {
		// Tokens in this store are addressed by UUID; getTokenBySerialNumFromCache is the separate
		// path that goes through a vendor-serial key.
		throw new UnsupportedOperationException("i-Sprint SMS OTP token does not support query by serial number");
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokenByUUID(com.galtenex.am.core.ISession, java.lang.String, boolean)
	 */
	@Override
	public Token findTokenByUUID(ISession session, String toUUID, boolean includeSecrets) throws QueryException {
		// Goes through the cache-first lookup, which may fall back to the repository; the
		// includeSecrets argument is not passed on.
		return cacheGetTokenByUUID(toUUID);
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokens(com.galtenex.am.core.ISession, java.util.Map, boolean, java.util.Map)
	 */
	@Override
	public List<Token> findTokens(ISession session,
			Map<TokenConsts.TokenSearchKeys, String> searchTokenCriteria,
			boolean withSecurityData, Map<String, String> extraInputParams)
			throws QueryException {
		// Returns null rather than an empty list, as do the other query methods here, so callers
		// must handle null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#deleteToken(com.galtenex.am.core.ISession, java.lang.String)
	 */
	@Override
	public void deleteToken(ISession session, String tokenUUID)
			throws UpdateException {
        // Unwraps an external UUID so the key matches the one cachePutToken stored; removing a key
        // that is not present leaves the cache unchanged.
        if (UUIDUtil.isExternal(tokenUUID)) { // need to perform UUID unwrapping
            tokenUUID = UUIDUtil.getExternalUUID(tokenUUID);
        }
        cache.remove(tokenUUID);
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#saveToken(com.galtenex.am.core.ISession, com.galtenex.am.core.tokenmgmt.Token, boolean)
	 */
	@Override
	public void saveToken(ISession session, Token token, boolean withSecurityData)
			throws UpdateException {
		// Writes only to the cache; the entry expires once it has been idle for the 900 seconds
		// set in initialize.
		cachePutToken(token);		
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#nextTokenUUID(com.galtenex.am.core.ISession, java.util.Map)
	 */
	@Override
	public String nextTokenUUID(ISession session, Map<String, String> extraInputParams)
			throws UpdateException {
        String result = "";
        // Keeps the first comb GUID that is not already a cache key, trying at most five; for
        // example, if the first two collide, the third is returned. The empty start value is
        // always replaced because the loop runs at least once.
        for(int i = 0; i < 5; i++) { // check for duplicates and retry 5 times
            result = GUIDCombGenerator.getGUID(EnumConstant.ObjectClass.Token);
            if(!cache.isKeyInCache(result)) {
                break;
            }
            logger.warn("Existing uuid found in cache, retry ... " + result);
        }
        // After the loop, result is the last GUID tried, so this holds only when all five were
        // already in the cache; the type 4 UUID that replaces it is not checked against the cache.
        if(cache.isKeyInCache(result)) {
            logger.error("Duplicate still found after 5 trials, looks like your uuid length for token is too short for the load or your cache expiry is too long, switch to use type 4 uuid (with increased memory usage)");
            result = UUIDUtil.createType4UUID(); // fall back to a type 4 uuid
        }
        return result;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokenAssignmentsByHolder(com.galtenex.am.core.ISession, java.lang.String, java.util.Map)
	 */
	@Override
	public List<TokenAssignment> findTokenAssignmentsByHolder(
			ISession session, String holderUUID,
			Map<String, String> extraInputParams) throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokenAssignmentByToken(com.galtenex.am.core.ISession, java.lang.String, java.util.Map)
	 */
	@Override
	public List<TokenAssignment> findTokenAssignmentByToken(ISession session,
			String tokenUUID, Map<String, String> extraInputParams)
			throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findTokenAssignment(com.galtenex.am.core.ISession, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public TokenAssignment findTokenAssignment(ISession session,
			String tokenUUID, String holderUUID,
			Map<String, String> extraInputParams) throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#saveTokenAssignments(com.galtenex.am.core.ISession, java.util.List, java.util.List, java.util.Map)
	 */
	@Override
	public void saveTokenAssignments(ISession session,
			List<TokenAssignment> assignmentToSave,
			List<TokenAssignment> assignmentToDelete,
			Map<String, String> extraInputParams) throws UpdateException {
    }

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#findUnassignedTokens(com.galtenex.am.core.ISession, java.lang.String, boolean, java.util.Map)
	 */
	@Override
	public List<Token> findUnassignedTokens(ISession session,
			String vendor, boolean makeComplete,
			Map<String, String> extraInputParams) throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.tokenmgmt.ITokenStoreHandler#shutdown()
	 */
	@Override
	public void shutdown() {
	}

	@Override
	public List<String[]> findTokenUUIDsBySerialNumberRange(
			ISession session, String vendor, String startSerialNum, String endSerialNum,
			Map<String, String> extraInputParams) {
		return null;
	}	

    /**
     * Unwraps an external UUID and returns the cached token on a hit. On a miss it loads the token
     * from a new TokenRepository with the server session and secrets included, and caches it if
     * found. A token missing from both places yields null and is not cached, so each later call
     * repeats the repository query.
     */
    private Token cacheGetTokenByUUID(String toUUID) {
        if (UUIDUtil.isExternal(toUUID)) { // need to perform UUID unwrapping
            toUUID = UUIDUtil.getExternalUUID(toUUID);
        }
        Element element = cache.get(toUUID);
        if (element != null) {
        	return (Token) element.getObjectValue();
        } else {
        	Token token = new TokenRepository().findTokenByUUID(ctx.getServerSession(), toUUID, true, null );
        	if (token != null) {
        		cachePutToken(token);
        	}
        	return token;
        }
    }
    
    /**
     * Same unwrapping and key as cacheGetTokenByUUID but never falls back to the repository; a
     * miss returns null.
     */
    public Token getTokenByUUIDFromCache(String toUUID) {
        if (UUIDUtil.isExternal(toUUID)) { // need to perform UUID unwrapping
            toUUID = UUIDUtil.getExternalUUID(toUUID);
        }
        Element element = cache.get(toUUID);
        if (element == null) {
        	return null;
        }
        return (Token) element.getObjectValue();
    }

    /**
     * Two-step lookup: the key vendor-serialNum (vendor V and serial 123 give V-123) must map to a
     * token UUID string, which is then looked up as a token key. A missing entry at either step
     * gives null, and the UUID from the first step is used as it is, without unwrapping.
     */
    public Token getTokenBySerialNumFromCache(String vendor, String serialNum) {
        Element element = cache.get(vendor + '-' + serialNum);
        if (element == null) {
        	return null;
        }
        String externalTokenUUID = (String) element.getObjectValue();
        element = cache.get(externalTokenUUID);
        if (element == null) {
        	return null;
        }
        return (Token) element.getObjectValue();
    }

    /**
     * Keys the token by its UUID, unwrapped when external, so get and delete must unwrap the same
     * way to find it; a put with an existing key replaces the old element.
     */
    private void cachePutToken(Token token) {
        String externalTokenUUID = token.getUUID();
        if (UUIDUtil.isExternal(externalTokenUUID)) {
        	externalTokenUUID = UUIDUtil.getExternalUUID(externalTokenUUID);
        }
        cache.put(new Element(externalTokenUUID, token));
    }

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObject) {
        this.ctx = ctx;
        // Reuses a cache of this name if one is already registered with the shared manager;
        // otherwise it builds one below.
        CacheManager cacheManager = J2seServerContext.getInstance().getCacheManager();
        cache = cacheManager.getCache("MemoryTokenStore");

        if (cache == null) {
    		boolean overflowToDisk = false; 
    		boolean eternal = false;
    		// At most 99999 elements in memory, no overflow to disk, not eternal, time-to-live 0
    		// (no lifetime limit in Ehcache) and time-to-idle 900 seconds, so a token that is not
    		// accessed for 15 minutes expires.
    		cache = new Cache("MemoryTokenStore", 
    				99999, 
    				overflowToDisk, 
    				eternal,
    				0, 
    				900L
    				);
    		cacheManager.addCache(cache);
        } 

        // Registers this store for the cache's put, remove, expire and evict events, which the
        // notify methods below log at debug level.
        cache.getCacheEventNotificationService().registerListener(this);
        logger.info("Done i-Sprint SMS OTP MemoryTokenStore cache configuration, tti=" + cache.getCacheConfiguration().getTimeToIdleSeconds()
        		+",ttl=" + cache.getCacheConfiguration().getTimeToLiveSeconds()
        		+",maxElements=" +cache.getCacheConfiguration().getMaxElementsInMemory());
        // After a five-minute delay and then every five minutes, removes expired elements from
        // memory so they stop counting toward the size limit between accesses.
        evictionTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (cache != null && cache.getStatus() == Status.STATUS_ALIVE) {
					logger.info("Eviction started ...size="+cache.getSize());
					cache.evictExpiredElements();
					logger.info("Eviction completed. Size=" + cache.getSize());
				} else { // cancel the timer task
					// Cancelling the shared timer stops every task scheduled on it, not only this
					// one, and a cancelled java.util.Timer rejects any task scheduled later.
					evictionTimer.cancel();
				}
			} }, 5 * 60 * 1000L, 5 * 60 * 1000L); // every 5 minutes
	}

	public void dispose() {
	}

	@Override
	public void notifyElementEvicted(Ehcache cache, Element element) {
		// The isDebugEnabled guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Evicted " + element.getKey());
		}
	}

	@Override
	public void notifyElementExpired(Ehcache cache, Element element) {
		if (logger.isDebugEnabled()) {
			logger.debug("Expired " + element.getKey());
		}
	}

	@Override
	public void notifyElementPut(Ehcache cache, Element element)
			throws CacheException {
		if (logger.isDebugEnabled()) {
			logger.debug("Put " + element.getKey());
		}
	}

	@Override
	public void notifyElementRemoved(Ehcache cache, Element element)
			throws CacheException {
		if (logger.isDebugEnabled()) {
			logger.debug("Removed " + element.getKey());
		}
	}

	@Override
	public void notifyElementUpdated(Ehcache arg0, Element arg1)
			throws CacheException {
	}

	@Override
	public void notifyRemoveAll(Ehcache arg0) {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so a clone shares the same cache and context.
		return super.clone();
	}

	public int getCacheSize() {
		// Counts the elements currently held, which can include expired ones until the eviction
		// task or an access removes them.
		return cache.getSize();
	}
    
}
