/*
 * Models a device as a base object with three string attributes: vendor, type and model. The
 * definitions are built once as statics and shared by every instance. The getters read each value
 * by attribute name through the base object.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class Device extends BaseObject implements IBaseObject {
	private static final long serialVersionUID = 1L;

	public static final String ATTR_DEVICE_VENDOR = "DeviceVendor";
	public static final String ATTR_DEVICE_TYPE = "DeviceType";
	public static final String ATTR_DEVICE_MODEL = "DeviceModel";

	/**
	 * Vendor and type pass true as the last constructor flag; model passes false.
	 */
	public static final AttributeDefinition DEF_DEVICE_VENDOR = new AttributeDefinition(
			ATTR_DEVICE_VENDOR, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);

	public static final AttributeDefinition DEF_DEVICE_TYPE = new AttributeDefinition(
			ATTR_DEVICE_TYPE, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);

	public static final AttributeDefinition DEF_DEVICE_MODEL = new AttributeDefinition(
			ATTR_DEVICE_MODEL, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);

	/**
	 * The array order is the order that getAttributeDefinitions returns. The lookup map below is
	 * built from this same array, so both views hold the same definitions.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_DEVICE_VENDOR, DEF_DEVICE_TYPE, DEF_DEVICE_MODEL };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Device;
	}

	/**
	 * Each getter looks the value up by the attribute name constant. Renaming a constant changes
	 * which stored attribute is read.
	 */
	public String getDeviceVendor() {
		return this.getAttributeStringValue(ATTR_DEVICE_VENDOR);
	}

	public String getDeviceType() {
		return this.getAttributeStringValue(ATTR_DEVICE_TYPE);
	}

	public String getDeviceModel() {
		return this.getAttributeStringValue(ATTR_DEVICE_MODEL);
	}

}
