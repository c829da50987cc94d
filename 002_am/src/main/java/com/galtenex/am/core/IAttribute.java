package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

/**
 * A named, typed attribute value of an object, given by the owner's UUID and class.
 */
public interface IAttribute {

	public String getName();

	/**
	 * The UUID of the object the attribute belongs to.
	 */
	public String getUUID();

	/**
	 * The class of the owner named by getUUID.
	 */
	public EnumConstant.ObjectClass getObjectClass();

	public AttributeTO.DataType getDataType();

	public AttributeTO.EncryptionFlag getEncryptionFlag();

	/**
	 * True when the encryption flag is YES.
	 */
	public boolean isEncrypted();

	/**
	 * The value in the form of the data type, e.g. an Integer for INTEGER.
	 */
	public Object getObjectValue();

	public String getStringValue();

	public Integer getIntegerValue();

	/**
	 * For a BASEOBJECT attribute, the UUID and the class of the object it refers to.
	 */
	public String getBaseObjectValueUUID();

	/**
	 * Set only for BASEOBJECT attributes, together with getBaseObjectValueUUID.
	 */
	public EnumConstant.ObjectClass getBaseObjectValueObjectClass();

	public long getVersion();

	public boolean isInSystemStore();

	/**
	 * Internal attributes have names starting with '_'.
	 */
	public boolean isInternalAttribute();

	/**
	 * Whether the attribute still fits the definition, i.e. has its data type.
	 */
	public boolean isEquivalent(IAttributeDefinition attrDefinition);

	public AttributeTO toAttributeTO();
}
