package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

/**
 * Relation between up to three objects, each given by a UUID and an object class.
 */
public interface IEditableRelation extends IRelation, IEditableBaseObject {

	/**
	 * Set and clear parent as well. Important in case of objects replication during restrict deletion,
	 * when new copy of object is created not by repeatetly calling setParent, but by setting first arg
	 * of relation instead
	 */
	public void setObject1UUID(String object1UUID);

	/**
	 * Set each object's class together with its UUID so the object it points to can be found.
	 */
	public void setObject1Class(EnumConstant.ObjectClass object1Class);

	/**
	 * Set and clear child as well. Important in case of objects replication during restrict deletion,
	 * when new copy of object is created not by repeatetly calling setParent, but by setting first arg
	 * of relation instead
	 */
	public void setObject2UUID(String object2UUID);

	public void setObject2Class(EnumConstant.ObjectClass object2Class);

	/**
	 * The third object is optional, and setting it has none of the side effects of the first two
	 * setters.
	 */
	public void setObject3UUID(String object3UUID);

	public void setObject3Class(EnumConstant.ObjectClass object3Class);

	/** Argument String cannot be too long */
	public void setParameters(String parameters);

	/**
	 * Attributes on a relation are kept in addition to the parameters string.
	 */
	@Override
	public void setAttribute(String name, Object value);

	@Override
	public void setAttribute(String name, Object value, AttributeTO.DataType dataType); //todo remove

	@Override
	public void removeAttribute(String name);
}
