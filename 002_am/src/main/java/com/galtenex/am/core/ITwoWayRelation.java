/*
 * Read-only record of a named relation between two objects, holding each side's UUID and object
 * class and when the relation was created.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

/**
 * 关联关系 表示object1和object2之间有什么关系。
 */
public interface ITwoWayRelation extends IReadOnly {

	public String getObject1UUID();

	public String getObject2UUID();

	public EnumConstant.RelationNameTO getName();

	public EnumConstant.ObjectClass getObject1Class();

	public EnumConstant.ObjectClass getObject2Class();

	public Date getCreatedTime();

}
