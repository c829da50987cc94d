/*
 * Looks up SAML service and identity providers through three paths: the generic repository, which
 * takes a session and a completeness flag; the cached object repository, which needs no session;
 * and an Ehcache cache that maps a service provider's issuer to its UUID. Issuer lookups run an
 * equality criterion on the attr_Issuer attribute and return the first match, or null when none
 * match. The cached issuer path combines the others: it checks the issuer cache, queries under the
 * server session on a miss, and resolves hits through the cached object repository.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.IServerContext;

import java.util.Collection;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class SAMLRepository {
  private final IServerContext serverContext;
  private final GenericRepository gr = GenericRepository.getInstance();
  private final CachedObjectRepository cachedRepository;
  private final Cache spIssuerCache;

  public SAMLRepository(IServerContext serverContext) {
    this.serverContext = serverContext;
    this.cachedRepository = serverContext.getCachedObjectRepository();
    // The cache is looked up by this class's name plus ".spIssuer", so the cache manager must hold
    // a cache under that name.
    this.spIssuerCache = serverContext.getCacheManager().getCache(SAMLRepository.class.getName() + ".spIssuer");
  }

  public ISAMLServiceProvider findServiceProviderByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
    return (ISAMLServiceProvider) gr.findObjectByUUID(session, uuid, makeComplete, params);
  }

  public ISAMLServiceProvider findServiceProviderById(ISession session, String id, boolean makeComplete, Map<String, String> params) {
    return (ISAMLServiceProvider) gr.findObjectByIdClass(session, null, id, EnumConstant.ObjectClass.SAMLServiceProvider, makeComplete, params);
  }

  @SuppressWarnings("unchecked")
  public Collection<ISAMLServiceProvider> findServiceProvidersByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params) {
    // The generic repository returns an untyped collection; the raw cast relies on the object
    // class argument to restrict results to service providers.
    return (Collection) gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.SAMLServiceProvider, makeComplete, true, params);
  }

  public ISAMLServiceProvider findServiceProviderByIssuer(ISession session, String spId, boolean makeComplete, Map<String, String> params) {
    Collection<ISAMLServiceProvider> providers = findServiceProvidersByCriteria(session, Restrictions.eq("attr_Issuer", spId), makeComplete, params);
    // When several providers share the issuer, whichever the collection's iterator yields first is
    // returned.
    return providers.isEmpty() ? null : providers.iterator().next();
  }

  public ISAMLIdentityProvider findIdentityProviderByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
    return (ISAMLIdentityProvider) gr.findObjectByUUID(session, uuid, makeComplete, params);
  }

  public ISAMLIdentityProvider findIdentityProviderById(ISession session, String id, boolean makeComplete, Map<String, String> params) {
    return (ISAMLIdentityProvider) gr.findObjectByIdClass(session, null, id, EnumConstant.ObjectClass.SAMLIdentityProvider, makeComplete, params);
  }

  @SuppressWarnings("unchecked")
  public Collection<ISAMLIdentityProvider> findIdentityProvidersByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params) {
    return (Collection) gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.SAMLIdentityProvider, makeComplete, true, params);
  }

  public ISAMLIdentityProvider findIdentityProviderByIssuer(ISession session, String idpId, boolean makeComplete, Map<String, String> params) {
    Collection<ISAMLIdentityProvider> providers = findIdentityProvidersByCriteria(session, Restrictions.eq("attr_Issuer", idpId), makeComplete, params);
    return providers.isEmpty() ? null : providers.iterator().next();
  }

  public ISAMLIdentityProvider getDefaultIdentityProvider() {
    String uuid = cachedRepository.getUUID(EnumConstant.ObjectClass.SAMLIdentityProvider, "DefaultIdentityProvider", null);
    // A missing or empty UUID for the object with id DefaultIdentityProvider means no default is
    // configured, so null is returned.
    if (!TypeUtil.stringEmpty(uuid, true)) {
      return (ISAMLIdentityProvider) cachedRepository.getObjectByUUID(uuid);
    } else {
      return null;
    }
  }

  public ISAMLServiceProvider getCachedServiceProviderByUUID(String uuid) {
    return (ISAMLServiceProvider) cachedRepository.getObjectByUUID(uuid);
  }

  public ISAMLServiceProvider getCachedServiceProviderById(String id) {
    return (ISAMLServiceProvider) cachedRepository.getObjectById(EnumConstant.ObjectClass.SAMLServiceProvider, id, null);
  }

  /**
   * Only providers that are found get cached, so an unknown issuer is queried again on every call.
   * Example: the first call for issuer X queries with makeComplete true and stores X mapped to its
   * UUID; the next call for X skips the query and fetches by that UUID from the cached repository.
   */
  public ISAMLServiceProvider getCachedServiceProviderByIssuer(String spId) {
    Element element = spIssuerCache.get(spId);
    if (element == null) {
      ISAMLServiceProvider sp = findServiceProviderByIssuer(serverContext.getServerSession(), spId, true, null);
      if (sp != null)
        spIssuerCache.put(new Element(sp.getIssuer(), sp.getUUID()));
      return sp;
    } else {
      // The cache holds only the UUID, so the object itself always comes from the cached
      // repository.
      String uuid = (String) element.getValue();
      return getCachedServiceProviderByUUID(uuid);
    }
  }

  public void saveServiceProvider(ISession session, IEditableSAMLServiceProvider serviceProvider) {
    gr.save(session, serviceProvider);
  }

}
