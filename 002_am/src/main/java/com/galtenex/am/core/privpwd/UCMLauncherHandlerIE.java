/*
 * Defines the attribute set for a launcher handler whose transport type defaults to "http", and
 * turns the configured values into a login-info map. genLoginInfo walks the list from
 * genAttributeDefinitionsAsList and reads each value through getJsonValue. It copies most values
 * under their name with "JSON_" removed. The three form-identifier attributes are instead split by
 * parseHtmlIdentifier into key=value parts, and genJsonIdentifierHeader supplies the UserID,
 * Password or Submit prefix for the keys those parts produce.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UCMLauncherHandlerIE extends UCMLauncherHandler {
	private Logger logger = Logger.getLogger(UCMLauncherHandlerIE.class);
	private String ATTR_APPLICATION_TITLE = "JSON_ApplicationTitle";
	private String ATTR_MATCHING_URL = "JSON_MatchingURL";
	private String ATTR_LOGIN_SUCCESS_URL = "JSON_LoginSuccessURL";
	private String ATTR_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";
	/**
	 * These three names, unlike the others, carry no "JSON_" prefix; genLoginInfo matches them by
	 * name to send their values through the identifier parser instead of copying them whole.
	 */
	private String ATTR_IDENTIFIER_USERID = "UserIDIdentifier";
	private String ATTR_IDENTIFIER_PASSWORD = "PasswordIdentifier";
	private String ATTR_IDENTIFIER_SUBMIT = "SubmitIdentifier";

	public UCMLauncherHandlerIE() {
		super();
		// These lines run after super() returns and after the field initializers below, and
		// replace the inherited type and protocol definitions, so the type defaults to "http" and
		// the protocol offers only "https" or "http".
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("http");
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] {"https", "http"}).setDefaultValue("http");
	}

	/**
	 * Instance fields initialize in textual order, so these definitions must stay below the ATTR_
	 * name fields; moved above them, each would be built with a null name.
	 */
	private AttributeDefinition DEF_APPLICATION_TITLE = new AttributeDefinition(ATTR_APPLICATION_TITLE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_MATCHING_URL = new AttributeDefinition(ATTR_MATCHING_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_LOGIN_SUCCESS_URL = new AttributeDefinition(ATTR_LOGIN_SUCCESS_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_IDENTIFIER_LOGIN_SUCCESS = new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_IDENTIFIER_USERID = new AttributeDefinition(ATTR_IDENTIFIER_USERID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_IDENTIFIER_PASSWORD = new AttributeDefinition(ATTR_IDENTIFIER_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_IDENTIFIER_SUBMIT = new AttributeDefinition(ATTR_IDENTIFIER_SUBMIT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		attributeDefinitions.add(DEF_APPLICATION_TITLE);
		attributeDefinitions.add(DEF_MATCHING_URL);
		attributeDefinitions.add(DEF_LOGIN_SUCCESS_URL);
		attributeDefinitions.add(DEF_IDENTIFIER_LOGIN_SUCCESS);
		attributeDefinitions.add(DEF_IDENTIFIER_USERID);
		attributeDefinitions.add(DEF_IDENTIFIER_PASSWORD);
		attributeDefinitions.add(DEF_IDENTIFIER_SUBMIT);
		// The port definition is removed after the additions; List.remove leaves the list
		// unchanged if no element equals it.
		attributeDefinitions.remove(DEF_TR_PORT);
		return attributeDefinitions;
	}

	/**
	 * Builds the launcher login info; HTML identifier attributes are split into their parts.
	 * @return login info keyed by JSON name
	 */
	@Override
	public Map<String, UCMLauncherLoginInfoTO> genLoginInfo(){
		Map<String, UCMLauncherLoginInfoTO> res = new HashMap<String, UCMLauncherLoginInfoTO>();
		String header = "JSON_";
		for(IAttributeDefinition attributeDefinition : this.genAttributeDefinitionsAsList()){
			String key = attributeDefinition.getName();
			// Identifier values are split rather than copied:
			// "Type=HtmlIndex;Tag=input;TagIndex=2" on UserIDIdentifier becomes the two entries
			// UserIDTag="input" and UserIDTagIndex="2", while an empty value parses to an empty
			// map and adds nothing.
			if(key.equals(this.ATTR_IDENTIFIER_USERID) || key.equals(this.ATTR_IDENTIFIER_PASSWORD) || key.equals(this.ATTR_IDENTIFIER_SUBMIT)){
				String attrValue = getJsonValue(attributeDefinition);
				Map<String, String> valueMap = parseHtmlIdentifier(attrValue);
				if(valueMap != null && !valueMap.isEmpty()){
					String type = valueMap.get("Type");
					String jsonHeader = genJsonIdentifierHeader(key);
					try {
						// A value with no Type part leaves type null, so this call throws
						// NullPointerException, which the catch below logs, and no entry is added
						// for that identifier.
						if (type.equals("HtmlJavascript")){
							String jsonKey = jsonHeader + "JS";
							String jsonValue = valueMap.get("JS");
							res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
						}else if(type.equals("HtmlIndex")){
							String jsonKey = jsonHeader + "Tag";
							String jsonValue = valueMap.get("Tag");
							res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
							jsonKey = jsonHeader + "TagIndex";
							jsonValue = valueMap.get("TagIndex");
							res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
						}else{
							String jsonKey = jsonHeader + "TagAttribute";
							String jsonValue = valueMap.get("TagAttribute");
							res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
							jsonKey = jsonHeader + "TagAttributeValue";
							jsonValue = valueMap.get("TagAttributeValue");
							res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
						}
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}else {
				// String.replace removes every "JSON_" occurrence, not only the leading one;
				// "JSON_MatchingURL" becomes "MatchingURL", and names without the prefix are kept
				// as they are.
				String jsonKey = key.startsWith("JSON_") ? key.replace("JSON_", "") : key;
				String jsonValue = getJsonValue(attributeDefinition);
				// Null or empty values are skipped, so an unset attribute leaves no key; in the
				// HashMap a later attribute with the same key overwrites an earlier one.
				if(jsonValue != null && !jsonValue.isEmpty()){
					try {
						res.put(jsonKey, new UCMLauncherLoginInfoTO(jsonValue));
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns an empty string for any name other than the three identifiers, which would leave
	 * bare keys such as "Tag".
	 */
	private String genJsonIdentifierHeader(String key) {
		String res = "";
		if (key.equals(this.ATTR_IDENTIFIER_USERID)) {
			res = "UserID";
		}else if (key.equals(this.ATTR_IDENTIFIER_PASSWORD)) {
			res = "Password";
		}else if (key.equals(this.ATTR_IDENTIFIER_SUBMIT)) {
			res = "Submit";
		}
		return res;
	}

	private Map<String, String> parseHtmlIdentifier(String identifier) {
		Map<String, String> map = new HashMap<String, String>();
		if (identifier != null && !identifier.isEmpty()) {
			// String.split drops trailing empty strings, so "Type=HtmlJavascript;JS=f();" yields
			// two entries, while a middle empty segment as in "a;;b" still yields an entry with an
			// empty key.
			String[] arrPreviousSelected = identifier.split(";");
			if (arrPreviousSelected != null && arrPreviousSelected.length > 0) {
				for (String tmp : arrPreviousSelected) {
					// entries are key=value; an entry without '=' gets an empty value
					int idx = tmp.indexOf("=");
					// Only the first '=' splits an entry, so "JS=a=b" gives key "JS" and value
					// "a=b"; a repeated key keeps its last value.
					String key = tmp.substring(0, idx > -1 ? idx : tmp.length());
					String value = "";
					if (idx > -1) {
						value = tmp.substring(idx+1);
					}
					map.put(key, value);
				}
			}
		}
		return map;
	}
}
