/*
 * Stores a principal application attribute as three string keys inside a wrapped JSONObject, so
 * every getter and setter reads or writes that object rather than fields. merge copies a transfer
 * object into the JSON and turns its encryption flag code into lower-case text.
 * toPrincipalApplicationAttributeTO reads the values back and maps only "yes", in any case, to the
 * YES flag.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.PrincipalApplicationAttributeTO;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PrincipalApplicationAttribute implements IWrappedJSONObject, IPrincipalApplicationAttribute, IsSerializable, IHasTO {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
    /** JSON representation of internal structure. */
    private transient JSONObject json = new JSONObject();

    static Logger logger = Logger.getLogger(PrincipalApplicationAttribute.class);
    
    /**
     * These are instance fields rather than constants, and they hold the JSON keys that each
     * getter and setter pair shares.
     */
    String ATTR_Name = "Name";
    String ATTR_DefaultValue = "DefaultValue";
    String ATTR_Encryption = "Encryption";
    
	public PrincipalApplicationAttribute() {
		super();
	}

    /**
     * Keeps the given object by reference, so later setters write into the caller's JSONObject.
     */
    public PrincipalApplicationAttribute(JSONObject json) {
        setJSON(json);
    }

	@Override
	public JSONObject getJSON() {
		return json;
	}

	@Override
	public void setJSON(JSONObject json) {
		this.json = json;
	}
	
	public String getName() {
		try {
			// A missing key makes getString throw JSONException, which is logged at debug level
			// and turned into a null result; the other two getters behave the same way.
			return json.getString(ATTR_Name);
		} catch (JSONException e) {
			logger.debug("Exception is thrown when getName", e);
		}
		return null;
	}

	public void setName(String name) {
		JSONUtil.put(json, ATTR_Name, name);
	}

	public String getDefaultValue() {
		try {
			return json.getString(ATTR_DefaultValue);
		} catch (JSONException e) {
			logger.debug("Exception is thrown when getDefaultValue", e);
		}
		return null;
	}

	public void setDefaultValue(String defaultValue) {
		JSONUtil.put(json, ATTR_DefaultValue, defaultValue);
	}

	public String getEncryption() {
		try {
			return json.getString(ATTR_Encryption);
		} catch (JSONException e) {
			logger.debug("Exception is thrown when getEncryption", e);
		}
		return null;
	}

	public void setEncryption(String encryption) {
		JSONUtil.put(json, ATTR_Encryption, encryption);
	}

	@Override
	public void merge(ITransferObject to) {
		// The three-argument merge never reads params or cachedObjects, so passing null for both
		// has no effect on the result.
		merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		PrincipalApplicationAttributeTO p = (PrincipalApplicationAttributeTO) to;		
		setName(p.getName());
		setDefaultValue(p.getDefaultValue());
		// Stores the lower-cased text of the flag's code; toPrincipalApplicationAttributeTO later
		// compares this stored text with "yes".
		setEncryption(String.valueOf(p.getEncryptionFlag().getCode()).toLowerCase());
	}

	@Override
	public ITransferObject toTO() {
		return toPrincipalApplicationAttributeTO();
	}

	@Override
	public PrincipalApplicationAttributeTO toPrincipalApplicationAttributeTO() {
		// The literal is the receiver, so a null or missing encryption gives NO instead of
		// throwing. "YES" or "Yes" both give YES.
		AttributeTO.EncryptionFlag flag = "yes".equalsIgnoreCase(getEncryption()) ? AttributeTO.EncryptionFlag.YES : AttributeTO.EncryptionFlag.NO;
		
		PrincipalApplicationAttributeTO attr = new PrincipalApplicationAttributeTO(
				getName(), getDefaultValue(), flag);
			
		return attr;
	}
}
