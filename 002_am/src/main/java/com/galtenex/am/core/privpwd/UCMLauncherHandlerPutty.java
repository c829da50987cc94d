/*
 * Declares a launcher handler variant for a text-session login that extends the base attribute
 * list with prompt keywords, success identifiers and an su step. The constructor replaces type,
 * protocol and port: protocol may be ssh or telnet and defaults to ssh, and port defaults to
 * "$targetPort|22". genAttributeDefinitionsAsList appends the replaced protocol definition and
 * then the seven local definitions, in the order of its add calls.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerPutty extends UCMLauncherHandler {

	private String ATTR_KEYWORD_USERNAME = "JSON_UsernameKeyword";
	private String ATTR_KEYWORD_PASSWORD = "JSON_PasswordKeyword";
	private String ATTR_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";
	private String ATTR_SU_COMMAND = "JSON_suCommand";
	private String ATTR_KEYWORD_SU_PASSWORD = "JSON_suPasswordKeyword";
	private String ATTR_SU_PASSWORD = "JSON_suPassword";
	private String ATTR_IDENTIFIER_SU_LOGIN_SUCCESS = "JSON_suLoginSuccessIdentifier";
	
	/**
	 * The keyword defaults use regular-expression syntax wrapped in .* on both sides, and the
	 * su-password keyword below reuses the same pattern as the password keyword.
	 */
	private AttributeDefinition DEF_KEYWORD_USERNAME = 
			new AttributeDefinition(ATTR_KEYWORD_USERNAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(".*[U|u]sername.*");
	private AttributeDefinition DEF_KEYWORD_PASSWORD = 
			new AttributeDefinition(ATTR_KEYWORD_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(".*[P|p]assword.*");
	/**
	 * The login-success identifier defaults to the single character $, and the su-login-success
	 * identifier further down defaults to #.
	 */
	private AttributeDefinition DEF_IDENTIFIER_LOGIN_SUCCESS = 
			new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("$");
	/**
	 * Both su defaults keep a $-prefixed token inside the text ("su $suUsername", "$suPassword");
	 * no substitution is done on them here.
	 */
	private AttributeDefinition DEF_SU_COMMAND =
			new AttributeDefinition(ATTR_SU_COMMAND, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("su $suUsername");
	private AttributeDefinition DEF_SU_PASSWORD =
			new AttributeDefinition(ATTR_SU_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("$suPassword");
	private AttributeDefinition DEF_KEYWORD_SU_PASSWORD = 
			new AttributeDefinition(ATTR_KEYWORD_SU_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(".*[P|p]assword.*");
	private AttributeDefinition DEF_IDENTIFIER_SU_LOGIN_SUCCESS =
			new AttributeDefinition(ATTR_IDENTIFIER_SU_LOGIN_SUCCESS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("#");
	
	public UCMLauncherHandlerPutty() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("putty");
		
		// Here the protocol definition's last constructor argument is true, where the terminal and
		// database variants pass false.
		this.DEF_PROTOCOL =
			new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setChoiceList(new String[] {"ssh","telnet"})
			.setDefaultValue("ssh");
		
		// replace swaps only the second token, so the default becomes "$targetPort|22".
		this.DEF_TR_PORT =
			new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(("$targetPort|$defaultTargetPort").replace("$defaultTargetPort", "22"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		// The protocol definition assigned in the constructor is appended explicitly, ahead of all
		// login settings.
		attributeDefinitions.add(this.DEF_PROTOCOL);
		attributeDefinitions.add(this.DEF_KEYWORD_USERNAME);
		attributeDefinitions.add(this.DEF_KEYWORD_PASSWORD);
		attributeDefinitions.add(this.DEF_IDENTIFIER_LOGIN_SUCCESS);
		attributeDefinitions.add(this.DEF_SU_COMMAND);
		// List order follows these add calls, so the su-password keyword precedes the su-password
		// value even though the fields are declared the other way round.
		attributeDefinitions.add(this.DEF_KEYWORD_SU_PASSWORD);
		attributeDefinitions.add(this.DEF_SU_PASSWORD);
		attributeDefinitions.add(this.DEF_IDENTIFIER_SU_LOGIN_SUCCESS);
		
		return attributeDefinitions;
	}
	
}
