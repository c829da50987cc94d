/*
 * Builds the attribute set for a launcher handler whose transport type defaults to "pcomm",
 * describing a scripted 3270 terminal login as a series of screen steps. Each step (pre-login,
 * user name, password, login success, logout) is given as text to look for and an integer row. The
 * pre-login, user-name and password steps also get a key to press, and every attribute has a
 * default. genAttributeDefinitionsAsList appends these to the parent's list in step order and
 * removes nothing, so protocol and port stay in.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerPCommTN3270 extends UCMLauncherHandler {
	private String ATTR_TERMINAL_TYPE = "JSON_TerminalType";
	private String ATTR_PRELOGIN_IDENTIFIER = "JSON_PreLogin.Identifier";
	private String ATTR_PRELOGIN_ROW = "JSON_PreLogin.Row";
	private String ATTR_PRELOGIN_COMMAND = "JSON_PreLogin.Command";
	private String ATTR_PRELOGIN_ACTION_KEY = "JSON_PreLogin.ActionKey";
	private String ATTR_LOGIN_USERNAME_IDENTIFIER = "JSON_Login_UserName.Identifier";
	private String ATTR_LOGIN_USERNAME_ROW = "JSON_Login_UserName.Row";
	private String ATTR_LOGIN_USERNAME_ACTION_KEY = "JSON_Login_UserName.ActionKey";
	private String ATTR_LOGIN_PASSWORD_IDENTIFIER = "JSON_Login_Password.Identifier";
	private String ATTR_LOGIN_PASSWORD_ROW = "JSON_Login_Password.Row";
	private String ATTR_LOGIN_PASSWORD_ACTION_KEY = "JSON_Login_Password.ActionKey";
	private String ATTR_LOGIN_SUCCESS_IDENTIFIER = "JSON_LoginSuccess.Identifier";
	private String ATTR_LOGIN_SUCCESS_ROW = "JSON_LoginSuccess.Row";
	private String ATTR_LOGOUT_IDENTIFIER = "JSON_Logout.Identifier";
	private String ATTR_LOGOUT_ROW = "JSON_Logout.Row";

	public UCMLauncherHandlerPCommTN3270() {
		super();
		// Set after super() returns, these replace the parent's definitions: the protocol offers
		// "ssh" or "telnet" with "telnet" as default.
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("pcomm");
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] {"ssh", "telnet"}).setDefaultValue("telnet");
		// Only $defaultTargetPort is substituted, giving the default "$targetPort|23"; $targetPort
		// stays as written.
		DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "23"));
	}
	/**
	 * Instance fields initialize in textual order, so these definitions must stay below the ATTR_
	 * name fields or they would be built with null names.
	 */
	private AttributeDefinition DEF_TERMINAL_TYPE = new AttributeDefinition(ATTR_TERMINAL_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("3270");

	/**
	 * Pre-login step defaults: the screen text to expect, row 14, the command "TSO" and the key
	 * "[ENTER]".
	 */
	private AttributeDefinition DEF_PRELOGIN_IDENTIFIER = new AttributeDefinition(ATTR_PRELOGIN_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("Welcome to Example Mainframe System");
	/**
	 * Row attributes are typed INTEGER with Integer defaults, while identifier, command and
	 * action-key attributes are STRING.
	 */
	private AttributeDefinition DEF_PRELOGIN_ROW = new AttributeDefinition(ATTR_PRELOGIN_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(14));
	private AttributeDefinition DEF_PRELOGIN_COMMAND = new AttributeDefinition(ATTR_PRELOGIN_COMMAND, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("TSO");
	private AttributeDefinition DEF_PRELOGIN_ACTION_KEY = new AttributeDefinition(ATTR_PRELOGIN_ACTION_KEY, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("[ENTER]");
	/**
	 * User-name step defaults to the text "ENTER USERID" on row 1 followed by "[ENTER]"; the
	 * password step below uses "Password" on row 8.
	 */
	private AttributeDefinition DEF_LOGIN_USERNAME_IDENTIFIER = new AttributeDefinition(ATTR_LOGIN_USERNAME_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("ENTER USERID");
	private AttributeDefinition DEF_LOGIN_USERNAME_ROW = new AttributeDefinition(ATTR_LOGIN_USERNAME_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(1));
	private AttributeDefinition DEF_LOGIN_USERNAME_ACTION_KEY = new AttributeDefinition(ATTR_LOGIN_USERNAME_ACTION_KEY, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("[ENTER]");
	private AttributeDefinition DEF_LOGIN_PASSWORD_IDENTIFIER = new AttributeDefinition(ATTR_LOGIN_PASSWORD_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("Password");
	private AttributeDefinition DEF_LOGIN_PASSWORD_ROW = new AttributeDefinition(ATTR_LOGIN_PASSWORD_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(8));
	private AttributeDefinition DEF_LOGIN_PASSWORD_ACTION_KEY = new AttributeDefinition(ATTR_LOGIN_PASSWORD_ACTION_KEY, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("[ENTER]");
	/**
	 * Login-success and logout steps carry only text and row, no action key.
	 */
	private AttributeDefinition DEF_LOGIN_SUCCESS_IDENTIFIER = new AttributeDefinition(ATTR_LOGIN_SUCCESS_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("LOGON IN PROGRESS");
	private AttributeDefinition DEF_LOGIN_SUCCESS_ROW = new AttributeDefinition(ATTR_LOGIN_SUCCESS_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(2));
	/**
	 * The logout step defaults to the same text and row 14 as the pre-login step.
	 */
	private AttributeDefinition DEF_LOGOUT_IDENTIFIER = new AttributeDefinition(ATTR_LOGOUT_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("Welcome to Example Mainframe System");
	private AttributeDefinition DEF_LOGOUT_ROW = new AttributeDefinition(ATTR_LOGOUT_ROW, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(14));

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		// The order of these additions sets the order of the returned list, which follows the
		// steps from terminal type through logout.
		attributeDefinitions.add(DEF_TERMINAL_TYPE);
		attributeDefinitions.add(DEF_PRELOGIN_IDENTIFIER);
		attributeDefinitions.add(DEF_PRELOGIN_ROW);
		attributeDefinitions.add(DEF_PRELOGIN_COMMAND);
		attributeDefinitions.add(DEF_PRELOGIN_ACTION_KEY);
		attributeDefinitions.add(DEF_LOGIN_USERNAME_IDENTIFIER);
		attributeDefinitions.add(DEF_LOGIN_USERNAME_ROW);
		attributeDefinitions.add(DEF_LOGIN_USERNAME_ACTION_KEY);
		attributeDefinitions.add(DEF_LOGIN_PASSWORD_IDENTIFIER);
		attributeDefinitions.add(DEF_LOGIN_PASSWORD_ROW);
		attributeDefinitions.add(DEF_LOGIN_PASSWORD_ACTION_KEY);
		attributeDefinitions.add(DEF_LOGIN_SUCCESS_IDENTIFIER);
		attributeDefinitions.add(DEF_LOGIN_SUCCESS_ROW);
		attributeDefinitions.add(DEF_LOGOUT_IDENTIFIER);
		attributeDefinitions.add(DEF_LOGOUT_ROW);
		return attributeDefinitions;
	}
}
