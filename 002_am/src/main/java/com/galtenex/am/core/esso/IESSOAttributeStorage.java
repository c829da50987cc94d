/*
 * Declares a storage of named string attributes tied to a resource UUID, exposed as names, values,
 * JSON and a transfer object. Its schema is a generated array of per-profile definitions with a
 * lookup map.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IHasAttributeDefinitions;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ESSOAttributeStorageTO;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IESSOAttributeStorage extends IsSerializable, IHasAttributeDefinitions {
    /**
     * Encrypted MULTISTRING. It must be declared before ATTRIBUTE_DEFINITIONS because
     * buildDefinitions reads it while the interface initializes.
     */
    public static final AttributeDefinition _DEF_pwd =
		new AttributeDefinition("%pwd", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.YES, false);

    // Builds %pwd followed by per-profile password, profile name and last-modified definitions
    static class AM4Compat {
    	static final int MAX_PROFILES = 108;
    	private static AttributeDefinition[] buildDefinitions() {
			// The length is 1 + 3*108 = 325. Profile i's password is at index i, its name at 108+i
			// and its last-modified value at 216+i; for example, profile 1 uses indexes 1, 109 and
			// 217.
			AttributeDefinition[] attrs = new AttributeDefinition[1 + 3*MAX_PROFILES];
			int index = 0;
			attrs[index++] = _DEF_pwd;
			for (int i = 1; i <= MAX_PROFILES; i++) {
			    attrs[index++] = new AttributeDefinition("%pwd." + i,
				    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false)
				    	.setDefaultValue("");
			}
			for (int i = 1; i <= MAX_PROFILES; i++) {
			    // Only the per-profile passwords are encrypted. Names default to Profile 1 through
			    // Profile 108, and the other defaults are empty strings.
			    attrs[index++] = new AttributeDefinition("%profilename." + i,
				    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
				    	.setDefaultValue("Profile " + i);
			}
			for (int i = 1; i <= MAX_PROFILES; i++) {
			    attrs[index++] = new AttributeDefinition("%pwd.lastModified." + i,
				    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
				    	.setDefaultValue("");
			}
			return attrs;
	    }
    }
    
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = AM4Compat.buildDefinitions();

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public ESSOAttributeStorageTO toESSOAttributeStorageTO();
	
	public List<String> getAttributeNames();
	
	public String getResourceUUID();
	public void setAttribute(String key, String value);
	public JSONObject getJSON();
	
	public String getAttributeStringValue(String name);
}
