/*
 * Fixed attribute template for KeyInfo objects that carry a DPK key index. Every instance shares
 * the same static definitions, map and id, so instances differ only by identity. The static
 * helpers write and read the DPKKeyIndex attribute directly on a key, so callers can use it
 * without going through the template.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;

import java.util.Arrays;
import java.util.Map;

public class PheftDpkKeyTemplate implements IAttributeTemplate {
  
  public static final String ATTR_DPKKeyIndex = "DPKKeyIndex";
  
  /**
   * Only SecretKey is allowed, and it is also the default.
   */
  public static final AttributeDefinition DEF_KeyType =
      new AttributeDefinition("KeyType", AttributeTO.DataType.STRING,
          AttributeTO.EncryptionFlag.NO, true)
      .setChoiceList(KeyInfo.KeyType.SecretKey)
      .setDefaultValue(KeyInfo.KeyType.SecretKey.name());
  
  public static final AttributeDefinition DEF_Purpose =
      new AttributeDefinition("Purpose", AttributeTO.DataType.STRING,
          AttributeTO.EncryptionFlag.NO, true)
      .setChoiceList(Arrays.asList(KeyInfo.Purpose.AttributeEncryption,
          KeyInfo.Purpose.KeyWrapping,
          KeyInfo.Purpose.General));
  
  /**
   * RAW is the only choice and the default.
   */
  public static final AttributeDefinition DEF_EncodingFormat =
      new AttributeDefinition("EncodingFormat", AttributeTO.DataType.STRING,
          AttributeTO.EncryptionFlag.NO, true)
      .setChoiceList(KeyInfo.EncodingFormat.RAW)
      .setDefaultValue(KeyInfo.EncodingFormat.RAW);
  
  /**
   * Required integer limited to 1..99, with no default value set.
   */
  public static final AttributeDefinition DEF_DPKKeyIndex =
      new AttributeDefinition(ATTR_DPKKeyIndex, AttributeTO.DataType.INTEGER,
          AttributeTO.EncryptionFlag.NO, true).setFloor(1).setCeiling(99);
  
  /**
   * The template's definitions are exactly these three, in this order, and getAttributeDefinitions
   * returns this shared array.
   */
  public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =
      new IAttributeDefinition[] {
          DEF_KeyType,
          DEF_EncodingFormat,
          DEF_DPKKeyIndex};
  
  /**
   * Built once when the class loads, from the same array the getters return, so the array and the
   * map always list the same definitions.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
      AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

  @Override
  public String getId() {
    // The id is the class's simple name, so every instance reports the same id.
    return PheftDpkKeyTemplate.class.getSimpleName();
  }

  @Override
  public EnumConstant.ObjectClass getObjectClass() {
    return EnumConstant.ObjectClass.KeyInfo;
  }

  @Override
  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return ATTRIBUTE_DEFINITIONS_MAP;
  }

  @Override
  public IAttributeDefinition[] getAttributeDefinitions() {
    return ATTRIBUTE_DEFINITIONS;
  }
  
  // Helpers
  protected static void setAttribute(final IEditableKeyInfo pvk, final String name, final Object value) {
    pvk.setAttribute(name, value);
  }
  
  public static void setDpxKeyIndex(final IEditableKeyInfo pvk, final int index) {
    // The int is boxed to an Integer before it is stored as the attribute value.
    setAttribute(pvk, ATTR_DPKKeyIndex, index);
  }
  public static int getDpxKeyIndex(final IKeyInfo pvk) {
    // Reads through the key's with-default getter; DEF_DPKKeyIndex itself sets no default.
    return pvk.getAttributeIntegerValueWithDefault(ATTR_DPKKeyIndex);
  }
  
}
