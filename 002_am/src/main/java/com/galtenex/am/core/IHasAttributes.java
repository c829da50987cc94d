/*
 * Declares read access to a set of named attributes. It offers typed getters that each take the
 * attribute name, a parallel group of WithDefault getters, and lookups for attribute definitions
 * and names. It extends IHasAttributeDefinitions, so implementers also expose their attribute
 * definitions.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface IHasAttributes extends IHasAttributeDefinitions {
    public Object getAttributeValue(String name);
    public String getAttributeStringValue(String name);
    public String[] getAttributeStringMultiValues(String name);
    public byte[] getAttributeBinaryValue(String name);
    public boolean getAttributeBooleanValue(String name);
    public int getAttributeIntegerValue(String name);
    public long getAttributeLongValue(String name);
    public Date getAttributeDateValue(String name);
    public JSONObject getAttributeJSONValue(String name);
    public IBaseObject getAttributeBaseObjectValue(String name);
    /**
     * Returns only the UUID of a base-object attribute. The next getter returns its object class,
     * so the pair identifies the referenced object without getAttributeBaseObjectValue.
     */
    public String getAttributeBaseObjectValueUUID(String name);
    public EnumConstant.ObjectClass getAttributeBaseObjectValueObjectClass(String name);
    /**
     * The WithDefault getters mirror the plain ones above. The binary, UUID and object-class forms
     * have no WithDefault counterpart.
     */
    public Object getAttributeValueWithDefault(String name);
    public String getAttributeStringValueWithDefault(String name);
    public String[] getAttributeStringMultiValuesWithDefault(String name);
    public int getAttributeIntegerValueWithDefault(String name);
    public long getAttributeLongValueWithDefault(String name);
    public boolean getAttributeBooleanValueWithDefault(String name);
    public Date getAttributeDateValueWithDefault(String name);
    public JSONObject getAttributeJSONValueWithDefault(String name);
    public IBaseObject getAttributeBaseObjectValueWithDefault(String name);

    /**
     * Looks up a definition by the same attribute name key that the getters take.
     */
    public IAttributeDefinition getAttributeDefinition(String name);
    public List<String> getAttributeNames();

    /**
     * @return Set of attribute/attrdef names
     */
    public Set<String> getAttributeNamesAndDefinedAttrNames();
    public boolean isAttributeEncrypted(String name);

    public boolean isComplete();
}
