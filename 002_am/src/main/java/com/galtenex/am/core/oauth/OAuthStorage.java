/*
 * Keeps the state of issued access tokens in an Ehcache region keyed by token iid. Each entry's
 * status is Activated when added and Invalidated after invalidation. A single instance is built
 * eagerly on class load against the J2SE server context and shared by callers such as
 * OAuthService. A daemon timer evicts expired entries from the region every five minutes and stops
 * itself once the region is missing or no longer alive.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.auth.UserAuthState;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OAuthStorage {
    private static final Logger log = LogManager.getLogger(OAuthStorage.class);

    private static final OAuthStorage INSTANCE = new OAuthStorage();

    // Maps an access token iid to its status
    private final Cache accessTokenCache;

    private final IServerContext serverContext;
    private final UserAuthStateRepository uasr;

    private final boolean isPersistent = false;

    private final Timer t;

    private OAuthStorage() {
        this.serverContext = J2seServerContext.getInstance();
        uasr = new UserAuthStateRepository(serverContext);
        this.accessTokenCache = serverContext.getCacheManager().getCache(
                OAuthStorage.class.getName() + ".accessToken");
        // Daemon, so this thread does not keep the JVM running.
        t = new Timer("OAuthEvictor", true);
        // 300000 ms is five minutes, used both as the first delay and as the period.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (accessTokenCache == null
                        || accessTokenCache.getStatus() != Status.STATUS_ALIVE) {
                    // Cancelling from inside the task ends the timer thread, so eviction does not
                    // resume if the cache later comes back.
                    t.cancel();
                } else {
                    log.info("Eviction started ... size =" + accessTokenCache.getSize());
                    accessTokenCache.evictExpiredElements();
                    log.info("Eviction completed. Size = " + accessTokenCache.getSize());
                }
            }

        }, 300000L, 300000L);
    }

    public static final OAuthStorage getInstance() {
        return INSTANCE;
    }

    public void invalidateAccessToken(String userUUID, String iid) {
        Element el = accessTokenCache.get(iid);
        // A token id not in the cache is ignored. Otherwise the entry is replaced under the same
        // key with the Invalidated status rather than removed, so isExist reports false for it.
        if (el != null)
            accessTokenCache.put(new Element(el.getKey(), EnumConstant.ObjectStatus.Invalidated));
    }

    private EnumConstant.ObjectStatus getAccessTokenCachedValue(String iid) {
        Element el = accessTokenCache.get(iid);
        if (el != null)
            return (EnumConstant.ObjectStatus) el.getValue();
        return null;
    }

    private UserAuthState findUserAuthStateAccessToken(String userUUID, String clientUUID) {
        return uasr.findUserAuthState(userUUID, "OAT", clientUUID);
    }

    public void addAccessToken(AccessToken accessToken) {
        // Duplicate iids are refused with an exception rather than overwriting an existing status,
        // including an Invalidated one.
        if (accessTokenCache.isKeyInCache(accessToken.getIid()))
            throw new SystemException.JavaRuntimeException("Access token exists in the cache");
        if (log.isDebugEnabled())
            log.debug("Adding access token " + accessToken.getIid() + " to cache");
        Element el = new Element(accessToken.getIid(), EnumConstant.ObjectStatus.Activated);
        accessTokenCache.put(el);
    }

    public boolean isExist(AccessToken accessToken) {
        EnumConstant.ObjectStatus status = getAccessTokenCachedValue(accessToken.getIid());
        // Missing or evicted entries count as absent; only Activated returns true.
        if (status == null)
            return false;
        return status == EnumConstant.ObjectStatus.Activated;
    }

}
