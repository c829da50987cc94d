/*
 * Sits between callers and the server context's segment, query, update and authorization services,
 * adding authorization checks and event reporting. Each service accessor fetches the service from
 * the server context on every call. Single-object lookups authorize View_Segment on a found
 * segment, and list methods pass a copied list to GenericRepository.checkAuthorization for the
 * View action. create only builds an unsaved Segment; addSegment and deleteSegment persist it
 * through GenericRepository inside an audit event that is reported only when the operation
 * completes. On failure, handleError marks the event failed and rethrows.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SegmentRepository {
	
	private final IServerContext serverContext;
	
	/**
	 * Shared GenericRepository singleton, used for creation, saving, deletion and list
	 * authorization.
	 */
	private final GenericRepository gr = GenericRepository.getInstance();

	public SegmentRepository(IServerContext sc) {
		this.serverContext = sc;
	}

	private IUpdateService us() {
		return serverContext.getUpdateService();
	}
	
	private IQueryService qs() {
		return serverContext.getQueryService();
	}

	private ISegmentService ss() {
		return serverContext.getSegmentService();
	}
	
	private IAuthorizationService as() {
		return serverContext.getAuthorizationService();
	}

	/**
	 * Factory equivalent to calling the constructor.
	 */
	public static SegmentRepository newInstance(IServerContext sc) {
		return new SegmentRepository(sc);
	}

	/**
	 * Get a segment by UUID.
	 * @param session
	 * @param uuid
	 * @param makeComplete
	 * @return
	 */
	public ISegment findSegmentByUUID(ISession session, String uuid,
			boolean makeComplete) {
		// Authorization runs only when a segment is found; a null result is returned without any
		// check.
		ISegment seg = ss().findByUUID(session, uuid, makeComplete, null);
		
		if (seg != null)
			as().authorize(session, AdminOperationTO.OpIdTO.View_Segment, seg, seg.getObjectClass(), null);
		
		return seg;
	}

	public ISegment findSegmentById(ISession session,
			String storeId, String id, boolean makeComplete, Map<String, String> params) {
		ISegment segment = ss().findById(session, storeId, id, makeComplete, params);

		if (segment != null)
			as().authorize(session, AdminOperationTO.OpIdTO.View_Segment, segment, segment.getObjectClass(), params);
		
		return segment;
	}
	
	public ISegment getRootSegment(ISession session,
			String storeId, boolean makeComplete) {
		// Returned directly from the segment service with no authorization call in this class.
		return ss().getRootSegment(session, storeId, makeComplete);
	}

	/**
	 * List all segments in all layers.
	 * @param session
	 * @param storeId
	 * @param c
	 *            The criteria
	 * @param params
	 * @return
	 */
	public Collection<ISegment> listSegments(ISession session, String storeId,
			Criterion c, Map<String, String> params) {
		// The service is always asked with makeComplete false. Its result is copied into an
		// ArrayList, and that copy is what goes to the authorization check and back to the caller.
		Collection<ISegment> segments = ss().list(session, storeId, c, false, params);
		
		ArrayList<ISegment> result = new ArrayList<ISegment>(segments);
		gr.checkAuthorization(session, AdminOperationTO.ActionTO.View, null, result, true);
		
		return result;
	}

	/**
	 * The parent UUID has to be specified.
	 * @param session
	 * @param uuid
	 * @param c
	 * @param params
	 * @return
	 */
	public Collection<ISegment> listChildren(ISession session, String uuid,
			Criterion c, Map<String, String> params) {
		// True only when params holds "makeComplete" equal to "true" in any letter case: "TRUE"
		// counts, "yes" does not, and null params give false.
		boolean makeComplete = (params != null && "true".equalsIgnoreCase(params.get("makeComplete")));
		
		// TODO: The getting uses findSegmentByUUID which gets object from object repository and performs authorization
		// There are just too many authorization mechanisms. They should be consolidated.
		
		ISegment seg = findSegmentByUUID(session, uuid, makeComplete);
		
		// The parent must resolve through findSegmentByUUID, which also authorizes viewing it,
		// before its children are listed.
		if (seg == null)
			throw new QueryException.ObjectNotFound("Segment not found");

		return ss().listChildren(session, seg, c, makeComplete, params);
	}

	public List<IdName> listUserStoresWithSegmentSupport(ISession session, String handlerClass,
			Map<String, String> params) {
		// Runs under the server session, not the caller's. It selects user stores whose
		// "_SegmentStore" attribute is "Enabled", and each row holds id, name and UUID in that
		// order.
		List<Object[]> ids = qs().findByQuery(serverContext.getServerSession(), 
				"select id, name, UUID from UserStore where UUID in (select UUID from Attribute where name=? and stringValueForPersistence=?)",
				Arrays.asList(new String[]{"_SegmentStore", "Enabled"}),
				null);
		
		List<IdName> result = new ArrayList<IdName>();
		
		// A null query result gives an empty list.
		if (ids == null)
			return result;
		
		for(Object[] i : ids) {
			IdName idname = new IdName((String) i[0], (String) i[1], (String) i[2]);
						
			IUserStore stor = (IUserStore)serverContext.getCachedObjectRepository().getObjectById(
					EnumConstant.ObjectClass.UserStore, idname.id, null);
			
			// Each row is checked again against the cached user store. It is kept only if the
			// store is in the cache and reports segment support as enabled.
			if (stor != null) {
				if (stor.isSegmentStoreEnabled())
					result.add(idname);
			}
		}
		
		return result;
	}

	/**
	 * List objects in the segment.
	 * @param session
	 * @param c segment
	 * @param objectType object to be listed
	 * @param crit criteria for querying
	 * @param makeComplete
	 * @param params list of parameters
	 * @return matched list of objects
	 */
	public List<IBaseObject> listObjectsInSegment(ISession session,
			ISegment c, EnumConstant.ObjectClass objectType, Criterion crit, boolean makeComplete, Map<String, String> params) {
		Collection<IBaseObject> bos = ss().listObjectsInSegment(session, c, objectType, crit, makeComplete, params);
		
		ArrayList<IBaseObject> result = new ArrayList<IBaseObject>(bos);
		gr.checkAuthorization(session, AdminOperationTO.ActionTO.View, null, result, true);
		
		return result;
	}
	
	public Collection<String> listDescendantSegmentUUID(ISession session,
			String uuid) {
		boolean makeComplete = false;
		// Only the segment's direct children, as returned by listChildren, are collected here; no
		// deeper levels are walked.
		ISegment seg = findSegmentByUUID(session, uuid, makeComplete);
		
		// Criteria needs not null, and an empty set returns all, thus are carefully constructed
		Collection<ISegment> col = ss().listChildren(session, seg, new Criterion(), makeComplete, new HashMap<String, String>());
		
		// The list is empty when no children are returned.
		Collection<String> childrenUUIDs = new LinkedList<String>();
		if (col != null && col.size() > 0) {			
			for (ISegment s : col) {
				childrenUUIDs.add(s.getUUID());
			}
		}
		
		return childrenUUIDs;
	}
	
	private <V>Map<String, V> createParams(Map<String, V> baseParams,  String key, V value) {
		if (value == null)
			return baseParams;
		
		baseParams = baseParams == null ? new HashMap<String, V>() : new HashMap<String, V>(baseParams);
		
		baseParams.put(key, value);
		
		return baseParams;
	}

	/**
	 * Create a segment under the specified parent segment.
	 * @param session creator's session
	 * @param parentSegment parent segment of the new segment
	 * @param id element id
	 * @param params
	 * @return Whatever is created
	 */
	public Segment create(ISession session, ISegment parentSegment, String id, Map<String, String> params) {
		// The duplicate check looks up the id with an empty store id and also authorizes viewing
		// any match. An existing id raises ConstraintViolated.
		Segment segment = (Segment)findSegmentById(session, "", id, false, null);

		if (segment != null)
			throw new UpdateException.ConstraintViolated("Segment already exists with id=" + id);
		
		// The new object is only built and linked to its parent here; it is not saved until it is
		// passed to addSegment.
		segment = (Segment)gr.create(session, EnumConstant.ObjectClass.Segment, null, null, params);
		segment.setParentObjectClass(parentSegment.getObjectClass());
		segment.setParentUUID(parentSegment.getUUID());
		segment.setId(id);

		return segment;
	}
	
	public Result addSegment(ISession session, Segment segment, Map<String, String> params) throws BaseException {
		Result rs = null;

		boolean ok = false;
		
		Event event = new Event();
		event.setCategory(EnumConstant.EventCategoryTO.Segment);
		// The event type is Add for a new segment and Modify otherwise. The result starts as
		// SUCCESSFUL, and handleError switches it to FAILED.
		event.setType(segment.isNew() ? EnumConstant.EventType.Segment.Add : EnumConstant.EventType.Segment.Modify);
		event.setActorSession(session);
		event.setTarget(segment);
		event.setResult(EventResult.SUCCESSFUL);
				
		try {
			rs = gr.save(session, segment);
			ok = true;
		} catch (Throwable t) {
			// handleError always throws, so a failed save propagates to the caller and the event
			// is never reported.
			handleError(t, event);
			
			return rs;
		} finally {
			// ok is set only after save returns, so only completed saves are reported.
			if (ok) {
				serverContext.getEventService().reportEvent(event);
			}
		}
		
		return rs;
	}

	public Result deleteSegment(ISession session, Segment segment, Map<String, String> params) throws BaseException {
		Result rs = null;

		boolean ok = false;
		
		Event event = new Event();
		event.setCategory(EnumConstant.EventCategoryTO.Segment);
		// Same event pattern as addSegment, with the Delete type and gr.delete.
		event.setType(EnumConstant.EventType.Segment.Delete);
		event.setActorSession(session);
		event.setTarget(segment);
		event.setResult(EventResult.SUCCESSFUL);
				
		try {
			rs = gr.delete(session, segment);
			ok = true;
		} catch (Throwable t) {
			handleError(t, event);
			
			return rs;
		} finally {
			if (ok) {
				serverContext.getEventService().reportEvent(event);
			}
		}
		
		return rs;
	}

	public ISegment findSegment(ISession session, Identifiers.BaseObjectIdentifier id, boolean makeComplete) {
		// A non-null UUID takes precedence, and the store, segment and id fields are then ignored.
		if (id.getUUID() != null) {
			return findSegmentByUUID(session, id.getUUID(), makeComplete);
		}

		// Without a UUID, the search is limited to the segment given by the identifier's store and
		// segment ids, and the id is matched case-insensitively.
		IPersistenceProvider.SegmentCriterionFlag sf = IPersistenceProvider.SegmentCriterionFlag.newInstanceById(
				id.getStoreId(), id.getSegmentId());

		Map<String, String> params = gr.setSegmentCriterionParams(sf, null);
		params.put("persistence.query.case_sensitive", "false");

		return findSegmentById(session, id.getStoreId(), id.getId(), makeComplete, params);
	}
	
	/**
	 * Stores "ClassName: message" on the event. BaseException and RuntimeException are rethrown as
	 * they are, and any other Throwable, such as an Error, is wrapped in JavaRuntimeException. The
	 * event itself is not reported here.
	 */
	private void handleError(Throwable t, Event event) throws BaseException {
		event.setResult(EventResult.FAILED);
		event.setMessage(t.getClass().getName() + ": " + t.getMessage());
		
		if (t instanceof BaseException)
			throw (BaseException)t;
		else if (t instanceof RuntimeException)
			throw (RuntimeException)t;
		else
			throw new SystemException.JavaRuntimeException(t);
	}
}
