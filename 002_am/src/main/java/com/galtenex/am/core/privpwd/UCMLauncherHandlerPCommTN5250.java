/*
 * Declares a launcher handler variant that keeps the base handler's attribute list and appends
 * eleven terminal-screen settings. These are a terminal type; an identifier, row and action key
 * for the user-name step; the same three for the password step; and an identifier and row each for
 * the login-success and logout checks. The constructor runs the base constructor first and then
 * replaces three inherited definitions (type, protocol, port) with values for this variant.
 * genAttributeDefinitionsAsList then adds the local definitions after every base entry, in the
 * order its add calls are written.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerPCommTN5250 extends UCMLauncherHandler {

	// Json File - Keywords - Names
	
	private String ATTR_TERMINAL_TYPE = "JSON_TerminalType";
	private String ATTR_LOGIN_USERNAME_IDENTIFIER = "JSON_Login_UserName.Identifier";
	/**
	 * Row keys map to INTEGER definitions below, while the identifier and action-key keys map to
	 * STRING definitions.
	 */
	private String ATTR_LOGIN_USERNAME_ROW = "JSON_Login_UserName.Row";
	private String ATTR_LOGIN_USERNAME_ACTION_KEY = "JSON_Login_UserName.ActionKey";
	private String ATTR_LOGIN_PASSWORD_IDENTIFIER = "JSON_Login_Password.Identifier";
	private String ATTR_LOGIN_PASSWORD_ROW = "JSON_Login_Password.Row";
	private String ATTR_LOGIN_PASSWORD_ACTION_KEY = "JSON_Login_Password.ActionKey";
	private String ATTR_LOGIN_SUCCESS_IDENTIFIER = "JSON_LoginSuccess.Identifier";
	private String ATTR_LOGIN_SUCCESS_ROW = "JSON_LoginSuccess.Row";
	private String ATTR_LOGOUT_IDENTIFIER = "JSON_Logout.Identifier";
	private String ATTR_LOGOUT_ROW = "JSON_Logout.Row";

	// Json File - Attribute Definition - Def
	
	private AttributeDefinition DEF_TERMINAL_TYPE = 
			new AttributeDefinition(ATTR_TERMINAL_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("5250");
	/**
	 * Instance initializers run in text order after super() returns, so every ATTR_ key above is
	 * already set when these definitions read it; each handler instance builds its own set of
	 * definitions.
	 */
	private AttributeDefinition DEF_LOGIN_USERNAME_IDENTIFIER = 
			new AttributeDefinition(ATTR_LOGIN_USERNAME_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("Username/Benutzer");
	/**
	 * The user-name and password rows both default to 4, so by default the two steps differ only
	 * in identifier text and action key.
	 */
	private AttributeDefinition DEF_LOGIN_USERNAME_ROW = 
			new AttributeDefinition(ATTR_LOGIN_USERNAME_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(new Integer(4));
	/**
	 * Action keys are stored as bracketed tokens: the user-name step defaults to [TAB] and the
	 * password step to [ENTER].
	 */
	private AttributeDefinition DEF_LOGIN_USERNAME_ACTION_KEY = 
			new AttributeDefinition(ATTR_LOGIN_USERNAME_ACTION_KEY, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("[TAB]");
	private AttributeDefinition DEF_LOGIN_PASSWORD_IDENTIFIER = 
			new AttributeDefinition(ATTR_LOGIN_PASSWORD_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("Password");
	private AttributeDefinition DEF_LOGIN_PASSWORD_ROW = 
			new AttributeDefinition(ATTR_LOGIN_PASSWORD_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(new Integer(4));
	private AttributeDefinition DEF_LOGIN_PASSWORD_ACTION_KEY = 
			new AttributeDefinition(ATTR_LOGIN_PASSWORD_ACTION_KEY, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("[ENTER]");
	/**
	 * The default is kept as one string, '|' included; nothing here splits it.
	 */
	private AttributeDefinition DEF_LOGIN_SUCCESS_IDENTIFIER = 
			new AttributeDefinition(ATTR_LOGIN_SUCCESS_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("Sign-on Information|GUEST");
	/**
	 * The login-success row and the logout row both default to 1.
	 */
	private AttributeDefinition DEF_LOGIN_SUCCESS_ROW = 
			new AttributeDefinition(ATTR_LOGIN_SUCCESS_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(new Integer(1));
	private AttributeDefinition DEF_LOGOUT_IDENTIFIER = 
			new AttributeDefinition(ATTR_LOGOUT_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("Welcome to the best known public AS/400");
	private AttributeDefinition DEF_LOGOUT_ROW = 
			new AttributeDefinition(ATTR_LOGOUT_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(new Integer(1));
	
	public UCMLauncherHandlerPCommTN5250() {
		// The base constructor must run before the assignments below, so whatever it left in these
		// inherited fields is overwritten.
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("pcomm");
		// Protocol may only take the values ssh or telnet and defaults to telnet; its last
		// constructor argument is false, unlike the type definition's true.
		this.DEF_PROTOCOL = 
			new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setChoiceList(new String[] {"ssh","telnet"})
			.setDefaultValue("telnet");
		// Only the second token is substituted, so the default becomes the text "$targetPort|23",
		// with $targetPort left literally in place.
		this.DEF_TR_PORT = 
			new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(("$targetPort|$defaultTargetPort").replace("$defaultTargetPort", "23"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		// The base list must accept add calls, or these appends would throw
		// UnsupportedOperationException; everything added here lands after all base entries.
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		attributeDefinitions.add(this.DEF_TERMINAL_TYPE);

		attributeDefinitions.add(this.DEF_LOGIN_USERNAME_IDENTIFIER);
		attributeDefinitions.add(this.DEF_LOGIN_USERNAME_ROW);
		attributeDefinitions.add(this.DEF_LOGIN_USERNAME_ACTION_KEY);

		attributeDefinitions.add(this.DEF_LOGIN_PASSWORD_IDENTIFIER);
		attributeDefinitions.add(this.DEF_LOGIN_PASSWORD_ROW);
		attributeDefinitions.add(this.DEF_LOGIN_PASSWORD_ACTION_KEY);

		attributeDefinitions.add(this.DEF_LOGIN_SUCCESS_IDENTIFIER);
		attributeDefinitions.add(this.DEF_LOGIN_SUCCESS_ROW);

		attributeDefinitions.add(this.DEF_LOGOUT_IDENTIFIER);
		attributeDefinitions.add(this.DEF_LOGOUT_ROW);

		// The same list object received from the base call is returned, now with eleven more
		// entries.
		return attributeDefinitions;
	}

}
