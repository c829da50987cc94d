/*
 * Optional capability interfaces that a query backend may implement beyond a base contract. Each
 * nested interface extends the empty IQueryServiceExtension root, and all but TimestampQuery
 * repeat signatures found on IQueryService. A backend can therefore declare support for only the
 * query groups it implements.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.util.Table;

import java.util.Collection;
import java.util.Map;

public interface IQueryServiceExtension {
	public interface SpecificDetailQuery extends IQueryServiceExtension {
		Table retrieveDetails(ISession session, EnumConstant.ObjectClass objectClass, Criterion assignmentCriterion, String[] attributes, Map<String, String> options);
	}
	public interface SpecificDetailMembershipQuery extends IQueryServiceExtension {
		Table retrieveMembersDetails(ISession session, String groupUUID, String[] attributes, Map<String, String> options);
		Table retrieveGroupsDetails(ISession session, String userUUID, String[] attributes, Map<String, String> options);
	}
	public interface RetrieveByUUIDQuery extends IQueryServiceExtension {
		Map<String, String> retrieveObjectIdByUUID(ISession session, Collection<String> uuids, Map<String, String> options);
	}
	public interface RelationalQuery extends IQueryServiceExtension {
		ITwoWayRelation findRelationByNameUUID(ISession session, RelationName relation, String object1UUID, String object2UUID, Map<String,String> options);
		IGroup[] getGroups(ISession session, IBaseObject obj, Map<String,String> options);
		IBaseObject[] getMembers(ISession session, IGroup group, Map<String,String> options);	
	}
	
	/**
	 * The only extension with no IQueryService counterpart; for a given object class it returns
	 * the AttrName timestamp entries the backend supports.
	 */
	public interface TimestampQuery extends IQueryServiceExtension {
		UserStoreTO.AttributesMapping.AttrName[] getSupportedTimestampInformation(EnumConstant.ObjectClass object);
	}
}
