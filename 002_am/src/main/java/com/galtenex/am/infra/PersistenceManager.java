/*
 * Routes each query, update, lock and completion call to the persistence provider that owns an
 * object's store, encrypting attribute values before saves and decrypting them after reads. The
 * store id comes from the "persistence.store.id" param or from a UUID's store prefix. Blank and
 * domain ids go to the Hibernate-backed default provider built in the constructor; other ids go to
 * the module handler registered under UserStore or TargetResourceStore. For non-default stores,
 * reads are merged with or completed again by the default provider, and saves run through each
 * involved provider that accepts updates, the default provider last, whose result is returned.
 * Objects are flagged complete before decryption because encryption and decryption only act on
 * complete objects.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUpdateServiceExtension;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.impl.EncryptionKeyRulesConfiguration;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.core.workflow.WorkflowRequestMediator;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches queries and updates to the persistence provider responsible for
 * an object's store, falling back to the default (Hibernate) provider, and
 * encrypts/decrypts attribute values on the way.
 */
public class PersistenceManager implements IPersistenceProvider, IQueryService, IUpdateService {
	private static final Logger log = LogManager.getLogger(PersistenceManager.class);
	/**
	 * System property read once in the constructor; when true, encryption and decryption that
	 * actually processed something log their elapsed milliseconds at trace level.
	 */
	private static final String SYSPARAM_BENCHMARK = "am.domain.store.benchmark";
	/**
	 * System property read once in the constructor; when true, ciphertexts are added to the trace
	 * logs of encryption and decryption.
	 */
	private static final String SYSPARAM_CRYPTO_PRINT_ENCRYPTED_VALUE = "am.domain.store.crypto.print_encrypted_value";

	/**
	 * Query limit entry merged into params by getGroups, getMembers and listObjects through
	 * MapUtil.copyEntries. It is static and wrapped unmodifiable, so every instance and caller
	 * shares one map that nobody can alter.
	 */
	static final Map<String, String> MAP_QUERY_LIMIT_DEFAULT;
	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("persistence.query.limit", "1001");
		MAP_QUERY_LIMIT_DEFAULT = Collections.unmodifiableMap(map);
	}

	/**
	 * Supplies module handlers, handler classes and the crypto service used by the encryption
	 * helpers.
	 */
	private IServerContext serverContext = null;
	/**
	 * Provider for blank and domain store ids. It also runs last in completion, edit, group/member
	 * merges and saves for other stores.
	 */
	private HibernatePersistenceProvider defaultProvider = null;
	private boolean isBenchmarkActivated = false;
	private boolean printEncryptedValue = false;

	/**
	 * Builds the default provider from params and reads both system properties once. Later changes
	 * to those properties do not affect this instance.
	 */
	public PersistenceManager(IServerContext serverContext, Map<String, String> params) {
		this.serverContext = serverContext;
		this.defaultProvider = new HibernatePersistenceProvider(serverContext, params);
		this.isBenchmarkActivated = MapUtil.getPropertyAsBoolean(System.getProperties(), SYSPARAM_BENCHMARK, false);
		this.printEncryptedValue = MapUtil.getPropertyAsBoolean(System.getProperties(), SYSPARAM_CRYPTO_PRINT_ENCRYPTED_VALUE, false);
	}

	/**
	 * The castAs helpers are plain unchecked casts. Most callers test instanceof first; a provider
	 * lacking the interface makes the cast throw ClassCastException.
	 */
	private IBasicQueryService castAsBasic(IPersistenceProvider provider) {
		return (IBasicQueryService) provider;
	}

	private IQueryServiceExtension.RelationalQuery castAsRelational(IPersistenceProvider provider) {
		return (IQueryServiceExtension.RelationalQuery) provider;
	}

	private IQueryServiceExtension.SpecificDetailQuery castAsSpecificDetail(IPersistenceProvider provider) {
		return (IQueryServiceExtension.SpecificDetailQuery) provider;
	}

	private IQueryServiceExtension.SpecificDetailMembershipQuery castAsSpecificDetailMembership(IPersistenceProvider provider) {
		return (IQueryServiceExtension.SpecificDetailMembershipQuery) provider;
	}

	private IQueryServiceExtension.RetrieveByUUIDQuery castAsRetrieveByUUID(IPersistenceProvider provider) {
		return (IQueryServiceExtension.RetrieveByUUIDQuery) provider;
	}

	private IUpdateService castAsUpdateService(IPersistenceProvider provider) {
		return (IUpdateService) provider;
	}

	private IUpdateServiceExtension.WorkflowLock castAsWorkflowLock(IPersistenceProvider provider) {
		return (IUpdateServiceExtension.WorkflowLock) provider;
	}

	@Override
	public List findByQuery(ISession sessionId, String queryString, List<?> queryParams, Map<String, String> params) {
		// Free-form queries always go to the default provider; a store id in params is ignored
		// here.
		List<?> result = this.defaultProvider.findByQuery(sessionId, queryString, queryParams, params);
		// A null or empty provider result becomes a new empty list, so callers never get null. A
		// non-empty list is returned as is, after its elements are decrypted in place.
		if (result != null && result.size() > 0) {
			decryptObjects(result.toArray());
			return result;
		}
		return new ArrayList<Object>(0);
	}

	@Override
	public IBaseObject findObjectByDN(ISession session, String dn, Map<String, String> params) {
		// A blank DN returns null before any provider lookup.
		if (TypeUtil.stringEmpty(dn, true)) {
			return null;
		}
		// The store is chosen only from params; the DN itself plays no part in routing.
		IPersistenceProvider provider = getProviderByParams(params);
		// A provider without basic query support yields null rather than an error.
		if (provider instanceof IBasicQueryService) {
			IBaseObject baseObject = castAsBasic(provider).findObjectByDN(session, dn, params);
			if (baseObject != null) {
				decryptObject(baseObject);
				return baseObject;
			}
		}
		return null;
	}

	@Override
	public IBaseObject findObjectByIdClass(ISession sessionId, String id, EnumConstant.ObjectClass objectClass, Map<String, String> params) {
		// A missing class or blank id returns null without touching any provider.
		if (objectClass == null || TypeUtil.stringEmpty(id, true)) {
			return null;
		}
		IPersistenceProvider provider = getProviderByParams(params);
		if (provider instanceof IBasicQueryService) {
			IBaseObject baseObject = castAsBasic(provider).findObjectByIdClass(sessionId, id, objectClass, params);
			if (baseObject != null) {
				decryptObject(baseObject);
				return baseObject;
			}
		}
		return null;
	}

	@Override
	public IBaseObject findObjectByUUID(ISession session, String uuid, Map<String, String> params) {
		if (TypeUtil.stringEmpty(uuid, true)) {
			return null;
		}
		// The store comes from the UUID's prefix. A UUID without one falls back to the null
		// default store id, which selects the default provider.
		IPersistenceProvider provider = getProviderByUUID(session, uuid, null, params);
		if (provider instanceof IBasicQueryService) {
			IBaseObject baseObject = castAsBasic(provider).findObjectByUUID(session, uuid, params);
			if (baseObject != null) {
				decryptObject(baseObject);
				return baseObject;
			}

			// A synthetic object replaces null only when the lookup found nothing and the caller
			// set persistence.deleted_object. persistence.deleted_object_class must then name an
			// ObjectClass constant, since valueOf throws for a missing or unknown name.
			if (MapUtil.getPropertyAsBoolean(params, "persistence.deleted_object", false)) {
				final EnumConstant.ObjectClass objectClass = EnumConstant.ObjectClass.valueOf(MapUtil.getProperty(params, "persistence.deleted_object_class", null));
				return fakeDeletedObject(uuid, objectClass, params);
			}
		}
		return null;
	}

	/**
	 * Only User and Group get an object; any other class returns null. The new object's UUID and
	 * id both equal the given UUID, and its name is "Deleted " plus the class name, e.g. "Deleted
	 * Group". It is neither saved nor flagged complete.
	 */
	private IBaseObject fakeDeletedObject(String uuid, EnumConstant.ObjectClass objectClass, Map<String, String> params) {
		BaseObject bo = null;
		if (EnumConstant.ObjectClass.User == objectClass) {
			bo = new User();
		} else if (EnumConstant.ObjectClass.Group == objectClass) {
			bo = new Group();
		} else {
			return null;
		}
		bo.setUUID(uuid);
		bo.setId(uuid);
		bo.setName("Deleted " + objectClass.name());
		return bo;
	}

	@Override
	public ITwoWayRelation findRelationByNameUUID(ISession session, RelationName relationName, String uuid1, String uuid2, Map<String, String> params) {
		if (relationName == null || TypeUtil.stringEmpty(uuid1, true) || TypeUtil.stringEmpty(uuid2, true)) {
			return null;
		}
		// Both UUIDs must yield the same non-empty store id for that store to be used. For
		// example, stores A and A select A, while A and B, or a UUID without a store prefix, fall
		// back to the domain store and thus the default provider.
		String storeId1 = UUIDUtil.getUserStoreId(uuid1);
		String storeId2 = UUIDUtil.getUserStoreId(uuid2);
		String storeId = IUserStore.DOMAIN_STORE_ID;
		if ((!TypeUtil.stringEmpty(storeId1, true)) && storeId1.equals(storeId2)) {
			storeId = storeId1;
		}

		IPersistenceProvider provider = getProvider(session, storeId, null);
		// A store provider without relational support gives null instead of a relation.
		if (provider instanceof IQueryServiceExtension.RelationalQuery) {
			return castAsRelational(provider).findRelationByNameUUID(session, relationName, uuid1, uuid2, params);
		}
		return null;
	}

	@Override
	public IUser findUserById(ISession sessionId, String userId, Map<String, String> params) {
		return (IUser) findObjectByIdClass(sessionId, userId, EnumConstant.ObjectClass.User, params);
	}

	/**
	 * Completes a HasAttributes object; always loaded from the default store.
	 */
	@Override
	public AbstractHasAttributes getCompleteHasAttributesObject(ISession session, AbstractHasAttributes object, String[] hasMoreInterfaceNames, Map<String, String> params) {
		if (object == null) {
			throw new IllegalArgumentException("object must be specified");
		}
		// Unlike getCompleteObject, there is no early return for already-complete objects and no
		// store routing.
		AbstractHasAttributes completeObject = this.defaultProvider.getCompleteHasAttributesObject(session, object, hasMoreInterfaceNames, params);
		// The flag is set before decryption because decryptObject skips the attributes of objects
		// that are not complete.
		setCompleteFlag(completeObject);
		decryptObject(completeObject);
		return completeObject;
	}

	@Override
	public IBaseObject getCompleteObject(ISession session, IBaseObject object, String[] hasMoreInterfaceNames, Map<String, String> params) {
		if (object == null) {
			throw new IllegalArgumentException("object must be specified");
		}
		// An object already flagged complete is returned unchanged, with no reload, decryption or
		// definition refresh.
		if (object.isComplete()) {
			if (log.isTraceEnabled()) {
				log.trace("BaseObject is already complete; thus, return without doing anything, baseObject=" + object);
			}
			return object;
		}

		// The object is reloaded by UUID with the caller's params; getObjectByUUID throws
		// ObjectNotFound when the UUID no longer resolves.
		IBaseObject objectCopy = getObjectByUUID(session, object.getUUID(), params);
		IPersistenceProvider provider = getProviderByUUID(session, object.getUUID(), null, params);
		// deleted objects are completed by the default provider
		if (objectCopy.isDeletedObject()) {
			provider = defaultProvider;
		}
		// castAsBasic is applied without an instanceof check, so the store provider must implement
		// IBasicQueryService on this path.
		IBaseObject completeBaseObject = castAsBasic(provider).getCompleteObject(session, objectCopy, hasMoreInterfaceNames, params);
		// For a non-default store, the store provider's result is completed a second time by the
		// default provider.
		if (provider != this.defaultProvider) {
			completeBaseObject = this.defaultProvider.getCompleteObject(session, completeBaseObject, hasMoreInterfaceNames, params);
		}
		// The complete flag must precede decryptObject, which only decrypts complete objects; the
		// definitions are refreshed after decryption.
		setCompleteFlag(completeBaseObject);
		decryptObject(completeBaseObject);

		// must refresh attribute definition
		completeBaseObject.refreshCompleteAttributeDefinitions(this.serverContext, null);
		return completeBaseObject;
	}

	/**
	 * Completes each object through the default provider only, bypassing store routing and the
	 * isComplete shortcut, and returns the results in input order. A null array gives null and an
	 * empty one an empty list; null interface names and params are passed on.
	 */
	Collection<IBaseObject> makeCompleteObjectsFromSystemStore(ISession session, IBaseObject... completeBaseObjects) {
		if (completeBaseObjects != null) {
			List<IBaseObject> result = new ArrayList<IBaseObject>();
			for (IBaseObject i : completeBaseObjects) {
				IBaseObject complete = this.defaultProvider.getCompleteObject(session, i, null, null);
				setCompleteFlag(complete);
				decryptObject(complete);
				// must refresh attribute definition
				complete.refreshCompleteAttributeDefinitions(this.serverContext, null);
				result.add(complete);
			}
			return result;
		}
		return null;
	}

	/**
	 * Copies the collection to an array and delegates; null stays null.
	 */
	Collection<IBaseObject> makeCompleteObjectsFromSystemStore(ISession session, Collection<? extends IBaseObject> completeBaseObjects) {
		if (completeBaseObjects != null) {
			return makeCompleteObjectsFromSystemStore(session, completeBaseObjects.toArray(new IBaseObject[completeBaseObjects.size()]));
		}
		return null;
	}

	@Override
	public IUser getCompleteUser(ISession session, IUser user, String[] hasMoreInterfaceNames, Map<String, String> params) {
		if (user == null) {
			throw new IllegalArgumentException("user must be specified");
		}
		// The check repeats getCompleteObject's, so a complete user returns before any routing or
		// cast.
		if (user.isComplete()) {
			if (log.isTraceEnabled()) {
				log.trace("User is already complete; thus, return without doing anything, user=" + user);
			}
			return user;
		}
		return (IUser) getCompleteObject(session, user, hasMoreInterfaceNames, params);
	}

	/**
	 * get groups, a member belongs TO
	 */
	@Override
	public IGroup[] getGroups(ISession session, IBaseObject member, Map<String, String> params) {
		if (member == null) {
			throw new IllegalArgumentException("member must be specified");
		}
		// params is reassigned to the result of merging in the default query limit, and that map
		// is what both providers receive.
		params = MapUtil.copyEntries(params, MAP_QUERY_LIMIT_DEFAULT, true, true);

		// Routing uses the member's UUID with null params, so a store id in params does not affect
		// it.
		IPersistenceProvider provider = getProviderByUUID(session, member.getUUID(), null, null);

		List<IGroup> groupList = new ArrayList<IGroup>();

		if (provider instanceof IQueryServiceExtension.RelationalQuery) {
			IGroup[] groups = castAsRelational(provider).getGroups(session, member, params);
			if (groups != null) {
				groupList.addAll(Arrays.asList(groups));
			}
		}
		// For a non-default store, the default store's groups are appended after the store's own;
		// duplicates are not removed. When the member lives in the default store, the query runs
		// only once.
		if (provider != defaultProvider) {
			// also include groups from the default store
			IGroup[] groups = this.defaultProvider.getGroups(session, member, params);
			if (groups != null) {
				groupList.addAll(Arrays.asList(groups));
			}
		}

		// Always a new array, empty when neither provider returns groups.
		return groupList.toArray(new IGroup[groupList.size()]);
	}

	/**
	 * get members, belongs TO a group
	 */
	@Override
	public IBaseObject[] getMembers(ISession session, IGroup group, Map<String, String> params) {
		if (group == null) {
			throw new IllegalArgumentException("group must be specified");
		}
		// Same limit merge as in getGroups; the merged map goes to both providers.
		params = MapUtil.copyEntries(params, MAP_QUERY_LIMIT_DEFAULT, true, true);
		IPersistenceProvider provider = getProviderByUUID(session, group.getUUID(), null, null);

		List<IBaseObject> memberList = new ArrayList<IBaseObject>();
		if (provider instanceof IQueryServiceExtension.RelationalQuery) {
			IBaseObject[] members = castAsRelational(provider).getMembers(session, group, params);
			if (members != null) {
				memberList.addAll(Arrays.asList(members));
			}
		}
		// For a non-default store, members kept in the default store are appended after the
		// store's own, without removing duplicates.
		if (provider != defaultProvider) {
			// also include members from the default store
			IBaseObject[] members = this.defaultProvider.getMembers(session, group, params);
			if (members != null) {
				memberList.addAll(Arrays.asList(members));
			}
		}
		return memberList.toArray(new IBaseObject[memberList.size()]);
	}

	@Override
	public IBaseObject getObjectByUUID(ISession session, String uuid, Map<String, String> params) {
		// Turns findObjectByUUID's null into QueryException.ObjectNotFound, so this never returns
		// null. A deleted-object placeholder built from params counts as found.
		IBaseObject object = findObjectByUUID(session, uuid, params);
		if (object == null) {
			throw new QueryException.ObjectNotFound("object cannot be found for uuid=" + uuid);
		}
		return object;
	}

	@Override
	public IUser getUserByUUID(ISession session, String uuid, Map<String, String> params) {
		// The cast runs before the null check; a UUID that resolves to a non-user object makes the
		// cast throw ClassCastException.
		IUser object = (IUser) findObjectByUUID(session, uuid, params);
		if (object == null) {
			throw new QueryException.ObjectNotFound("user cannot be found for uuid=" + uuid);
		}
		return object;
	}

	@Override
	public IGroup[] listGroups(ISession sessionId, Criterion criteria, Map<String, String> params) {
		// listObjects never returns null, so an empty listing gives an empty IGroup array. Each
		// element is cast to IGroup.
		IBaseObject[] objects = listObjects(sessionId, EnumConstant.ObjectClass.Group, criteria, params);
		IGroup[] result = new IGroup[objects.length];
		for (int i = 0; i < objects.length; i++) {
			result[i] = (IGroup) objects[i];
		}
		return result;
	}

	@Override
	public IBaseObject[] listObjects(ISession sessionId, EnumConstant.ObjectClass objectClass, Criterion criteria, Map<String, String> params) {
		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass must be specified");
		}
		// The limit is merged before provider lookup, so the provider sees it together with any
		// store id from params.
		params = MapUtil.copyEntries(params, MAP_QUERY_LIMIT_DEFAULT, true, true);
		IPersistenceProvider provider = getProviderByParams(params);
		if (provider instanceof IBasicQueryService) {
			IBaseObject[] result = castAsBasic(provider).listObjects(sessionId, objectClass, criteria, params);
			// A null or empty provider result is replaced by a new empty array below, so callers
			// never get null.
			if (result != null && result.length > 0) {
				decryptObjects(result);
				return result;
			}
		} else {
			// A provider without basic query support only logs a warning; the caller gets an empty
			// array either way.
			log.warn("Provider does not implement IBasicQueryService.listObjects: " + provider);
		}
		return new IBaseObject[0];
	}

	@Override
	public IUser[] listUsers(ISession sessionId, Criterion criteria, Map<String, String> params) {
		// Same conversion as listGroups, casting each element to IUser.
		IBaseObject[] objects = listObjects(sessionId, EnumConstant.ObjectClass.User, criteria, params);
		IUser[] result = new IUser[objects.length];
		for (int i = 0; i < objects.length; i++) {
			result[i] = (IUser) objects[i];
		}
		return result;
	}

	/**
	 * Uses the provider's own detail query when supported; otherwise lists the
	 * objects and builds the table from them.
	 */
	@Override
	public Table retrieveDetails(ISession session, EnumConstant.ObjectClass objectClass, Criterion criteria, String[] infos, Map<String, String> params) {
		if (objectClass == null) {
			throw new SystemException.JavaRuntimeException("retrieveDetails: objectClass should not be NULL. Please specify the object class");
		}
		// An empty infos array is rejected just like null, before any provider lookup.
		if (infos == null || infos.length == 0) {
			throw new IllegalArgumentException("retrieveDetails: infos must be specified");
		}
		IPersistenceProvider provider = getProviderByParams(params);
		// A provider's own detail query receives params without the default query limit; the
		// fallback path gets the limit through listObjects.
		if (provider instanceof IQueryServiceExtension.SpecificDetailQuery) {
			return castAsSpecificDetail(provider).retrieveDetails(session, objectClass, criteria, infos, params);
		} else {
			IBaseObject[] objects = listObjects(session, objectClass, criteria, params);
			return toTable(objects, infos);
		}
	}

	/**
	 * Uses the provider's own membership detail query when supported; otherwise
	 * builds the table from the group's members.
	 */
	@Override
	public Table retrieveMembersDetails(ISession session, String grpUUID, String[] infos, Map<String, String> params) {
		if (TypeUtil.stringEmpty(grpUUID, true)) {
			throw new SystemException.JavaRuntimeException("retrieveMembersDetails: grpUUID should not be empty");
		}
		if (infos == null || infos.length == 0) {
			throw new IllegalArgumentException("retrieveMembersDetails: infos must be specified");
		}
		// Routing follows the group UUID's store prefix, not params.
		IPersistenceProvider provider = getProviderByUUID(session, grpUUID, null, params);
		if (provider instanceof IQueryServiceExtension.SpecificDetailMembershipQuery) {
			return castAsSpecificDetailMembership(provider).retrieveMembersDetails(session, grpUUID, infos, params);
		} else {
			// Params are not passed when loading the group, so deleted-object options from params
			// do not apply to this lookup.
			IGroup grp = (IGroup) getObjectByUUID(session, grpUUID, null);
			if (grp == null) {
				throw new QueryException.ObjectNotFound("Group with UUID, " + grpUUID + ", cannot be found");
			}
			// Member order follows getMembers: the store's members first, then any from the
			// default store.
			IBaseObject[] objects = getMembers(session, grp, params);
			return toTable(objects, infos);
		}
	}

	/**
	 * Uses the provider's own membership detail query when supported; otherwise
	 * builds the table from the member's groups. Rows from the default store are
	 * appended for non-default stores.
	 */
	@Override
	public Table retrieveGroupsDetails(ISession session, String memberUUID, String[] infos, Map<String, String> params) {
		if (TypeUtil.stringEmpty(memberUUID, true)) {
			throw new SystemException.JavaRuntimeException("retrieveGroupsDetails: memberUUID should not be empty");
		}
		if (infos == null || infos.length == 0) {
			throw new IllegalArgumentException("retrieveGroupsDetails: infos must be specified");
		}
		// Routing follows the member UUID's store prefix.
		IPersistenceProvider provider = getProviderByUUID(session, memberUUID, null, params);
		Table result;
		if (provider instanceof IQueryServiceExtension.SpecificDetailMembershipQuery) {
			result = castAsSpecificDetailMembership(provider).retrieveGroupsDetails(session, memberUUID, infos, params);
		} else {
			// The member may be a user or a group, so it is kept as IBaseObject.
			IBaseObject member = getObjectByUUID(session, memberUUID, null);
			if (member == null) {
				throw new QueryException.ObjectNotFound("Object with UUID, " + memberUUID + ", cannot be found");
			}
			IBaseObject[] objects = getGroups(session, member, params);
			result = toTable(objects, infos);
		}
		// For a non-default store, rows from the default provider are appended after the existing
		// rows. For example, 2 store rows and 3 default rows give a 5-row table with the store
		// rows first. When the default provider returns no rows, the first table is kept
		// unchanged.
		if (provider != defaultProvider) {
			Table result2 = this.defaultProvider.retrieveGroupsDetails(session, memberUUID, infos, params);
			if (result2.getData().length > 0) {
				String[][] combined = new String[result.getData().length + result2.getData().length][];
				System.arraycopy(result.getData(), 0, combined, 0, result.getData().length);
				System.arraycopy(result2.getData(), 0, combined, result.getData().length, result2.getData().length);
				// The combined table uses infos as its header and passes null as the second
				// constructor argument, as toTable does.
				result = new Table(infos, null, combined);
			}
		}
		return result;
	}

	@Override
	public Map<String, String> retrieveObjectIdByUUID(ISession session, Collection<String> uuids, Map<String, String> params) {
		// UUIDs are grouped by the prefix split off at the escaped colon pattern, and each group
		// key is then used as a store id.
		Map<String, Collection<String>> byStoreId = MapUtil.categorizeByPrefix(uuids, "\\:", false, true);
		Map<String, String> uuidIdMap = new HashMap<String, String>();
		for (Map.Entry<String, Collection<String>> i : byStoreId.entrySet()) {
			// getProvider throws ObjectNotFound for a non-empty, non-domain key without a
			// registered store module, which aborts the whole call.
			IPersistenceProvider provider = getProvider(session, i.getKey(), null);
			if (provider instanceof IQueryServiceExtension.RetrieveByUUIDQuery) {
				// A provider with a bulk UUID lookup answers its whole group in one call, and its
				// map is merged as returned.
				Map<String, String> result = castAsRetrieveByUUID(provider).retrieveObjectIdByUUID(session, i.getValue(), params);
				uuidIdMap.putAll(result);
			} else {
				// Otherwise each UUID is loaded one by one. Unresolved UUIDs are left out of the
				// map; a deleted-object placeholder enabled in params would still add an entry
				// whose id equals the UUID.
				for (String uuid : i.getValue()) {
					IBaseObject object = findObjectByUUID(session, uuid, params);
					if (object != null) {
						uuidIdMap.put(object.getUUID(), object.getId());
					}
				}
			}
		}
		// Keyed by UUID with the object id as value; UUIDs that were not found have no key.
		return uuidIdMap;
	}

	@Override
	public ISaveable create(ISession sessionId, EnumConstant.ObjectClass objectClass, Map<String, String> params) {
		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass must be specified");
		}
		// The store comes from params. Its provider must implement IUpdateService and report this
		// class as updateable, otherwise UpdateException is thrown before anything is created.
		IPersistenceProvider provider = getProviderByParams(params);
		if (provider instanceof IUpdateService && provider.isUpdateable(objectClass)) {
			ISaveable saveable = castAsUpdateService(provider).create(sessionId, objectClass, params);
			if (saveable instanceof IEditable) {
				// New objects are flagged complete so that encryptObject processes their attribute
				// changes on the first save.
				setCompleteFlag((IEditable) saveable);
			}
			if (saveable instanceof BaseObject) {
				BaseObject bo = ((BaseObject) saveable);
				// The handler class is only set when _HandlerClass is present in params.
				String handlerClass = MapUtil.getProperty(params, "_HandlerClass", null);
				if (handlerClass != null) {
					bo.setHandlerClass(handlerClass);
				}
				// _AttrTemplateId is split by TypeUtil.stringSplit into template ids for the
				// attribute definitions; without it, null is passed.
				String templateId = MapUtil.getProperty(params, "_AttrTemplateId", null);
				bo.refreshCompleteAttributeDefinitions(this.serverContext, templateId != null ? TypeUtil.stringSplit(templateId).toArray(new String[0]) : null);

				// trigger IHasInitialValuesForNewlyCreatedObject
				Class<? extends IModuleHandler> clazz = serverContext.getHandlerClass(objectClass, handlerClass);
				if ((clazz != null) && IModuleFeature.IHasInitialValuesForNewlyCreatedObject.class.isAssignableFrom(clazz)) {
					IModuleFeature.IHasInitialValuesForNewlyCreatedObject h;
					try {
						// A fresh handler is created on each call through its no-argument
						// constructor. Any instantiation failure is logged and rethrown as
						// JavaRuntimeException, aborting create.
						h = (IModuleFeature.IHasInitialValuesForNewlyCreatedObject) clazz.newInstance();
					} catch (Exception e) {
						log.error("Failed to create new instance of module handler, msg=" + e.getMessage(), e);
						throw new SystemException.JavaRuntimeException("Failed to create new instance of module handler, msg=" + e.getMessage(), e);
					}
					// Initial values are applied through the J2seServerContext singleton, after
					// the attribute definitions were refreshed above.
					h.setInitialValue(J2seServerContext.getInstance(), bo);
				}
			}
			return saveable;
		}
		throw new UpdateException("Store does not support update or update is disabled, provider=" + provider);
	}

	@Override
	public IEditable edit(ISession sessionId, IReadOnly object, Map<String, String> params) {
		if (object == null) {
			throw new IllegalArgumentException("object must be specified");
		}
		// Objects without a UUID are routed to the default provider only.
		IPersistenceProvider provider = object instanceof IHasUUID ? getProviderByUUID(sessionId, (IHasUUID) object, null, params) : this.defaultProvider;
		IEditable editable = null;
		IReadOnly objectCopy = object;
		if (object instanceof BaseObject) {
			// An already editable BaseObject is returned as is, before any provider call.
			if (((BaseObject) object).isEditable()) {
				if (log.isTraceEnabled()) {
					log.trace("BaseObject is already editable; thus, return without doing anything, baseObject=" + object);
				}
				return (IEditable) object;
			}
			// A BaseObject is completed first, so the provider edits a complete copy. This also
			// requires getObjectByUUID to find it.
			objectCopy = getCompleteObject(sessionId, (IBaseObject) object, null, params);
		}
		if (provider instanceof IUpdateService) {
			// The store provider's editable becomes the input of the default provider's edit, so
			// non-default stores go through two edits in sequence.
			editable = castAsUpdateService(provider).edit(sessionId, objectCopy, params);
			objectCopy = editable;
		}
		if (provider != this.defaultProvider) {
			editable = this.defaultProvider.edit(sessionId, objectCopy, params);
		}
		// For the default provider alone, the result comes from its single edit; otherwise it
		// comes from the default provider's second edit.
		return editable;
	}

	@Override
	public PersistenceResult save(ISession session, ISaveable object, Map<String, String> params) {
		try {
			// Providers are resolved before any hook runs, so an unknown store id fails with
			// ObjectNotFound before onBeforeSave or encryption.
			IPersistenceProvider[] providers = getProviders(new ISaveable[] { object });
			if (object instanceof ISaveable.OnBeforeSave) {
				((ISaveable.OnBeforeSave) object).onBeforeSave(this.serverContext, params);
			}
			// encryption
			encryptObject(session, object);

			PersistenceResult result = null;

			// Encryption runs once before this loop, so every provider receives the same encrypted
			// change entries. A provider saves if it implements IUpdateService and is updateable,
			// or if it is an LdapUserStore regardless of that flag, since && binds tighter than
			// ||.
			for (int i = 0; i < providers.length; i++) {
				if (providers[i] instanceof IUpdateService && providers[i].isUpdateable() || providers[i] instanceof LdapUserStore) {
					PersistenceResult res = castAsUpdateService(providers[i]).save(session, object, params);
					// Only the default provider's result is returned; it stays null when the
					// default provider does not save. Store providers run before it because
					// getProviders adds the default provider last.
					if (this.defaultProvider == providers[i]) {
						result = res;
					}
				}
			}
			return result;
		} catch (RuntimeException e) {
			// Runtime failures are logged and rethrown unchanged; a failure in one provider stops
			// the loop.
			log.error("Exception occured, msg=" + e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public List<PersistenceResult> saveAll(ISession session, ISaveable[] objects, Map<String, String> params) {
		try {
			// Providers for the whole batch are collected first, and each one then receives the
			// full array, not only the objects of its own store.
			IPersistenceProvider[] providers = getProviders(objects);
			// Every hook runs before any encryption, so hook changes are encrypted along with the
			// rest.
			for (ISaveable object : objects) {
				if (object instanceof ISaveable.OnBeforeSave) {
					((ISaveable.OnBeforeSave) object).onBeforeSave(this.serverContext, params);
				}
			}
			// encryption
			encryptObjects(session, objects);

			List<PersistenceResult> result = new ArrayList<PersistenceResult>();

			for (int i = 0; i < providers.length; i++) {
				if (providers[i] instanceof IUpdateService && providers[i].isUpdateable() || providers[i] instanceof LdapUserStore) {
					List<PersistenceResult> res = castAsUpdateService(providers[i]).saveAll(session, objects, params);
					// The default provider's list is returned; if it does not save, an empty list
					// is.
					if (this.defaultProvider == providers[i]) {
						result = res;
					}
				}
			}
			return result;
		} catch (RuntimeException e) {
			log.error("Exception occured, msg=" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * The manager itself always reports updatable; the per-provider checks happen in create, save
	 * and saveAll.
	 */
	@Override
	public boolean isUpdateable() {
		return true;
	}

	@Override
	public boolean isUpdateable(EnumConstant.ObjectClass objectClass) {
		return true;
	}

	/**
	 * lockBy and uuids are validated first. UUIDs are then grouped by store, and each store whose
	 * provider supports WorkflowLock locks its own set. Stores without that support are skipped
	 * silently, while an unknown non-domain store id throws ObjectNotFound.
	 */
	public void lockObjects(ISession session, String[] uuids, String lockBy, Map<String, String> params) {
		if (TypeUtil.stringEmpty(lockBy, true)) {
			throw new SystemException.JavaRuntimeException("lockObjects: lockBy should not be empty");
		}
		if (uuids == null || uuids.length == 0) {
			throw new IllegalArgumentException("lockObjects: uuids must be specified");
		}

		Map<String, Set<String>> uuidsByStoreId = UUIDUtil.groupUUIDsByStoreId(Arrays.asList(uuids));
		for (Map.Entry<String, Set<String>> i : uuidsByStoreId.entrySet()) {
			IPersistenceProvider prov = getProvider(session, i.getKey(), null);
			if (prov instanceof IUpdateServiceExtension.WorkflowLock) {
				castAsWorkflowLock(prov).lockObjects(session, i.getValue(), lockBy, params);
			}
		}
	}

	/**
	 * Mirrors lockObjects, releasing per store the locks held under lockBy, with the same
	 * validation and store routing.
	 */
	public void unlockObjects(ISession session, String[] uuids, String lockBy, Map<String, String> params) {
		if (TypeUtil.stringEmpty(lockBy, true)) {
			throw new SystemException.JavaRuntimeException("unlockObjects: lockBy should not be empty");
		}
		if (uuids == null || uuids.length == 0) {
			throw new IllegalArgumentException("unlockObjects: uuids must be specified");
		}

		Map<String, Set<String>> uuidsByStoreId = UUIDUtil.groupUUIDsByStoreId(Arrays.asList(uuids));
		for (Map.Entry<String, Set<String>> i : uuidsByStoreId.entrySet()) {
			IPersistenceProvider prov = getProvider(session, i.getKey(), params);
			if (prov instanceof IUpdateServiceExtension.WorkflowLock) {
				castAsWorkflowLock(prov).unlockObjects(session, i.getValue(), lockBy, params);
			}
		}
	}

	/**
	 * Order matters: for a given store id, UserStore handlers are tried before TargetResourceStore
	 * handlers.
	 */
	private static final EnumConstant.ObjectClass[] PROVIDER_CLASSES = new EnumConstant.ObjectClass[] { EnumConstant.ObjectClass.UserStore, EnumConstant.ObjectClass.TargetResourceStore };

	/**
	 * Collects providers in first-seen order without duplicates and adds the default provider
	 * last, so callers run store providers before the default one. Only IBaseObjects whose UUID
	 * carries a store id contribute; a batch with none yields just the default provider.
	 */
	private IPersistenceProvider[] getProviders(ISaveable[] saveables) {
		LinkedHashSet<IPersistenceProvider> providers = new LinkedHashSet<IPersistenceProvider>();
		for (ISaveable saveable : saveables) {
			if (saveable instanceof IBaseObject) {
				IBaseObject baseObject = (IBaseObject) saveable;
				String storeId = UUIDUtil.getUserStoreId(baseObject.getUUID());
				if (!TypeUtil.stringEmpty(storeId, true)) {
					// The store id goes straight to module lookup rather than through getProvider,
					// so an id without a registered module throws ObjectNotFound.
					IPersistenceProvider handler = getProviderModuleHandler(storeId);
					providers.add(handler);
				}
			}
		}
		providers.add(this.defaultProvider);
		return providers.toArray(new IPersistenceProvider[providers.size()]);
	}

	/**
	 * Tries each class in PROVIDER_CLASSES. An ObjectNotFound, or a handler that is not an
	 * IPersistenceProvider, moves on to the next class; ObjectNotFound is thrown only when all
	 * fail.
	 */
	private IPersistenceProvider getProviderModuleHandler(String storeId) {
		for (EnumConstant.ObjectClass objectClass : PROVIDER_CLASSES) {
			try {
				IModuleHandler handler = serverContext.getModuleHandler(objectClass, storeId);
				if (!(handler instanceof IPersistenceProvider)) {
					continue;
				}
				return (IPersistenceProvider) handler;
			} catch (QueryException.ObjectNotFound t) {
			}
		}
		throw new QueryException.ObjectNotFound("Store id, " + storeId + ", cannot be found");
	}

	/**
	 * Marks BaseObjects and WorkflowRequests complete; other types pass through untouched. The
	 * same object is returned so calls can be chained.
	 */
	private IReadOnly setCompleteFlag(IReadOnly object) {
		if (object instanceof BaseObject) {
			BaseObject bo = ((BaseObject) object);
			bo.setComplete(true);
		} else if (object instanceof WorkflowRequest) {
			WorkflowRequestMediator.setComplete(((WorkflowRequest) object), true);
		}
		return object;
	}

	/**
	 * Encrypts pending values in place and returns the same object. Incomplete objects, and types
	 * other than BaseObject and AbstractHasAttributes, are left untouched. BaseObject is tested
	 * first, so a BaseObject takes the change-entry path even if it is also an
	 * AbstractHasAttributes.
	 */
	private Object encryptObject(ISession session, Object object) {
		long start = System.currentTimeMillis();
		boolean isProcessed = false;
		if (object instanceof BaseObject) {
			BaseObject bo = (BaseObject) object;
			if (bo.isComplete()) {
				// Get the EncryptionKeyRulesConfiguration for the object
				EncryptionKeyRulesConfiguration ekr;
				try {
					// The key rules come from a Configuration module handler. Any failure to load
					// or cast it is swallowed and leaves ekr null.
					ekr = (EncryptionKeyRulesConfiguration) serverContext.getModuleHandler(EnumConstant.ObjectClass.Configuration, "EncryptionKeyRulesConfiguration");
				} catch (Exception e) {
					ekr = null;
				}

				// Without rules, a default-constructed EvaluationResult supplies the key map and
				// the re-encryption list.
				EncryptionKeyRulesConfiguration.EvaluationResult result = ekr != null ? ekr.evaluateAttributeRules(session, bo, null)
						: new EncryptionKeyRulesConfiguration.EvaluationResult();

				// Records attributes already covered by a pending setAttribute change, so the
				// re-encryption pass below does not add a second entry for them.
				Set<String> processedAttrNames = new HashSet<String>();

				for (ChangeEntry i : bo.getChanges()) {
					String keyId = null;
					if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(i.getAction())) {
						// Key id the rules assign to this attribute. It is null when none is
						// named, which makes the helpers use the purpose-based AttributeEncryption
						// key.
						keyId = result.attrNameKeyIdMap.get(i.getPropertyName());
						processedAttrNames.add(i.getPropertyName());
					}
					// Non-setAttribute entries get a null key id and are ignored by
					// encryptChangeEntry. The call sits left of the ||, so it still runs once
					// isProcessed is already true.
					isProcessed = encryptChangeEntry(i, bo.getObjectClass(), bo.getUUID(), keyId) || isProcessed;
				}

				/*
				 * Re-encrypt attributes where the key definition has changed.
				 */
				for (String i : result.attrNameToReencrypt) {
					// Do not process attributes twice
					if (!processedAttrNames.contains(i)) {
						String keyId = result.attrNameKeyIdMap.get(i);
						// A new setAttribute entry is built from the attribute's current value;
						// types that cannot be encrypted give null and are skipped.
						ChangeEntry entry = newAttrChangeEntry(bo, i);
						if (entry != null) {
							if (log.isDebugEnabled()) {
								log.debug("Reencrypting attribute " + i + " because the encryption key has been changed to " + keyId);
							}
							// The entry joins the object's pending changes before it is encrypted
							// in place, so the save writes it like any other attribute change.
							bo.addChange(entry);
							isProcessed = encryptChangeEntry(entry, bo.getObjectClass(), bo.getUUID(), keyId) || isProcessed;
						}
					}
				}
			}
		} else if (object instanceof AbstractHasAttributes) {
			// Non-BaseObject holders are encrypted attribute by attribute, without key rules.
			AbstractHasAttributes ha = (AbstractHasAttributes) object;
			if (ha.isComplete()) {
				Collection<IAttribute> attributes = ha.getAttributes().values();
				isProcessed = encryptAttributes(attributes.toArray(new IAttribute[attributes.size()]));
			}
		}
		// Timing is logged only when benchmarking is on, something was encrypted and trace logging
		// is enabled.
		if (isBenchmarkActivated && isProcessed && log.isTraceEnabled()) {
			log.trace("encryption elapsed time=" + (System.currentTimeMillis() - start) + " ms, object=" + object);
		}
		return object;
	}

	/**
	 * Decrypts the attributes of a complete AbstractHasAttributes in place and returns the same
	 * object; incomplete objects and other types are returned untouched. WorkflowRequest is tested
	 * first and gets no decryption.
	 */
	private Object decryptObject(Object object) {
		long start = System.currentTimeMillis();
		boolean isProcessed = false;
		if (object instanceof WorkflowRequest) {
			WorkflowRequest wr = (WorkflowRequest) object;
			if (wr.isComplete()) {
				// nothing to do
			}
		} else if (object instanceof AbstractHasAttributes) {
			AbstractHasAttributes ha = (AbstractHasAttributes) object;
			if (ha.isComplete()) {
				Collection<IAttribute> attributes = ha.getAttributes().values();
				isProcessed = decryptAttributes(attributes.toArray(new IAttribute[attributes.size()]));
			}
		}
		if (isBenchmarkActivated && isProcessed && log.isTraceEnabled()) {
			log.trace("decryption elapsed time=" + (System.currentTimeMillis() - start) + " ms, object=" + object);
		}
		return  object;
	}

	/**
	 * Encrypts each element in place and returns the same array; an empty array is a no-op.
	 */
	private Object[] encryptObjects(ISession session, Object[] objects) {
		for (int i = 0; i < objects.length; i++) {
			encryptObject(session, objects[i]);
		}
		return objects;
	}

	/**
	 * Decrypts each element in place and returns the same array; an empty array is a no-op.
	 */
	private Object[] decryptObjects(Object[] objects) {
		for (int i = 0; i < objects.length; i++) {
			decryptObject(objects[i]);
		}
		return objects;
	}

	/**
	 * Builds a setAttribute change from the attribute's current value. Only AttributeImpl
	 * attributes of the eight types that encryptChangeEntry handles qualify; all others give null.
	 */
	private ChangeEntry newAttrChangeEntry(BaseObject baseObject, String attrName) {
		IAttribute attr = baseObject.getAttribute(attrName);
		AttributeTO.DataType dataType = attr.getDataType();
		if (attr instanceof AttributeImpl &&
				(
					AttributeTO.DataType.STRING == dataType ||
					AttributeTO.DataType.CLOB == dataType ||
					AttributeTO.DataType.MULTISTRING == dataType ||
					AttributeTO.DataType.JSON == dataType ||
					AttributeTO.DataType.BINARY == dataType ||
					AttributeTO.DataType.BLOB == dataType ||
					AttributeTO.DataType.INTEGER == dataType ||
					AttributeTO.DataType.LONG == dataType
				)
			) {
			// encryptChangeEntry reads property index 0 as the value, 3 as the data type and 4 as
			// the encryption flag, so the three appended values must keep this order.
			return new ChangeEntry(ChangeEntry.ChangeAction.BaseObject.setAttribute, attrName, attr.getObjectValue(), dataType)
					.addPropertyValue(attr.getEncryptionFlag())
					.addPropertyValue(dataType)
					.addPropertyValue(attr.getEncryptionFlag());
		}
		return null;
	}

	/**
	 * Encrypts one setAttribute entry whose flag at index 4 is YES, replacing the value at index 0
	 * with the ciphertext string. It returns true only for a handled data type; other actions,
	 * other flags and unhandled types leave the entry unchanged.
	 */
	private boolean encryptChangeEntry(ChangeEntry changeEntry, EnumConstant.ObjectClass objectClass, String uuid, String keyId) {
		boolean isProcessed = false;

		/*
		 * Check if the attribute should be encrypted by evaluating the
		 * EncryptionFlag on the ChangeEntry.
		 */
		if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(changeEntry.getAction()) && AttributeTO.EncryptionFlag.YES.equals(changeEntry.getPropertyValue(4))) {
			AttributeTO.DataType dataType = (AttributeTO.DataType) changeEntry.getPropertyValue(3);
			String encrypted = null;

			if (log.isTraceEnabled()) {
				log.trace("Encrypting change entry for " + objectClass + ":" + uuid + ", attrName=" + changeEntry.getPropertyName() + ", dataType=" + dataType);
			}
			// STRING and CLOB share string encryption. A null value stays null but still counts as
			// processed.
			if (AttributeTO.DataType.STRING.equals(dataType) || AttributeTO.DataType.CLOB.equals(dataType)) {
				String value = (String) changeEntry.getPropertyValue(0);
				encrypted = encryptAttributeString(value, uuid, keyId);
				isProcessed = true;
			} else if (AttributeTO.DataType.MULTISTRING.equals(dataType)) {
				String[] value = (String[]) changeEntry.getPropertyValue(0);
				encrypted = encryptAttributeMultiString(value, uuid, keyId);
				isProcessed = true;
			} else if (AttributeTO.DataType.JSON == dataType) {
				JSONObject value = (JSONObject) changeEntry.getPropertyValue(0);
				// JSON is encrypted as its toString text; decryptAttributes parses it back into a
				// JSONObject.
				encrypted = encryptAttributeString(value != null ? value.toString() : null, uuid, keyId);
				isProcessed = true;
			} else if (AttributeTO.DataType.BINARY == dataType || AttributeTO.DataType.BLOB == dataType) {
				byte[] value = (byte[]) changeEntry.getPropertyValue(0);
				encrypted = encryptAttributeBinary(value, uuid, keyId);
				isProcessed = true;
			} else if (AttributeTO.DataType.INTEGER.equals(dataType)) {
				// INTEGER values are narrowed with intValue(), so a Long such as 4294967296 would
				// become 0 before encryption.
				Number value = (Number) changeEntry.getPropertyValue(0);
				encrypted = encryptAttributeInteger(value, uuid, keyId);
				isProcessed = true;
			} else if (AttributeTO.DataType.LONG.equals(dataType)) {
				Number value = (Number) changeEntry.getPropertyValue(0);
				encrypted = encryptAttributeLong(value, uuid, keyId);
				isProcessed = true;
			}
			if (isProcessed) {
				// The ciphertext replaces the plain value in the same entry, so the save stores
				// only the encrypted string.
				changeEntry.editPropertyValue(0, encrypted);
			}
			if (printEncryptedValue && log.isTraceEnabled()) {
				log.trace("Encrypting change entry for " + objectClass + ":" + uuid + ", attrName=" + changeEntry.getPropertyName() + ", encrypted=" + encrypted);
			}
		}
		return isProcessed;
	}

	/*
	 * TODO: perhaps should use change entry to set encrypted value
	 */
	private boolean encryptAttributes(IAttribute[] attributes) {
		boolean isProcessed = false;
		for (IAttribute i : attributes) {
			AttributeImpl attr = (AttributeImpl) i;
			if (log.isTraceEnabled()) {
				log.trace(
						"Encrypting AbstractHasAttribute=" + i.getObjectClass() + ":" + i.getUUID() + 
						", attrName=" + attr.getName() + ", dataType=" + attr.getDataType());
			}
			// hasBeenEncrypted keeps a later call from encrypting an already encrypted value
			// again.
			if (attr.isEncrypted() && !attr.hasBeenEncrypted()) {
				if (AttributeTO.DataType.STRING.equals(attr.getDataType()) || AttributeTO.DataType.CLOB.equals(attr.getDataType())) {
					attr.setEncryptedValue(encryptAttributeString((String) attr.getObjectValue(), i.getUUID(), null));
					isProcessed = true;
				} else if (AttributeTO.DataType.MULTISTRING.equals(attr.getDataType())) {
					attr.setEncryptedValue(encryptAttributeMultiString((String[]) attr.getObjectValue(), i.getUUID(), null));
					isProcessed = true;
				}
			}
			if (isProcessed) {
				attr.setHasBeenEncrypted(true);
			}
			if (printEncryptedValue && log.isTraceEnabled()) {
				try {
					log.trace("Encrypting AbstractHasAttribute=" + i.getObjectClass() + ":" + i.getUUID() + ", attrName=" + attr.getName() + 
							", encrypted=" + attr.getEncryptedValue());
				} catch (Exception e) {
					log.trace("Encrypting AbstractHasAttribute=" + i.getObjectClass() + ":" + i.getUUID() + ", attrName=" + attr.getName() + 
							", error when printing log, msg=" + e.getMessage(), e);
				}
			}
		}
		return isProcessed;
	}

	/**
	 * Decrypts each flagged attribute that has not been decrypted yet and writes the plain value
	 * back through the setter for its data type; hasBeenDecrypted then guards against a second
	 * pass.
	 */
	private boolean decryptAttributes(IAttribute[] attributes) {
		boolean isProcessed = false;
		for (IAttribute i : attributes) {
			AttributeImpl attr = ((AttributeImpl) i);
			if (attr.isEncrypted() && !attr.hasBeenDecrypted()) {
				if (log.isTraceEnabled()) {
					try {
						log.trace(
								"Decrypting AbstractHasAttribute=" + attr.getObjectClass() + ":" + attr.getUUID() +
								", attrName=" + attr.getName() + ", dataType=" + attr.getDataType() +
								(printEncryptedValue ? ", encrypted=" + attr.getEncryptedValue() : ""));
					} catch (Exception e) {
						log.trace(
								"Decrypting AbstractHasAttribute=" + attr.getObjectClass() + ":" + attr.getUUID() +
								", attrName=" + attr.getName() + ", dataType=" + attr.getDataType() +
								", error when printing log, msg=" + e.getMessage(), e);
					}
				}
				if (AttributeTO.DataType.STRING.equals(attr.getDataType()) || AttributeTO.DataType.CLOB.equals(attr.getDataType())) {
					// Decryption passes only the ciphertext and the attribute's UUID; no key id is
					// given.
					attr.setStringValue(decryptAttributeString(attr.getEncryptedValue(), attr.getUUID()));
					isProcessed = true;
				} else if (AttributeTO.DataType.MULTISTRING.equals(attr.getDataType())) {
					attr.setStringMultiValues(decryptAttributeMultiString(attr.getEncryptedValue(), attr.getUUID()));
					isProcessed = true;
				} else if (AttributeTO.DataType.JSON == attr.getDataType()) {
					// A blank decrypted string yields an empty JSONObject rather than null;
					// malformed JSON is logged and wrapped in a runtime JSONException.
					String jsonString = decryptAttributeString(attr.getEncryptedValue(), attr.getUUID());
					JSONObject json;
					if (!TypeUtil.stringEmpty(jsonString, true)) {
						try {
							json = new JSONObject(jsonString);
						} catch (JSONException e) {
							log.error("Failed to decode json string");
							throw new SystemException.JavaRuntimeException.JSONException(e);
						}
					} else {
						json = new JSONObject();
					}
					attr.setJsonValue(json);
					isProcessed = true;
				} else if (AttributeTO.DataType.BINARY == attr.getDataType() || AttributeTO.DataType.BLOB == attr.getDataType()) {
					attr.setBinaryValue(decryptAttributeBinary(attr.getEncryptedValue(), attr.getUUID()));
					isProcessed = true;
				} else if (AttributeTO.DataType.INTEGER.equals(attr.getDataType())) {
					attr.setIntegerValue(decryptAttributeInteger(attr.getEncryptedValue(), attr.getUUID()));
					isProcessed = true;
				} else if (AttributeTO.DataType.LONG.equals(attr.getDataType())) {
					attr.setLongValue(decryptAttributeLong(attr.getEncryptedValue(), attr.getUUID()));
					isProcessed = true;
				}
			}
			if (isProcessed) {
				attr.setHasBeenDecrypted(true);
			}
		}
		return isProcessed;
	}

	/**
	 * A null value stays null. With a blank key id, the purpose-based AttributeEncryption key is
	 * applied to the string itself; with a key id, EncodingUtil first turns the string into bytes.
	 */
	private String encryptAttributeString(String value, String uuid, String keyId) {
		if (value == null) {
			return null;
		}
		if (TypeUtil.stringEmpty(keyId, true)) {
			return this.serverContext.getCryptoService().encryptValue(KeyInfo.Purpose.AttributeEncryption, value, uuid, null);
		} else {
			return this.serverContext.getCryptoService().encryptValue(keyId, EncodingUtil.toBytes(value), uuid, null);
		}
	}

	/**
	 * Encrypts each element separately and joins the ciphertexts with tabs, a null element
	 * becoming an empty slot. For example, {"a", null, "b"} gives enc(a), empty and enc(b), joined
	 * as enc(a)\t\tenc(b). A null array gives null and an empty array gives "".
	 */
	private String encryptAttributeMultiString(String[] value, String uuid, String keyId) {
		if (value == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (String i : value) {
			String encrypted = i != null ? encryptAttributeString(i, uuid, keyId) : "";
			sb.append(encrypted);
			sb.append('\t');
		}
		// Drops the single trailing tab that the loop appends after the last element.
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * Same key choice as encryptAttributeString, but on raw bytes, so no text encoding step is
	 * needed.
	 */
	private String encryptAttributeBinary(byte[] value, String uuid, String keyId) {
		if (value == null) {
			return null;
		}
		if (TypeUtil.stringEmpty(keyId, true)) {
			return this.serverContext.getCryptoService().encryptValue(KeyInfo.Purpose.AttributeEncryption, value, uuid, null);
		} else {
			return this.serverContext.getCryptoService().encryptValue(keyId, value, uuid, null);
		}
	}

	/**
	 * The int is turned into bytes by TypeUtil.intToByteArray and encrypted as binary;
	 * decryptAttributeInteger reverses this with byteArrayToInt.
	 */
	private String encryptAttributeInteger(Number value, String uuid, String attrEncKeyUUID) {
		if (value == null) {
			return null;
		}
		return encryptAttributeBinary(TypeUtil.intToByteArray(value.intValue()), uuid, attrEncKeyUUID);
	}

	/**
	 * The long is turned into bytes by TypeUtil.longToByteArray and encrypted as binary;
	 * decryptAttributeLong reverses this with byteArrayToLong.
	 */
	private String encryptAttributeLong(Number value, String uuid, String attrEncKeyUUID) {
		if (value == null) {
			return null;
		}
		return encryptAttributeBinary(TypeUtil.longToByteArray(value.longValue()), uuid, attrEncKeyUUID);
	}

	private String decryptAttributeString(String encrypted, String uuid) {
		if (encrypted == null) {
			return null;
		}
		return this.serverContext.getCryptoService().decryptValue(encrypted, uuid, null);
	}

	/**
	 * Splits on tabs with limit -1 so empty slots, including trailing ones, survive. For example,
	 * "x\t\ty" gives three pieces, matching the three elements encryptAttributeMultiString joined.
	 * Every piece, empty ones included, goes to decryptValue.
	 */
	private String[] decryptAttributeMultiString(String encrypted, String uuid) {
		if (encrypted == null) {
			return null;
		}
		String[] encryptedArray = encrypted.split("\t", -1);
		String[] value = new String[encryptedArray.length];
		for (int i = 0; i < encryptedArray.length; i++) {
			value[i] = this.serverContext.getCryptoService().decryptValue(encryptedArray[i], uuid, null);
		}
		return value;
	}

	private byte[] decryptAttributeBinary(String encrypted, String uuid) {
		if (encrypted == null) {
			return null;
		}
		// Binary, BLOB, INTEGER and LONG values are all decrypted through this byte-level call.
		return this.serverContext.getCryptoService().decryptValueAsBinary(encrypted, uuid, null);
	}

	private Integer decryptAttributeInteger(String encrypted, String uuid) {
		if (encrypted == null) {
			return null;
		}
		return TypeUtil.byteArrayToInt(decryptAttributeBinary(encrypted, uuid));
	}

	private Long decryptAttributeLong(String encrypted, String uuid) {
		if (encrypted == null) {
			return null;
		}
		return TypeUtil.byteArrayToLong(decryptAttributeBinary(encrypted, uuid));
	}

	/**
	 * Builds one row per object and one column per info name, in the given order. Only the
	 * exact-case names DN, id, name, parentUUID and UUID are recognized; any other name gives a
	 * null cell, e.g. infos {"id", "color"} gives rows like {id, null}. An empty objects array
	 * gives a table with no rows.
	 */
	private Table toTable(IBaseObject[] objects, String[] infos) {
		String[][] result = null;
		result = new String[objects.length][];
		int i = 0;
		for (IBaseObject o : objects) {
			String[] cols = new String[infos.length];
			int j = 0;
			for (String info : infos) {
				String value = null;
				if ("DN".equals(info)) {
					value = o.getDN();
				} else if ("id".equals(info)) {
					value = o.getId();
				} else if ("name".equals(info)) {
					value = o.getName();
				} else if ("parentUUID".equals(info)) {
					value = o.getParentUUID();
				} else if ("UUID".equals(info)) {
					value = o.getUUID();
				}
				cols[j++] = value;
			}
			result[i++] = cols;
		}

		return new Table(infos, null, result);
	}

	/**
	 * Delegates to the default provider.
	 */
	public HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean isReadOnly, Map<String, String> params) {
		return this.defaultProvider.getSessionWrapper(isReadOnly, params);
	}

	/**
	 * Delegates to the default provider.
	 */
	public HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean isReadOnly, String txId, Map<String, String> params) {
		return this.defaultProvider.getSessionWrapper(isReadOnly, txId, params);
	}

	/*
	 * store id is taken from params; without one, the default provider is used
	 */
	private IPersistenceProvider getProviderByParams(Map<String, String> params) {
		// params may be null. Only persistence.store.id is read, and no session is passed on.
		String storeId = params != null ? params.get("persistence.store.id") : null;
		return getProvider(null, storeId, null);
	}

	/**
	 * Returns the default provider for an empty or domain store id, otherwise
	 * the module handler registered for the store id.
	 */
	public IPersistenceProvider getProvider(ISession sessionId, String storeId, Map<String, String> params) {
		// Blank and domain store ids both select the default provider; any other id must resolve
		// to a registered store module or ObjectNotFound is thrown. The session and params
		// arguments play no part in the choice.
		if (TypeUtil.stringEmpty(storeId, true)) {
			return this.defaultProvider;
		}
		if (IUserStore.DOMAIN_STORE_ID.equals(storeId)) {
			return this.defaultProvider;
		}
		return getProviderModuleHandler(storeId);
	}

	/*
	 * try to retrieve storeId from UUID; if none, use defaultStoreId instead
	 */
	private IPersistenceProvider getProviderByUUID(ISession sessionId, String uuid, String defaultStoreId, Map<String, String> params) {
		// A null or empty prefix falls back to defaultStoreId. Every caller in this class passes
		// null for it, which leads to the default provider.
		String storeId = UUIDUtil.getUserStoreId(uuid);
		storeId = storeId == null || storeId.length() == 0 ? defaultStoreId : storeId;
		return getProvider(sessionId, storeId, params);
	}

	private IPersistenceProvider getProviderByUUID(ISession sessionId, IHasUUID object, String defaultStoreId, Map<String, String> params) {
		// Reads the UUID, null for a null object, and delegates to the String overload.
		String uuid = object != null ? object.getUUID() : null;
		return getProviderByUUID(sessionId, uuid, defaultStoreId, params);
	}

	@Override
	public synchronized void stop() {
		try {
			defaultProvider.stop();
		} catch (Throwable t) {
			log.warn("Exception occured when shutting down Persistence Manager, msg=" + t.getMessage(), t);
		}
	}

}
