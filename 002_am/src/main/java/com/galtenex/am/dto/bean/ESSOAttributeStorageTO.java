/*
 * Stores attribute values as BasicType wrappers keyed by name, and defines key prefix constants
 * and an enum of four user or group and application or application group pairings. Writes go
 * through setAttributeValue or setAttributes, which decide for each key whether the value is kept
 * as a plain string or as a Password. Reads unwrap the value through BasicType helpers.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ESSOAttributeStorageTO implements ITransferObject {
    private static final long serialVersionUID = 1L;

    public enum OptionTO {
        UserAndApplication,
        UserAndApplicationGroup,
        GroupAndApplication,
        GroupAndApplicationGroup
    }

    /**
     * setAttributes stores any key beginning with this prefix as a Password. Keys built with
     * ATTR_PREFIX_PWD_LAST_MODIFIED begin with it too.
     */
    public static final String ATTR_PREFIX_PWD = "%pwd.";

    public static final String ATTR_PREFIX_PROFILENAME = "%profilename.";

    public static final String ATTR_PREFIX_PWD_LAST_MODIFIED = "%pwd.lastModified.";

    public static final String ATTR_DEFAULT_PREFIX_PROFILENAME = "Profile ";

    private Map<String, BasicType> attributes = new HashMap<>();

    public ESSOAttributeStorageTO() {

    }

    /**
     * A null map keeps the empty default. Otherwise the caller's map is used as given, not copied.
     */
    public ESSOAttributeStorageTO(Map<String, BasicType> attributes) {
        if(attributes!=null)
            this.attributes=attributes;
    }

    public Map<String, BasicType> getAttributes() {
        // return a copy to only allow modifications via set<>() API
        return new HashMap<String, BasicType>(this.attributes);
    }

    /**
     * A key becomes a Password when it has the %pwd. prefix or already holds a Password value. For
     * example, "%pwd.app1" and a key set earlier through the Password overload are both wrapped as
     * Password, while "user" stays a string. A null map does nothing.
     */
    public void setAttributes(Map<String, String> attributes) {
        if (attributes != null) {
            for (Map.Entry<String, String> e: attributes.entrySet()) {
                if (e.getKey().startsWith(ATTR_PREFIX_PWD) || (this.attributes.get(e.getKey()) != null && this.attributes.get(e.getKey()).getValue() instanceof Password)) {
                    this.setAttributeValue(e.getKey(), new Password(e.getValue()));
                }
                else {
                    this.setAttributeValue(e.getKey(), e.getValue());
                }
            }
        }
    }

    public void setAttributeValue(String key, String value) {
        if ((value == null || value.trim().length() == 0)) {
            this.attributes.remove(key);
        }
        this.attributes.put(key, BasicType.valueOf(value));
    }

    public void setAttributeValue(String key, Password value) {
        if ((value == null || value.getClearValue() == null || value.getClearValue().trim().length() == 0)) {
            this.attributes.remove(key);
        }
        this.attributes.put(key, BasicType.valueOf(value));
    }

    /**
     * An absent key passes null to BasicType.getStringValue.
     */
    public String getAttributeStringValue(String key) {
        return BasicType.getStringValue(this.attributes.get(key));
    }

    public Password getAttributePasswordValue(String key) {
        return BasicType.getPasswordValue(this.attributes.get(key));
    }

    /**
     * Returns a copy of the key set, so removing names from it leaves the stored attributes
     * unchanged.
     */
    public Collection<String> getAttributeNames() {
        return new HashSet<>(this.attributes.keySet());
    }
}
