/*
 * Describes the attributes of a launcher whose type defaults to "teraTerm", with a protocol
 * restricted to "ssh" or "telnet". The constructor replaces the inherited type, protocol and port
 * definitions. genAttributeDefinitionsAsList extends the superclass list with the protocol and
 * seven definitions: username and password keywords, a login-success identifier, and the su
 * command, su password keyword, su password and su success identifier. All extra definitions are
 * non-encrypted strings created with the flag true, and their defaults are stored as literal text.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerTeraTerm extends UCMLauncherHandler {
	private String ATTR_KEYWORD_USERNAME = "JSON_UsernameKeyword";
	private String ATTR_KEYWORD_PASSWORD = "JSON_PasswordKeyword";
	private String ATTR_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";

	private String ATTR_SU_COMMAND = "JSON_suCommand";
	private String ATTR_KEYWORD_SU_PASSWORD = "JSON_suPasswordKeyword";
	private String ATTR_SU_PASSWORD = "JSON_suPassword";
	private String ATTR_IDENTIFIER_SU_LOGIN_SUCCESS = "JSON_suLoginSuccessIdentifier";
	
	/**
	 * The keyword defaults are pattern-like strings, for example ".*[U|u]sername.*". They are
	 * stored verbatim, and this class never evaluates them.
	 */
	private AttributeDefinition DEF_KEYWORD_USERNAME = new AttributeDefinition(ATTR_KEYWORD_USERNAME, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue(".*[U|u]sername.*");
	private AttributeDefinition DEF_KEYWORD_PASSWORD = new AttributeDefinition(ATTR_KEYWORD_PASSWORD, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue(".*[P|p]assword.*");
	private AttributeDefinition DEF_IDENTIFIER_LOGIN_SUCCESS = new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("$");
	private AttributeDefinition DEF_SU_COMMAND = new AttributeDefinition(ATTR_SU_COMMAND, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("su $suUsername");
	private AttributeDefinition DEF_SU_PASSWORD = new AttributeDefinition(ATTR_SU_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("$suPassword");
	private AttributeDefinition DEF_KEYWORD_SU_PASSWORD = new AttributeDefinition(ATTR_KEYWORD_SU_PASSWORD,AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(".*[P|p]assword.*");
	private AttributeDefinition DEF_IDENTIFIER_SU_LOGIN_SUCCESS = new AttributeDefinition(ATTR_IDENTIFIER_SU_LOGIN_SUCCESS, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("#");
	
	public UCMLauncherHandlerTeraTerm() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("teraTerm");
		// setChoiceList limits the values offered to "ssh" and "telnet", with "ssh" preselected.
		// The chained setters return the definition, so the result can be assigned directly.
		DEF_PROTOCOL= new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setChoiceList(new String[] { "ssh", "telnet" }).setDefaultValue("ssh");
		// The port default does not depend on the chosen protocol. Even with "telnet" it stays
		// "$targetPort|22" after the replace.
		DEF_TR_PORT	= new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "22"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		// The base list is extended in place. Appended order is protocol, the two keywords, the
		// login identifier, then the four su definitions.
		List<IAttributeDefinition> attrDefs = super.genAttributeDefinitionsAsList();
		
		attrDefs.add(DEF_PROTOCOL);
		attrDefs.add(DEF_KEYWORD_USERNAME);
		attrDefs.add(DEF_KEYWORD_PASSWORD);
		attrDefs.add(DEF_IDENTIFIER_LOGIN_SUCCESS);
		attrDefs.add(DEF_SU_COMMAND);
		attrDefs.add(DEF_KEYWORD_SU_PASSWORD);
		attrDefs.add(DEF_SU_PASSWORD);
		attrDefs.add(DEF_IDENTIFIER_SU_LOGIN_SUCCESS);
		
		return attrDefs;
	}
}
