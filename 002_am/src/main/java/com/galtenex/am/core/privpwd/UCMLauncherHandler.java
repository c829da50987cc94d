/*
 * Defines the attribute set a launcher exposes and turns a launcher's attribute values into a
 * string map of login info. Subclasses change defaults by reassigning the protected definition
 * fields in their constructors, and they extend the set by overriding
 * genAttributeDefinitionsAsList. Because the list is rebuilt from the fields on each call, those
 * reassignments take effect. initialize must run first, since genLoginInfo and the typed
 * getJsonValue read the stored launcher.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UCMLauncherHandler implements IUCMLauncherHandler {
	private Logger logger = Logger.getLogger(UCMLauncherHandler.class);
	
	protected IServerContext ctx;
	protected IUCMLauncher launcher;
	
	protected AttributeDefinition DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	protected AttributeDefinition DEF_TR_ADDRESS = new AttributeDefinition("JSON_TRAddress", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
									.setDefaultValue("$targetAddress");
	/**
	 * The replace fills in the port fallback and gives the default "$targetPort|0"; subclasses
	 * rebuild this definition with their own number.
	 */
	protected AttributeDefinition DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
									.setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "0"));
	
	protected AttributeDefinition DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
									.setChoiceList(new String[] {"ssh","telnet", "jdbc", "ftp", "http", "https"});
	protected AttributeDefinition DEF_SHOW_IN_WORKSTATION = new AttributeDefinition("ShowInWorkStation", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
									.setDefaultValue(true);
	protected AttributeDefinition DEF_CUSTOM_PLUGIN = new AttributeDefinition("JSON_IsCustomPlugin", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
									.setDefaultValue(false);
	/**
	 * Returns a fresh list on each call, so subclasses can append to it without changing the base
	 * fields; the order here is the order getAttributeDefinitions returns.
	 */
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = new ArrayList<IAttributeDefinition>();
		attributeDefinitions.add(DEF_TR_TYPE);
		attributeDefinitions.add(DEF_TR_ID);
		attributeDefinitions.add(DEF_TR_ADDRESS);
		attributeDefinitions.add(DEF_TR_PORT);
		
		attributeDefinitions.add(DEF_CRED_ID);
		attributeDefinitions.add(DEF_USERNAME);
		attributeDefinitions.add(DEF_PASSWORD);
		
		attributeDefinitions.add(DEF_PROTOCOL);
		attributeDefinitions.add(DEF_CHECKOUT_DURATION);
		attributeDefinitions.add(DEF_LAUNCHING_TIMEOUT);
		attributeDefinitions.add(DEF_SHOW_IN_WORKSTATION);
		attributeDefinitions.add(DEF_CUSTOM_PLUGIN);
		
		return attributeDefinitions;
	}
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		launcher = (IUCMLauncher) baseObj;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return AttributeDefinition.arrayAsDefinitionMap(this.getAttributeDefinitions());
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		List<IAttributeDefinition> attributeDefinitions = genAttributeDefinitionsAsList();
		return attributeDefinitions.toArray(new IAttributeDefinition[attributeDefinitions.size()]);
	}

	@Override
	public Map<String, UCMLauncherLoginInfoTO> genLoginInfo() {
		Map<String, UCMLauncherLoginInfoTO> res = new HashMap<String, UCMLauncherLoginInfoTO>();
		String header = "JSON_";
		Map<String, UCMLauncherLoginInfoTO> sub = new HashMap<String, UCMLauncherLoginInfoTO>();
		for (String key : launcher.getAttributeNamesAndDefinedAttrNames()) {
			Object value = launcher.getAttributeValueWithDefault(key);
			// The "JSON_" text is removed from the output key, so "JSON_TRPort" becomes "TRPort",
			// while "ShowInWorkStation" keeps its name.
			key  = key.startsWith(header) ? key.replace(header, "") : key; 
			
			// A null attribute value is skipped, as are empty strings.
			String jsonValue = value == null ? null : getJsonValue(value);
			if (jsonValue == null || jsonValue.isEmpty())
				continue;
			try {
				// keys of the form "group.name" are collected into a nested value map
				int idx = key.indexOf(".");
				if (idx > -1) {
					// Splits at the first dot only, so "db.opt.x" gives group "db" and inner key
					// "opt.x".
					String subKey = key.substring(0, idx);
					String jsonSubkey = key.substring(idx + 1);
					
					// The inner map is created once per group and shared by every later key of
					// that group.
					if (!sub.containsKey(subKey)) {
						sub.put(subKey, new UCMLauncherLoginInfoTO(new HashMap<String, String>()));
					}
					sub.get(subKey).getValueMap().put(jsonSubkey, jsonValue);
				} else {
					// A later plain key with the same name replaces the earlier entry.
					res.put(key, new UCMLauncherLoginInfoTO(jsonValue));
				}
			} catch (Exception e) {
				logger.error(e);
			}			
		}
		
		// Groups are merged last, so a group named like a plain key overwrites that plain entry in
		// the result.
		Set<String> keys = sub.keySet();
		for (String key : keys) {
			res.put(key, sub.get(key));
		}
		
		return res;
	}
	
	protected String getJsonValue(Object value) {
		String jsonValue = "";
		// Booleans become "1" or "0"; every other value uses String.valueOf, so an Integer 21
		// gives "21".
		if (value instanceof Boolean) {
			jsonValue = ((Boolean) value) ? "1" : "0";
		} else {
			jsonValue = String.valueOf(value);
		}
		return jsonValue;
	}
	
	/**
	 * Reads the value through the launcher's getter for the definition's declared type; a data
	 * type other than STRING, INTEGER or BOOLEAN leaves the empty string.
	 */
	protected String getJsonValue(IAttributeDefinition attributeDefinition) {
		String jsonValue = "";
		AttributeTO.DataType datatype = attributeDefinition.getDataType();
		String key = attributeDefinition.getName();
		if (datatype == AttributeTO.DataType.STRING) {
			jsonValue = launcher.getAttributeStringValueWithDefault(key);
		} else if (datatype == AttributeTO.DataType.INTEGER) {
			jsonValue = String.valueOf(launcher.getAttributeIntegerValueWithDefault(key));
		} else if (datatype == AttributeTO.DataType.BOOLEAN) {
			jsonValue = launcher.getAttributeBooleanValueWithDefault(key) ? "1" : "0";
		}
		return jsonValue;
	}
	
}
