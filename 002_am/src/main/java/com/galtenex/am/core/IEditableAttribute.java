/*
 * Declares setters for one attribute: its name, data type, encryption flag and value. Each value
 * kind has its own setter, and setObjectValue takes any Object. updateFromDefinition applies an
 * attribute definition and a value in one call.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Date;

public interface IEditableAttribute extends IAttribute, IEditable {

	public void setName(String name);

	public void setDataType(AttributeTO.DataType attrType);

	public void setEncryptionFlag(AttributeTO.EncryptionFlag flag);

	public void setObjectValue(Object objectValue);

	public void setDateValue(Date dateValue);
	public void setBooleanValue(Boolean value);
	public void setIntegerValue(Integer intValue);
	public void setLongValue(Long longValue);
	public void setBinaryValue(byte[] attributeValue);

	public void setStringValue(String value);
	public void setStringMultiValues(String[] values);

	public void setBaseObjectValue(IBaseObject base);

	void updateFromDefinition(IAttributeDefinition attDef, Object attrValue);
}
