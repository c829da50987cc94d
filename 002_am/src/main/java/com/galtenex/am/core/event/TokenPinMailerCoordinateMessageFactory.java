/*
 * Extends the coordinate message factory's attribute set with font, style, size and driver-type
 * settings. Each has a default: Arial Black, ITALIC, 20 and COM driver. The driver type is limited
 * to two choices. The combined definition array and its map are built once in static fields and
 * returned by the two getters; the map getter is static, so it needs no instance.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;

import java.util.Map;

public class TokenPinMailerCoordinateMessageFactory extends CoordinateMessageFactory{
	public static final String ATTR_font= "font";
	public static final String ATTR_style= "style";
	public static final String ATTR_size="size";
	public static final String ATTR_driverType="driverType";
	public static final AttributeDefinition DEF_font = new AttributeDefinition(
			ATTR_font, DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue("Arial Black");
	public static final AttributeDefinition DEF_style = new AttributeDefinition(
			ATTR_style, DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue("ITALIC");
	public static final AttributeDefinition DEF_size = new AttributeDefinition(
			ATTR_size, DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(20);
	public static final AttributeDefinition DEF_driverType = new AttributeDefinition(
			ATTR_driverType, DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(new String[] { "COM driver", "Printer driver", })
			.setDefaultValue("COM driver");

	/**
	 * DEF_texts and DEF_summary are not declared here and are inherited through
	 * CoordinateMessageFactory, so the array lists them first. Static initialization runs in
	 * textual order, so this array must follow the DEF_ fields and the map must follow the array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_texts, DEF_summary, DEF_font, DEF_style, DEF_size, DEF_driverType };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	public static Map<String, IAttributeDefinition> getAttributeDefinitionMap(){
		return ATTRIBUTE_DEFINITIONS_MAP;
	}	
}
