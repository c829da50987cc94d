/*
 * Session-scoped lookups of base objects by DN, by id plus object class, or by UUID, a
 * criterion-filtered listing per object class, and getCompleteObject, which takes an object
 * already in hand plus the attribute names wanted. Every method takes an operationOptions string
 * map.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;

import java.util.Map;

/**
 * Interface definition for common business objects feature direct query.
 *
 */

public interface IBasicQueryService {
	
	public IBaseObject findObjectByDN(ISession session,
			String aSearchBaseDN, Map<String, String> operationOptions);
	
	public IBaseObject findObjectByIdClass(ISession session,
			String aId, EnumConstant.ObjectClass objectClass,
			Map<String, String> operationOptions);
	
	public IBaseObject findObjectByUUID(ISession session,
			String aUUID, Map<String, String> operationOptions);
	
	public IBaseObject getCompleteObject(ISession session,
			IBaseObject object, String[] attributes,
			Map<String, String> operationOptions);
	
	public IBaseObject[] listObjects(ISession session,
			EnumConstant.ObjectClass objectClass, Criterion criterion,
			Map<String, String> operationOptions);

}
