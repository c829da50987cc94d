package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.SegmentIdPath;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup user in an external user store.
 * 
 */
public class ExternalStoreLookup implements ILookupHandler {

	/**
	 * All three fields are set by initialize, which must run before any lookup.
	 */
	protected ILookupModule lookupModule;
	protected IServerContext serverContext;
	protected String storeId;

	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		this.serverContext = serverContext;
		lookupModule = (ILookupModule)module;
		storeId = lookupModule.getUserStore().getId();
	}

	/**
	 * Looks up the user by id in this module's user store.
	 */
	@Override
	public String lookup(String userId, ICredential cred, Map<String, String> params)
			throws AuthenticationException {
		return lookup(storeId, userId, cred, params);
	}

	/**
	 * The store id is a parameter so subclasses can search a store other than the module's own.
	 */
	protected String lookup(final String lookupStoreId, final String userId, 
			ICredential cred, Map<String, String> params)
			throws AuthenticationException {
		ISegment seg = null;
		
		// With no segmentId the whole store is searched. An empty one, or one that does not
		// resolve, throws SegmentNotFound.
		if (params != null) {
			String segmentId = params.get("segmentId");
			if (segmentId != null) {
				if (segmentId.length() == 0) {
					throw new AuthenticationException.SegmentNotFound("User store, " 
							+ lookupStoreId + ", only supports user in a segment");
				}
				seg = SegmentIdPath.resolveSegmentIdPath(lookupStoreId, segmentId);
				if (seg == null) {
					throw new AuthenticationException.SegmentNotFound("segmentId=" + segmentId);
				}
			}
		}
		return queryNow(lookupStoreId, userId, seg);
	}

	private String queryNow(final String lookupStoreId, final String userId, final ISegment segment)
	throws AuthenticationException {
		// Without a segment, the query is pinned to this store by its id.
		if (segment == null) {
			Map<String, String> userStoreParams = new HashMap<String, String>();
			// the store id must be included in the parameter
			// otherwise, the query service may decide to search in all user stores
			userStoreParams.put("persistence.store.id", lookupStoreId);
			IUser user = serverContext.getQueryService().findUserById(
					serverContext.getServerSession(), userId, userStoreParams);
			// This is null when no user has this id.
			return user != null ? user.getUUID() : null;
		}
		// get users that are in these segments
		// if there is only one user that has the specified username
		// return this user's uuid
		Collection<IBaseObject> users = serverContext.getSegmentService().listObjectsInSegment(
				serverContext.getServerSession(), segment, EnumConstant.ObjectClass.User, Restrictions.eq("id", userId), false, null);
		// No match gives null, more than one throws TooManyUsersFound, and exactly one gives that
		// user's UUID.
		if (users == null || users.isEmpty()) {
			return null;
		}
		if (users.size() > 1) {
			throw new AuthenticationException.TooManyUsersFound();
		}
		return users.iterator().next().getUUID();
	}
}
