/*
 * Declares a launcher handler variant that appends a database entry and three text identifiers for
 * a prompt-driven login to the base attribute list, and drops the address and port entries. The
 * constructor replaces type ("sqlplus"), address (no default) and protocol ("jdbc", last argument
 * false). genAttributeDefinitionsAsList adds first and removes afterwards, so the returned list
 * holds the four new entries after the remaining base entries.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerSQLPlus extends UCMLauncherHandler {

	private String ATTR_DATABASE = "JSON_Database";
	private String ATTR_IDENTIFIER_USERNAME = "JSON_UserNameIdentifier";
	private String ATTR_IDENTIFIER_PASSWORD = "JSON_PasswordIdentifier";
	private String ATTR_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";
	
	/**
	 * The database default is the literal text "$targetDatabase", the same default the other
	 * database variant uses.
	 */
	private AttributeDefinition DEF_DATABASE =
			new AttributeDefinition(ATTR_DATABASE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("$targetDatabase");
	/**
	 * The three identifier defaults are plain lower-case phrases ("enter user-name", "enter
	 * password", "connected to"), not patterns.
	 */
	private AttributeDefinition DEF_IDENTIFIER_USERNAME =
			new AttributeDefinition(ATTR_IDENTIFIER_USERNAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("enter user-name");
	private AttributeDefinition DEF_IDENTIFIER_PASSWORD =
			new AttributeDefinition(ATTR_IDENTIFIER_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("enter password");
	private AttributeDefinition DEF_IDENTIFIER_LOGIN_SUCCESS =
			new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("connected to");

	public UCMLauncherHandlerSQLPlus() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("sqlplus");
		
		// Address is rebuilt without a default and then removed from the list in
		// genAttributeDefinitionsAsList.
		this.DEF_TR_ADDRESS =
				new AttributeDefinition("JSON_TRAddress", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
		
		this.DEF_PROTOCOL =
			new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue("jdbc");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		attributeDefinitions.add(this.DEF_DATABASE);
		attributeDefinitions.add(this.DEF_IDENTIFIER_USERNAME);
		attributeDefinitions.add(this.DEF_IDENTIFIER_PASSWORD);
		attributeDefinitions.add(this.DEF_IDENTIFIER_LOGIN_SUCCESS);
		
		// List.remove matches by equals, so each call drops an entry only when the base list holds
		// this definition or an equal one, and otherwise does nothing.
		attributeDefinitions.remove(this.DEF_TR_ADDRESS);
		attributeDefinitions.remove(this.DEF_TR_PORT);
		
		return attributeDefinitions;
	}

}
