/*
 * Builds the attribute set for a launcher handler whose transport type defaults to "http_basic":
 * the parent's definitions plus matching URL, login-success URL and login-success identifier, all
 * string-typed and unencrypted, with the port definition taken out. It does not override
 * genLoginInfo, so it has no identifier-splitting step of its own.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerIEWithBasicAuthentication extends UCMLauncherHandler {
	private String ATTR_MATCHING_URL = "JSON_MatchingURL";
	private String ATTR_LOGIN_SUCCESS_URL = "JSON_LoginSuccessURL";
	private String ATTR_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";

	public UCMLauncherHandlerIEWithBasicAuthentication() {
		super();
		// These replace the inherited definitions after super() returns; the protocol is limited
		// to "https" or "http" and defaults to "http".
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("http_basic");
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] {"https", "http"}).setDefaultValue("http");
	}

	private AttributeDefinition DEF_MATCHING_URL = new AttributeDefinition(ATTR_MATCHING_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_LOGIN_SUCCESS_URL = new AttributeDefinition(ATTR_LOGIN_SUCCESS_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	private AttributeDefinition DEF_IDENTIFIER_LOGIN_SUCCESS = new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		attributeDefinitions.add(DEF_MATCHING_URL);
		attributeDefinitions.add(DEF_LOGIN_SUCCESS_URL);
		attributeDefinitions.add(DEF_IDENTIFIER_LOGIN_SUCCESS);
		// The port definition is removed after the additions; List.remove leaves the list
		// unchanged if no element equals it.
		attributeDefinitions.remove(DEF_TR_PORT);
		return attributeDefinitions;
	}
}
