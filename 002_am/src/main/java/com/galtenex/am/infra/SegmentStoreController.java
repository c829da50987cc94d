/*
 * Routes segment lookups, listings and membership checks to the ISegmentStoreHandler of the store
 * a request names, either by an explicit store id or by the store id UUIDUtil takes from a segment
 * UUID. Empty ids and the domain store id go to one SystemSegmentStore. Other ids are looked up in
 * the server context as a user store, then as a target resource store. Each public method copies
 * params, resolves its handler outside the try block and calls it; when makeComplete is set, it
 * passes the result through PersistenceManager to complete it from the system store. Handler
 * failures are logged and rethrown by handleException, and collection results are never null.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.ISegmentStoreHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.service.SystemSegmentStore;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Provides ISegmentService by delegating each call to the ISegmentStoreHandler of the store that owns
 * the segment. Empty store ids and the domain store id are served by the system segment store.
 */
public class SegmentStoreController implements ISegmentService 
{
	private static final Logger log = LogManager.getLogger(SegmentStoreController.class);
	
	
	/**
	 * Whether the system store may also hold objects of the given class under segments of other stores.
	 */
	static boolean systemStoreAllowsExternalSegmentForObject(ObjectClass oc)
	{
		// Only UserApplication qualifies. listObjectsInSegment uses this to merge system-store
		// objects into the listing of an external segment.
		return oc == ObjectClass.UserApplication;
	}
	
	private final IServerContext serverContext;	
	
	/**
	 * Used to complete objects from the system store. 
	 */
	private final PersistenceManager persistenceManager;
	
	/**
	 * Instantiate SegmentStoreController.
	 */
	public SegmentStoreController(IServerContext serverContext, Map<String, String> params)
	{
		this.serverContext = serverContext;
		// The query service must be a PersistenceManager, otherwise the cast throws
		// ClassCastException and construction fails. The params argument is not read.
		this.persistenceManager = (PersistenceManager) serverContext.getQueryService();
		// systemSegmentStore has a field initializer, which Java runs before the constructor body,
		// so the object already exists here even though it is declared lower down. It is
		// initialized with null params.
		this.systemSegmentStore.initialize(serverContext, null);
	}
	
	@Override
    public ISegment findByDN(ISession session, String storeId, String dn, boolean makeComplete, Map <String, String> params) 
    {
		Preconditions.ensureParametersNotNull(session, dn);
		params = createParams(params);
		// getHandler is called before the try block, so an unknown store id throws
		// MethodNotSupported straight to the caller, without the log entry handleException writes.
		ISegmentStoreHandler handler = getHandler(storeId);
		
		ISegment result = null;
		try {
			// The caller's makeComplete is also passed to the handler. The completion step below
			// then replaces the handler result with the first element of the collection
			// PersistenceManager returns.
			result = handler.findSegmentByDN(session, dn, makeComplete, params);
			if (makeComplete && result != null)
				result = (ISegment) persistenceManager.makeCompleteObjectsFromSystemStore(session, result).iterator().next();
		}
		catch (Throwable t) {
			// t is never null here, so handleException always throws. The return below is reached
			// only when both the handler call and the completion step succeed.
			handleException("Failed in findByDN", t);
		}
		return result;
    }
		
	@Override
    public ISegment findById(ISession session, String storeId, String id, boolean makeComplete, Map <String, String> params) 
    {
		Preconditions.ensureParametersNotNull(session, id);
		params = createParams(params);
		ISegmentStoreHandler handler = getHandler(storeId);
		
		ISegment result = null;
		try {
			result = handler.findSegmentById(session, id, makeComplete, params);
			if (makeComplete && result != null)
				result = (ISegment) persistenceManager.makeCompleteObjectsFromSystemStore(session, result).iterator().next();
		}
		catch (Throwable t) {
			handleException("Failed in findById", t);
		}
		return result;
    }

	@Override
    public ISegment findByUUID(ISession session, String uuid, boolean makeComplete, Map <String, String> params) 
    {
		Preconditions.ensureParametersNotNull(session, uuid);
		params = createParams(params);
		// The store is taken from the UUID itself, so this lookup needs no store id argument.
		ISegmentStoreHandler handler = getHandlerFromUUID(uuid);
		
		ISegment result = null;
		try {
			result = handler.findSegmentByUUID(session, uuid, makeComplete, params);
			if (makeComplete && result != null)
				result = (ISegment) persistenceManager.makeCompleteObjectsFromSystemStore(session, result).iterator().next();
		}
		catch (Throwable t) {
			handleException("Failed in findByUUID", t);
		}
		return result;
    }

	@Override
    public ISegment getRootSegment(ISession session, String storeId, boolean makeComplete) 
    {
		// Unlike the other lookups, this one takes no params map, so nothing is copied.
		Preconditions.ensureParametersNotNull(session);
		ISegmentStoreHandler handler = getHandler(storeId);
		
		ISegment result = null;
		try {
			result = handler.getRootSegment(session, makeComplete);
			if (makeComplete && result != null)
				result = (ISegment) persistenceManager.makeCompleteObjectsFromSystemStore(session, result).iterator().next();
		}
		catch (Throwable t) {
			handleException("Failed in getRootSegment", t);
		}
		return result;
    }
    

	@Override
    public boolean isObjectUnderSegment(ISession session, ISegment segment, IBaseObject baseObject, Map <String, String> params) 
    {
		Preconditions.ensureParametersNotNull(session, segment, baseObject);
		params = createParams(params);
		// The handler is chosen from the segment's UUID, not the object's, so the segment's store
		// decides membership.
		ISegmentStoreHandler handler = getHandlerFromUUID(segment.getUUID());
		
		boolean result = false;
		try {
			result = handler.isObjectUnderSegment(session, segment, baseObject, params);
		}
		catch (Throwable t) {
			handleException("Failed in isObjectUnderSegment", t);
		}
		return result;
    }
	
	@Override
    public Collection <ISegment> list(ISession session, String storeId, Criterion criteria, boolean makeComplete, Map<String,String> params) {
		Preconditions.ensureParametersNotNull(session);
		params = createParams(params);
		// Only the listing methods combine the copied params with
		// PersistenceManager.MAP_QUERY_LIMIT_DEFAULT through MapUtil.copyEntries. Lookups by DN,
		// id or UUID skip this step.
		params = MapUtil.copyEntries(params, PersistenceManager.MAP_QUERY_LIMIT_DEFAULT, true, true );
		ISegmentStoreHandler handler = getHandler(storeId);
		
		Collection <ISegment> result = null;
		try {
			result = handler.listSegments(session, criteria, makeComplete, params);
			// PersistenceManager works on IBaseObject collections, so castSegments turns the
			// completed result back into segments. It throws ClassCastException if any element is
			// not an ISegment.
			if (makeComplete && result != null)
				result = castSegments(persistenceManager.makeCompleteObjectsFromSystemStore(session, result));
		}
		catch (Throwable t) {
			handleException("Failed in list", t);
		}
		// A null handler result becomes an empty list, so callers never receive null.
		return result != null? result : new ArrayList<ISegment>(0);
    }

	@Override
    public Collection <ISegment> listAncestors(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map <String, String> params) 
    {
		Preconditions.ensureParametersNotNull(session, segment);
		params = createParams(params);
		params = MapUtil.copyEntries(params, PersistenceManager.MAP_QUERY_LIMIT_DEFAULT, true, true );
		// Ancestors, children and descendants are each served by the store encoded in the given
		// segment's UUID.
		ISegmentStoreHandler handler = getHandlerFromUUID(segment.getUUID());
		
		Collection <ISegment> result = null;
		try {
			result = handler.listAncestors(session, segment, criteria, makeComplete, params);
			if (makeComplete && result != null)
				result = castSegments(persistenceManager.makeCompleteObjectsFromSystemStore(session, result));
		}
		catch (Throwable t) {
			handleException("Failed in listAncestors", t);
		}
		return result != null? result : new ArrayList<ISegment>(0);
    }

	@Override
    public Collection <ISegment> listChildren(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map <String,String> params) 
    {
		Preconditions.ensureParametersNotNull(session, segment);
		params = createParams(params);
		params = MapUtil.copyEntries(params, PersistenceManager.MAP_QUERY_LIMIT_DEFAULT, true, true );
		ISegmentStoreHandler handler = getHandlerFromUUID(segment.getUUID());
		
		Collection <ISegment> result = null;
		try {
			result = handler.listChildren(session, segment, criteria, makeComplete, params);
			if (makeComplete && result != null)
				result = castSegments(persistenceManager.makeCompleteObjectsFromSystemStore(session, result));
		}
		catch (Throwable t) {
			handleException("Failed in listChildren", t);
		}
		return result != null? result : new ArrayList<ISegment>(0);
    }

	@Override
    public Collection <ISegment> listDecendants(ISession session, ISegment segment, Criterion criteria, boolean makeComplete, Map <String,String> params) 
    {
		Preconditions.ensureParametersNotNull(session, segment);
		params = createParams(params);
		params = MapUtil.copyEntries(params, PersistenceManager.MAP_QUERY_LIMIT_DEFAULT, true, true );
		ISegmentStoreHandler handler = getHandlerFromUUID(segment.getUUID());
		
		Collection <ISegment> result = null;
		try {
			result = handler.listDecendants(session, segment, criteria, makeComplete, params);
			if (makeComplete && result != null)
				result = castSegments(persistenceManager.makeCompleteObjectsFromSystemStore(session, result));
		}
		catch (Throwable t) {
			handleException("Failed in listDecendants", t);
		}
		return result != null? result : new ArrayList<ISegment>(0);
    }

	@Override
    public Collection <IBaseObject> listObjectsInSegment(ISession session, ISegment segment,ObjectClass objectClass,  Criterion criteria, boolean makeComplete, Map<String,String> params) {
		Preconditions.ensureParametersNotNull(session, segment);
		params = createParams(params);
		params = MapUtil.copyEntries(params, PersistenceManager.MAP_QUERY_LIMIT_DEFAULT, true, true );
		ISegmentStoreHandler handler = getHandlerFromUUID(segment.getUUID());
		
		Collection <IBaseObject> result = null;
		try {
			result = handler.listObjectsInSegment (session, segment, objectClass, criteria, makeComplete, params);
			
			// add the objects the system store holds under this external segment
			ISegmentStoreHandler syshandler = getHandler("");
			// getHandler("") returns the systemSegmentStore field, so this reference comparison is
			// true when the segment's store resolved to a different handler. The system store's
			// objects are then appended, with the same criteria and params, only for classes that
			// systemStoreAllowsExternalSegmentForObject accepts.
			if (handler != syshandler && systemStoreAllowsExternalSegmentForObject(objectClass)) {
				// A null result from the segment's own handler is replaced by a new list so the
				// system-store objects can still be added.
				if (result == null)
					result = new ArrayList<IBaseObject>();
				result.addAll(syshandler.listObjectsInSegment(session, segment, objectClass, criteria, makeComplete, params));
			}

			// Completion runs once on the merged collection, covering objects from both stores.
			if (makeComplete && result != null)
				result = persistenceManager.makeCompleteObjectsFromSystemStore(session, result);
		}
		catch (Throwable t) {
			handleException("Failed in listObjectsInSegment", t);
		}
		return result != null? result : new ArrayList<IBaseObject>(0);
    }
	
	
	
	/**
	 * There is one instance per controller, and getHandler returns this same object for every
	 * empty or domain store id.
	 */
	private SystemSegmentStore systemSegmentStore = new SystemSegmentStore();
    /**
     * Resolves a store id to its handler. An id found as a UserStore wins over a
     * TargetResourceStore with the same id. If neither lookup finds the id, or the module handler
     * does not implement ISegmentStoreHandler, MethodNotSupported is thrown, so this method never
     * returns null.
     */
    private ISegmentStoreHandler getHandler(String storeId)
	{
		// empty or domain store id is served by the system segment store
		if (TypeUtil.stringEmpty(storeId, true) || ( storeId != null && storeId.equals(UserStore.DOMAIN_STORE_ID)))
			return systemSegmentStore;

		// look up the module handler of the user store or target resource store with this id
		IModuleHandler handler = null;
		if (serverContext.getCachedObjectRepository().getObjectById(ObjectClass.UserStore, storeId, null) != null)
			 handler =  serverContext.getModuleHandler(com.galtenex.am.dto.bean.EnumConstant.ObjectClass.UserStore , storeId);
		else if (serverContext.getCachedObjectRepository().getObjectById(ObjectClass.TargetResourceStore, storeId, null) != null)
			 handler =  serverContext.getModuleHandler(com.galtenex.am.dto.bean.EnumConstant.ObjectClass.TargetResourceStore , storeId);
		
		// A null handler from an unknown id also fails this instanceof test, so it reaches the
		// same exception.
		if (!( handler instanceof ISegmentStoreHandler))
			throw new SystemException.JavaRuntimeException.MethodNotSupported("This user store," + storeId + ", does not implement ISegmentStoreHandler");
		
		return (ISegmentStoreHandler) handler;
	}
	
	private ISegmentStoreHandler getHandlerFromUUID(String uuid)
	{
		// A segment is routed to the store whose id UUIDUtil extracts from its UUID.
		return getHandler(UUIDUtil.getUserStoreId(uuid));
	}
	
	/**
	 * Runtime exceptions and errors are rethrown unchanged after logging, and checked throwables
	 * are wrapped in SystemException.JavaRuntimeException with the same text. A null message is
	 * replaced by the simple class name, e.g. "Failed in list, msg=NullPointerException".
	 */
	private void handleException(String message, Throwable t) 
	{
		if (t == null )
			return;
		
		String msg = t.getMessage();
		if (msg == null)
			msg = t.getClass().getSimpleName();
		
		log.error(message + ", msg=" + msg, t);

		if (t instanceof RuntimeException)
			throw (RuntimeException )t;
		else if (t instanceof Error)
			throw (Error) t;
		else
			throw new SystemException.JavaRuntimeException(message + ", msg=" + msg, t);
	}
	
	/**
	 * Always returns a new HashMap, empty for null input, so handlers can add entries without
	 * touching the caller's map.
	 */
	private Map<String,String> createParams(Map<String,String> params)
	{
		if (params == null)
			return new HashMap<String,String>();
		
		return  new HashMap<String,String>(params);
	}

	private Collection<ISegment> castSegments(Collection<IBaseObject> baseObjects) 
	{
		// null passes through as null, so the callers' null check still yields an empty list.
		if (baseObjects == null)
			return null;
		List<ISegment> segments =  new ArrayList<ISegment>();
		for (IBaseObject i : baseObjects)
			segments.add((ISegment) i);
		return segments;
	}
}
