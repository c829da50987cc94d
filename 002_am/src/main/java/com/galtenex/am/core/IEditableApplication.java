/*
 * Declares the write side of an application object. It adds setters for the application id, name
 * and description, and for attributes with or without an explicit data type, on top of the
 * editable base object.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeTO;

public interface IEditableApplication extends IEditableBaseObject, IApplication {

	@Override
	public void setName(String name);

	public void setApplicationId(String appId);

	@Override
	public void setDescription(String description);

	@Override
	public void setAttribute(String attributeName, Object attributeValue);
	@Override
	public void setAttribute(String attributeName, Object attributeValue, AttributeTO.DataType attributeType);

	@Override
	public void removeAttribute(String attributeName);
}
