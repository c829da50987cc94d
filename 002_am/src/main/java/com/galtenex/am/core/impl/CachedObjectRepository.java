/*
 * Serves lookups of persistent objects, groups, user identities, internal users, id-to-UUID
 * mappings, per-class UUID lists and two-way relation sets from Ehcache caches, loading from
 * GenericRepository on a miss and storing the result. Each cache is created or reused through the
 * shared CacheManager, and initialize registers persistence event listeners whose Add, Modify,
 * Delete and relation events evict the affected keys. Puts into a cache take that cache's lock
 * object, and most evictions remove once without the lock and, if nothing was removed, again under
 * the same lock, so a concurrent put cannot outlive the eviction. Users and groups are kept out of
 * the generic object, id and list caches and have caches of their own.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.tokenmgmt.TokenIdentity;
import com.galtenex.am.core.tokenmgmt.TokenIdentityCache;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.RelationNameTO;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.infra.ChangeEntry.ChangeAction;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.LdapHelper;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Caches persistent objects, groups, user identities, internal users and two way relations.
 * Entries are evicted when persistence events are reported.
 */
public class CachedObjectRepository
{
	private final static Logger log = LogManager.getLogger(CachedObjectRepository.class);
	
	/**
	 * Names are prefixed with the class name to keep them distinct in the shared CacheManager;
	 * initializeCache reuses a cache already registered under the same name.
	 */
	private final static String OBJECT_BY_UUID_CACHE_NAME = CachedObjectRepository.class.getName() + ".objects";
	private final static String UUID_BY_STORE_CLASS_ID_CACHE_NAME = CachedObjectRepository.class.getName() + ".uuidById";
	private final static String UUID_LIST_BY_CLASS_CACHE_NAME = CachedObjectRepository.class.getName() + ".uuidListByClass";
	private final static String GROUP_BY_UUID_CACHE_NAME = CachedObjectRepository.class.getName() + ".groups";
	private final static String USER_IDENTITY_BY_UUID_CACHE_NAME = CachedObjectRepository.class.getName() + ".userIdentities";
	/**
	 * Relation cache names append the relation name and -1 or -2 to this prefix, and
	 * getRelationCache rebuilds the same string on every lookup.
	 */
	private final static String RELATION_BY_UUID_CACHE_NAME_PREFIX = CachedObjectRepository.class.getName() + ".relations-";	
	private final static String INTERNAL_USER_BY_UUID_CACHE_NAME = CachedObjectRepository.class.getName() + ".intUserByUUID";
	private final static String INTERNAL_USER_UUID_BY_DN_CACHE_NAME = CachedObjectRepository.class.getName() + ".intUserUUIDByDN";
	private final CacheManager cm;
	private final IServerContext serverContext;
	private final GenericRepository gr;
	
	/**
	 * Each lock guards puts into one cache and the locked second removal in its listener; reads
	 * take no lock.
	 */
	private Object lockObjects = new Object(); //lock when adding into objects cache
	private Object lockUUIDById = new Object(); //lock when adding into uuidById cache
	private Object lockUserIdts = new Object(); //lock when adding into userIdts cache
	private Object lockGroups = new Object(); //lock when adding into groups cache
	private Object lockUUIDList = new Object(); //lock when adding into uuidListByClass cache
	private Object lockIntUserByUUID = new Object(); //lock when adding into intUserByUUID cache
	/**
	 * Keyed by relation name plus -1 or -2, filled once in initializeRelationCaches and only read
	 * afterwards.
	 */
	private Map<String, Object> lockRelations = new ConcurrentHashMap<String, Object>(); //lock when adding into relation caches	
	
	private Cache objects;
	private Cache uuidById;
	private Cache uuidListByClass;
	private Cache userIdts;
	private Cache groups;
	private Cache intUserByUUID;
	private Cache intUserUUIDByDN;
	
	/**
	 * Static, so constructing another instance replaces the token identity cache seen by every
	 * instance.
	 */
	private static TokenIdentityCache tokenIdentityCache;
	
	/**
	 * These inner-class listeners read this instance's caches and locks; initialize registers each
	 * one for the event types it handles.
	 */
	private IEventListener objectListener = new ObjectModificationEventListener(); //clear cache when object changes
	private IEventListener objectListListener = new ObjectListEventListener(); //clear list cache when objects are created/deleted
	private IEventListener groupListener = new GroupModificationEventListener(); //clear cache when group changes
	private IEventListener userIdtListener = new UserIdentityEventListener(); //clear cache when user identity changes
	private IEventListener relationListener = new RelationEventListener(); //clear relation cache
	private IEventListener intUserListener = new InternalUserEventListener(); //clear cache when user changes, better simulate removal
	
	public CachedObjectRepository(IServerContext serverContext, Map<String, String> params)
	{
		this.serverContext = serverContext;
		this.cm = serverContext.getCacheManager();
		this.gr = GenericRepository.getInstance();
		// Must run after cm is assigned, since every cache is created or found through it.
		initialize();
	}
	
	/**
	 * The numbers passed are maximum in-memory entries, the eternal flag, then time-to-live and
	 * time-to-idle in seconds; e.g. the objects cache holds up to 300 entries that expire an hour
	 * after creation or an hour after last access.
	 */
	private void initialize()
	{
		//cache for objects retrieved from database
		objects = initializeCache("Objects", OBJECT_BY_UUID_CACHE_NAME, 300, false, 3600, 3600);
		
		//cache for UUID by store, class and Id
		uuidById = initializeCache("UUID by id", UUID_BY_STORE_CLASS_ID_CACHE_NAME, 1000, true, 0, 0); //eternal cache
		// The same listener also clears id-to-UUID entries, so uuidById, though eternal, loses
		// entries on Modify and Delete.
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Modify),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Delete)
				}, objectListener);
		
		//cache for list of UUID for a particular class and store
		uuidListByClass = initializeCache("UUID list by class", UUID_LIST_BY_CLASS_CACHE_NAME, 300, false, 3600, 600);
		// Adds and deletes change which UUIDs belong to a class and store, so the cached list for
		// that pair is dropped; modifications leave it alone.
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Add),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Delete)
				}, objectListListener);
		
		//cache for group objects
		groups = initializeCache("Groups", GROUP_BY_UUID_CACHE_NAME, 300, false, 1800, 600);
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Modify),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Delete)
				}, groupListener);
		
		//cache for user identity
		userIdts = initializeCache("User identities", USER_IDENTITY_BY_UUID_CACHE_NAME, 1000, false, 3600, 1800);
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Modify) //only identity changes are dealt with
				}, userIdtListener);
		
		//cache for internal user
		intUserByUUID = initializeCache("Internal user by UUID", INTERNAL_USER_BY_UUID_CACHE_NAME, 50, false, 3600, 1200);
		intUserUUIDByDN = initializeCache("Internal user UUID by DN", INTERNAL_USER_UUID_BY_DN_CACHE_NAME, 50, false, 3600, 1200);
		// Add is handled so that a cached not-found entry for a DN is cleared once a user with
		// that DN is created.
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Add),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Modify),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.Delete)
				}, intUserListener);
		
		//cache for two way relationships
		initializeRelationCaches();
		serverContext.getEventService().addEventListener(
				new EventCategoryTypePair[] {
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.AddRelation),
						EventCategoryTypePair.valueOf(EventCategoryTO.Persistence, EventType.Persistence.DeleteRelation)
				}, relationListener);
		
		//cache for token identities
		tokenIdentityCache = new TokenIdentityCache();
		// Token identities live in a separate cache object that sets itself up from the server
		// context.
		tokenIdentityCache.initialize(serverContext);
	}
	
	
	
	/**
	 * Creates two caches per relation, one keyed by object1 UUID holding object2 UUIDs and one the
	 * reverse, each with a lock; ESSOAttributeStorage gets neither, so getRelationCache throws for
	 * it.
	 */
	private void initializeRelationCaches()
	{
		for (RelationNameTO i : RelationNameTO.values())
		{
			if (RelationNameTO.ESSOAttributeStorage == i) continue; //no cache for this relation
			
			// For MemberOf this gives MemberOf-1 and MemberOf-2, used as lock keys and, after the
			// prefix, as cache names.
			String name1 = i.name()+"-1";
			String name2 = i.name()+"-2";
			String friendlyName1 = i.name()+" - object 1";
			String friendlyName2 = i.name()+" - object 2";
			
			//allow lookup without synchronization
			lockRelations.put(name1, new Object());
			lockRelations.put(name2, new Object());
			
			// The returned caches are not kept in fields; getRelationCache finds them by name on
			// each use.
			initializeCache(friendlyName1, RELATION_BY_UUID_CACHE_NAME_PREFIX + name1, 1000, false, 3600, 1200);
			initializeCache(friendlyName2, RELATION_BY_UUID_CACHE_NAME_PREFIX + name2, 1000, false, 3600, 1200);
		}
	}	
	
	/**
	 * Returns the cache already registered under name if there is one, ignoring the size and
	 * expiry arguments; otherwise builds a memory-only cache with disk overflow off and registers
	 * it.
	 */
	private Cache initializeCache(String friendlyName, String name, int maxElementInMem, boolean eternal, long timeToLiveInSeconds, long timeToIdleInSeconds)
	{
		Cache c = cm.getCache(name);
		if (c == null)
		{
			c = new Cache(name, maxElementInMem, false, eternal, timeToLiveInSeconds, timeToIdleInSeconds);
			cm.addCache(c);
			log.debug("Add " + friendlyName + " cache, cache=" + c);
		}
		else
		{
			log.debug("Existing " + friendlyName + " cache exists, cache=" + c);
		}
		return c;
	}
	
	/**
	 * Resolves the id to a UUID first; getUUID throws QueryException for users and groups, and a
	 * null UUID returns null without a second lookup.
	 */
	public IBaseObject getObjectById(ObjectClass cls, String id, String store)
	{
		String uuid = getUUID(cls, id, store);
		return uuid != null ? getObjectByUUID(uuid) : null;
	}
	
	/**
	 * Loads from the database on a miss and throws QueryException if the loaded object is a user
	 * or group.
	 */
	public IBaseObject getObjectByUUID(String uuid)
	{
		return getObjectByUUID(uuid, true);
	}
	
	/**
	 * Always falls back to the database; the flag only chooses between throwing and returning a
	 * user or group uncached.
	 */
	public IBaseObject getObjectByUUID(String uuid, boolean throwIfNotCacheable)
	{
		return getObjectByUUID(uuid, true, throwIfNotCacheable);
	}
	
	/**
	 * A cache hit is returned even when retrieveDatabase is false; only a miss reaches the
	 * repository.
	 */
	public IBaseObject getObjectByUUID(String uuid, boolean retrieveDatabase, boolean throwIfNotCacheable)
	{
		IBaseObject value = getCacheValue(objects, uuid);
		if (value == null && retrieveDatabase)
		{
			// A null result caches nothing, so each lookup of a missing UUID reaches the database
			// again.
			value = gr.findObjectByUUID(serverContext.getServerSession(), uuid, true, null);
			if (value != null)
			{
				boolean cacheable = true;
				
				if (throwIfNotCacheable)
				{
					// Throws before anything is cached, so a user or group never enters the
					// objects cache through this path.
					validateCacheable(value);
				}
				else
				{
					cacheable = isCacheable(value);
				}
				
				if (cacheable)
				{
					if (log.isDebugEnabled()) log.debug("Cache miss for obj " + value.getId() + "/" + value.getObjectClass());
					
					// Keyed by the loaded object's own UUID; the lock orders this put with the
					// locked second removal in ObjectModificationEventListener.
					synchronized (lockObjects)
					{
						putCacheValue(objects, value.getUUID(), value);
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * Public entry point that always loads from the database on a miss.
	 */
	public IGroup getGroupByUUID(String uuid, boolean makeComplete)
	{
		return getGroupByUUID(uuid, true, makeComplete);
	}
	
	/**
	 * UUIDs whose lookup returns null are left out, so the map can have fewer entries than the
	 * input; duplicate UUIDs collapse to one key.
	 */
	public Map<String, IGroup> getGroupsByUUID(Collection<String> uuids, boolean makeComplete)
	{
		Map<String, IGroup> rslt = new HashMap<String, IGroup>();
		for (String uuid : uuids)
		{
			IGroup g = getGroupByUUID(uuid, makeComplete);
			if (g != null)
			{
				rslt.put(uuid, g);
			}
		}
		return rslt;
	}
	
	/**
	 * Complete and incomplete forms use separate keys, e.g. uuid abc is stored as abc or
	 * abc-complete, so asking for one form never returns the other.
	 */
	private IGroup getGroupByUUID(String uuid, boolean retrieveDatabase, boolean makeComplete)
	{
		String key = makeComplete ? uuid + "-complete" : uuid;
		IBaseObject value = getCacheValue(groups, key);
		if (value == null && retrieveDatabase)
		{	
			value = gr.findObjectByUUID(serverContext.getServerSession(), uuid, makeComplete, null);
			// Only groups are cached.
			if (value != null && ObjectClass.Group == value.getObjectClass())
			{
				putGroup((IGroup)value);
			}
		}
		return (IGroup)value;
	}
	
	private void putGroup(IGroup group)
	{
		// The key comes from the group's own completeness and must match the keys read in
		// getGroupByUUID and removed by GroupModificationEventListener.
		String key = group.isComplete() ? group.getUUID() + "-complete" : group.getUUID();
		synchronized (lockGroups)
		{
			putCacheValue(groups, key, group);
		}
	}
	
	public Identity getUserIdentityByUUID(String uuid)
	{
		return getUserIdentityByUUID(uuid, true);
	}

	/**
	 * Caches only the Identity derived from a user; a UUID of any other class yields null and
	 * leaves the cache untouched.
	 */
	private Identity getUserIdentityByUUID(String uuid, boolean retrieveDatabase)
	{
		Identity value = getCacheValue(userIdts, uuid);
		if (value == null && retrieveDatabase)
		{
			IBaseObject p = gr.findObjectByUUID(serverContext.getServerSession(), uuid, true, null);
			if (p != null && ObjectClass.User == p.getObjectClass())
			{
				value = p.toIdentity();
				synchronized (lockUserIdts)
				{
					putCacheValue(userIdts, p.getUUID(), value);	
				}
			}
		}
		return value;
	}
	
	public IUser getInternalUserByDN(String dn)
	{
		return getInternalUserByDN(dn, true);
	}
	
	/**
	 * Sentinel stored in intUserByUUID for DNs that match no user; comparing by identity with it
	 * turns a cached miss back into null.
	 */
	private final static IUser NOT_FOUND = new User();
	
	/**
	 * Only the normalized DN is a cache key, so DNs that normalize alike share an entry; the
	 * database query uses the DN as passed.
	 */
	private IUser getInternalUserByDN(String dn, boolean retrieveDatabase)
	{
		String dnUpper = LdapHelper.normalizeDN(dn);
		
		//use two caches to translate dnUpper->uuid and uuid->object
		String uuid = (String)getCacheValue(intUserUUIDByDN, dnUpper);
		// The two entries expire independently; a missing half counts as a miss and reloads both.
		IUser value = uuid != null ? getCacheValue(intUserByUUID, uuid) : null;
		
		if (value == null && retrieveDatabase)
		{
			IBaseObject p = gr.findObjectByDN(serverContext.getServerSession(), null, dn, true, null);
			if (p != null && ObjectClass.User == p.getObjectClass())
			{
				value = ((IUser)p);
				
				//don't use dn passed in but use the dn of the user normalized by LdapHelper.normalizeDN()
				dnUpper = LdapHelper.normalizeDN(value.getDN()); 
				
				log.info("Cache miss for internal user normalized dn=" + dnUpper + ", id=" + p.getId() + ")");
				
				// Both caches are written under one lock, the one InternalUserEventListener takes
				// for its second removal.
				synchronized (lockIntUserByUUID)
				{
					putCacheValue(intUserByUUID, value.getUUID(), value);
					putCacheValue(intUserUUIDByDN, dnUpper, value.getUUID());
				}	
			}
			else
			{
				log.info("Cache miss for internal user normalized dn=" + dnUpper + ", user cannot be found");
				
				//put some value to avoid cache penetration
				synchronized (lockIntUserByUUID)
				{
					// For a missing user the normalized DN maps to itself and that key maps to
					// NOT_FOUND, so the next lookup reaches the sentinel without a query until
					// expiry or an Add event for that DN.
					putCacheValue(intUserByUUID, dnUpper, NOT_FOUND);
					putCacheValue(intUserUUIDByDN, dnUpper, dnUpper);
				}
			}
		}
		else if (value == NOT_FOUND) //prevent cache penetration
		{
			// Reached only when value is non-null, so a cached sentinel becomes null for the
			// caller whether or not the database may be used.
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Throws QueryException for users and groups before touching the cache; a failed lookup caches
	 * nothing and returns null.
	 */
	public String getUUID(ObjectClass tp, String id, String usrStoreId)
	{	
		// The key trims the id and folds an empty store id or the domain store into null, so id '
		// a ' with store '' hits the same entry as 'a' with no store.
		Id key = new Id(tp, id, usrStoreId);
		
		validateCacheable(key);
		
		String uuid = (String)getCacheValue(uuidById, key);
		if (uuid == null)
		{
			IBaseObject p = gr.findObjectByIdClass(serverContext.getServerSession(), usrStoreId, id, tp, false, null);
			if (p != null)
			{
				uuid = p.getUUID();
				synchronized (lockUUIDById)
				{
					putCacheValue(uuidById, key, uuid);
				}	
			}
		}
		
		return uuid;
	}

	/**
	 * Uses getObjectByUUID with throwing on, so a user or group UUID throws QueryException.
	 */
	public String getId(String uuid)
	{
		IBaseObject obj = getObjectByUUID(uuid);
		return obj != null ? obj.getId() : null;
	}
	
	/**
	 * Picks the cache by type so users and groups resolve without throwing: users via identities,
	 * groups via incomplete groups, other classes via the objects path without throwing.
	 */
	public String getId(ObjectClass type, String uuid)
	{
		if (ObjectClass.User == type)
		{
			Identity a = getUserIdentityByUUID(uuid); //if object does not exist, don't throw exception
			if (a != null)
			{
				return a.id;
			}
		}
		else if (ObjectClass.Group == type)
		{	
			// The false asks for the incomplete group, which is enough to read its id.
			IGroup a = getGroupByUUID(uuid, false); //if group does not exist, don't throw exception
			if (a != null)
			{
				return a.getId();
			}
		}
		else
		{
			IBaseObject obj = getObjectByUUID(uuid, false);
			if (obj != null)
			{
				return obj.getId();
			}
		}
		return null;
	}

	/**
	 * The null id makes this a list key, and ObjectListEventListener builds the same key from an
	 * event's class and store to evict it.
	 */
	public Set<String> getUUIDList(ObjectClass tp, String usrStoreId)
	{
		Id key = new Id(tp, null, usrStoreId);
		
		validateCacheable(key);
		
		String[] uuidList = (String[])getCacheValue(uuidListByClass, key);
		if (uuidList == null)
		{
			Collection<? extends IBaseObject> objects = gr.findObjectsByCriteria(serverContext.getServerSession(), usrStoreId, null, tp, false, true, null);
			uuidList = TypeUtil.collectUUIDArray(objects);
			synchronized (lockUUIDList)
			{
				// The array itself is cached, including an empty one, so a class with no objects
				// is not queried again until eviction.
				putCacheValue(uuidListByClass, key, uuidList);
			}
		}

		// A new set is built on every call, so changing the returned set leaves the cached array
		// intact.
		return new HashSet<String>(Arrays.asList(uuidList));
	}

	public Set<String> getRelationByObj1UUID(String objUUID, RelationNameTO relation)
	{
		return getRelationByObjUUID(objUUID, relation, true);
	}
	
	public Set<String> getRelationByObj2UUID(String objUUID, RelationNameTO relation)
	{
		return getRelationByObjUUID(objUUID, relation, false);
	}
	
	/**
	 * With obj1UUID true objUUID is object1 and the result holds object2 UUIDs; false is the
	 * reverse. A miss builds the set, caches it even when empty, and a copy is returned.
	 */
	private Set<String> getRelationByObjUUID(String objUUID, RelationNameTO relation, boolean obj1UUID)
	{
		Cache c = getRelationCache(relation, obj1UUID);
		
		@SuppressWarnings("unchecked")
		Set<String> uuidList = (Set<String>)getCacheValue(c, objUUID);
		if (uuidList == null)
		{
			uuidList = new HashSet<String>();
			
			// The UUID and the relation enum are bound as the two query parameters, in that order.
			String query = obj1UUID ?
					"select object2UUID from TwoWayRelation where object1UUID = ? and name = ?" :
					"select object1UUID from TwoWayRelation where object2UUID = ? and name = ?";
			@SuppressWarnings("unchecked")
			Collection<String> rslt = (Collection<String>)gr.findByQuery(serverContext.getServerSession(),
					null, query, Arrays.asList(objUUID, relation), false, null);
			if (rslt != null)
			{
				uuidList.addAll(rslt);
			}
			
			if (RelationNameTO.MemberOf == relation)
			{
				//If the object resides in a user store, its memberships are not in the relation table,
				//so they are queried from the user store as well.
				
				String userStoreId = UUIDUtil.getUserStoreId(objUUID);
				// When no user store id can be taken from the UUID, the relation table result is
				// cached alone.
				if (!TypeUtil.stringEmpty(userStoreId, true))
				{
					// load the object without making it complete
					IBaseObject obj = gr.findObjectByUUID(serverContext.getServerSession(), objUUID, false, null);
					if (obj != null)
					{
						Collection<? extends IBaseObject> rslt2;
						if (obj1UUID)
						{
							// Listing groups by object also fills the groups cache, each group
							// keyed by its own completeness.
							rslt2 = gr.listGroupsByObject(serverContext.getServerSession(), obj, false, null);
							
							//cache groups
							for (IBaseObject i : rslt2)
							{
								putGroup((IGroup)i);
							}
						}
						else
						{
							// In the reverse direction objUUID is treated as a group and only its
							// IUser members are listed.
							rslt2 = gr.listObjectsByGroup(serverContext.getServerSession(), (IGroup)obj, IUser.class, false, null);
						}
						
						Set<String> uuidList2 = TypeUtil.collectUUIDSet(rslt2);
						if (uuidList2 != null)
						{
							uuidList.addAll(uuidList2);
						}
					}
				}
			}
			
			
			// The put runs under this cache's lock so it is ordered with the locked second removal
			// in RelationEventListener.
			Object lock = getRelationLock(relation, obj1UUID);
			synchronized (lock)
			{
				putCacheValue(c, objUUID, uuidList);
			}
		}
		
		if (uuidList != null)
		{
			// The cached set is shared between callers, so each caller gets its own copy.
			uuidList = new HashSet<String>(uuidList);
		}
		
		return uuidList;
	}
	
	/**
	 * Throws JavaRuntimeException when the named cache was never created, as for
	 * ESSOAttributeStorage.
	 */
	private Cache getRelationCache(RelationNameTO relation, boolean isObj1)
	{
		//IMPORTANT: cache name must be consistent with that in method initializeRelationCaches()
		String cacheName = RELATION_BY_UUID_CACHE_NAME_PREFIX + relation.name() + (isObj1 ? "-1" : "-2");
		
		Cache c = cm.getCache(cacheName);
		if (c == null)
		{
			throw new SystemException.JavaRuntimeException("Cache " + cacheName + " not found. This should not happen");
		}
		return c;
	}
	
	/**
	 * Returns null for a relation without a lock entry; the map is only read here.
	 */
	private Object getRelationLock(RelationNameTO relation, boolean isObj1)
	{
		//IMPORTANT: lock name must be consistent with that in method initializeRelationCaches()
		String lockName = relation.name() + (isObj1 ? "-1" : "-2");
		
		return lockRelations.get(lockName);
	}
	
	/**
	 * Composite key for uuidById and uuidListByClass; equality and hashing use all three
	 * normalized fields.
	 */
	private static class Id implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public ObjectClass objectClass;
		public String id;
		public String storeId;
		
		public Id(ObjectClass objectClass, String id)
		{
			this(objectClass, id, null);
		}
		
		public Id(ObjectClass objectClass, String id, String storeId)
		{
			this.objectClass = objectClass;
			this.id = id != null ? id.trim() : null;
			// A store id of only spaces is trimmed to an empty string rather than null, so it does
			// not match the null store.
			this.storeId = storeId != null && storeId.length() > 0 ? storeId.trim() : null;
			if (IUserStore.DOMAIN_STORE_ID.equalsIgnoreCase(this.storeId))
			{
				this.storeId = null;
			}
		}

		/**
		 * Combines the same three fields equals compares, so equal keys hash alike.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((objectClass == null) ? 0 : objectClass.hashCode());
			result = prime * result + ((storeId == null) ? 0 : storeId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof Id)) return false;
			Id other = (Id)obj;
			if (id == null)
			{
				if (other.id != null) return false;
			}
			else if (!id.equals(other.id)) return false;
			if (objectClass == null)
			{
				if (other.objectClass != null) return false;
			}
			else if (!objectClass.equals(other.objectClass)) return false;
			if (storeId == null)
			{
				if (other.storeId != null) return false;
			}
			else if (!storeId.equals(other.storeId)) return false;
			return true;
		}

		@Override
		public String toString()
		{
			return "Id["+storeId+":"+objectClass+":"+id+"]";
		}
	}

	/**
	 * Returns null for a missing key, an expired entry or a stored null; the unchecked cast means
	 * a wrong target type fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private <E> E getCacheValue(Cache c, Object key)
	{
		Element el = c.get(key);
		if (el != null)
		{
			return (E)el.getObjectValue();
		}

		return null;
	}
	
	/**
	 * Replaces any entry already stored under the key.
	 */
	private void putCacheValue(Cache c, Object key, Object value)
	{
		c.put(new Element(key, value));
	}
	
	/**
	 * Used where a user or group must be rejected rather than silently left uncached.
	 */
	private void validateCacheable(IBaseObject baseObject)
	{
		if (!isCacheable(baseObject))
		{
			throw new QueryException("Object is not cacheable, object=" + baseObject);
		}
	}
	
	/**
	 * Check if an object is cacheable in the objects cache.
	 * Users and groups are not.
	 * 
	 * @param baseObject
	 * @return
	 */
	public boolean isCacheable(IBaseObject baseObject)
	{
		Preconditions.ensureParametersNotNull(baseObject);
		ObjectClass objectClass = baseObject.getObjectClass();
		if (ObjectClass.User != objectClass && ObjectClass.Group != objectClass)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Same rule as isCacheable for objects, applied to a key before any cache access.
	 */
	private void validateCacheable(Id id)
	{
		if (!isCacheable(id))
		{
			throw new QueryException("Information is not cacheable, id=" + id);
		}
	}
	
	private boolean isCacheable(Id id)
	{
		if (ObjectClass.User != id.objectClass && ObjectClass.Group != id.objectClass)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private class ObjectModificationEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			// Built the same way as getUUID's key, so the exact uuidById entry for the event can
			// be removed.
			Id id = new Id(event.getTargetClass(), event.getTargetId(), event.getTargetUserStore());
			if (!isCacheable(id))
			{
				return;
			}
			
			// handle eviction from cache based on object UUID
			String uuid = event.getTargetUUID();
			// Fast path without the lock; if nothing was removed, a concurrent getObjectByUUID may
			// be putting under lockObjects, so the removal is retried while holding it.
			if (!objects.remove(uuid))
			{
				synchronized (lockObjects)
				{
					if (!objects.remove(uuid))
					{
						if (log.isDebugEnabled()) log.debug("No object found for uuid=" + uuid + ", id=" + id + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(objects, uuid, null);
						// The put-then-remove makes the cache perform a real removal even when no
						// entry existed.
						objects.remove(uuid);
					}
				}
			}
			
			// A Modify or a Delete removes the id-to-UUID entry and any other id still mapped to the same UUID.
			if (EventType.Persistence.Delete == event.getType() || EventType.Persistence.Modify == event.getType())
			{
				// Scans every key, comparing its cached value with the event UUID, so the cost
				// grows with the number of entries.
				for (Object k : uuidById.getKeys())
				{
					if (uuid != null && uuid.equals(getCacheValue(uuidById, k)))
					{
						uuidById.remove(k);
					}
				}
				// Also removes the key built from the event, whatever UUID it maps to.
				if (!uuidById.remove(id))
				{
					synchronized (lockUUIDById)
					{
						if (!uuidById.remove(id))
						{
							if (log.isDebugEnabled()) log.debug("No UUID found for id=" + id + ". Simulate removal cache event.");
							
							//put value to simulate removal event
							putCacheValue(uuidById, id, null);
							uuidById.remove(id);
						}
					}
				}
			}
		}
	}
	
	private class ObjectListEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			// Id is null to match the list key built in getUUIDList.
			Id id = new Id(event.getTargetClass(), null, event.getTargetUserStore());
			if (!isCacheable(id))
			{
				return;
			}
			
			if (!uuidListByClass.remove(id))
			{
				synchronized (lockUUIDList)
				{
					if (!uuidListByClass.remove(id))
					{
						if (log.isDebugEnabled()) log.debug("No object list found for id=" + id + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(uuidListByClass, id, null);
						uuidListByClass.remove(id);
					}
				}
			}
		}
	}
	
	private class GroupModificationEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			// Modify and Delete events of any other class are ignored.
			if (ObjectClass.Group != event.getTargetClass())
			{
				return;
			}
			
			//remove normal and complete group
			String uuid = event.getTargetUUID();
			// Both forms are evicted because either may be cached.
			String uuidC = event.getTargetUUID() + "-complete";
			
			if (!groups.remove(uuid))
			{
				synchronized (lockGroups)
				{
					if (!groups.remove(uuid))
					{
						if (log.isDebugEnabled()) log.debug("No group found for uuid=" + uuid + ", id=" + event.getTargetId() + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(groups, uuid, null);
						groups.remove(uuid);
					}
				}
			}
			
			if (!groups.remove(uuidC))
			{
				synchronized (lockGroups)
				{
					if (!groups.remove(uuidC))
					{
						if (log.isDebugEnabled()) log.debug("No complete group found for uuid=" + uuid + ", id=" + event.getTargetId() + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(groups, uuidC, null);
						groups.remove(uuidC);
					}
				}
			}
		}
	}

	private class UserIdentityEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			if (ObjectClass.User != event.getTargetClass())
			{
				return;
			}
			
			// only changes of id, name, DN or description affect the identity
			ChangeEntry[] entries = event.getChangeEntries();
			if (entries == null)
			{
				return;
			}
			
			boolean cache = false;
			// Stops at the first entry that changes id, name, DN or description; any other set of
			// changes keeps the cached identity.
			for (ChangeEntry i : entries)
			{
				if (ChangeAction.BaseObject.setId.equals(i.getAction()) ||
						ChangeAction.BaseObject.setName.equals(i.getAction()) ||
						ChangeAction.BaseObject.setDN.equals(i.getAction()) ||
						ChangeAction.BaseObject.setDescription.equals(i.getAction()))	
				{
					cache = true;
					break;
				}
			}
			if (!cache)
			{
				return;
			}
			
			String uuid = event.getTargetUUID();
			
			if (!userIdts.remove(uuid))
			{
				synchronized (lockUserIdts)
				{
					if (!userIdts.remove(uuid))
					{
						if (log.isDebugEnabled()) log.debug("No user identities found for uuid=" + uuid + ", id=" + event.getTargetId() + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(userIdts, uuid, null);
						userIdts.remove(uuid);
					}
				}
			}
		}
	}
	
	private class InternalUserEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			// Only users with a null store or the domain store id are handled; here the store id
			// is compared case-sensitively, unlike in Id.
			if (ObjectClass.User != event.getTargetClass() || !(null == event.getTargetUserStore() || IUserStore.DOMAIN_STORE_ID.equals(event.getTargetUserStore())))
			{
				return;
			}
			
			// This field is read as the normalized DN, the key form used by intUserUUIDByDN.
			String normDN = event.getFieldAsString("targetDNUpper");
			String uuid = event.getTargetUUID();
			
			String key = uuid;
			//for an added user only a not-found entry keyed by DN can be cached
			if (EventType.Persistence.Add == event.getType())
			{
				// With no DN on an Add event there is no key to clear, so nothing is evicted.
				if (TypeUtil.stringEmpty(normDN, true))
				{
					return;
				}
				else
				{
					// The not-found sentinel is stored under the normalized DN, so that is the key
					// removed.
					key = normDN;
				}
			}
			
			if (!intUserByUUID.remove(key))
			{
				synchronized (lockIntUserByUUID)
				{
					if (!intUserByUUID.remove(key))
					{	
						//value to simulate removal event
						if (log.isDebugEnabled()) log.debug("No internal user found for key=" + key + ", normDN=" + normDN + ", eventType=" + event.getType() + ". Simulate removal cache event.");
						
						putCacheValue(intUserByUUID, key, null);
						intUserByUUID.remove(key);
					}
				}
			}
			
			// The DN-to-UUID entry is dropped without locking, for every handled event type.
			if (!TypeUtil.stringEmpty(normDN, true))
			{
				intUserUUIDByDN.remove(normDN);
			}
		}
	}

	private class RelationEventListener implements IEventListener
	{
		@Override
		public void eventReported(IEvent event)
		{
			// Both UUIDs and the relation come from event fields; each side's cache loses only the
			// entry for its own UUID.
			String obj1UUID = event.getFieldAsString("object1UUID");
			String obj2UUID = event.getFieldAsString("object2UUID");
			RelationNameTO relation = (RelationNameTO)event.getFieldAsObject("relationName");
			
			// Each side has its own try, so a failure on one, such as a relation with no cache, is
			// logged and the other is still attempted.
			try
			{
				removeFromCache(
						getRelationCache(relation, true),
						getRelationLock(relation, true),
						obj1UUID, relation);
			}
			catch (Throwable t)
			{
				log.error("Failed to remove from object1 relation cache, msg=" + t.getMessage(), t);
			}
			
			try
			{
				removeFromCache(
						getRelationCache(relation, false),
						getRelationLock(relation, false),
						obj2UUID, relation);
			}
			catch (Throwable t)
			{
				log.error("Failed to remove from object2 relation cache, msg=" + t.getMessage(), t);
			}
		}
		
		/**
		 * Same two-step removal as the other listeners; lockName is the lock object itself, not
		 * its name.
		 */
		private void removeFromCache(Cache c, Object lockName, String objUUID, RelationNameTO relationName)
		{
			if (!c.remove(objUUID))
			{
				synchronized (lockName)
				{
					if (!c.remove(objUUID))
					{
						if (log.isDebugEnabled()) log.debug("No relation (" + relationName + ") found for uuid=" + objUUID + ". Simulate removal cache event.");
						
						//put value to simulate removal event
						putCacheValue(c, objUUID, null);
						c.remove(objUUID);
					}
				}
			}
		}
	}
	
	/**
	 * Get token identity by token vendor and serial number.
	 * 
	 * @param vendor
	 * @param serialNumber
	 * @return
	 */
	public TokenIdentity getTokenIdentityByVendorSerialNum(String vendor, String serialNumber)
	{
		// Delegates to the static token cache, which is the one set up by the most recently
		// constructed instance.
		return tokenIdentityCache.getTokenIdentity(vendor, serialNumber);
	}
	
	
	/**
	 * Preload token identities based on batches of registered tokens.
	 */
	public void preloadFromTokenBatches()
	{
		// Delegates preloading to the same static token cache.
		tokenIdentityCache.preloadFromTokenBatches();
	}
}
