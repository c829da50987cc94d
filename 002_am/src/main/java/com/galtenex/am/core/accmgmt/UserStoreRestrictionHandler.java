package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.HashSet;
import java.util.List;

/**
 * Restricts only User and Group objects; every other class passes with code -1. A privilege with
 * no user store UUIDs allows everything with code 1. Otherwise access is allowed (1) only when a
 * listed store's id equals the store id taken from the target's UUID, and denied (2) if none
 * match.
 */
public class UserStoreRestrictionHandler {
	private static HashSet<EnumConstant.ObjectClass> applicableClasses = new HashSet<EnumConstant.ObjectClass>(); 	
	static {
		applicableClasses.add(EnumConstant.ObjectClass.User);
		applicableClasses.add(EnumConstant.ObjectClass.Group);
	}
	
	
	/**
	 * General form of arguments has no restriction on what we can pass. But in our specific implementation,
	 * <ul>
	 * <li>{@code target} will be instance of {@link IBaseObject}.</li>
	 * </ul>
	 */
		public static IAccessRestrictionHandler.AuthzResult isFulfilled(IServerContext cx, IAuthorizationContext authCx, 
				IPrincipal.IPrivilege priv, Object target, Object params) {
		
		// A target that is not an IBaseObject throws ClassCastException.
		IBaseObject bo = (IBaseObject) target;
		
		if (!applicableClasses.contains(bo.getObjectClass())) {
			return new IAccessRestrictionHandler.AuthzResult(true, -1);
		}
				
		// matches with any of those allowed userstore(s)?
		List<String> uuids = priv.getUserStoreUUIDs();
		if (uuids == null || uuids.size() == 0) {
			// no restriction
			return new IAccessRestrictionHandler.AuthzResult(true, 1);
		}
		
		boolean allowed = false;
		for (String uuid : uuids) {
			IBaseObject stor = cx.getCachedObjectRepository().getObjectByUUID(uuid);
			// UUIDs not found in the cache are skipped, so if every listed store is missing the
			// result is a denial.
			if (stor == null) {
				continue;
			}
			if ( ! stor.getId().equals(UUIDUtil.getUserStoreId(bo.getUUID())) ) {
				continue;
			}
			
			allowed = true;
			break;
		}
		
		if (allowed) {
			return new IAccessRestrictionHandler.AuthzResult(true, 1);
			
		} else {
			return new IAccessRestrictionHandler.AuthzResult(false, 2);
			
		}
	}
}
