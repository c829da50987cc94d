package com.galtenex.am.core.impl;

import static com.galtenex.am.util.Preconditions.ensureBaseObjectCollectionNotNull;
import static com.galtenex.am.util.Preconditions.ensureBaseObjectIsValid;
import static com.galtenex.am.util.Preconditions.ensureIdNotNonASCII;
import static com.galtenex.am.util.Preconditions.ensureParametersNotNull;
import static com.galtenex.am.util.Preconditions.ensureSaveablesCollectionNotNull;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IEditableWorkflowRequest;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.PersistenceResult;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * An helper class that consolidates certain access to the object repository, adding in certain utility functions.
 */
public final class GenericRepository {
	private static final Logger log = LogManager.getLogger(GenericRepository.class);
	/**
	 * An eager singleton. It captures the J2SE server context at class load.
	 */
	private static final GenericRepository instance = new GenericRepository();
	private static final String SYSPARAM_EXTRA_TRACE = "am.generic_repository.extraTrace";
	private static final String SYSPARAM_ALLOW_CONCURRENT_MODIFICATION_ON_LOCKED_OBJECT = "am.admin.workflow.allow_concurrent_modification";
	/**
	 * This must be declared before the static block, which reads it. Static initializers run in
	 * textual order.
	 */
	private static final boolean isExtraTrace = PropertiesUtil.getPropertyAsBoolean(System.getProperties(),
			SYSPARAM_EXTRA_TRACE, false);
	private static final boolean isConcurrentModificationAllowed;
	static {
		if (isExtraTrace) {
			log.info("Extra tracing is turned ON, expect a lot of logging");
		}
		// System properties are read once at class load. Changing them later has no effect on a
		// loaded class.
		isConcurrentModificationAllowed = PropertiesUtil.getPropertyAsBoolean(System.getProperties(),
				SYSPARAM_ALLOW_CONCURRENT_MODIFICATION_ON_LOCKED_OBJECT, false);
		if (isConcurrentModificationAllowed) {
			log.info("Concurrent modification on locked object is allowed, WARN: this may result in latest change overriding earlier change");
		}
	}

	private IQueryService queryService;
	private BaseServerContext serverContext;

	public static GenericRepository getInstance() {
		return instance;
	}

	public GenericRepository() {
		this.queryService = J2seServerContext.getInstance().getQueryService();
		this.serverContext = J2seServerContext.getInstance();
	}

	/**
	 * Finds all results that satisfy the provided query
	 * 
	 * <p>Complete is optional, consider performance
	 */
	public Collection<?> findByQuery(ISession session, String storeId, String query, List<?> queryParams,
			boolean complete, Map<String, String> params) {
		return findByQuery(session, null, null, storeId, query, queryParams, complete, false, params);
	}

	/**
	 * Finds all results that satisfy the provided query
	 * 
	 * <p>Complete is optional, consider performance
	 */
	public Collection<?> findByQuery(ISession session, String storeId, String query, List<?> queryParams,
			boolean complete, boolean removeUnauthorizedObjects, Map<String, String> params) {
		return findByQuery(session, null, null, storeId, query, queryParams, complete, removeUnauthorizedObjects,
				params);
	}

	/**
	 * Finds all results that satisfy the provided query
	 * 
	 * <p>Complete is optional, consider performance
	 */
	public Collection<?> findByQuery(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			String storeId, String query, List<?> queryParams, boolean complete, Map<String, String> params) {
		return findByQuery(session, resourceOperation, resourceClass, storeId, query, queryParams, complete, false, params);
	}

	/**
	 * Finds all results that satisfy the provided query
	 * 
	 * <p>Complete is optional, consider performance
	 */
	private Collection<?> findByQuery(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			String storeId, String query, List<?> queryParams, boolean complete, boolean removeUnauthorizedObjects,
			Map<String, String> params) {
		// Authorization runs before completion so that rows which are then dropped are never
		// completed.
		ensureParametersNotNull(session);
		Preconditions.checkEmptyString(query, true, "Query string should not be empty");

		params = createParams(params, "persistence.store.id", storeId);
		List<?> result = queryService().findByQuery(session, query, queryParams, params);
		// Replaced with a mutable empty list because authorization may remove rows from it.
		if (result == null) {
			result = new ArrayList<Object>(0);
		}

		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorizationOnQueryResult(session, resourceOperation, resourceClass, result, removeUnauthorizedObjects);

		result = complete ? makeCompleteArbitrary(session, result) : result;

		// The result is read-only. Callers needing to modify it must copy it.
		return Collections.unmodifiableList(result);
	}

	/**
	 * @param session The session of the caller
	 * @param storeId The store id to query on
	 * @param searchCrit The criteria to search on
	 * @param searchOn The object class to search on
	 * @param complete whether to attempt to pre-cache data
	 * @param params additional query parameters
	 * @return A collection with matching BaseObjects
	 */
	public Collection<? extends IBaseObject> findObjectsByCriteria(ISession session, String storeId,
			Criterion searchCrit, EnumConstant.ObjectClass searchOn, boolean complete, boolean removeUnauthorizedObjects, Map<String, String> params) {
		return findObjectsByCriteria(session, null, null, storeId, searchCrit, searchOn, complete, removeUnauthorizedObjects, params);
	}

	/**
	 * @param session The session of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param storeId The store id to query on
	 * @param searchCrit The criteria to search on
	 * @param searchOn The object class to search on
	 * @param complete whether to attempt to pre-cache data
	 * @param params additional query parameters
	 * @return A collection with matching BaseObjects
	 */
	public Collection<? extends IBaseObject> findObjectsByCriteria(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String storeId, Criterion searchCrit,
			EnumConstant.ObjectClass searchOn, boolean complete, Map<String, String> params) {
		return findObjectsByCriteria(session, resourceOperation, resourceClass, storeId, searchCrit, searchOn, complete, false, params);
	}

	/**
	 * @param session The session of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param storeId The store id to query on
	 * @param searchCrit The criteria to search on
	 * @param searchOn The object class to search on
	 * @param complete whether to attempt to pre-cache data
	 * @param params additional query parameters
	 * @return A collection with matching BaseObjects
	 */
	public Collection<? extends IBaseObject> findObjectsByCriteria(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String storeId, Criterion searchCrit,
			EnumConstant.ObjectClass searchOn, boolean complete, boolean removeUnauthorizedObjects, Map<String, String> params) {
		ensureParametersNotNull(session, searchOn);

		params = createParams(params, "persistence.store.id", storeId);
		IBaseObject[] searchResults = queryService().listObjects(session, searchOn, searchCrit, params);
		// Copied into a mutable list because checkAuthorization removes denied objects from it.
		Collection<? extends IBaseObject> searchResultList = TypeUtil.listAdd(new ArrayList<IBaseObject>(), searchResults);

		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, searchResultList, removeUnauthorizedObjects);

		if (complete) {
			searchResultList = makeComplete(session, searchResultList);
		}
		return Collections.unmodifiableCollection(searchResultList);
	}

	/**
	 * Retrieve a base object given a DN
	 * 
	 * @param session The session of the caller
	 * @param storeId The store id to query on
	 * @param dn the DN to look on
	 * @param complete whether to attempt to pre-cache data
	 * @return The base object, or null if none found
	 */
	public IBaseObject findObjectByDN(ISession session, String storeId, String dn, boolean complete,
			Map<String, String> params) {
		return findObjectByDN(session, storeId, null, null, dn, complete, params);
	}

	/**
	 * Retrieve a base object given a DN
	 * 
	 * @param session The session of the caller
	 * @param storeId The store id to query on
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param dn the DN to look on
	 * @param complete whether to attempt to pre-cache data
	 * @return The base object, or null if none found
	 */
	public IBaseObject findObjectByDN(ISession session, String storeId, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String dn, boolean complete, Map<String, String> params) {
		ensureParametersNotNull(session);
		Preconditions.checkEmptyString(dn, true, "dn should not be empty");

		params = createParams(params, "persistence.store.id", storeId);
		IBaseObject result = queryService().findObjectByDN(session, dn, params);
		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, result, false);

		if (complete) {
			result = makeComplete(session, result);
		}
		return result;
	}

	/**
	 * Retrieve an IBaseObject based on the object id supplied and the class.
	 * 
	 * @param session The session object of the caller
	 * @param storeId The storeId to query on
	 * @param id The id of the object to look for
	 * @param objectClass The object class to search on
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return the base object found, or null if none found
	 */
	public IBaseObject findObjectByIdClass(ISession session, String storeId, String id, EnumConstant.ObjectClass objectClass,
			boolean complete, Map<String, String> params) {
		return findObjectByIdClass(session, null, null, storeId, id, objectClass, complete, params);
	}

	/**
	 * Retrieve an IBaseObject based on the object id supplied and the class.
	 * 
	 * @param session The session object of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param storeId The storeId to query on
	 * @param id The id of the object to look for
	 * @param objectClass The object class to search on
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return the base object found, or null if none found
	 */
	public IBaseObject findObjectByIdClass(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String storeId, String id, EnumConstant.ObjectClass objectClass, boolean complete,
			Map<String, String> params) {
		ensureParametersNotNull(session, objectClass);
		Preconditions.checkEmptyString(id, true, "id should not be empty");

		params = createParams(params, "persistence.store.id", storeId);
		IBaseObject result = queryService().findObjectByIdClass(session, id, objectClass, params);
		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, result, false);

		if (complete) {
			result = makeComplete(session, result);
		}
		return result;
	}

	/**
	 * Retrieve an IBaseObject based on the UUID supplied.
	 * 
	 * @param session The session object of the caller
	 * @param UUID The UUID of the object to look for
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return the base object found, or null if none found
	 */
	public IBaseObject findObjectByUUID(ISession session, String UUID, boolean complete, Map<String, String> params) {
		return findObjectByUUID(session, null, null, UUID, complete, params);
	}

	/**
	 * Retrieve an IBaseObject based on the UUID supplied.
	 * 
	 * @param session The session object of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param UUID The UUID of the object to look for
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return the base object found, or null if none found
	 */
	public IBaseObject findObjectByUUID(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String UUID, boolean complete, Map<String, String> params) {
		ensureParametersNotNull(session);
		Preconditions.checkEmptyString(UUID, true, "UUID should not be empty");

		// Unlike the other finders, no store id is added to the params here.
		IBaseObject result = queryService().findObjectByUUID(session, UUID, params);
		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, result, false);

		if (complete) {
			result = makeComplete(session, result);
		}
		return result;
	}

	/**
	 * Retrieve a BaseObject given the identifier
	 * 
	 * @param session The session to use
	 * @param objectIdentifier An object identifier to find by
	 * @param objectClass The object class to search on when no UUID is given
	 * @param complete Whether to complete the object
	 * @param params Any additional parameters to be passed to the underlying query method
	 * @return The object found; null if none found
	 */
	public IBaseObject findObject(ISession session, Identifiers.BaseObjectIdentifier objectIdentifier, EnumConstant.ObjectClass objectClass,
			boolean complete, Map<String, String> params) {
		// A UUID takes precedence. In that case the store id, segment id and objectClass are
		// ignored.
		if (objectIdentifier.getUUID() != null) {
			return findObjectByUUID(session, objectIdentifier.getUUID(), complete, params);
		} else {
			IPersistenceProvider.SegmentCriterionFlag flag =
					IPersistenceProvider.SegmentCriterionFlag.newInstanceById(objectIdentifier.getStoreId(), objectIdentifier.getSegmentId());
			// The caller's map is copied first, because setSegmentCriterionParams writes into the
			// map it is given.
			params = setSegmentCriterionParams(flag, params == null ? null : new HashMap<String, String>(params));
			return findObjectByIdClass(session, objectIdentifier.getStoreId(), objectIdentifier.getId(),
					objectClass, complete, params);
		}
	}

	/**
	 * Retrieve an IBaseObject based on the UUID supplied.
	 * 
	 * @param session The session object of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param UUID The UUID of the object to look for
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return the base object found, or null if none found
	 */
	public IBaseObject findObjectByUUID(ISession session, ActionTO resourceOperation, String UUID, Map<String, String> params) {
		return findObjectByUUID(session, resourceOperation, null, UUID, false, params);
	}

	/**
	 * Get the first object of objectClass found, useful in getting the root segment, for example.
	 * 
	 * @param session The session of the caller
	 * @param storeId The store id to search on
	 * @param objectClass The object class to search on.
	 * @param complete whether the object should be loaded completely
	 * @return The object found on the objectClass, or null if none found
	 * @throws QueryException.TooManyObjectsFound If more than one (1) object being queried matches
	 */
	public IBaseObject findUniqueObjectByObjectClass(ISession session, String storeId, EnumConstant.ObjectClass objectClass,
			boolean complete, Map<String, String> params) throws QueryException.TooManyObjectsFound {
		return findUniqueObjectByObjectClass(session, null, null, storeId, objectClass, complete, params);
	}

	/**
	 * Get the first object of objectClass found, useful in getting the root segment, for example.
	 * 
	 * @param session The session of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param storeId The store id to search on
	 * @param objectClass The object class to search on.
	 * @param complete whether the object should be loaded completely
	 * @return The object found on the objectClass, or null if none found
	 * @throws QueryException.TooManyObjectsFound If more than one (1) object being queried matches
	 */
	public IBaseObject findUniqueObjectByObjectClass(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String storeId, EnumConstant.ObjectClass objectClass, boolean complete,
			Map<String, String> params) throws QueryException.TooManyObjectsFound {
		// The session is not checked here; it is checked by findObjectsByCriteria.
		ensureParametersNotNull(objectClass);

		// The limit of one is sent to the store. The size check below still guards against more
		// rows coming back.
		params = createParams(params, "persistence.query.limit", "1");

		Collection<? extends IBaseObject> bos = findObjectsByCriteria(session, resourceOperation, resourceClass, storeId, null, objectClass,
				false,
				params);
		if (bos == null || bos.size() == 0) {
			return null;
		} else if (bos.size() > 1) {
			throw new QueryException.TooManyObjectsFound("There are " + bos.size() + " records found; expect only one");
		}
		IBaseObject result = bos.iterator().next();
		if (complete) {
			// Completion re-fetches by UUID with null params, so the caller's params are not
			// reused. Authorization is checked again with the same operation and class.
			result = findObjectByUUID(session, resourceOperation, resourceClass, result.getUUID(), true, null);
		}
		return result;
	}

	public <E extends IBaseObject> Collection<E> listObjectsByGroup(ISession session, IGroup group, Class<E> ensureClass,
			boolean complete, Map<String, String> params) {
		return listObjectsByGroup(session, null, null, group, ensureClass, complete, params);
	}

	/**
	 * List all objects that are of a Group, optionally filtering them to those only of the ensureClass Specify ensureClass == IBaseObject to list all objects
	 * 
	 * @param session The session to use
	 * @param group The group to list it from
	 * @param ensureClass The class to return, IBaseObject will list all. You should be able to use the actual IBaseObject subclass you wish to return.
	 * @param complete Retrieve all IBaseObjects completely
	 * @param params The extra parameters to use.
	 * @return An immutable Collection of type &lt;E>. Never null, but may contain zero results.
	 */
	public <E extends IBaseObject> Collection<E> listObjectsByGroup(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, IGroup group, Class<E> ensureClass, boolean complete, Map<String, String> params) {
		ensureParametersNotNull(session, group);

		IBaseObject[] listResults = queryService().getMembers(session, group, params);
		Collection<E> searchResultList = new ArrayList<E>();

		// Members are filtered by ensureClass before authorization, so members of other classes
		// are neither authorized nor returned. ensureClass must be non-null whenever the group has
		// members.
		for (IBaseObject bo : listResults) {
			if (ensureClass.isInstance(bo)) {
				searchResultList.add(ensureClass.cast(bo));
			}
		}

		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, searchResultList, false);

		if (complete) {
			searchResultList = makeComplete(session, searchResultList);
		}
		return Collections.unmodifiableCollection(searchResultList);
	}

	/**
	 * List all groups that an object belongs to. TODO account for the nested groups? Normally you should pass in complete=false
	 * 
	 * @param session The session to use
	 * @param baseObject The baseObject to find groups on
	 * @param complete Complete the object?
	 * @return An collection of IGroups, or a subclass of IGroup. A clone is returned
	 */
	public Collection<? extends IGroup> listGroupsByObject(ISession session, IBaseObject baseObject, boolean complete,
			Map<String, String> params) {
		return listGroupsByObject(session, null, null, baseObject, complete, params);
	}

	/**
	 * List all groups that an object belongs to. TODO account for the nested groups? Normally you should pass in complete=false
	 * 
	 * @param session The session to use
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param baseObject The baseObject to find groups on
	 * @param complete Complete the object?
	 * @return An collection of IGroups, or a subclass of IGroup. A clone is returned
	 */
	public Collection<? extends IGroup> listGroupsByObject(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, IBaseObject baseObject, boolean complete, Map<String, String> params) {
		ensureParametersNotNull(session, baseObject);

		IGroup[] groups = queryService().getGroups(session, baseObject, params);

		// getGroups must return a non-null array, since its length is read directly.
		Collection<? extends IGroup> groupList = TypeUtil.listAdd(new ArrayList<IGroup>(groups.length), groups);
		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, groupList, false);

		if (complete) {
			groupList = makeComplete(session, groupList);
		}
		return Collections.unmodifiableCollection(groupList);
	}

	/**
	 * @param session The session of the caller
	 * @param storeId The store id to query on
	 * @param searchCrit The criteria to search on
	 * @param searchOn The object class to search on
	 * @param params any additional parameters
	 * @return A collection with the Identities of the matching BaseObjects
	 */
	public Collection<Identity> findIdentitiesByCriteria(ISession session, String storeId, Criterion searchCrit,
			EnumConstant.ObjectClass searchOn, Map<String, String> params) {
		ensureParametersNotNull(session, searchOn);
		List<Identity> result = new ArrayList<Identity>();

		// Unauthorized objects are dropped silently here instead of failing the whole lookup.
		Collection<? extends IBaseObject> ibos = findObjectsByCriteria(session, storeId, searchCrit, searchOn, false, true, params);
		for (IBaseObject bo : ibos) {
			result.add(bo.toIdentity());
		}
		return result;
	}

	/**
	 * Retrieve Identity objects with the UUIDs specified.
	 * 
	 * @param session the caller's session object
	 * @param list the list of UUIDs to fetch
	 * @param params the parameters for the search
	 * @return map with UUID as the key and the Identity as the value
	 */
	public Map<String, Identity> retrieveIdentitiesByUUID(ISession session, Collection<String> list,
			Map<String, String> params) {
		ensureParametersNotNull(session);
		if (list == null) {
			throw new IllegalArgumentException("uuids should not be NULL");
		}
		Map<String, Identity> result = new HashMap<String, Identity>();

		IdentityAuthz identityAuthz = new IdentityAuthz(params);	// for authorization

		// Objects are fetched with the server session, so the caller's session only passes the
		// null check. Per-object access is reported instead through the access-denied flag set by
		// IdentityAuthz, and denied identities are still returned.
		Map<String, IBaseObject> bos =
				retrieveObjectsByUUID(serverContext.getServerSession(), ActionTO.View, null, list, false, params);
		for (IBaseObject bo : bos.values()) {
			Identity identity = bo.toIdentity();
			identityAuthz.apply(identity, bo);
			result.put(bo.getUUID(), identity);
		}
		return result;
	}

	/**
	 * Retrieve Identity objects of specified object class
	 * 
	 * @param session the caller's session object
	 * @param storeId the ID of the store to fetch the data from. Pass null for the default store.
	 * @param objectClass the object class for which the identities are to be returned. Cannot be null.
	 * @param params the parameters for the search
	 * @return Collection of Identity objects
	 */
	public Collection<Identity> retrieveIdentitiesByObjectClass(ISession session, String storeId, EnumConstant.ObjectClass objectClass,
			Map<String, String> params) {
		ensureParametersNotNull(session, objectClass);
		Collection<Identity> result = new ArrayList<Identity>();

		// IdentityAuthz is built from the caller's original params, before the store id is added.
		// The listing itself goes through no repository authorization; only the flag is applied.
		IdentityAuthz identityAuthz = new IdentityAuthz(params);

		params = createParams(params, "persistence.store.id", storeId);
		IBaseObject[] bos = serverContext.getQueryService().listObjects(session, objectClass, null, params);
		for (IBaseObject bo : bos) {
			Identity identity = bo.toIdentity();
			identityAuthz.apply(identity, bo);
			result.add(identity);
		}
		return result;
	}

	/**
	 * Retrieve an Id for a particular UUID.
	 * 
	 * @param session The caller's session object
	 * @param resourceOperation The operation to perform on the resource class
	 * @param resourceClass The object class on which the action is to be performed
	 * @param uuids The UUIDs to fetch the ID with
	 * @return Map of requested UUID as key and requested ID as value
	 */
	public Map<String, String> retrieveId(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			String[] uuids) {
		ensureParametersNotNull(session);

		if (uuids == null) {
			throw new IllegalArgumentException("uuids should not be NULL");
		}
		// An empty array returns an empty map without querying.
		if (uuids.length == 0) {
			return new HashMap<String, String>(0);
		}

		return serverContext.getQueryService().retrieveObjectIdByUUID(session, Arrays.asList(uuids), null);
	}

	/**
	 * Retrieve an Id for a particular UUID.
	 * 
	 * @param session The caller's session object
	 * @param uuids The UUIDs to fetch the ID with
	 * @return Map of requested UUID as key and requested ID as value
	 */
	public Map<String, String> retrieveId(ISession session, String[] uuids) {
		ensureParametersNotNull(session);

		if (uuids == null) {
			throw new IllegalArgumentException("uuids should not be NULL");
		}
		if (uuids.length == 0) {
			return new HashMap<String, String>();
		}

		return serverContext.getQueryService().retrieveObjectIdByUUID(session, Arrays.asList(uuids), null);
	}

	/**
	 * Retrieve IBaseObjects based on the UUIDs supplied.
	 * 
	 * @param session The session object of the caller
	 * @param uuids The UUIDs of the objects to look for
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return map of UUID and corresponding object
	 */
	public Map<String, IBaseObject> retrieveObjectsByUUID(ISession session, Collection<String> uuids,
			boolean complete, Map<String, String> params) {
		return retrieveObjectsByUUID(session, null, null, uuids, complete, params);
	}

	/**
	 * Retrieve IBaseObjects based on the UUIDs supplied.
	 * 
	 * @param session The session object of the caller
	 * @param resourceOperation The operation to perform on the resource class
	 * @param resourceClass The object class on which the action is to be performed
	 * @param uuids The UUIDs of the objects to look for
	 * @param complete Whether to load the object fully.
	 * @param params Additional persistence parameters, pass null to use default.
	 * @return map of UUID and corresponding object
	 */
	public Map<String, IBaseObject> retrieveObjectsByUUID(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, Collection<String> uuids, boolean complete, Map<String, String> params) {
		ensureParametersNotNull(session);

		if (uuids == null) {
			throw new IllegalArgumentException("uuids should not be NULL");
		}

		Collection<IBaseObject> result = new ArrayList<IBaseObject>();
		Map<String, IBaseObject> resultMap = new HashMap<String, IBaseObject>();

		// UUIDs with no matching object are silently left out of the result.
		for (String uuid : uuids) {
			IBaseObject bo = queryService().findObjectByUUID(session, uuid, params);
			if (bo != null) {
				result.add(bo);
			}
		}

		if (resourceOperation == null) {
			resourceOperation = ActionTO.View;
		}
		checkAuthorization(session, resourceOperation, resourceClass, result, false);

		result = complete ? makeComplete(session, result) : result;

		// The map is keyed by each object's own UUID. A UUID requested twice is fetched twice but
		// appears once.
		for (IBaseObject bo : result) {
			resultMap.put(bo.getUUID(), bo);
		}

		return resultMap;
	}

	/**
	 * Retrieve a map with entries UUID to ID for the object of specified <code>objectClass</code>. If no object of specified
	 * <code>objectClass</code> exist, a empty map is returned.
	 * 
	 * @param session the caller's session object
	 * @param storeId the store to be checked on
	 * @param objectClass the object class to iterate through
	 * @return non-null map of UUID vs ID of the entries of object class specified by the caller
	 */
	public Map<String, String> retrieveId(ISession session, String storeId, EnumConstant.ObjectClass objectClass) {
		ensureParametersNotNull(session);

		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass should not be NULL");
		}

		Map<String, String> params = createParams(null, "persistence.store.id", storeId);
		IBaseObject[] bos = serverContext.getQueryService().listObjects(session, objectClass, null, params);
		Map<String, String> result = new HashMap<String, String>(bos.length);
		for (IBaseObject i : bos) {
			result.put(i.getUUID(), i.getId());
		}
		return result;
	}

	/**
	 * Retrieve a map with entries UUID to ID for the object of specified <code>objectClass</code>, using the provided
	 * parameters. If no object of specified <code>objectClass</code> exist, a empty map is returned.
	 * 
	 * @param session the caller's session object
	 * @param storeId the store to be checked on
	 * @param objectClass the object class to iterate through
	 * @param params additional query parameters; the store id is added to it
	 * @return non-null map of UUID vs ID of the entries of object class specified by the caller
	 */
	public Map<String, String> retrieveId(ISession session, String storeId, EnumConstant.ObjectClass objectClass, Map params) {
		ensureParametersNotNull(session);

		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass should not be NULL");
		}

		// createParams returns null when storeId is null. When a store id is given, it is written
		// into the caller's raw map in place, so params must then be non-null and mutable.
		Map<String, String> storeParams = createParams(null, "persistence.store.id", storeId);
		if (storeParams != null) {
			params.putAll(storeParams);
		}
		IBaseObject[] bos = serverContext.getQueryService().listObjects(session, objectClass, null, params);
		Map<String, String> result = new HashMap<String, String>(bos.length);
		for (IBaseObject i : bos) {
			result.put(i.getUUID(), i.getId());
		}
		return result;
	}

	/**
	 * Retrieve a map with entries UUID to IdName for the object of specified <code>objectClass</code>. If no object of specified
	 * <code>objectClass</code> exist, a empty map is returned.
	 * 
	 * @param session the caller's session object
	 * @param storeId the store to be checked on
	 * @param objectClass the object class to iterate through
	 * @return non-null map of UUID vs IdName of the entries of object class specified by the caller
	 */
	public Map<String, IdName> retrieveIdName(ISession session, String storeId, EnumConstant.ObjectClass objectClass) {
		ensureParametersNotNull(session);

		if (objectClass == null) {
			throw new IllegalArgumentException("objectClass should not be NULL");
		}

		Map<String, String> params = createParams(null, "persistence.store.id", storeId);
		IBaseObject[] bos = serverContext.getQueryService().listObjects(session, objectClass, null, params);
		Map<String, IdName> result = new HashMap<String, IdName>(bos.length);
		for (IBaseObject i : bos) {
			// Null entries in the listing are skipped.
			if (i != null) {
				IdName idName = new IdName(i.getId(), i.getName());
				result.put(i.getUUID(), idName);
			}
		}
		return result;
	}

	/**
	 * Retrieve a map with entries UUID to IdName for the object of specified <code>objectClass</code> and provided Module handler class. If no object of specified
	 * <code>objectClass</code> exist, a empty map is returned.
	 * 
	 * @param session the caller's session object
	 * @param storeId the store to be checked on
	 * @param objectClass the object class to iterate through
	 * @param handlerClasses the named module handler for object class
	 * @return non-null map of UUID vs IdName of the entries of object class specified by the caller
	 */
	public Map<String, IdName> retrieveIdName(ISession session, String storeId, EnumConstant.ObjectClass objectClass, String[] handlerClasses) {
		if (handlerClasses == null || handlerClasses.length == 0) {
			return retrieveIdName(session, storeId, objectClass);
		} else {
			ensureParametersNotNull(session);

			if (objectClass == null) {
				throw new IllegalArgumentException("objectClass should not be NULL");
			}

			// Handler class names are resolved to classes before the query. A match means the
			// object's handler class extends or implements any of them.
			List<Class<?>> classesToCheck = ClassUtil.getClasses(handlerClasses, false, null);

			// Loads only the needed columns, without authorization or caching
			List<?> queryResult =
					serverContext.getQueryService().findByQuery(session,
							"select o.UUID, o.id, o.name, o.handlerClass from " + objectClass.name() + " o ", null,
							null);
			if (queryResult == null) {
				return new HashMap<String, IdName>(0);
			}

			Map<String, IdName> result = new HashMap<String, IdName>(queryResult.size());

			for (Object i : queryResult) {
				if (!(i instanceof Object[])) {
					continue;
				}
				// The column indices follow the select list: UUID, id, name, handlerClass.
				// Changing the query order must be matched here.
				String[] cols = TypeUtil.castArray((Object[]) i, String.class, true);
				// Rows reported as having an empty column are left out entirely.
				if (TypeUtil.arrayHasEmptyElement(cols, true)) {
					continue;
				}

				String className = cols[3];
				Class<? extends IModuleHandler> clazz = serverContext.getHandlerClass(objectClass, className);
				if (ClassUtil.isClazzExtendsOrImplementsAny(clazz, classesToCheck)) {
					result.put(cols[0], new IdName(cols[1], cols[2]));
				}
			}
			return result;
		}
	}

	/**
	 * Get the first object of objectClass found, useful in getting the root segment, for example. For performance, do
	 * not use complete, unless you need to
	 * 
	 * @param session The session of the caller
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param storeId The store id to search on
	 * @param objectClass The object class to search on.
	 * @param complete whether the object should be loaded completely
	 * @return The object found on the objectClass, or null if none found
	 */
	public IBaseObject getUniqueObject(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, String storeId, EnumConstant.ObjectClass objectClass, boolean complete,
			Map<String, String> params) {
		return findUniqueObjectByObjectClass(session, resourceOperation, resourceClass, storeId, objectClass, complete, params);
	}

	/**
	 * Save an object to persistence after processing
	 * 
	 * @param session The session to be used during the process
	 * @param resourceOperation The resource operation, or null to let the system deduce
	 * @param resourceClass The resource class involved
	 * @param saveable A saveable object
	 * @return A workflow request object, or null if no workflows are involved and the object was saved (either edits or deletes)
	 */
	public IWorkflowRequest save(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			ISaveable saveable) {
		Result result = saveAndGetResult(session, resourceOperation, resourceClass, saveable);
		// Null when the object was saved directly rather than routed into a workflow.
		return result.getWorkflowRequest();
	}

	/**
	 * Save several objects in atomic process to persistence after processing
	 * 
	 * @param session The session to be used during the process
	 * @param resourceOperation The resource operation, or null to let the system deduce
	 * @param resourceClass The resource class involved
	 * @param saveables Objects that implements the ISaveable interface
	 * @return A workflow request object, or null if no workflows are involved and the object
	 *         was saved (either edits or deletes)
	 */
	public <E extends ISaveable> IWorkflowRequest save(ISession session,
			ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass,
			Collection<E> saveables) {
		Result result = saveAndGetResult(session, resourceOperation, resourceClass, saveables);
		return result.getWorkflowRequest();
	}

	/**
	 * Save an object to persistence immediately after processing. The resource
	 * operation and class is derived from the saveable object itself.
	 * 
	 * @param session The session to be used during the process
	 * @param saveable A saveable object
	 * @return The Result object that contains what happened after the save process
	 */
	public Result save(ISession session, ISaveable saveable) {
		return saveAndGetResult(session, null, null, saveable);
	}

	/**
	 * Save an object to persistence immediately after processing, or submit a workflow
	 * request instead if a workflow rule applies.
	 * 
	 * @param session The session to be used during the process
	 * @param resourceOperation The resource operation, or null to let the system deduce
	 * @param resourceClass The resource class involved
	 * @param saveable A saveable object
	 * @return The Result object that contains what happened after the save process
	 */
	public Result saveAndGetResult(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			ISaveable saveable) {
		ensureParametersNotNull(saveable);
		// A single saveable is wrapped so that it goes through the same batch path.
		Collection<ISaveable> saveableList = new ArrayList<ISaveable>(1);
		saveableList.add(saveable);
		return saveAndGetResult(session, resourceOperation, resourceClass, saveableList);
	}

	/**
	 * Save several objects in atomic process to persistence immediately after processing. The resource
	 * operation and class is derived from the saveable objects themselves.
	 * 
	 * @param session The session to be used during the process
	 * @param saveables Objects that implements the ISaveable interface
	 * @return The Result object that contains what happened after the save process
	 */
	public <E extends ISaveable> Result save(ISession session, Collection<E> saveables) {
		return saveAndGetResult(session, null, null, saveables);
	}

	/**
	 * Save several objects in atomic process to persistence immediately after processing, or submit a
	 * workflow request instead if a workflow rule applies.
	 * 
	 * @param session The session to be used during the process
	 * @param resourceOperation The resource operation, or null to let the system deduce
	 * @param resourceClass The resource class involved
	 * @param saveables Objects that implements the ISaveable interface
	 * @return The Result object that contains what happened after the save process
	 */
	public <E extends ISaveable> Result saveAndGetResult(ISession session,
			ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass,
			Collection<E> saveables) {
		return this.save(session, resourceOperation, resourceClass, saveables, null);
	}

	/**
	 * Save the contents of a workflow request to persistence; no new workflow request is started.
	 * 
	 * @param session The session to be used during the process
	 * @param workflowRequest The workflow request whose saveables are to be saved
	 * @return The Result object that contains what happened after the save process
	 */
	@SuppressWarnings("unchecked")
	public <E extends ISaveable> Result saveWorkflowRequestContents(ISession session, IWorkflowRequest workflowRequest) {
		// Maker and checker are copied onto commands before saving. The request is passed on so
		// that its contents are not routed into a new workflow.
		ensureParametersNotNull(workflowRequest);
		ISaveable[] saveablesArray = workflowRequest.getSaveables(serverContext, true);
		for (ISaveable i : saveablesArray) {
			if (i instanceof ICommand) {
				ICommand cmd = (ICommand) i;
				cmd.setParameter("wf.checker", workflowRequest.getChecker());
				cmd.setParameter("wf.maker", workflowRequest.getMaker());
			}
		}
		return save(session, null, null, Arrays.asList(saveablesArray), workflowRequest);
	}

	/**
	 * Save several objects in atomic process to persistence immediately after processing
	 * 
	 * @param session The session to be used during the process
	 * @param resourceOperation The resource operation, or null to let the system deduce
	 * @param resourceClass The resource class involved
	 * @param saveables Objects that implements the ISaveable interface
	 * @param workflowRequest The workflow request being executed; when set, no new workflow is started
	 * @return The Result object that contains what happened after the save process
	 */
	private <E extends ISaveable> Result save(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass,
			Collection<E> saveables, IWorkflowRequest workflowRequest) {
		// All validation, lock and authorization checks run for every saveable before any workflow
		// is evaluated or anything is persisted. A single failure therefore aborts the whole batch
		// with nothing saved.
		ensureParametersNotNull(session, saveables);
		ensureSaveablesCollectionNotNull(saveables);
		ensureIdNotNonASCII(resourceOperation, saveables);

		Result result = new Result();

		/*
		 * Check authorization on all baseobjects and commands
		 */
		IAuthorizationResult authzResult;
		List<IAuthorizationResult> authzResults = new ArrayList<IAuthorizationResult>(saveables.size());
		for (ISaveable saveable : saveables) {
			if (saveable instanceof IEditableBaseObject) {
				IEditableBaseObject bo = (IEditableBaseObject) saveable;
				ensureBaseObjectIsValid(bo);
				// The lock check is bypassed only for Session.SERVER_SESSION. Otherwise a locked
				// object fails the batch unless concurrent modification was allowed by system
				// property at class load.
				if (bo.isLocked() && Session.SERVER_SESSION != session) {
					if (!isConcurrentModificationAllowed) {
						throw new UpdateException.ObjectIsLocked("Object is locked by workflow request");
					}
					log.info("Object is locked, but concurrent modification is set to allowed, pending request may override this change. Saveable: "
							+ saveable);
				}
				// Deleting takes precedence over new: a new object that is marked deleting is
				// authorized as Delete. An explicit resourceOperation overrides the derivation for
				// every saveable.
				ActionTO resourceAction = resourceOperation != null ? resourceOperation
						: (bo.isDeleting() ? ActionTO.Delete : (bo.isNew() ? ActionTO.Create : ActionTO.Edit));
				// The duplicate check runs only for objects not yet persisted.
				if (bo.isNew()) {
					Preconditions.ensureNoDuplicateBaseObject(bo);
				}
				authzResult = checkAuthorization(session, resourceAction, resourceClass, bo, false);
				authzResults.add(authzResult);
			} else if (saveable instanceof ICommand) {
				ICommand cmd = (ICommand) saveable;
				cmd.initialize(serverContext);
				if (cmd instanceof IValidator) {
					((IValidator) cmd).validate();
				}
				// For commands, the lock state is read from the objects whose UUIDs the command
				// declares. Each lookup goes through the repository with the server session.
				if (isAnyOfBaseObjectsLocked(cmd.getBaseObjectUUIDsToLock()) && Session.SERVER_SESSION != session) {
					if (!isConcurrentModificationAllowed) {
						throw new UpdateException.ObjectIsLocked("Object is locked by workflow request");
					}
					log.info("Object is locked, but concurrent modification is set to allowed, pending request may override this change. Baseobject UUIDs: "
							+ cmd.getBaseObjectUUIDsToLock());
				}
				authzResult = cmd.checkAuthorization(session);
				authzResults.add(authzResult);
			}
		}

		// The workflow check is skipped for the server session and when a workflow request is
		// already being executed. The first saveable whose rule yields a non-empty template id
		// sends the whole collection into one request. Later saveables are not evaluated, and
		// nothing is saved directly.
		IWorkflowRequest newRequest = null;

		/*
		 * Check if any of the objects elicits a workflow. If yes, then
		 * submit the request and return.
		 * TODO Consider refactoring workflow to another repository-level class?
		 */
		workflowCheck: if (serverContext.getServerSession() != session && workflowRequest == null) {
			Iterator<E> saveableIterator = saveables.iterator();
			while (saveableIterator.hasNext()) {
				String templateId = null;
				ISaveable saveable = saveableIterator.next();
				if (saveable instanceof IBaseObject) {
					IEditableBaseObject baseObject = (IEditableBaseObject) saveable;
					EnumConstant.ObjectClass objectClass = resourceClass == null
							? ResourceClassMap.getObjectClassForAuthz(baseObject.getObjectClass()) : resourceClass;
					ActionTO action = resourceOperation != null ? resourceOperation
							: (baseObject.isDeleting() ? ActionTO.Delete : (baseObject.isNew() ? ActionTO.Create : ActionTO.Edit));
					templateId =
							serverContext.getWorkflowService().evaluateWorkflowRules(session, baseObject, objectClass, action, null);
				} else if (saveable instanceof ICommand) {
					ICommand cmd = (ICommand) saveable;
					templateId = cmd.evaluateWorkflowType(session);
				}
				if (!TypeUtil.stringEmpty(templateId, true)) {
					newRequest = submitWorkflowRequest(session, templateId, saveables);
					result.setWorkflowRequest(newRequest);
					break workflowCheck;
				}
			}
		}

		/*
		 * No workflow involved: save all directly
		 */
		if (newRequest == null) {
			// Reached only when no workflow request was submitted. All saveables go to the update
			// service in one call.
			List<PersistenceResult> pResults =
					serverContext.getUpdateService().saveAll(session,
							saveables.toArray(new ISaveable[saveables.size()]), null);
			result.setActualResult(pResults);
		}

		return result;
	}

	/**
	 * Delete an object from the persistence store
	 * 
	 * @param session The session to run this
	 * @param baseObject The IBaseObject to be deleted
	 * @return Result An object representing the result
	 */
	public Result delete(ISession session, IBaseObject baseObject) {
		ensureParametersNotNull(session, baseObject);
		Collection<IBaseObject> baseObjectList = new ArrayList<IBaseObject>(1);
		baseObjectList.add(baseObject);
		return delete(session, baseObjectList);
	}

	/**
	 * Delete an object from the persistence store
	 * 
	 * @param session The session to run this
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param baseObject The IBaseObject to be deleted
	 * @return The workflow request submitted, or null if none
	 */
	public IWorkflowRequest delete(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			IBaseObject baseObject) {
		ensureParametersNotNull(session, baseObject);
		Collection<IBaseObject> baseObjectList = new ArrayList<IBaseObject>(1);
		baseObjectList.add(baseObject);
		return delete(session, resourceOperation, resourceClass, baseObjectList);
	}

	/**
	 * Delete baseobjects into the persistence store in atomic operation
	 * 
	 * @param session The session to run this
	 * @param baseObjects A list of objects to remove
	 * @return Result An object representing the result
	 */
	public <E extends IBaseObject> Result delete(ISession session, Collection<E> baseObjects) {
		return deleteInternal(session, null, null, baseObjects);
	}

	/**
	 * Delete baseobjects into the persistence store in atomic operation
	 * 
	 * @param session The session to run this
	 * @param resourceOperation The authorization operation to authorize against
	 * @param resourceClass The authorization class to authorize against
	 * @param baseObjects A list of objects to remove
	 * @return The workflow request submitted, or null if none
	 */
	public <E extends IBaseObject> IWorkflowRequest delete(ISession session, ActionTO resourceOperation,
			EnumConstant.ObjectClass resourceClass, Collection<E> baseObjects) {
		Result result = deleteInternal(session, resourceOperation, resourceClass, baseObjects);
		return result.getWorkflowRequest();
	}

	/**
	 * Every element must implement IEditableBaseObject, or the cast throws ClassCastException.
	 * Read-only instances are first turned editable through the update service, and the editable
	 * copy is what gets saved.
	 */
	private <E extends IBaseObject> Result deleteInternal(ISession session, ActionTO resourceOperation, EnumConstant.ObjectClass resourceClass,
			Collection<E> baseObjects) {
		ensureParametersNotNull(session, baseObjects);
		ensureBaseObjectCollectionNotNull(baseObjects);

		List<ISaveable> toBeDeleted = new ArrayList<ISaveable>(baseObjects.size());

		for (IBaseObject bo : baseObjects) {
			IEditableBaseObject ebo = (IEditableBaseObject) bo;
			if (!ebo.isEditable()) {
				ebo = (IEditableBaseObject) serverContext.getUpdateService().edit(session, ebo, null);
			}
			ebo.setDeleting(true);
			toBeDeleted.add(ebo);
		}

		// Delete is the default so authorization and workflow rules see a delete even for objects
		// that are also new.
		resourceOperation = resourceOperation == null ? ActionTO.Delete : resourceOperation;
		return save(session, resourceOperation, resourceClass, toBeDeleted, null);
	}

	/**
	 * Create an ISaveable object of an object class, the derived class is returned as Object
	 * 
	 * @param session The session to use
	 * @param objectClass The object class to create
	 * @param handlerClass Handler class to use when creating the object, optional
	 * @param attributeTemplateId Attribute template to use when creating the object, optional
	 * @param params Any additional parameters
	 * @return A suitable ISaveable class which can be typecasted
	 */
	public ISaveable create(ISession session, EnumConstant.ObjectClass objectClass, String handlerClass, String attributeTemplateId,
			Map<String, String> params) {
		ensureParametersNotNull(session, objectClass);

		// Each entry is added only when non-null, and on a copy, so the caller's map is untouched.
		params = createParams(params, "_HandlerClass", handlerClass);
		params = createParams(params, "_AttrTemplateId", attributeTemplateId);

		return serverContext.getUpdateService().create(session, objectClass, params);
	}

	/**
	 * Returns the caller's map itself, possibly null, when value is null. Otherwise it puts the
	 * entry into a fresh copy, so the caller's map is never changed. For example, {a=1} with
	 * ("persistence.store.id", "s1") returns a new {a=1, persistence.store.id=s1} and leaves {a=1}
	 * as it was.
	 */
	private <V> Map<String, V> createParams(Map<String, V> params, String key, V value) {
		if (value == null) {
			return params;
		}
		params = params == null ? new HashMap<String, V>() : new HashMap<String, V>(params);
		params.put(key, value);
		return params;
	}

	/**
	 * A null object passes through unchanged.
	 */
	private IBaseObject makeComplete(ISession session, IBaseObject bo) {
		if (bo != null) {
			bo = queryService().getCompleteObject(session, bo, null, null);
		}
		return bo;
	}

	/**
	 * Returns a new list with each element replaced by its completed form, keeping the order. A
	 * null input gives an immutable empty list.
	 */
	private <E extends IBaseObject> Collection<E> makeComplete(ISession session, Collection<E> bos) {
		if (bos == null) {
			return Collections.emptyList();
		}
		Collection<E> completeBaseObjects = new ArrayList<E>(bos.size());
		for (E bo : bos) {
			completeBaseObjects.add((E) makeComplete(session, bo));
		}
		return completeBaseObjects;
	}

	/**
	 * Completes base objects wherever they appear, including inside Object[] rows, which are
	 * rebuilt as new Object[]. A null input gives an immutable empty list.
	 */
	private <E> List<E> makeCompleteArbitrary(ISession session, Collection<E> objects) {
		if (objects == null) {
			return Collections.emptyList();
		}
		List<E> complete = new ArrayList<E>(objects.size());
		for (E o : objects) {
			if (o instanceof IBaseObject) {
				complete.add((E) makeComplete(session, (IBaseObject) o));
			} else if (o instanceof Object[]) {
				complete.add((E) makeCompleteArbitrary(session, Arrays.asList((Object[]) o)).toArray(new Object[0]));
			} else {
				complete.add(o);
			}
		}
		return complete;
	}

	/**
	 * Returns null for a null resource, and also when authorization fails while
	 * removeUnauthorizedObject is set. When the flag is false the AuthorizationException
	 * propagates to the caller. If no objectClass is given, the authorization class is derived
	 * from the resource's own object class.
	 */
	private IAuthorizationResult checkAuthorization(ISession session, ActionTO action,
			EnumConstant.ObjectClass objectClass,
			IBaseObject resource, boolean removeUnauthorizedObject) {
		IAuthorizationResult authzResult = null;
		if (resource != null) {
			if (objectClass == null) {
				objectClass = ResourceClassMap.getObjectClassForAuthz(resource.getObjectClass());
			}
			try {
				// The reportOnFailure=false parameter is passed only in the removing mode, where a
				// denial is expected and is silently filtered.
				Map<String, String> params = removeUnauthorizedObject
						? createParams(null, "reportOnFailure", Boolean.FALSE.toString()) : null;
				authzResult = serverContext.getAuthorizationService().authorize(session,
						OpIdTO.valueOf(action.name(), objectClass.name()),
						resource, resource.getObjectClass(), params);
			} catch (AuthorizationException authzEx) {
				if (removeUnauthorizedObject) {
					if (log.isTraceEnabled()) {
						// The stack trace is attached only when the extra-trace system property
						// was on at class load.
						log.trace("AuthorizationException, actorId=" + session.getUserId() + ""
								+ ", target=" + resource.getObjectClass() + "-" + resource.getId() + ""
								+ ", msg=" + authzEx.getMessage(), isExtraTrace ? authzEx : null);
					}
					return null;
				} else {
					throw authzEx;
				}

			}
		}
		return authzResult;
	}

	/**
	 * @param session The session of the caller
	 * @param action The authorization operation to authorize against
	 * @param objectClass Exact class to use; ensure that the operation is actually being performed on the objectClass you specify
	 * @param resources The objects to check; objects not authorized are removed from it
	 * @param removeUnauthorizedObjects Whether unauthorized objects are dropped instead of raising an exception
	 * @return The authorization results of the allowed objects
	 */
	List<IAuthorizationResult> checkAuthorization(ISession session, ActionTO action,
			EnumConstant.ObjectClass objectClass, Collection<? extends IBaseObject> resources,
			boolean removeUnauthorizedObjects) {
		if (resources == null) {
			return Collections.emptyList();
		}

		List<IAuthorizationResult> results = new ArrayList<IAuthorizationResult>(resources.size());
		// Iterate over a copy because entries are removed from resources inside the loop. Removing
		// from the collection being iterated would throw ConcurrentModificationException. Callers
		// must therefore pass a mutable collection, which is why the finders build fresh
		// ArrayLists first.
		List<? extends IBaseObject> copy = new ArrayList<IBaseObject>(resources);
		IAuthorizationResult result;

		for (IBaseObject baseObject : copy) {
			result = checkAuthorization(session, action, objectClass, baseObject, removeUnauthorizedObjects);
			if (result != null && result.isAllowed()) {
				results.add(result);
			} else {
				// An object is dropped both when its result is null (the exception was swallowed
				// because removeUnauthorizedObjects is set) and when the result reports not
				// allowed. The second case applies even when removeUnauthorizedObjects is false.
				// Only the first equal element is removed.
				resources.remove(baseObject);
			}
		}
		return results;
	}

	/**
	 * Authorizes each query row as a unit: a row may be a single object, an Object[] or a
	 * Collection. Every base object and pin mailer found inside it is checked. The caller's list
	 * is modified in place, so it must be mutable.
	 */
	private List<IAuthorizationResult> checkAuthorizationOnQueryResult(ISession session, ActionTO action,
			EnumConstant.ObjectClass objectClass, Collection<?> queryResult,
			boolean removeUnauthorizedObjects) {
		if (queryResult == null) {
			return Collections.emptyList();
		}

		List<IAuthorizationResult> results = new ArrayList<IAuthorizationResult>(queryResult.size());
		List<?> copy = new ArrayList<Object>(queryResult);
		IAuthorizationResult result;

		for (Object i : copy) {
			List<IBaseObject> baseObjects = collectBaseObjects(i);
			for (IBaseObject bo : baseObjects) {
				result = checkAuthorization(session, action, objectClass, bo, removeUnauthorizedObjects);
				if (result != null && result.isAllowed()) {
					results.add(result);
				} else {
					// One denied object removes the whole row. The break skips the remaining
					// objects of that row.
					queryResult.remove(i);
					break;
				}
			}

			// Pin mailers in a row go through the pin mailer service rather than the authorization
			// service. That service receives the inverse of removeUnauthorizedObjects.
			List<IPinMailer> pinmailers = collectPinMailers(i);
			if (pinmailers != null && !pinmailers.isEmpty()) {
				for (IPinMailer pinmailer : pinmailers) {
					result = serverContext.getPinMailerService().checkAuthorizationOnPinMailer(session, action,
							pinmailer, !removeUnauthorizedObjects);
					if (result != null && result.isAllowed()) {
						results.add(result);
					} else {
						if (log.isTraceEnabled()) {
							log.trace("Not authorized to view PinMailer, actorId=" + session.getUserId() + "");
						}
						queryResult.remove(i);
						break;
					}
				}
			}
		}
		return results;
	}

	/**
	 * Creates and submits a workflow request for the saveables
	 * 
	 * @param session The session of the caller
	 * @param templateId The workflow template to use
	 * @param saveables The saveables to put into the request
	 * @return The submitted workflow request
	 */
	private IWorkflowRequest submitWorkflowRequest(ISession session, String templateId, Collection<? extends ISaveable> saveables) {
		// The saveable action and type recorded on the request come from the first saveable only.
		// A mixed collection is labelled by its first element. The collection is never empty here,
		// because the caller only reaches this after iterating one element.
		IWorkflowService workflowService = serverContext.getWorkflowService();
		IEditableWorkflowRequest request = workflowService.create(session, templateId, null);
		ISaveable sample = saveables.iterator().next();
		String[] actionType = WorkflowRequest.getActionAndType(sample);
		// resourceOperation is done here
		request.setSaveableAction(actionType[0]);
		// resourceClass is done here
		request.setSaveableType(ResourceClassMap.getObjectClassForAuthz(EnumConstant.ObjectClass.valueOf(actionType[1])).name());
		request.setSaveables(saveables.toArray(new ISaveable[saveables.size()]));
		return workflowService.submit(session, request, null);
	}

	/**
	 * Flattens nested Object[] rows. A Collection is only unpacked at the top level, and anything
	 * that is neither a base object nor an array is ignored. For example, the row [bo1, [bo2,
	 * "x"]] yields [bo1, bo2].
	 */
	private List<IBaseObject> collectBaseObjects(Object queryResult) {
		List<IBaseObject> baseObjects = new ArrayList<IBaseObject>();
		if (queryResult instanceof Collection) {
			baseObjects = collectBaseObjects(((Collection) queryResult).toArray());
		} else if (queryResult instanceof Object[]) {
			for (Object i : (Object[]) queryResult) {
				if (i instanceof IBaseObject) {
					baseObjects.add((IBaseObject) i);
				} else if (i instanceof Object[]) {
					baseObjects.addAll(collectBaseObjects(i));
				}
			}
		} else if (queryResult instanceof IBaseObject) {
			baseObjects.add((IBaseObject) queryResult);
		}
		return baseObjects;
	}

	/**
	 * Mirrors collectBaseObjects with the same traversal rules, collecting IPinMailer instances
	 * instead.
	 */
	private List<IPinMailer> collectPinMailers(Object queryResult) {
		List<IPinMailer> pinmailers = new ArrayList<IPinMailer>();
		if (queryResult instanceof Collection) {
			pinmailers = collectPinMailers(((Collection) queryResult).toArray());
		} else if (queryResult instanceof Object[]) {
			for (Object i : (Object[]) queryResult) {
				if (i instanceof IPinMailer) {
					pinmailers.add((IPinMailer) i);
				} else if (i instanceof Object[]) {
					pinmailers.addAll(collectPinMailers(i));
				}
			}
		} else if (queryResult instanceof IPinMailer) {
			pinmailers.add((IPinMailer) queryResult);
		}
		return pinmailers;
	}

	/**
	 * If the input BTO is not new, then it loads up the object with UUID specified. The input BTO's values will be merged onto it before returning the object ready
	 * for update.
	 * 
	 * @param session The session object to use
	 * @param bto The business transfer object that has new values that we wish to update with
	 * @return A IEditableBaseObject instance ready to have save() called on
	 */
	public IEditableBaseObject getEditableBaseObject(ISession session, BaseObjectTO bto) {
		IEditableBaseObject ebo;
		// Existing objects are loaded by UUID and made editable. New ones are created with the
		// first attribute template of the transfer object. The transfer object's values are merged
		// last in both cases.
		if (!bto.isNew()) {
			IBaseObject bo = queryService().getObjectByUUID(session, bto.getUUID(), null);
			ebo = (IEditableBaseObject) serverContext.getUpdateService().edit(session, bo, null);
		} else {
			ebo = (IEditableBaseObject) create(session, bto.getObjectClass(), bto.getHandlerClass(), bto.getFirstAttrTemplateId(), null);
		}
		ebo.merge(bto);
		return ebo;
	}

	/**
	 * If the input BTO is not new, then it loads up the object with UUID specified. The input BTO's values will be merged onto it before returning the object ready
	 * for viewing.
	 * 
	 * @param session The session object to use
	 * @param bto The business transfer object that has new values that we wish to update with
	 * @param makeComplete Whether to completely complete the object; for performance reasons, you should set this to true only when you really need to
	 * @return A IBaseObject instance ready for reading data from
	 */
	public IBaseObject getBaseObject(ISession session, BaseObjectTO bto, boolean makeComplete) {
		IBaseObject bo;
		if (!bto.isNew()) {
			bo = queryService().getObjectByUUID(session, bto.getUUID(), null);
			// Completion happens before the merge, so the merged values land on the object that is
			// returned.
			if (makeComplete) {
				bo = serverContext.getQueryService().getCompleteObject(session, bo, null, null);
			}
		} else {
			bo = (IBaseObject) create(session, bto.getObjectClass(), bto.getHandlerClass(), bto.getFirstAttrTemplateId(), null);
		}
		bo.merge(bto);
		return bo;
	}

	/**
	 * Mutates and returns the given map, or a new map when params is null. NO_CRITERION removes
	 * the parent constraint, while NOT_IN_ANY_SEGMENT sets it to an empty string.
	 */
	public Map<String, String> setSegmentCriterionParams(IPersistenceProvider.SegmentCriterionFlag segmentCriterionFlag, Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		if (segmentCriterionFlag == IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION) {
			params.remove("persistence.parentUUID");
		} else if (segmentCriterionFlag == IPersistenceProvider.SegmentCriterionFlag.NOT_IN_ANY_SEGMENT) {
			params.put("persistence.parentUUID", "");
		} else if (segmentCriterionFlag instanceof IPersistenceProvider.SegmentCriterionFlag.ByUUID) {
			IPersistenceProvider.SegmentCriterionFlag.ByUUID byUuid = (IPersistenceProvider.SegmentCriterionFlag.ByUUID) segmentCriterionFlag;
			params.put("persistence.parentUUID", byUuid.getUUID());
		} else if (segmentCriterionFlag instanceof IPersistenceProvider.SegmentCriterionFlag.ById) {
			IPersistenceProvider.SegmentCriterionFlag.ById byId = (IPersistenceProvider.SegmentCriterionFlag.ById) segmentCriterionFlag;
			// The segment is resolved through the cached repository. An unknown id fails with
			// ObjectNotFound instead of querying without a segment constraint.
			ISegment seg = (ISegment) serverContext.getCachedObjectRepository().
					getObjectById(EnumConstant.ObjectClass.Segment, byId.getId(), byId.getStoreId());
			if (seg == null) {
				throw new QueryException.ObjectNotFound("segmentId=" + byId.getId() + ",store=" + byId.getStoreId());
			}
			params.put("persistence.parentUUID", seg.getUUID());
		}
		return params;
	}

	/**
	 * Check whether any objects identified by baseObjectUUIDs locked by some other workflow
	 * 
	 * @param baseObjectUUIDs The UUIDs of the objects to check
	 * @return true if locked; else false
	 */
	public boolean isAnyOfBaseObjectsLocked(Collection<String> baseObjectUUIDs) {
		if (baseObjectUUIDs == null) {
			return false;
		}
		for (String baseObjectUUID : baseObjectUUIDs) {
			// The lookup uses the server session, so lock state is seen regardless of the caller's
			// rights.
			IBaseObject bo = findObjectByUUID(serverContext.getServerSession(), baseObjectUUID, false, null);
			if (bo != null && bo.isLocked()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The constructor normally sets the service. This lazily falls back to the server context if
	 * it was null at construction.
	 */
	private IQueryService queryService() {
		if (this.queryService == null) {
			synchronized (this) {
				if (this.queryService == null) {
					this.queryService = this.serverContext.getQueryService();
				}
			}
		}
		return this.queryService;
	}

	/**
	 * Marks identities the token's session may not view, without removing them. With no
	 * AuthzSessionToken in the params, the session stays null and apply never flags anything.
	 */
	private class IdentityAuthz {
		ISession session;

		IdentityAuthz(Map<String, String> params) {
			String sessionToken = params != null ? params.get("AuthzSessionToken") : null;
			if (sessionToken != null) {
				this.session = Session.restore(sessionToken);
			}
		}

		OpIdTO getOp(IBaseObject bo) {
			if (bo.getObjectClass() == EnumConstant.ObjectClass.User) {
				return OpIdTO.View_User;
			} else if (bo.getObjectClass() == EnumConstant.ObjectClass.Group) {
				return OpIdTO.View_Group;
			} else if (bo.getObjectClass() == EnumConstant.ObjectClass.PasswordSafe) {
				return OpIdTO.View_PasswordSafe;
			} else if (bo.getObjectClass() == EnumConstant.ObjectClass.PasswordTargetResource) {
				return OpIdTO.View_PasswordTargetResource;
			}
			// Object classes other than these four get no operation and are never flagged.
			return null;
		}

		void apply(Identity identity, IBaseObject bo) {
			OpIdTO op = getOp(bo); // for authorization
			HashMap<String, String> tempParams = new HashMap<String, String>();
			tempParams.put("UUID", bo.getUUID());
			if (this.session != null && op != null) {
				boolean isAuthorized =
						serverContext.getAuthorizationService().isAuthorized(this.session, op, bo.getId(), bo.getObjectClass(), tempParams);
				if (!isAuthorized) {
					// The flag is only ever set, never cleared.
					identity.setAccessDeniedFlag(true);
				}
			}
		}
	}
}
