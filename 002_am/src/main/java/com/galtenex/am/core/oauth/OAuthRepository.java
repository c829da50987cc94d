/*
 * Looks up and persists OAuth client objects, delegating database work to the shared
 * GenericRepository singleton and in-memory reads to the server's CachedObjectRepository. Lookups
 * by client id go through a dedicated Ehcache region that maps each client id to the client's
 * UUID. A hit resolves the UUID and then the object through the cached repository, while a miss
 * runs a criteria query and fills the region. Creation and saving go straight to
 * GenericRepository.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

import java.util.Collection;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class OAuthRepository {
    private final IServerContext serverContext;
    private final GenericRepository gr = GenericRepository.getInstance();
    private final CachedObjectRepository cachedRepository;
    /**
     * Region named after this class plus ".clientId"; it holds only client-id-to-UUID strings, not
     * client objects.
     */
    private final Cache clientIdCache;

    public OAuthRepository(IServerContext serverContext) {
        this.serverContext = serverContext;
        this.cachedRepository = serverContext.getCachedObjectRepository();
        clientIdCache = serverContext.getCacheManager().getCache(
                OAuthRepository.class.getName() + ".clientId");
    }

    public IOAuthClient findClientByUUID(ISession session, String uuid, boolean makeComplete,
            Map<String, String> params) {
        return (IOAuthClient) gr.findObjectByUUID(session, uuid, makeComplete, params);
    }

    public IOAuthClient findClientById(ISession session, String id, boolean makeComplete,
            Map<String, String> params) {
        return (IOAuthClient) gr.findObjectByIdClass(session, null, id,
                EnumConstant.ObjectClass.OAuthClient, makeComplete, params);
    }

    public Collection<IOAuthClient> findClientByCriteria(ISession session, Criterion criteria,
            boolean makeComplete, Map<String, String> params) {
        return (Collection<IOAuthClient>) gr.findObjectsByCriteria(session, null, criteria,
                EnumConstant.ObjectClass.OAuthClient, makeComplete, true, params);
    }

    /**
     * Queries on the "discriminator1" property, so that property must carry the client id. Returns
     * null for no match and, when several match, whichever the collection yields first.
     */
    public IOAuthClient findClientByClientId(ISession session, String clientId,
            boolean makeComplete, Map<String, String> params) {
        Collection<IOAuthClient> clients = findClientByCriteria(session,
                Restrictions.eq("discriminator1", clientId), makeComplete, params);
        if (clients.isEmpty())
            return null;
        return clients.iterator().next();
    }

    public IOAuthClient getCachedClientByUUID(String uuid) {
        return (IOAuthClient) cachedRepository.getObjectByUUID(uuid);
    }

    public IOAuthClient getCachedClientById(String id) {
        return (IOAuthClient) cachedRepository.getObjectById(EnumConstant.ObjectClass.OAuthClient,
                id, null);
    }

    public IOAuthClient getCachedClientByClientId(String clientId) {
        // The cache maps a client id to the client's UUID
        Element element = clientIdCache.get(clientId);
        // On a miss the lookup uses the server session rather than a caller session and asks for a
        // complete object. A null result is not cached, so an unknown id repeats the query on
        // every call.
        if (element == null) {
            IOAuthClient client = findClientByClientId(serverContext.getServerSession(), clientId,
                    true, null);
            if (client != null)
                clientIdCache.put(new Element(client.getClientId(), client.getUUID()));
            return client;
        }
        String uuid = (String) element.getValue();
        return getCachedClientByUUID(uuid);
    }

    public OAuthClient createOAuthClient(ISession session, Map<String, String> params) {
        // Writes into the caller's map, so params must be non-null and the caller sees the added
        // "isNew.check" entry.
        params.put("isNew.check", "false");
        return (OAuthClient) gr.create(session, EnumConstant.ObjectClass.OAuthClient,
                null, null, params);
    }

    public Result addOAuthClient(ISession session, OAuthClient oauthClient, Map<String, String> params)
            throws BaseException {
        return gr.save(session, oauthClient);
    }

    public Result saveEditableOAuthClient(ISession session, IEditableOAuthClient oauthClient) {
        return gr.save(session, oauthClient);
    }
}
