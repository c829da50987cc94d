/*
 * Singleton front over GenericRepository for key infos, key providers and key info sets, taking
 * sessions and the update, crypto and handler services from J2seServerContext. Key infos are also
 * held in two synchronized static maps, one by id and one by UUID. addKeyToCache and
 * removeKeyFromCache change both maps together; saves and database lookups add to them, deletes
 * remove from them, and syncCacheWithDatabase rebuilds them. The create methods only build
 * editable objects through the update service, and saving is a separate call such as addKeyInfo,
 * addKeyProvider or saveKeyInfoSet.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IEditableKeyInfoSet;
import com.galtenex.am.core.IEditableKeyProvider;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class KeyRepository {

	/**
	 * One shared GenericRepository does all persistence for this class.
	 */
	private static final GenericRepository gr = new GenericRepository();
	private static final KeyRepository repository = new KeyRepository();
	/**
	 * Captured once at class initialization; every method without a session argument uses its
	 * server session.
	 */
	private static BaseServerContext serverContext = J2seServerContext.getInstance();

	/**
	 * Both maps hold the same KeyInfo objects and must change in step. They are not final because
	 * syncCacheWithDatabase swaps in rebuilt maps.
	 */
	private static Map<String, KeyInfo> keyCache = Collections.synchronizedMap(new HashMap<String, KeyInfo>());
	private static Map<String, KeyInfo> keyCacheByUUID = Collections.synchronizedMap(new HashMap<String, KeyInfo>());

	private static Logger logger =  Logger.getLogger(KeyRepository.class);
	
	private KeyRepository() {
	}
	
	public static KeyRepository getInstance() {
		return repository;
	}

	private void addKeyToCache(IKeyInfo keyInfo) {
		// The cast to KeyInfo throws ClassCastException for any other IKeyInfo implementation
		// before either map is changed.
		keyCache.put(keyInfo.getId(), (KeyInfo)keyInfo);
		keyCacheByUUID.put(keyInfo.getUUID(), (KeyInfo)keyInfo);
	}
	
	private void removeKeyFromCache(IKeyInfo keyInfo) {
		keyCache.remove(keyInfo.getId());
		keyCacheByUUID.remove(keyInfo.getUUID());
	}
	
	public IWorkflowRequest addKey(ISession session, KeyInfo keyInfo) throws UpdateException {
		// Wraps the single key in a set so it goes through the same edit, save and cache path as a
		// batch.
		Set<KeyInfo> keySet = new HashSet<KeyInfo>();
		keySet.add(keyInfo);
		return addKeys(session, keySet);
	}
	
	public void addKey(KeyInfo keyInfo) throws UpdateException {
		addKey(serverContext.getServerSession(), keyInfo);
	}
	
	/**
	 * Keys are cached only after the save returns; a non-editable entry is edited, and the
	 * edited copies are what get saved and cached.
	 */
	public IWorkflowRequest addKeys(ISession session, Collection<? extends IEditableKeyInfo> keyInfos) throws UpdateException {
		List<IEditableKeyInfo> toSave = new ArrayList<IEditableKeyInfo>(keyInfos.size());
		for (IEditableKeyInfo keyInfo : keyInfos) {
			if (! keyInfo.isEditable()) {
				// The edited copy replaces the loop variable, so when the caller's object was not
				// editable, the caller's object itself is neither saved nor cached.
				keyInfo = (KeyInfo)serverContext.getUpdateService().edit(session, keyInfo, null);
			}
			toSave.add(keyInfo);
		}
		logger.info("Saving keyInfo(s) to database ...");
		// Saved as one batch; if save throws, the caching loop never runs and the cache is left
		// unchanged.
		com.galtenex.am.core.Result result = gr.save(session, toSave);
		for (IEditableKeyInfo keyInfo : toSave) {
			logger.info("Add keyInfo " + keyInfo.getId() + " to cache");
			addKeyToCache(keyInfo);
		}
		return result.getWorkflowRequest();
	}

	public void addKeys(Collection<KeyInfo> keyInfos) throws UpdateException {
		addKeys(serverContext.getServerSession(), keyInfos);
	}
	
	private KeyInfo getKeyFromCache(String keyInfoId) {
		return keyCache.get(keyInfoId);
	}

	private KeyInfo getKeyFromCacheByUUID(String keyInfoUUID) {
		return keyCacheByUUID.get(keyInfoUUID);
	}

	// Reloads every cached key by id; keys no longer found in the database are dropped
	public void syncCacheWithDatabase() {
		// New maps are filled first and the fields are replaced only at the end, so lookups during
		// the reload still see the old maps. The UUID map is rebuilt from the reloaded objects
		// rather than copied.
		Map<String, KeyInfo> newKeyInfos = new HashMap<String, KeyInfo>();
		Map<String, KeyInfo> newKeyInfosByUUID = new HashMap<String, KeyInfo>();
		logger.info("Sync keyInfo cache with database ...");
		for (String keyId : keyCache.keySet()) {
			KeyInfo keyInfo = (KeyInfo)QueryUtil.getCompleteKeyInfo(keyId);
			if (keyInfo != null) {
				newKeyInfos.put(keyId, keyInfo);
				newKeyInfosByUUID.put(keyInfo.getUUID(), keyInfo);
			}
		}
		keyCache = Collections.synchronizedMap(newKeyInfos);
		keyCacheByUUID = Collections.synchronizedMap(newKeyInfosByUUID);
	}


	public KeyInfo findKeyById(String keyId) throws QueryException {
		KeyInfo keyInfo = getKeyFromCache(keyId);
		// A miss loads the complete object from the database with the server session. The found
		// key is cached under both its id and UUID, so a later findKeyByUUID for it also hits the
		// cache.
		if (keyInfo == null) {
			logger.info("Key " + keyId + " not found in cache, try getting from db");
			keyInfo = (KeyInfo)findKeyInfoById(serverContext.getServerSession(), keyId, true, null);
			if (keyInfo == null) {
				throw new QueryException.ObjectNotFound("KeyInfo " + keyId + " not found");
			} 
			this.addKeyToCache(keyInfo);
		}
		return keyInfo;
	}
	

	public KeyInfo findKeyByUUID(String keyUUID) throws QueryException {
		KeyInfo keyInfo = getKeyFromCacheByUUID(keyUUID);
		// Follows the same cache-then-database path as findKeyById, keyed by UUID; an unknown UUID
		// throws ObjectNotFound instead of returning null.
		if (keyInfo == null) {
			logger.info("Key UUID " + keyUUID + " not found in cache, try getting from db");
			keyInfo = (KeyInfo)findKeyInfoByUUID(serverContext.getServerSession(), keyUUID, true, null);
			if (keyInfo == null) {
				throw new QueryException.ObjectNotFound("KeyInfo uuid=" + keyUUID + " not found");
			} else {
				this.addKeyToCache(keyInfo);
			}
		}
		return keyInfo;
	}

	public IKeyInfo findKeyInfoById(ISession session, String keyId, boolean makeComplete, Map<String, String> params) throws QueryException {
		// Goes straight to the repository, neither reading nor filling the key cache.
		return (IKeyInfo) gr.findObjectByIdClass(session, null, keyId, EnumConstant.ObjectClass.KeyInfo, makeComplete, params);
	}
	
	public IKeyInfo findKeyInfoByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) throws QueryException {
		return (IKeyInfo) gr.findObjectByUUID(session, uuid, makeComplete, params);
	}
	
	public Collection<IKeyInfo> findKeyInfosByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		Collection<? extends IBaseObject> keyList = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.KeyInfo, makeComplete, true, params);
		return TypeUtil.castBaseObjects(keyList, IKeyInfo.class, true);
	}
	
	public Collection<IKeyInfo> findKeyInfosByPurpose(ISession session, com.galtenex.am.dto.bean.KeyInfo.Purpose purpose, boolean makeComplete, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session, purpose);
		// Compares the stored Purpose attribute with purpose.name(), the exact constant name.
		Criterion criteria = Restrictions.eq("attr_Purpose", purpose.name());
		return findKeyInfosByCriteria(session, criteria, makeComplete, params);
	}
	
	public IEditableKeyInfo createKeyInfo(ISession session, String keyInfoId, String keyInfoName, String keyProviderId, String[] templateIds, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session);
		// A copy, so adding _AttrTemplateId leaves the caller's map unchanged; null becomes an
		// empty map.
		params = createParams(params);
		if (templateIds != null) {
			params.put("_AttrTemplateId", TypeUtil.stringJoin(templateIds));
		}
		// The update service creates the object; this method then sets its id, name and provider
		// id but does not save it.
		IEditableKeyInfo editableKeyInfo = (IEditableKeyInfo)serverContext.getUpdateService().create(session, EnumConstant.ObjectClass.KeyInfo, params);
		editableKeyInfo.setId(keyInfoId);
		editableKeyInfo.setName(keyInfoName);
		editableKeyInfo.setKeyProviderId(keyProviderId);
		return editableKeyInfo;
	}
	
	public IWorkflowRequest addKeyInfo(ISession session, IEditableKeyInfo keyInfo, Map<String, String> params) {
		// Validation and the duplicate check run before any key is generated, so a key info that
		// fails them reaches neither the crypto service nor the database.
		Preconditions.ensureParametersNotNull(session, keyInfo);
		Preconditions.ensureBaseObjectsNotNull(keyInfo);
		Preconditions.ensureBaseObjectIsValid(keyInfo);
		Preconditions.ensureNoDuplicateBaseObject(keyInfo);
		
		// The crypto service receives the key info before addKey saves and caches it.
		serverContext.getCryptoService().generateKey(keyInfo, params);
		
		// The cast requires the concrete KeyInfo class.
		return addKey(session, (KeyInfo)keyInfo);
	}
	
	public IWorkflowRequest deleteKeyInfo(ISession session, IKeyInfo keyInfo, Map<String, String> params) {
		// The database delete runs first; if it throws, the key stays in the cache.
		com.galtenex.am.core.Result result = this.gr.delete(session, keyInfo);
		removeKeyFromCache(keyInfo);
		return result.getWorkflowRequest();
	}
	

	public IWorkflowRequest deleteKeyInfos(ISession session, Collection<IKeyInfo> keyInfo, Map<String, String> params) {
		com.galtenex.am.core.Result result = this.gr.delete(session, keyInfo);
		// Keys are removed from both cache maps only after the whole collection has been deleted.
		for (IKeyInfo i : keyInfo) {
			removeKeyFromCache(i);
		}
		return result.getWorkflowRequest();
	}
	
	// Only the server session may switch the active key; the previously active key is then disabled
	public void setActiveKeyAndDisableOldKey(ISession session, IKeyInfo keyInfo, com.galtenex.am.dto.bean.KeyInfo.Purpose purpose, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session, keyInfo);
		Preconditions.ensureBaseObjectsNotNull(keyInfo);
		Preconditions.ensureBaseObjectIsValid(keyInfo);
		
		// Compared by reference, so only the exact server session object passes.
		if (session != serverContext.getServerSession()) {
			throw new SystemException.SecurityException("Only server is allowed to set active key");
		}
		// Read before setActiveKey is called, and used afterwards to load and disable that key.
		String oldId = serverContext.getCryptoService().getActiveKeyIdFor(purpose);
		
		serverContext.getCryptoService().setActiveKey(purpose, keyInfo);
		
		if (TypeUtil.stringEmpty(oldId, true)) throw new IllegalStateException("No active key for " + purpose);
		// Loaded without making it complete, only to be edited to status Disabled and saved with
		// the caller's params.
		IKeyInfo oldKey = findKeyInfoById(session, oldId, false, null);
		
		IEditableKeyInfo eKey = (IEditableKeyInfo)serverContext.getUpdateService().edit(session, oldKey, params); 
		eKey.setStatus(EnumConstant.ObjectStatus.Disabled);
		serverContext.getUpdateService().save(session, eKey, params);
		logger.info("The old key, " + oldKey.getId() + ", is disabled");
	}
	
	public IKeyProvider createKeyProvider(ISession session, String handlerClass, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session, handlerClass);
		// Works on a copy of params with _HandlerClass added; the provider is created but not
		// saved, which addKeyProvider does.
		params = createParams(params);
		params.put("_HandlerClass", handlerClass);
		IEditableKeyProvider keyProvider = (IEditableKeyProvider)serverContext.getUpdateService().create(session, EnumConstant.ObjectClass.KeyProvider, params);
		return keyProvider;
	}
	
	public Collection<IKeyProvider> findKeyProviderByCriteria(ISession session, Criterion criterion, boolean makeComplete, Map<String, String> params) {
		Collection<? extends IBaseObject> keyProviders = 
			this.gr.findObjectsByCriteria(session, null, criterion, EnumConstant.ObjectClass.KeyProvider, true, true, params);
		return TypeUtil.castBaseObjects(keyProviders, IKeyProvider.class, true);
	}
	
	public IKeyProvider findKeyProviderById(ISession session, String keyProviderId, boolean makeComplete, Map<String, String> params) {
		return (IKeyProvider)gr.findObjectByIdClass(session, null, keyProviderId, EnumConstant.ObjectClass.KeyProvider, true, params);
	}

	public IKeyProvider findKeyProviderByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
		return (IKeyProvider)gr.findObjectByUUID(session, uuid, true, params);
	}

	public IWorkflowRequest addKeyProvider(ISession session, IEditableKeyProvider keyProvider, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session, keyProvider);
		com.galtenex.am.core.Result result = this.gr.save(session, keyProvider);
		return result.getWorkflowRequest();
	}
	
	public IWorkflowRequest saveModifiedKeyProvider(ISession session, IEditableKeyProvider keyProvider, Map<String, String> params) {
		Preconditions.ensureParametersNotNull(session, keyProvider);
		IKeyInfo keyInfo = null;
		try {
			// The active attribute-encryption key is read before saving only so that the error
			// message below can name its algorithm.
			keyInfo = (IKeyInfo)keyProvider.getAttributeBaseObjectValue("ActiveKeyForAttributeEncryption");
			com.galtenex.am.core.Result result = this.gr.save(session, keyProvider);
			return result.getWorkflowRequest();
			
		} catch (Exception e) {
			String msg = e.getMessage();
			// Every exception from the read or the save is rethrown as a SecurityException; for
			// InvalidKeyException the message adds the key's algorithm and a hint about key size
			// or JCE limits.
			if (e instanceof InvalidKeyException) {
				msg = msg + ". Key size is not valid for " + keyInfo.getAlgorithm() + " algorithm or restricted by JCE provider";
			}
			
			throw new SystemException.SecurityException(msg, e);
		} 
	}
	
	// Copies every attribute default onto the key info as an explicit value
	public static <E extends IEditableKeyInfo> E setKeyInfoAttributesPermanently(E keyInfo) {
		// An attribute whose default is null is left alone. For the others, the current value with
		// its default applied is written back, so an explicit value is rewritten unchanged and a
		// missing one takes the default.
		for (IAttributeDefinition i: keyInfo.getCompleteAttributeDefinitions()) {
			if (i.getDefaultValue() != null) {
				keyInfo.setAttribute(i.getName(), keyInfo.getAttributeValueWithDefault(i.getName()));
			}
		}
		return keyInfo;
	}
	
	private Map<String, String> createParams(Map<String, String> params) {
		// Always returns a new map, so callers can add entries without touching the argument.
		if (params == null) {
			return new HashMap<String, String>();
		} else {
			return new HashMap<String, String>(params); 
		}
	}
	
	public Map<String, String[]> listKeyProviderIdsAndKeyInfoTemplates(ISession session) {
		// Every provider id gets an entry. If getting the handler throws, a warning is logged and
		// the id maps to an empty array, as it also does when the handler is null or lists no
		// templates.
		Collection<?> ids = gr.findByQuery(session, null, "select id from KeyProvider", null, false, null);
		Map<String, String[]> result = new HashMap<String, String[]>();
		for (Object i : ids) {
			IKeyProviderHandler handler = null;
			try {
				handler = serverContext.getKeyProviderHandler((String)i);
			} catch (Exception e) {
				logger.warn("Exception when getting key provider handler, " + i, e);
			}
			if (handler != null) {
				String[] templates = handler.getSupportedKeyInfoTemplateIds();
				if (templates == null) templates = new String[0];
				result.put((String)i, templates);
			} else {
				result.put((String)i, new String[0]);
			}
		}
		return result;
	}

	public Map<String, String[]> listKeyProviderIdsAndKeyInfoHandlers(ISession session) {
		// Unlike the template listing, an exception from getKeyProviderHandler propagates here,
		// and a provider with a null handler is left out of the map.
		Collection<?> ids = gr.findByQuery(session, null, "select id from KeyProvider", null, false, null);
		Map<String, String[]> result = new HashMap<String, String[]>();
		for (Object i : ids) {
			IKeyProviderHandler handler = 
				serverContext.getKeyProviderHandler((String)i);
			if (handler != null) {
				String[] templates = handler.getSupportedKeySetHandlers();
				if (templates == null) templates = new String[0];
				result.put((String)i, templates);
			}
		}
		return result;
	}
	
	public IKeyInfoSet findKeyInfoSetById(ISession session, String id, boolean makeComplete, Map<String, String> params) {
		return (IKeyInfoSet) gr.findObjectByIdClass(session, null, id, EnumConstant.ObjectClass.KeyInfoSet, makeComplete, params);
	}
	
	public IKeyInfoSet findKeyInfoSetByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
		return (IKeyInfoSet) gr.findObjectByUUID(session, uuid, makeComplete, params);
	}
	
	public Collection<IKeyInfoSet> findKeyInfoSetsByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params) {
		return TypeUtil.castBaseObjects(
				gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.KeyInfoSet, makeComplete, true, params), IKeyInfoSet.class, true);
	}
	
	public Collection<String> listKeyInfoSetIdsByCriteria(ISession session, Map<String, String> params) {
		return (Collection<String>) gr.findByQuery(session, null, "select id from KeyInfoSet", null, false, true, params);
	}

	public Result saveKeyInfoSet(ISession session, IEditableKeyInfoSet keyInfoSet, Map<String, String> params) {
		// Saves the set as given; the key cache holds only key infos and is not touched.
		return gr.save(session, keyInfoSet);
	}
	
	public Collection<IKeyInfoSet> findKeyInfoSetsByKeyProviderId(ISession session, String keyProviderId, boolean makeComplete) {
		// The subquery finds the UUIDs of KeyInfoSet attributes whose upper-cased name is
		// KEYPROVIDERID, the attribute written by setKeyProviderId, with a stored string equal to
		// keyProviderId. The three positional values bind in that order.
		Collection<?> queryResult = gr.findByQuery(session, null, 
				"from KeyInfoSet k where k.UUID in " + 
				"(select a.UUID from Attribute a where a.objectClass=? and a.nameUpper=? and a.stringValueForPersistence=?)", 
				Arrays.<Object>asList(EnumConstant.ObjectClass.KeyInfoSet, "KEYPROVIDERID", keyProviderId), makeComplete, null);
		List<IKeyInfoSet> result = new ArrayList<IKeyInfoSet>(queryResult.size());
		// Each row is cast to IKeyInfoSet one by one into a list sized to the result.
		for (Object i: queryResult) {
			result.add((IKeyInfoSet)i);
		}
		return result;
	}

	public IEditableKeyInfoSet createKeyInfoSet(ISession session, String keyProviderId, 
			String handlerClass, Map<String, String> params) {
		// All three arguments are checked; params is copied and _HandlerClass added before the
		// update service creates the set.
		Preconditions.ensureParametersNotNull(session, keyProviderId, handlerClass);
		params = createParams(params);
		params.put("_HandlerClass", handlerClass);
		IEditableKeyInfoSet editableKeyInfoSet = (IEditableKeyInfoSet) 
				serverContext.getUpdateService().create(session, EnumConstant.ObjectClass.KeyInfoSet, params);
		// The provider id is set on the unsaved object, which saveKeyInfoSet persists.
		editableKeyInfoSet.setKeyProviderId(keyProviderId);
		return editableKeyInfoSet;
	}
	
	public Result deleteKeyInfoSet(ISession session, IKeyInfoSet keyInfoSet, Map<String, String> params) {
		// Deletes through the repository; the key cache is not changed.
		return gr.delete(session, keyInfoSet);
	}
}
