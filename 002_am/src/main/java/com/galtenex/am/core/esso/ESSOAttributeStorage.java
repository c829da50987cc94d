/*
 * Keeps one resource's ESSO attributes as name/value strings in a JSONObject, and the resource
 * UUID is fixed at construction. The attribute definitions supply default values and encryption
 * flags, and values can be read back with or without those defaults. toESSOAttributeStorageTO,
 * also reached through toTO, turns the stored values into a transfer object. It lists defined
 * names before any extra stored names, leaves out empty values and masks encrypted ones.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ESSOAttributeStorageTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ESSOAttributeStorage 
implements IESSOAttributeStorage, IsSerializable 
{

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(ESSOAttributeStorage.class);
    
    
    /**
     * Placeholder that transfer objects and debug logs carry in place of an encrypted value, so
     * the stored value itself is not exposed there.
     */
    public static final String MASKED_VALUE = "******************";
    
    private String resourceUUID;
    
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.ESSOAttributeStorage;
    }

    
    
    
    public Map getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public ESSOAttributeStorage(String resource_uuid) {
        this.resourceUUID = resource_uuid;
    }
    
    public String getResourceUUID() {
        return resourceUUID;
    }
    
    private JSONObject _json = new JSONObject();
    
    public void setAttribute(String name, String value) {
        JSONUtil.put(_json, name, value);
    }
    
    public JSONObject getJSON() {
    	return _json;
    }
    
    private String getAttribute(String name, String defval) {
        if (_json != null) {
            return _json.optString(name, defval);
        }
        return defval;
    }
    
    /**
     * Defined names come first, even when nothing is stored for them, and stored keys without a
     * definition follow, so no name appears twice. For example, definitions {a,b} with stored keys
     * {b,c} give a, b, c.
     */
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        names.addAll(ATTRIBUTE_DEFINITIONS_MAP.keySet());
        Iterator nn = _json.keys();
        while (nn.hasNext()) {
            String n = (String) nn.next();
            if (! ATTRIBUTE_DEFINITIONS_MAP.containsKey(n)) {
                names.add(n);
            }
        }
        return names;
    }

    public String getAttributeStringValue(String name) {
        return getAttribute(name, null);
    }

    
    /**
     * Unknown names have no default, so a missing value gives null; the cast requires a defined
     * default to be a String.
     */
    public String getAttributeStringValueWithDefault(String name) {
        String defv = null;
        if (ATTRIBUTE_DEFINITIONS_MAP.containsKey(name)) {
            defv = (String) ATTRIBUTE_DEFINITIONS_MAP.get(name).getDefaultValue();
        }
        return getAttribute(name, defv);
    }

    private boolean isEncryptedAttribute(String name) {
        if (ATTRIBUTE_DEFINITIONS_MAP.containsKey(name)) {
            return ATTRIBUTE_DEFINITIONS_MAP.get(name).isEncrypted();
        } else {
            return false;
        }
    }
    
    public ESSOAttributeStorageTO toESSOAttributeStorageTO() {
        Map<String, BasicType> attributes = new HashMap<String, BasicType>();
        
        for (String i : getAttributeNames()) {
            
            final String value = getAttribute(i, null);
            
            // Values that TypeUtil.stringEmpty reports as empty are left out, so defined
            // attributes with no stored value do not appear in the result.
            if (!TypeUtil.stringEmpty(value, true)) {
                // Encrypted attributes carry MASKED_VALUE wrapped in a Password instead of the
                // stored value.
                if (isEncryptedAttribute(i)) {
                    attributes.put(i, BasicType.valueOf(new Password(MASKED_VALUE)));
                } else {
                    attributes.put(i, BasicType.valueOf(value));
                }
            }
        }
        
        return new ESSOAttributeStorageTO(attributes);
    }
    
    public ITransferObject toTO() {
        return toESSOAttributeStorageTO();
    }

}
