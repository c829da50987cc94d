/*
 * Keeps a bounded, time-limited Ehcache map from a token's vendor plus serial number to its UUID
 * and model, so lookups by serial number can skip the token repository. initialize must run first,
 * because it sets the static context and cache that every other method reads.
 * preloadFromTokenBatches can fill the cache from configured token batches, and getTokenIdentity
 * fills it on a miss; both store entries through putTokenIdentity. The listener callbacks only
 * write debug log lines.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.util.QueryUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;

/**
 * Ehcache based cache of token identities (token UUID and model), keyed by
 * token vendor and serial number. Also implements
 * net.sf.ehcache.event.CacheEventListener to log cache events.
 * 
 * 
 */

public class TokenIdentityCache implements CacheEventListener {

	/**
	 * Reuses a cache already registered under this name with the manager; otherwise it creates one
	 * holding up to MAX_SIZE entries in memory, with no disk overflow, entries living 7200 seconds
	 * (2 * 3600, two hours) and 0 for time-to-idle.
	 */
	public void initialize(IServerContext ctx) {

		this.ctx = ctx;
		CacheManager cm = J2seServerContext.getInstance().getCacheManager();
		cache = cm.getCache("TokenIdentityCache");
		if (cache == null) {
			boolean overflowToDisk = false;
			boolean eternal = false;
			cache = new Cache("TokenIdentityCache", MAX_SIZE, overflowToDisk, eternal, 2 * 3600, 0);
			cm.addCache(cache);
		}
	}

	static Logger logger = Logger.getLogger(TokenIdentityCache.class);
	private static final int MAX_SIZE = 5000;

	/**
	 * Static although assigned by the instance method initialize, so all instances share the last
	 * context and cache set.
	 */
	private static IServerContext ctx;
	private static Cache cache;
	private HashSet<String> cfgFilterBatchUUIDs = new HashSet<String>();

	@SuppressWarnings("deprecation")
	public void preloadFromTokenBatches() {

		// Batch ids come from a system property named after this class,
		// com.galtenex.am.core.tokenmgmt.TokenIdentityCache.preload.tokenBatchIds; an empty value,
		// the default, skips preloading.
		String batchIdsValue = System.getProperty(getClass().getName() + ".preload.tokenBatchIds", "");
		    
		logger.info(getClass().getName() + ".preload.tokenBatchIds" + "=" + batchIdsValue);

		if (batchIdsValue.length() == 0) {
			return;
		}

		List<String> batchIds = TypeUtil.stringSplit(batchIdsValue);

		TokenService tokenService = new TokenService();

		HashMap<TokenConsts.TokenSearchKeys, String> criteria = new HashMap<TokenConsts.TokenSearchKeys, String>();

		for (String id : batchIds) {
			ITokenBatch batch = (ITokenBatch) QueryUtil.getCompleteObject(id, EnumConstant.ObjectClass.TokenBatch);
			if (batch == null) {
				logger.warn("Token batch id=" + id + " is not found");
				continue;
			}

			cfgFilterBatchUUIDs.add(batch.getUUID());
			// The same criteria map is reused across batches; putting this key replaces the
			// previous batch UUID, so each query covers only the current batch, capped at MAX_SIZE
			// tokens.
			criteria.put(TokenConsts.TokenSearchKeys.BATCH_UUID_EQUALS, batch.getUUID());
			Map<String, String> params = new HashMap<String, String>();
			params.put("persistence.query.limit", String.valueOf(MAX_SIZE));

			List<Token> tokens = tokenService.findTokens(ctx.getServerSession().regenerateSessionToken(), "", criteria,
					false, params);

			logger.info("Starting to preload tokens in token batch " + batch.getId() + ",size=" + tokens.size());
			logger.info("Default CachedObjectRepository.objects/TokenIdentityCache max size is 5,000, change them if you need to cache more");

			for (int i = 0; i < tokens.size(); i++) {
				Token curToken = tokens.get(i);
				// Also loads the token into the server's cached object repository, warming it
				// alongside this cache.
				ctx.getCachedObjectRepository().getObjectByUUID(curToken.getUUID());
				putTokenIdentity(curToken);
				// Progress is logged after every 100th token, e.g. at counts 100 and 200 of a
				// 250-token batch.
				if ((i + 1) % 100 == 0) {
					logger.info("Batch " + id + " - loaded tokens count " + (i + 1) + "...");
				}
			}
		}
	}

	public TokenIdentity getTokenIdentity(String vendor, String serialNumber) {

		// The key is vendor and serial number joined with no separator, e.g. vendor V1 and serial
		// 0042 give V10042, the same form putTokenIdentity stores.
		Element element = cache.get(vendor + serialNumber);
		if (element == null) {

			TokenRepository tokenRepository = new TokenRepository();
			Token token = tokenRepository.findTokenBySerialNumber(Session.SERVER_SESSION, "", vendor, serialNumber,
					false, null);

			if (token != null) {

				logger.debug("cache missed for " + vendor + "-" + serialNumber);
				putTokenIdentity(token);
				return new TokenIdentity(token.getUUID(), token.getModel());
			}

			// Unknown serial numbers are not cached, so each repeated lookup queries the
			// repository again.
			return null;

		} else {
			return (TokenIdentity) element.getObjectValue();
		}
	}

	private void putTokenIdentity(Token curToken) {
		String key = curToken.getVendor() + curToken.getSerialNum();
		TokenIdentity value = new TokenIdentity(curToken.getUUID(), curToken.getModel());
		cache.put(new Element(key, value));
	}

	@Override
	public void dispose() {

	}

	@Override
	public void notifyElementEvicted(Ehcache source, Element element) {

		if (logger.isDebugEnabled())
			logger.debug("Evicted " + element.getKey());

	}

	@Override
	public void notifyElementExpired(Ehcache source, Element element) {
		if (logger.isDebugEnabled())
			logger.debug("Expired " + element.getKey());
	}

	@Override
	public void notifyElementPut(Ehcache source, Element element) throws CacheException {
		if (logger.isDebugEnabled())
			logger.debug("Put " + element.getKey());

	}

	@Override
	public void notifyElementRemoved(Ehcache source, Element element) throws CacheException {
		if (logger.isDebugEnabled())
			logger.debug("Removed " + element.getKey());
	}

	@Override
	public void notifyElementUpdated(Ehcache source, Element element) throws CacheException {

	}

	@Override
	public void notifyRemoveAll(Ehcache source) {

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
