/*
 * Keeps pre-authentication sessions for end-to-end encryption as self-contained encrypted tokens,
 * backed by a shared Ehcache that holds only the live keys. put packs a challenge's login module
 * UUID, public key index and server random into a token encrypted under the active session key,
 * and caches only the server random. get and remove decrypt the token to recover that server
 * random, then look it up or drop it. getChallengeWithValidation builds on get to reject unknown
 * sessions and mismatched login modules. Each constructor call creates or reconfigures the static
 * cache, registers the instance as a logging listener and schedules a background eviction task.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.auth.AM5Session;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class E2EESessionRepository implements CacheEventListener {

	/**
	 * The name comes from the class name, so every instance finds the same cache in the shared
	 * manager.
	 */
	private static final String SESSION_CACHE_NAME = E2EESessionRepository.class.getName() + ".sessionCache";
	
	static Logger logger = Logger.getLogger(E2EESessionRepository.class);
	static BaseServerContext serverContext = J2seServerContext.getInstance();
	/**
	 * A daemon timer shared by all instances, so it never keeps the JVM alive. Once the task below
	 * cancels it, java.util.Timer makes any later scheduleAtFixedRate call throw
	 * IllegalStateException.
	 */
	private static java.util.Timer evictionTimer = new java.util.Timer("E2EESessionEvictor", true);
	/**
	 * Static and reassigned by every constructor call, so all instances read and write the same
	 * cache.
	 */
	private static Cache sessionCache;
	/**
	 * Only reported through getIdleTimeoutSecs; the cache's own idle time is set separately in the
	 * constructor.
	 */
	private int sessionIdleTimeSeconds;
	private int sessionExpiredTimeSeconds;

	public ChallengeTO getChallengeWithValidation(Password newPassword, String operationName, String userId, Logger log,
			ILoginModule loginModule, boolean validateSessionLoginModule) throws AuthenticationException {
		String e2eeSid = newPassword.getMandatoryE2EESID();

		Preconditions.checkNull(e2eeSid, "E2EE Sid cannot be null");
		Preconditions.checkEmptyString(e2eeSid, true, "E2EE Sid cannot be an empty String");

		ChallengeTO cachedChallenge = null;

		// get returns null only when the token decrypts but its server random is no longer cached.
		// A token that cannot be decrypted makes get throw a RuntimeException instead of reaching
		// PreSessionNotFound.
		cachedChallenge = get(e2eeSid);
		if (cachedChallenge == null) {
			log.warn(operationName + ": E2EE session is not found in system cache, e2eeSid =" + e2eeSid);
			throw new AuthenticationException.PreSessionNotFound(
					"e2eeSid [" + e2eeSid + "] of user Id [" + userId + "] not found.");
		}

		if (validateSessionLoginModule) {
			// If no UUID was cached, the check is skipped. The cached value is trimmed before
			// comparing, but the login module's UUID is not.
			String cachedLoginModuleUUID = cachedChallenge.getAttribute("loginModuleUUID");
			if (cachedLoginModuleUUID != null && !cachedLoginModuleUUID.trim().equals(loginModule.getUUID())) {
				log.error(operationName + ": Login module UUID  [" + cachedLoginModuleUUID
						+ "] of the preauthenticate object is not matched with user's login module ["
						+ loginModule.getUUID() + "].");
				throw new AuthenticationException.InvalidE2EEParams("Login module UUID  [" + cachedLoginModuleUUID
						+ "] of the preauthenticate object is not matched with user's login module ["
						+ loginModule.getUUID() + "].");
			}
		}

		return cachedChallenge;
	}

	public int getIdleTimeoutSecs() {
		return this.sessionIdleTimeSeconds;
	}

	public int getExpiryTimeoutSecs() {
		return this.sessionExpiredTimeSeconds;
	}

	public E2EESessionRepository() {

		IDomain domain = serverContext.getDomain();

		// Values below 100 are raised to 100; for example, a configured size of 50 gives a
		// 100-element cache.
		int sessionCacheSize = domain.getAttributeIntegerValueWithDefault("_SessionCacheSize");
		if (sessionCacheSize < 100) {
			sessionCacheSize = 100;
		}

		DomainBasedSessionTimeoutPolicy timeout = new DomainBasedSessionTimeoutPolicy();
		this.sessionIdleTimeSeconds = timeout.getIdleTimeoutInSeconds();
		if (this.sessionIdleTimeSeconds < 120) {// adjust session timeout to at
												// least 2 minutes
			this.sessionIdleTimeSeconds = 120;
		}

		// initialise session store
		CacheManager singletonManager = serverContext.getCacheManager();

		// The cache may already exist from an earlier construction; in that case it is reused and
		// reconfigured rather than added again.
		Cache currentSessionCache = singletonManager.getCache(SESSION_CACHE_NAME);
		// This is the lifetime in seconds, applied as time-to-live to both a new and a reused
		// cache.
		sessionExpiredTimeSeconds = domain.getAttributeIntegerValueWithDefault("_E2EESessionLifeTimeSeconds");

		if (currentSessionCache == null) {
			// The arguments are the name, the maximum number of elements, no disk overflow, not
			// eternal, the time-to-live, and an idle time of 600 seconds.
			sessionCache = new Cache(SESSION_CACHE_NAME, sessionCacheSize, false, false, sessionExpiredTimeSeconds,
					600);// idle time of 600 seconds
			singletonManager.addCache(sessionCache);
		} else {
			sessionCache = currentSessionCache;

			logger.debug("Existing session cache exists, cache=" + sessionCache
					+ ". The cache configuration will be overriden according to domain policy");
			// Only size, overflow, eternity and time-to-live are overridden; a reused cache keeps
			// its existing idle time.
			sessionCache.getCacheConfiguration().setMaxElementsInMemory(sessionCacheSize);
			sessionCache.getCacheConfiguration().setOverflowToDisk(false);
			sessionCache.getCacheConfiguration().setEternal(false);
			sessionCache.getCacheConfiguration().setTimeToLiveSeconds(sessionExpiredTimeSeconds);
		}
		// Each construction registers another listener, so several instances each receive every
		// cache event.
		sessionCache.getCacheEventNotificationService().registerListener(this);
		logger.info("Done session cache configuration, cache=" + sessionCache);

		// Eviction timer task will be run at every 5 min
		evictionTimer.scheduleAtFixedRate(new java.util.TimerTask() {

			@Override
			public void run() {
				// evict all expired elements
				if (sessionCache != null && sessionCache.getStatus() == Status.STATUS_ALIVE) {
					logger.info("Eviction started ... size =" + sessionCache.getSize());
					sessionCache.evictExpiredElements();
					logger.info("Eviction completed. Size = " + sessionCache.getSize());
				} else {
					// Cancel timer task if cache is not available.
					evictionTimer.cancel();
				}
			}

		}, 5 * 60 * 1000, 5 * 60 * 1000);
	}

	/**
	 * To add a new E2EE session to the cache
	 * 
	 * @param sid   - session id (not used)
	 * @param c     - ChallengeTO contains session related attributes. Following
	 *              attributes should be set before calling this method
	 *              1) setAttribute("loginModuleUUID",xxx)
	 *              2) setAttribute("pubKeyIndex",yyy) 
	 *              3) setAttribute("serverRandom",zzz)
	 */
	public void put(String sid, ChallengeTO c) {
		CryptoService cs = (CryptoService) serverContext.getCryptoService();
		// The key index active at put time is written into the token, so decrypt later picks the
		// same key even after the active index changes.
		KeyInfoTO.SymmetricKeyInfo info = cs.getSessionKey(cs.getActiveSessionKeyIndex(), null);
		String e2eeSesToken = "";

		try {
			e2eeSesToken = packE2EE(c, info.getAlgorithm(), info.getKeyIndex(),
					EncodingUtil.decode(info.getEncodedKey().getBytes()));
		} catch (Exception e) {
			logger.error(e);
			throw new BaseRuntimeException(e);
		}

		// The 4 hex characters plus the 16 IV characters make 20, so at least 12 characters of
		// encoded ciphertext are required.
		if (e2eeSesToken != null && e2eeSesToken.length() >= 32) {
			c.setAttribute("e2eeSid", e2eeSesToken);
			c.setChallengeToken(e2eeSesToken);
			// The value is null because only the presence of the server random key matters.
			// Challenges sharing a server random share one entry, so removing one removes all of
			// them.
			sessionCache.put(new Element(c.getAttribute("serverRandom"), null));
		} else {
			logger.error("FATAL!!! Failed to generate a long e2eeSesToken, generated=" + e2eeSesToken);
			throw new AssertionError("Failed to generate a long e2eeSesToken, generated=" + e2eeSesToken);
		}
	}

	/**
	 * Given the E2EE session token, return ChallengeTO with set attributes below 
	 * 1) setAttribute("loginModuleUUID",xxx)
	 * 2) setAttribute("pubKeyIndex",yyy) 
	 * 3) setAttribute("serverRandom",zzz)
	 * 
	 * @param e2eeSesToken - E2EE session token
	 */
	public ChallengeTO get(String e2eeSesToken) {
		try {
			ChallengeTO result = decrypt(e2eeSesToken);
			String serverRandomAsKey = result.getAttribute("serverRandom");
			// Decryption alone is not enough; a valid token whose entry has expired or been
			// removed counts as not found.
			if (sessionCache.get(serverRandomAsKey) != null)
				return result;
			else
				return null;
		} catch (Exception e) {
			throw new RuntimeException("Failed to unpack session " + e2eeSesToken, e);

		}
	}

	private ChallengeTO decrypt(String e2eeSesToken) {
		CryptoService cs = (CryptoService) serverContext.getCryptoService();
		byte[] cekIdBytes = new byte[4];
		// The first four characters of the token are the hex key index written by packE2EE.
		ByteBuffer outerbb = ByteBuffer.wrap(AM5Session.toBytes(e2eeSesToken));
		outerbb.get(cekIdBytes);
		// For example, the prefix "001a" gives key index 26.
		int keyIndex = Integer.parseInt(AM5Session.toUTF8String(cekIdBytes), 16);
		KeyInfoTO.SymmetricKeyInfo keyinfo = cs.getSessionKey(keyIndex, null);
		return unpackE2EE(keyinfo.getAlgorithm(), keyinfo.getCompleteAlgorithm(),
				EncodingUtil.decode(keyinfo.getEncodedKey().getBytes()), e2eeSesToken);
	}

	public boolean remove(String e2eeSesToken) {
		// Exceptions from decrypt propagate unwrapped here. The result is Ehcache's remove result,
		// false when the key was not cached.
		ChallengeTO result = decrypt(e2eeSesToken);
		String serverRandomAsKey = result.getAttribute("serverRandom");
		return sessionCache.remove(serverRandomAsKey);
	}

	public boolean contains(String internalSessionId) {
		// The argument is checked as a raw cache key, so it must be a server random value, not a
		// token.
		return sessionCache.isKeyInCache(internalSessionId);
	}

	public Statistics getStatistics() {
		return sessionCache.getStatistics();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void dispose() {
		logger.info("dispose");
	}

	public void notifyElementEvicted(Ehcache ehcache, Element element) {
		logger.debug("E2EE Session Evicted, element=" + element);
	}

	public void notifyElementExpired(Ehcache ehcache, Element element) {
		logger.debug("E2EE Session Expired, element=" + element);
	}

	public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled())
			logger.debug("E2EE Session Notified of put event, element=" + element);
	}

	public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled())
			logger.debug("E2EE Session Removed " + element.getKey());
	}

	public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
		if (logger.isDebugEnabled())
			logger.debug("Notified of update event, element=" + element);
	}

	public void notifyRemoveAll(Ehcache ehcache) {
		logger.info("notifyRemoveAll, ehcache=" + ehcache);
	}

	/** Utility method to retrieve current cache size for 'this' repository. */
	public int getCacheSize() {
		// The cache is looked up by name rather than through the static field; getSize can include
		// entries that have expired but not yet been evicted.
		Cache cache = serverContext.getCacheManager().getCache(SESSION_CACHE_NAME);
		return cache.getSize();
	}

	/**
	 * Static utility method to retrieve non-expired session count for the E2EE
	 * session
	 */
	public static int getNonExpiredSessionCount() {
		Cache cache = serverContext.getCacheManager().getCache(SESSION_CACHE_NAME);
		// Unlike getCacheSize, this counts only keys whose entries have not yet expired.
		int listKeysCount = cache.getKeysWithExpiryCheck().size();
		logger.debug("E2EE Non-Expired Session Count = " + listKeysCount);
		return listKeysCount;
	}

	public static String packE2EE(ChallengeTO e2eeChallenge, String algo, int keyIndex, byte[] keyTemplate)
			throws IOException, IllegalStateException, InvalidCipherTextException {

		StringBuilder buffer = new StringBuilder();

		/*
		 * pack form looks like below, directly concatenated
		 * cekIndex(hex, 4 chars)+IV(base64urlsafe)+encryptedContent(base64
		 * urlsafe)
		 * 
		 * HEADER (additional authenticated data) is hex of cekIndex
		 * encryptedContent is loginModuleUUID+','+pubKeyIndex+','+serverRandom
		 */

		String loginModuleUUID = e2eeChallenge.getAttribute("loginModuleUUID");
		String serverRandom = e2eeChallenge.getAttribute("serverRandom");
		String pki = e2eeChallenge.getAttribute("pubKeyIndex");
		buffer.append(AM5Session.toHexString(keyIndex, 4));
		// These header bytes become the associated data, binding the key index to the ciphertext.
		byte[] headerBytes = AM5Session.toBytes(buffer.toString());

		SecureRandom secureRandom = new SecureRandom();
		// A 12-byte IV encodes to exactly 16 URL-safe Base64 characters without padding, which
		// unpackE2EE relies on when slicing.
		byte[] ivBytes = new byte[12];
		secureRandom.nextBytes(ivBytes);

		String base64IV = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(ivBytes);
		buffer.append(base64IV);

		ByteArrayOutputStream bdata = new ByteArrayOutputStream();
		// Fields are joined by commas, so a value that itself contains a comma shifts the fields
		// when unpacking.
		String encryptedString = loginModuleUUID + "," + pki + "," + serverRandom;
		bdata.write(AM5Session.toBytes(encryptedString));

		if (logger.isTraceEnabled()) {
			logger.trace("encrypted content is " + encryptedString);
		}

		// encrypt the information
		java.security.Key key = new javax.crypto.spec.SecretKeySpec(keyTemplate, algo);
		byte[] encryptedBytes = AM5Session.encryptAESGCM(AM5Session.getAEADParams(key.getEncoded(), headerBytes, ivBytes),
				bdata.toByteArray());
		// get Base64 of encryptedBytes
		byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64URLSafe(encryptedBytes);
		buffer.append(AM5Session.toUTF8String(encoded));

		return buffer.toString();

	}

	public static ChallengeTO unpackE2EE(String algo, String completeAlgo, byte[] keyTemplate, String sessionToken) {

		org.apache.commons.codec.binary.Base64 urlSafeDecoder = new org.apache.commons.codec.binary.Base64(true);
		/**
		 * unpack form looks like below, directly concatenated
		 * cekIndex(hex, 4 chars)+IV(base64urlsafe, 16 chars)+encryptedContent(base64
		 * urlsafe)
		 * 
		 * HEADER is hex of cekIndex, encryptedContent is
		 * loginModuleUUID+','+pubKeyIndex+','+serverRandom
		 */

		// the SEK index is stored as a 4-character hex string
		int SEKHexByteLength = 4;

		int SEKIndexHexStringLength = SEKHexByteLength;

		ByteBuffer outerbb = ByteBuffer.wrap(AM5Session.toBytes(sessionToken));
		byte[] sessionEncryptionKeyIndexHexBytes = new byte[SEKHexByteLength];
		outerbb.get(sessionEncryptionKeyIndexHexBytes);
		// The parsed index is only logged; the caller has already chosen the key passed in as
		// keyTemplate.
		int keyIndex = Integer.parseInt(AM5Session.toUTF8String(sessionEncryptionKeyIndexHexBytes), 16);

		if (logger.isTraceEnabled()) {
			logger.trace("SEK index is " + keyIndex);
		}

		// 16 bytes match the encoded length of the 12-byte IV produced by packE2EE.
		byte[] Base64IV = new byte[16];

		outerbb.get(Base64IV);

		byte[] ivBytes = org.apache.commons.codec.binary.Base64.decodeBase64(Base64IV);

		// The slice length is taken from the string length, which assumes every token character is
		// one byte, as hex and URL-safe Base64 characters are.
		byte[] base64EncrypetdBytes = new byte[sessionToken.length() - SEKIndexHexStringLength - 16];

		outerbb.get(base64EncrypetdBytes);

		byte[] encryptedBytes = urlSafeDecoder.decode(base64EncrypetdBytes);

		ChallengeTO result = new ChallengeTO();
		try {
			java.security.Key key = new javax.crypto.spec.SecretKeySpec(keyTemplate, algo);
			byte[] decryptedBytes = AM5Session
					.decryptAESGCM(AM5Session.getAEADParams(key.getEncoded(), sessionEncryptionKeyIndexHexBytes, ivBytes), encryptedBytes);
			String loginModuleUUIDnPKI = AM5Session.toUTF8String(decryptedBytes);

			// split drops trailing empty strings, so an empty server random leaves fewer than
			// three fields. The resulting index exception is wrapped in the RuntimeException
			// below.
			String[] outputs = loginModuleUUIDnPKI.split(",");

			String loginModuleUUID = outputs[0];
			String pki = outputs[1];
			String serverRandomString = outputs[2];
			result.setAttribute("e2eeSid", sessionToken);
			result.setAttribute("serverRandom", serverRandomString);
			result.setAttribute("pubKeyIndex", pki);
			result.setAttribute("loginModuleUUID", loginModuleUUID);
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Failed to unpack session " + sessionToken, e);
		}

	}

}
