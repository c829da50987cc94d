package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

/**
 * Represents a two-way / three-way relation between objects, each identified by UUID and object class,
 * with relation parameters.
 *
 * @see IBaseObject
 * @see ITwoWayRelation
 */
public interface IRelation extends IBaseObject {
	/**
	 * Object 3 applies only to three-way relations.
	 */
	String getObject1UUID();
	String getObject2UUID();
	String getObject3UUID();
	
	EnumConstant.ObjectClass getObject1Class();
	EnumConstant.ObjectClass getObject2Class();
	EnumConstant.ObjectClass getObject3Class();
	
	RelationName getRelationName();
	
	/**
	 * Relation parameters come back as a single string.
	 */
	String getParameters();
}
