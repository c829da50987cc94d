/*
 * Query contract for reading users, groups, relations and other base objects by UUID, by id and
 * class, by DN, by assignment criterion or by named query. Every method takes the caller's
 * ISession first and a String-to-String options map last. Results come back as typed objects or
 * arrays, as a Table holding the requested attribute columns, or as a String map for bulk UUID
 * resolution.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.infra.AbstractHasAttributes;
import com.galtenex.am.util.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IQueryService {
	IUser getUserByUUID(ISession session, String uuid, Map<String, String> options);
	/**
	 * Takes an already obtained user plus an array of attribute names and returns an IUser;
	 * getCompleteObject and getCompleteHasAttributesObject follow the same pattern for their
	 * types.
	 */
	IUser getCompleteUser(ISession session, IUser user, String[] attributes, Map<String, String> options);	
	IGroup[] listGroups(ISession session, Criterion assignmentCriterion, Map<String, String> options);
	IBaseObject[] listObjects(ISession session, EnumConstant.ObjectClass objectClass, Criterion assignmentCriterion, Map<String, String> options);
	IUser[] listUsers(ISession session, Criterion assignmentCriterion, Map<String, String> options);
	IUser findUserById(ISession session, String id, Map<String, String> options); 
	ITwoWayRelation findRelationByNameUUID(ISession session, RelationName dnFormat, String object1UUID, String object2UUID, Map<String,String> options);
	IBaseObject findObjectByDN(ISession session, String dn, Map<String,String> options);	
	IBaseObject findObjectByIdClass(ISession session, String id, EnumConstant.ObjectClass objectClass, Map<String, String> options);
	/**
	 * getObjectByUUID and findObjectByUUID have identical signatures, so check the implementation
	 * before switching a caller from one to the other.
	 */
	IBaseObject getObjectByUUID(ISession session, String uuid, Map<String, String> options);
	IBaseObject findObjectByUUID(ISession session, String uuid, Map<String, String> options);
	IGroup[] getGroups(ISession session, IBaseObject obj, Map<String,String> options);
	IBaseObject[] getMembers(ISession session, IGroup group, Map<String,String> options);	
	IBaseObject getCompleteObject(ISession session, IBaseObject obj, String[] attributes, Map<String,String> options);
	AbstractHasAttributes getCompleteHasAttributesObject(ISession session, AbstractHasAttributes obj, String[] attributes, Map<String,String> options);
	/**
	 * Returns a raw List whose element type depends on the named query, so callers must cast each
	 * element.
	 */
	List findByQuery(ISession session, String queryName, List<?> variableValues, Map<String,String> options);
	Table retrieveDetails(ISession session, EnumConstant.ObjectClass objectClass, Criterion assignmentCriterion, String[] attributes, Map<String, String> options);
	Table retrieveMembersDetails(ISession session, String groupUUID, String[] attributes, Map<String, String> options);
	Table retrieveGroupsDetails(ISession session, String userUUID, String[] attributes, Map<String, String> options);
	/**
	 * Resolves a whole collection of UUIDs in one call rather than one lookup per UUID.
	 */
	Map<String, String> retrieveObjectIdByUUID(ISession session, Collection<String> uuids, Map<String, String> options);
}
